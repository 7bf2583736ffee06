/*
 * Runs an ad unit's life cycle between the host Activity, the question helper and the network. The
 * constructor and start() queue background loaders that fetch the user id and then ask
 * QuestionsHelper to download an ad packet. Each displayed question comes back through
 * mQuestionListener, is copied into mCurrQuestion and is pushed to observers through the model.
 * Clicks and touches on the ad views pause or reschedule the helper's timer and fire one-shot
 * ResponseTasks that report clicks, conversions, impressions, answers and app info. start, resume,
 * stop, save, restore and destroy keep the timer, the saved state and the data listener in step.
 */
package com.bravino.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.bravino.sdk.api.ActivityCFA;
import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.gcm.GcmHelper;
import com.bravino.sdk.parsers.UserIdParser;
import com.bravino.sdk.responses.Answer;
import com.bravino.sdk.responses.AppResponse;
import com.bravino.sdk.responses.CFAInteractions;
import com.bravino.sdk.utils.MyResources;
import com.bravino.sdk.view.adapter.DealsAdapter;
import com.bravino.sdk.view.listener.AdBarListener;

import java.util.Date;

public class Controller implements IController
	{
	    /**
	     * These ids are passed to every request, and restore() overwrites each one whose key is
	     * present in the saved bundle.
	     */
	    protected String mAppId;
	    protected String mUserId;
	    protected String mAdType;
	    protected String mUnitId;
	    protected String mTag;
	    protected BraviNoModel model;
	    private AdBarListener mAdBarListener;
	    private TelephonyManager mTelephonyManager;
	    private Context mContext;
	    /**
	     * Holds the index of the chosen answer, -1 until optionClick runs, and is kept across save
	     * and restore.
	     */
	    private int mOptionSelected = -1;
		private QuestionsHelper mQuestionsHelper;
		private GcmHelper mGcmHelper;
	
		/**
		 * Together with mQuestionTime this gives the time left: save() stores this timestamp plus
		 * the duration, minus now.
		 */
		private long mDisplayTimestamp;
		private long mQuestionTime;
		
		private Bundle mCurrQuestion;
		 
		private final String TAG = "Controller";
		/**
		 * start() sets this and stop() and destroy() clear it. The data listener resumes ads only
		 * while it is true.
		 */
		private boolean mStarted = false;
		/**
		 * This is true while the user is inside a call-for-action, and stop() then leaves the
		 * timer and the data listener alone.
		 */
		private boolean mUserIsInteracting = false;
	
		/**
		 * An AsyncTask runs only once, so every request creates a new loader. Task 1 fetches the
		 * user id off the UI thread, and task 2 only raises a flag. The download starts in
		 * onPostExecute of whichever loader finds both flags set, using the campaign id and type
		 * of the last download request. The no-argument downloadAdPacket() clears them.
		 */
		private String mCId;
		private String mCType;
		
		final class QuestionLoader extends AsyncTask<Integer, Integer, Integer> {
	
		    @Override
		    protected Integer doInBackground(Integer... params) {
		        // params[0] picks the job: 1 fetches the id, 2 only marks that a download is
		        // wanted, and any other value does nothing.
		        int task = params[0];
		        if (task == 1) {
	    	        mUserId = UserIdParser.requestUserId(mContext, mAppId, mAdBarListener);
	    	        gotUserId = true;
				} else if(task == 2) {
	    	        downloadAdPacket = true;
				}
		        return -1;
		    }
	
		    public void getUserId() {
		    	execute(new Integer[]{1});
		    }
		    
		    public void downloadAdPacket() {
		    	downloadAdPacket(null, null);
		    }
		 
		    public void downloadAdPacket(String cId, String cType) {
			    mCId = cId;
			    mCType = cType;
		    	execute(new Integer[]{2});
		    }
		    
		    @Override
		    protected void onPostExecute(Integer result) {
		        // Once both flags are true, they stay true until restore() reads them back, so
		        // every later download request downloads at once.
		        if(gotUserId && downloadAdPacket) {
					if(mQuestionsHelper == null) {
						// The helper is created once, with the user id known by then, and is
						// reused for all later downloads.
						mQuestionsHelper = new QuestionsHelper(mContext, mUserId, mAppId, mUnitId, mAdType, mQuestionListener, mAdBarListener);
					}
					mQuestionsHelper.downloadAdPacket(mTag, mCId, mCType);
		        } 
		    }
		}
	    
	    /**
	     * A send method sets type and then executes, so each report needs a new instance, because
	     * an AsyncTask can run only once.
	     */
	    private class ResponseTask extends AsyncTask<Bundle, Integer, Integer> {
	    	
	        private final int CFA_CLICK = 0;
	        private final int CFA_CONVERSION = 1;
	        private final int IMPRESSION = 2;
	        private final int ANSWER = 3;
	        private final int APP_INFO = 4;
	   
	        private int type;

			@Override
			protected Integer doInBackground(Bundle... questions) {
		        // APP_INFO runs even without a bundle. The other types need at least one bundle
		        // and report only questions[0].
		        if(type != APP_INFO && (questions == null || questions.length < 1)) {
		        	return null;
		        } else if (type == CFA_CLICK) {
					CFAInteractions.RegisterCFAClick(mContext, mAppId, mUserId, questions[0], mAdBarListener);
				} else if (type == CFA_CONVERSION) {
					CFAInteractions.RegisterCFAConversion(mContext, mAppId, mUserId, questions[0], mAdBarListener);
				} else if (type == IMPRESSION) {
					Answer.RegisterImpression(mContext, mAppId, mUserId, mUnitId, questions[0], mAdBarListener);
				} else if (type == ANSWER) {
					Answer.SubmitAnswer(mContext, mAppId,mUserId, mUnitId, questions[0], mAdBarListener);
				} else if (type == APP_INFO) {
					AppResponse.registerAppInfo(mContext, mAppId, mUserId, mAdBarListener);
				}
				return null;
			}
	
			
	    	public void sendCfaClick(Bundle question) {
				type = CFA_CLICK;
	    		execute(question);
	    	}
	    	
	    	public void sendCfaConversion(Bundle question) {
				type = CFA_CONVERSION;
	    		execute(question);
	    	}
	    	
	    	public void sendImpression(Bundle question) {
				type = IMPRESSION;
	    		execute(question);
	    	}
	    	
	    	public void sendAnswer(Bundle question) {
				type = ANSWER;
	    		execute(question);
	    	}
	    	
	    	public void sendAppInfo() {
				type = APP_INFO;
	    		// The empty bundle only satisfies execute's varargs; the APP_INFO branch never
	    		// reads it.
	    		execute(new Bundle());
	    	}
	    }
	    
	    public void setAdBarListener(AdBarListener listener) {
	    	mAdBarListener = listener;
	    	if(mQuestionsHelper != null) mQuestionsHelper.setAdBarListener(listener);
	    }
	
		/**
		 * mContext must be an Activity here, since it is cast to read tQ_cid and tQ_type from the
		 * launch intent. With no helper yet, a user-id loader runs beside the download loader, and
		 * the shared flags let the second one to finish start the download.
		 */
		public void start() {
			String cId = null;
			String cType = null;
	        mGcmHelper = new GcmHelper(mContext, mAppId);
			
			if(((Activity)mContext).getIntent().getExtras() != null) {
				cId = ((Activity)mContext).getIntent().getExtras().getString("tQ_cid");
				cType = ((Activity)mContext).getIntent().getExtras().getString("tQ_type");
			}
	
			if(mQuestionsHelper == null) {
				new QuestionLoader().getUserId();
				new QuestionLoader().downloadAdPacket(cId, cType);
			} else {
				new QuestionLoader().downloadAdPacket(cId, cType);
			}
			
			// Launches are counted once per session. The flag is cleared here and set again in
			// destroy() only when the Activity is finishing, so a start without a finish in
			// between leaves the count alone. For example, a count of 4 becomes 5 on the first
			// start after a finish.
			SharedPreferences prefs = mContext.getSharedPreferences("com.bravino.sdk", 
					Context.MODE_PRIVATE);
			boolean updateCount = prefs.getBoolean("update_launch_count", true);
			if(updateCount) {
				String launchTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
				SharedPreferences.Editor editor = prefs.edit();
				int count = prefs.getInt("param_extra_count", 0) + 1;
				editor.putInt("param_extra_count", count);
				editor.putString("param_extra_launch_time", launchTime);
				editor.putBoolean("update_launch_count", false);
				editor.commit();
			}
			
			mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyManager.listen(mNetworkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			
			mStarted  = true;
		}
	
		/**
		 * Stops the current timer and requests a packet for the new tag, with the campaign id and
		 * type cleared.
		 */
		public void requestTagBasedAd(String tag, boolean forceStart) {
			mTag = tag;
			if(mQuestionsHelper != null) {
				mQuestionsHelper.stopTimer();
			}
			new QuestionLoader().downloadAdPacket();
		}
		
		
	    /**
	     * Handles the answer at index pos, which is negative when nothing was picked. It holds the
	     * ad for DELAY_ANSWER, follows the decision tree when the option has one, and opens a
	     * full-screen web view when the option's tag is a link.
	     */
	    private void optionClick(int pos) {
			if(pos < 0) return;
	    	mQuestionsHelper.stopTimer();
			mQuestionsHelper.setNewTime(AdTimer.DELAY_ANSWER);
			
			try {
				String[] treeTags = mCurrQuestion.getStringArray("question_extra_option_tree_tags");
				// Tree tags are 1-based, so "3" loads question index 2. A tag of "0" or below, a
				// missing array or a non-number leaves the tree alone, and the catch swallows the
				// error.
				int decTreeIdx = Integer.parseInt(treeTags[pos]);
				if(decTreeIdx > 0) {
					mQuestionsHelper.loadNextQuestion(decTreeIdx - 1, true);
				}
			} catch (Exception e) {
			}
			
			String tag = mCurrQuestion.getStringArray("question_extra_option_tags")[pos];	
			if(tag.contains("http://")) {
				mUserIsInteracting = true;
				mQuestionsHelper.stopTimer();
				
	            Bundle extras = new Bundle();
	            extras.putInt("question_extra_cfa", AdView320X50.CFA_TYPE_WEB_FS);
	            extras.putString("question_extra_cfa_web_link", tag);
	            ActivityCFA.startActivity(mContext, this, extras, mAdBarListener);
			}
	
	    	// resume() reschedules with this value, so after an answer it restarts with the answer
	    	// delay.
	    	mQuestionTime = AdTimer.DELAY_ANSWER;
			mOptionSelected = pos;
			if(mAdBarListener != null) mAdBarListener.onAnswerSelected(tag);
		}
	    
	    
		public void save(Context context, Bundle bundle) {
			
			if (mQuestionsHelper != null){
				mQuestionsHelper.stopTimer();
				mQuestionsHelper.saveAdPacket(bundle);
			}
			
			// The time left has a 500 ms floor. A question shown 25 s ago with a 30 s display time
			// gives 5000, and an overdue question gives 500.
			long qTime = Math.max(mDisplayTimestamp + mQuestionTime - System.currentTimeMillis(), 500);
			bundle.putLong("question_time", qTime);
			bundle.putInt("option_selected", mOptionSelected);
			bundle.putBoolean("started", mStarted);
			bundle.putString("app_id", mAppId);
			bundle.putString("ad_type", mAdType);
			bundle.putString("user_id", mUserId);
			bundle.putString("unit_id", mUnitId);
			bundle.putBundle("curr_question", mCurrQuestion);
			// The loader flags are saved too, so after restore() a download can run without
			// fetching the id again.
			bundle.putBoolean("gotUserId", gotUserId);	
			bundle.putBoolean("downloadAdPacket", downloadAdPacket);
		}
	
		/**
		 * Rebuilds state from a bundle written by save(). The time left is counted again from now,
		 * and a missing question_time falls back to DELAY_ANSWER.
		 */
		public void restore(Context context, Bundle bundle) {
			if(mQuestionsHelper != null) {
				mQuestionsHelper.stopTimer();
			}
	
			mCurrQuestion = bundle.getBundle("curr_question");
			long time = bundle.getLong("question_time", AdTimer.DELAY_ANSWER);
			mDisplayTimestamp = System.currentTimeMillis();
			mOptionSelected = bundle.getInt("option_selected");
			mStarted = bundle.getBoolean("started", false);
			if (bundle.containsKey("ad_type")) mAdType = bundle.getString("ad_type");
			if (bundle.containsKey("app_id")) mAppId = bundle.getString("app_id");
			if (bundle.containsKey("user_id")) mUserId = bundle.getString("user_id");
			if (bundle.containsKey("unit_id")) mUnitId = bundle.getString("unit_id");	
			gotUserId = bundle.getBoolean("gotUserId");
			downloadAdPacket = bundle.getBoolean("downloadAdPacket");
			// A missing user id is fetched off the UI thread, as the constructor does, once the
			// flags above are back.
			if(mUserId == null) new QuestionLoader().getUserId();
	
			// The helper gets the restored ids before its packet is restored, and its timer is
			// then rescheduled for the saved time left.
			if(mQuestionsHelper == null) {
				mQuestionsHelper = new QuestionsHelper(mContext, mUserId, mAppId, mUnitId, mAdType, mQuestionListener, mAdBarListener);
			}
			mQuestionsHelper.restoreAdPacket(bundle);
			mQuestionsHelper.stopTimer();
			mQuestionsHelper.setNewTime(time);
			mQuestionTime = time;
		}
	
		/**
		 * Begins fetching the user id at once. No ad is requested until start() or
		 * requestTagBasedAd() runs.
		 */
		public Controller(String appId, String unitId, String adType, Context context) 
		{
	        mContext = context;
	        mAdType = adType;
	        mAppId = appId;
	        mUnitId = unitId;
	        model = new BraviNoModel();
	        new QuestionLoader().getUserId();
		}
	
		/**
		 * Reschedules the helper with mQuestionTime, the last full duration set rather than the
		 * time left. It re-registers the data listener, clearing it first when a manager exists,
		 * and ends any open interaction.
		 */
		public void resume() {
			if(mQuestionsHelper != null) {
				mQuestionsHelper.setNewTime(mQuestionTime);
			}
			if(mTelephonyManager != null) {
				mTelephonyManager.listen(mNetworkListener, PhoneStateListener.LISTEN_NONE);
			} else {
				mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			}
			mTelephonyManager.listen(mNetworkListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	        
			mUserIsInteracting = false;
		}
	
		/**
		 * The whole method is skipped while the user is interacting, so opening a call-for-action
		 * keeps the timer and the data listener as they are.
		 */
		public void stop(Context context) {
			if(!mUserIsInteracting) {
				if(mQuestionsHelper != null) {
					mQuestionsHelper.stopTimer();
				}
				mStarted = false;
	
	            if(mTelephonyManager != null) {
	                mTelephonyManager.listen(mNetworkListener, PhoneStateListener.LISTEN_NONE);
	            }
			}
		}
	
		/**
		 * Tells observers there is no question and, if a helper existed, reports app info once. It
		 * then drops the helper so that a later start() rebuilds it through the loaders.
		 */
		public void destroy(Context context) 
		{
			mUserIsInteracting = false;
	
			if(model != null) model.notify(null);
	
			if(mQuestionsHelper != null) {
				new ResponseTask().sendAppInfo();
				mQuestionsHelper.stopTimer();
				mQuestionsHelper = null;
			}
	
			mStarted = false;
	        if(mTelephonyManager != null) {
	            mTelephonyManager.listen(mNetworkListener, PhoneStateListener.LISTEN_NONE);
	        }
	        
	        // The context is cast to Activity. Only a finishing Activity re-arms the launch
	        // counter.
	        if(((Activity)context).isFinishing()) {
	        	SharedPreferences prefs = mContext.getSharedPreferences("com.bravino.sdk", 
	        			Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("update_launch_count", true);
				editor.commit();
		    }
		}
		
		public void setObserver(IObserver observer) {
			model.addChangeListener(observer);
		}
	
        /**
         * Both flags are shared by all QuestionLoaders. gotUserId is set after the id request
         * returns, and downloadAdPacket after any download request.
         */
        boolean gotUserId=false;
        boolean downloadAdPacket=false;
		@Override
		public void onClick(View v) {
	        // Ids are looked up by name through MyResources on each click, so layouts must use
	        // these names. The three ad-area views pause the timer and report a click. Closing the
	        // CFA view restarts with DELAY_CFA_OPEN only when an interaction was open.
	        int id = v.getId();
	        if(id == MyResources.getId(mContext, "background")) {
	            mUserIsInteracting = true;
	            mQuestionsHelper.stopTimer();
				new ResponseTask().sendCfaClick(mCurrQuestion);
	        } else if(id == MyResources.getId(mContext, "webView")) {
	            mUserIsInteracting = true;
	            mQuestionsHelper.stopTimer();
				new ResponseTask().sendCfaClick(mCurrQuestion);
	        } else if(id == MyResources.getId(mContext, "callForAction")) {
	            mUserIsInteracting = true;
	            mQuestionsHelper.stopTimer();
				new ResponseTask().sendCfaClick(mCurrQuestion);
	        } else if(id == MyResources.getId(mContext, "cfaView")) {
	            if(mUserIsInteracting) {
	                mUserIsInteracting = false;
	                mQuestionsHelper.setNewTime(AdTimer.DELAY_CFA_OPEN);
	    			mQuestionTime = AdTimer.DELAY_CFA_OPEN;
	            }
	        } else if(id == MyResources.getId(mContext, "btnOne")) {
	        	optionClick(0);
	        } else if(id == MyResources.getId(mContext, "btnTwo")) {
	        	optionClick(1);
	        } else if(id == MyResources.getId(mContext, "btnThree")) {
	        	optionClick(2);
	        } else if(id == MyResources.getId(mContext, "btnCall")) {
	            mUserIsInteracting = false;
	            Bundle extra = new Bundle();
	            extra.putString(CallForAction.EXTRA_PHONE_NUMBER, (String)v.getTag());
				new CallForAction(v.getContext(), CallForAction.ACTION_TYPE_CALL, extra);
				new ResponseTask().sendCfaConversion(mCurrQuestion);
	        } else if (id == MyResources.getId(mContext, "btnDownload")) {
	            mUserIsInteracting = false;
	            Bundle extra = new Bundle();
	            extra.putString(CallForAction.EXTRA_APP_NAME, (String)v.getTag());
				new CallForAction(v.getContext(), CallForAction.ACTION_TYPE_DOWNLOAD, extra);
				new ResponseTask().sendCfaConversion(mCurrQuestion);
	        } else if (v.getTag() instanceof DealsAdapter.DealViewHolder) {
	        	DealsAdapter.DealViewHolder deal = (DealsAdapter.DealViewHolder) v.getTag();
	        	mCurrQuestion.putString("dealId", deal.dealId);
				new ResponseTask().sendCfaConversion(mCurrQuestion);
	        }
		}
	
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
	        int id = v.getId();
	        if(id == MyResources.getId(mContext, "background")) {
	
	        } else if(id == MyResources.getId(mContext, "callForAction")) {
	            mQuestionsHelper.stopTimer();
	        } else if(id == MyResources.getId(mContext, "ratingBarTomatoes") ||
	        		id == MyResources.getId(mContext, "ratingBarStars")) {
	            if(MotionEvent.ACTION_DOWN == action) {
	                mUserIsInteracting = true;
	                mQuestionsHelper.stopTimer();
	            } else if(MotionEvent.ACTION_UP == action) {
	
	                // Rating progress is 1-based: 3 selects option 2, and 0 gives -1, which
	                // optionClick ignores.
	                int pos = ((RatingBar)v).getProgress() - 1;
	                // Cleared first, so a link that optionClick opens keeps the interaction.
	                mUserIsInteracting = false;
		            optionClick(pos);
	            } else if(MotionEvent.ACTION_CANCEL == action) {
	                mUserIsInteracting = false;
	                mQuestionsHelper.setNewTime(AdTimer.DELAY_CFA_OPEN);
	    			mQuestionTime = AdTimer.DELAY_CFA_OPEN;
	            }
	        }
			return false;
		}
	
		/**
		 * Key events are never consumed.
		 */
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			return false;
		}

		
		private QuestionsHelper.QuestionListener mQuestionListener = new QuestionsHelper.QuestionListener() {
			
			@Override
			public void onDisplayQuestion(Bundle question) {
				if(question != null) {
					// The copy separates the helper's bundle from the one sent to observers.
					// display_time starts the countdown that save() measures.
					mCurrQuestion = new Bundle(question);
	    			model.notify(mCurrQuestion);

	    			mDisplayTimestamp = System.currentTimeMillis();
	    			mQuestionTime = question.getLong("display_time");
				} else {
					mCurrQuestion = null;
	    			model.notify(null);
				}
			}
		};
		
		public void sendAnswer(Bundle currQuestion) {
			new ResponseTask().sendAnswer(currQuestion);
		}
		
		public void sendImpression(Bundle currQuestion) {
			new ResponseTask().sendImpression(currQuestion);
		}
		
        private PhoneStateListener mNetworkListener = new PhoneStateListener() {
            public void onDataConnectionStateChanged(int state)
            {
                switch(state) {
                    case TelephonyManager.DATA_DISCONNECTED: {
                        mOffline = true;
                        // The data-connection state covers only mobile data, so isOnline() checks
                        // for any other active network before the ad is hidden. mOffline is still
                        // set, so a later reconnect resumes ads.
                        if (!isOnline()) {
                        	// Only the ad timer stops; the listener stays, to hear the data return.
                        	if(mQuestionsHelper != null) mQuestionsHelper.stopTimer();
                        	model.notify(null);
                        }
                        break;
                    }
                    case TelephonyManager.DATA_CONNECTED: {
                        // Restarts the ads only after a recorded disconnect, and only if start() had run.
                        if(mOffline) {
                            if(mStarted) {
                            	resume();
                            }
                            mOffline = false;
                        }
                        break;
                    }

                        default: 
                    		break;
                }
            }
        };

        private boolean mOffline = false;
        
        /**
         * Returns true only when the system reports an active network that is connected, and false
         * when there is no context.
         */
        public boolean isOnline() {
        	if (mContext == null) {
        		return false;
        	}
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
            return false;
        }
	}
