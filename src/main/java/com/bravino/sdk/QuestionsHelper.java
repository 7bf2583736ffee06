/*
 * Runs the question queue behind an ad bar. A packet of Question objects is downloaded on a
 * QuestionLoader AsyncTask through QuestionParser. Each question is turned into a Bundle by
 * prepareNextQuestion and handed to the QuestionListener by displayQuestion. AdTimer paces the
 * display: when its timer finishes, the next load starts. mAdPacket, mCurrInx, mOffsetIndex,
 * mLoadedQuestion, mDownloadingAdPacket and mTag are shared between the UI thread and the loaders.
 * saveAdPacket and restoreAdPacket round-trip this state through a Bundle. restoreAdPacket also
 * stores a timestamp that downloadAdPacket reads so that a restored packet is not replaced.
 */
package com.bravino.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.parsers.QuestionParser;
import com.bravino.sdk.utils.BitmapUtils;
import com.bravino.sdk.view.listener.AdBarListener;

import java.util.ArrayList;

public class QuestionsHelper {
    
    public static final String QUESTION_USER_ID = "question_user_id";
    public static final String QUESTION_AD_TYPE = "question_ad_type";
    public static final String QUESTION_EXTRA_TEXT = "question_extra_text";
    public static final String QUESTION_EXTRA_ICON = "question_extra_icon";
    public static final String QUESTION_EXTRA_BACKGROUND_PORT = "question_extra_background_portrait";
    public static final String QUESTION_EXTRA_BACKGROUND_LAND = "question_extra_background_landscape";
    public static final String QUESTION_EXTRA_BG_COLOR = "question_extra_background_color";
    public static final String QUESTION_EXTRA_QUESTION_COLOR = "question_extra_question_color";
    public static final String QUESTION_EXTRA_ANSWER_COLOR = "question_extra_answer_color";
    public static final String QUESTION_EXTRA_BUTTON_COLORS = "question_extra_button_colors";
    public static final String QUESTION_EXTRA_OPTION_TYPE = "question_extra_option_type";
    public static final String QUESTION_EXTRA_OPTIONS = "question_extra_options";
    public static final String QUESTION_EXTRA_OPTION_TAGS = "question_extra_option_tags";
    public static final String QUESTION_EXTRA_OPTION_TREE_TAGS = "question_extra_option_tree_tags";
    public static final String QUESTION_EXTRA_CFA = "question_extra_cfa";
    public static final String QUESTION_EXTRA_CFA_PARSE_EXTRAS = "question_extra_cfa_parse_extras";
    public static final String QUESTION_EXTRA_WEBVIEW_URL = "question_extra_webview_url";
	
	/**
	 * Time in ms that the bar stays hidden once a packet runs out. It is set from parser.mBarHide
	 * seconds with a 5000 ms floor, for example mBarHide 3 gives 5000 and mBarHide 10 gives 10000.
	 */
	private long mHideTime = 0;
	private ArrayList<Question> mAdPacket;
	private boolean mDownloadingAdPacket = false;
	private String mUserId;
	private String mAppId;
	private String mUnitId;
	private String mTag;
	private String mAdType;
	/**
	 * Both are -1 while nothing has been taken from the packet. displayQuestion removes the
	 * entries up to mCurrInx and resets both to -1, so the next question is again at index 0.
	 */
	private int mCurrInx = -1;
	private int mOffsetIndex = -1;
	private AdTimer mAdTimer;
    private AdBarListener mAdBarListener;
	private QuestionListener mQuestionListener;
	/**
	 * A question prepared while the timer was still running, held until a later load shows it.
	 */
	private Bundle mLoadedQuestion;
	private Context mContext;
	
	private final String TAG = "QuestionsHelper";
	
	public QuestionsHelper(Context context, String userId, String appId, String unitId, String adType, QuestionListener ls, AdBarListener adBarList) {
	    super();
	    
	    mAdPacket = new ArrayList<Question>();
	    
	    mContext = context;
	    mUserId = userId;
	    mAppId = appId;
	    mUnitId = unitId;
	    mAdType = adType;
	    mQuestionListener = ls;
	    mAdBarListener = adBarList;
	    
	    mAdTimer = new AdTimer();
	    mAdTimer.setOnAdChangeListener(mOnAdTimerListener);
	}
	
	/**
	 * Downloads an ad packet from the server and
	 * if success saves it in this helper
	 * in the <code>mAdPacket</code> attribute
	 */
	public void downloadAdPacket(String tag, String cId, String cType) {
	    
	    // need to wait a short moment in order to see if this
	    // is a new load or an old restore
	    SharedPreferences prefs = mContext.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
	    // Time in ms since restoreAdPacket last wrote restore_time. If it was never written, the
	    // default 0 makes this the current epoch time, so the call counts as a new load.
	    long restoreTime = System.currentTimeMillis() - prefs.getLong("restore_time", 0);
	    
	    // make sure it is a new tag and we are not trying to download
	    //  the same packet
	    if ((restoreTime > 200 && !TextUtils.equals(tag, mTag)) || (!mDownloadingAdPacket && mAdPacket.size() <= 0)) {
	        
	        stopTimer();
	        mTag = tag;
	        mHideTime = 0;
	        // Set before displayQuestion so that displayQuestion does not start a load from the
	        // packet that is about to be cleared.
	        mDownloadingAdPacket = true;
	        // Passes null to the listener to hide the bar, drops the shown entries and starts the
	        // timer with 0.
	        displayQuestion(null, 0);
	        mAdPacket.clear();
	        mLoadedQuestion = null;
	        
	        // mTag was assigned above, so the new loader captures this request's tag in mLoaderTag
	        // when it is constructed.
	        new QuestionLoader().downloadAdPacket(cId, cType);
	    }
	}
	
	public void loadNextQuestion(int index, boolean forceLoad) {
	    new QuestionLoader().loadNextQuestion(index, forceLoad);
	}
	
	/**
	 * An AsyncTask can be executed only once, so every download or load creates a new instance.
	 * Parameter 1 downloads a packet; parameter 2, with an index, prepares the next question.
	 */
	final class QuestionLoader extends AsyncTask<Integer, Integer, Integer> {
	    
	    private final int RESULT_DISPLAY_AD = 0;
	    private final int RESULT_WAIT_FOR_TIME = 1;
	    private final int RESULT_PACKET_EMPTY = 2;
	    private final int ERROR_DOWNLOADING_PACKET = 3;
	    
	    private Bundle mDisplayQuestion;
	    private boolean mForceLoad = false;
	    private String mCId;
	    private String mCType;
	    // The tag of the request this loader was made for, taken on the UI thread.
	    private String mLoaderTag = mTag;
	    
	    /**
	     * mCId and mCType stay null, so this takes the tag-based getQuestions path with whatever
	     * mTag held when the loader was created.
	     */
	    public void downloadAdPacket() {
	        mDownloadingAdPacket = true;
	        execute(1);
	    }
	    
	    public void downloadAdPacket(String cId, String cType) {
	        mDownloadingAdPacket = true;
	        mCId = cId;
	        mCType = cType;
            execute(1);
        }
	    
	    /**
	     * Runs as execute(2, index); doInBackground reads the index from params[1].
	     */
	    public void loadNextQuestion(int index, boolean forceLoad) {
	        mForceLoad = forceLoad;
	        execute(2, index);
	    }
	    
        @Override
        protected Integer doInBackground(Integer... params) {

            int result = -1;
            
            int what = params[0];
            
            if (what == 1) {
                ArrayList<Question> adPacket;
                QuestionParser parser = new QuestionParser();
                // Push questions are fetched only when both the campaign id and the type are set;
                // otherwise the request uses the tag.
                if (mCId != null && mCType != null) {
                    adPacket = (ArrayList<Question>) parser.getPushQuestions(mContext, mAppId, mUserId, mUnitId, mAdType, mCType, mCId, mAdBarListener);
                } else {
                    adPacket = (ArrayList<Question>) parser.getQuestions(mContext, mAppId, mUserId, mUnitId, mLoaderTag, mAdType, mAdBarListener);
                }
                
                // The tag is cleared once it has been used for a request; a later request keeps the
                // tag it was made with.
                mTag = null;
                
                if (adPacket != null && adPacket.size() > 0) {

                    mHideTime = Math.max(parser.mBarHide * 1000, 5000);
                    
                    mAdPacket.clear();
                    mAdPacket.addAll(adPacket);

                    // Chains a fresh loader to prepare the first question of the new packet.
                    new QuestionLoader().loadNextQuestion(-1, false);
                    mDownloadingAdPacket = false;
                } else {
                    mDownloadingAdPacket = false;
                    // A null or empty result makes onPostExecute start a 3 s timer. When the timer
                    // reports finished, the load that follows finds the packet empty, returns
                    // RESULT_PACKET_EMPTY and requests a new packet.
                    return ERROR_DOWNLOADING_PACKET;
                }
            } else if (what == 2) {
                int index = params[1];
                Bundle q = null;
                
                // Unless forced, loading resumes at mCurrInx when it is above 0, and then moves
                // past anything already taken. Example: with both pointers at -1, index -1 becomes
                // 0; with both at 2, it becomes 3.
                if (!mForceLoad && mCurrInx > 0) {
                    index = mCurrInx;
                }
                
                if (!mForceLoad && index <= mOffsetIndex) {
                    index = mOffsetIndex + 1;
                }
                
                boolean waitForTimer = false;
                boolean emptyPacket = false;
                
                // If the timer is running, the result is RESULT_WAIT_FOR_TIME, and any question
                // prepared here is kept in mLoadedQuestion.
                if (mAdTimer.isRunning()) {
                    waitForTimer = true;
                }
                
                // A question is prepared only when no download is running and either the load is
                // forced or nothing is already held.
                if (!mDownloadingAdPacket && (mForceLoad || mLoadedQuestion == null)){
                    
                    if (mAdPacket != null && mAdPacket.size() > 0) {   
                        if (index > mOffsetIndex && index < mAdPacket.size()) {
                            mCurrInx = index;
                            mOffsetIndex = index;
                            Question question = mAdPacket.get(index);
                            q = prepareNextQuestion(question);
                            
                            mLoadedQuestion = null;
                        } else if (index > mOffsetIndex) {
                            emptyPacket = true;
                            
                            mCurrInx = mAdPacket.size() - 1;
                            mOffsetIndex = mAdPacket.size() - 1;
                            
                            mLoadedQuestion = null;
                        } else {
                            mCurrInx = 0;
                            mOffsetIndex = 0;
                            Question question = mAdPacket.get(0);
                            q = prepareNextQuestion(question);
                        }
                    } else {
                        emptyPacket = true;
                    }
                }
                
                // Priority order: wait for the timer, then a question held from an earlier wait,
                // then the question prepared now. If none applies and a download is running, the
                // result stays -1 and onPostExecute does nothing.
                if (waitForTimer) {
                    if (q != null)
                        mLoadedQuestion = new Bundle(q);
                    
                    result = RESULT_WAIT_FOR_TIME;
                } else if (mLoadedQuestion != null) {
                    mDisplayQuestion = new Bundle(mLoadedQuestion);
                    result = RESULT_DISPLAY_AD;
                    
                    mLoadedQuestion = null;
                } else if (q != null) {
                    mDisplayQuestion = new Bundle(q);
                    result = RESULT_DISPLAY_AD;
                } else if (emptyPacket && !mDownloadingAdPacket) {
                    result = RESULT_PACKET_EMPTY;
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            
            if (result == RESULT_DISPLAY_AD) {
                // Shows the question for the display_time that prepareNextQuestion stored in ms.
                displayQuestion(mDisplayQuestion, mDisplayQuestion.getLong("display_time"));
            } else if (result == RESULT_WAIT_FOR_TIME) {
                //does nothing
            } else if (result == RESULT_PACKET_EMPTY) {
                //Schedule new ad packet
                if (mAdBarListener != null) {
                    mAdBarListener.onEmptyPacket();
                }

                // Hides the bar for mHideTime ms before the replacement packet is requested.
                displayQuestion(null, mHideTime);
                new QuestionLoader().downloadAdPacket();
                
                if (mAdBarListener != null) {
                    mAdBarListener.onNewAdPacketRequest();
                }
            } else if (result == ERROR_DOWNLOADING_PACKET) {
                mAdTimer.startTimer(3000);
            }
        }
	}
	
	/**
	 * Hands q to the listener, where null hides the bar. It then removes the shown entries from
	 * the front of the packet, starts the timer for time ms and, unless a download is running,
	 * starts the next load.
	 */
	private void displayQuestion(Bundle q, long time) {
	    
	    if (mQuestionListener != null) {
	        mQuestionListener.onDisplayQuestion(q);
	    }
	    
	    if (mAdPacket.size() > 0) {
	        // Removes entries 0 through mCurrInx. Example: with mCurrInx 1 and size 4, two entries
	        // go, leaving size 2.
	        for (int i=0; i<=mCurrInx; i++) {
	            mAdPacket.remove(0);
	        }
	        mCurrInx = -1;
	        mOffsetIndex = -1;
	    }
	    
	    // The timer runs before the loader checks it, so the loaded question is held in
	    // mLoadedQuestion until the timer finishes.
	    mAdTimer.startTimer(time);
	    
	    if (!mDownloadingAdPacket)
	        loadNextQuestion(-1, false);
	}
	
	public void setAdBarListener(AdBarListener listener) {
	    mAdBarListener = listener;
	}
	
	public void stopTimer() {
	    mAdTimer.stopTimer();
	}
	
	public void setNewTime(long time) {
	    mAdTimer.setNewTime(time);
	}
	
	/**
	 * Only the finish callback acts. It starts a load, which shows any question held in
	 * mLoadedQuestion while the timer ran.
	 */
	private AdTimer.OnAdTimerListener mOnAdTimerListener = new AdTimer.OnAdTimerListener() {
    
        @Override
        public void onTimerStopped() {
        }
        
        @Override
        public void onTimerStarted(long time) {
        }
        
        @Override
        public void onTimerFinished() {

            if (!mDownloadingAdPacket)
                loadNextQuestion(-1, false);
            
        }
        
        @Override
        public void onTimeChanged(long newTime) {
        }
    };
    
    /**
     * Builds the Bundle the listener receives. Campaign and CFA data are also copied into a nested
     * parse-extras Bundle.
     */
    private Bundle prepareNextQuestion(Question question) {
        Bundle nextQuestion = new Bundle();

        // Must run before the blobs below are read, since the bitmaps are decoded from them.
        question.getIconAndThemeIfNeeded(mContext);
        
        nextQuestion.putString(QUESTION_USER_ID, mUserId);
        nextQuestion.putString(QUESTION_EXTRA_TEXT, question.QuestionText);
        
        nextQuestion.putParcelable(QUESTION_EXTRA_ICON, BitmapUtils.getBitmapFromBlob(question.iconBlob));
        nextQuestion.putParcelable(QUESTION_EXTRA_BACKGROUND_PORT, BitmapUtils.getBitmapFromBlob(question.bgBlobPort));
        
        // The landscape background is added only when its blob exists; the portrait one is always
        // put.
        if (question.bgBlobLand != null)
            nextQuestion.putParcelable(QUESTION_EXTRA_BACKGROUND_LAND, BitmapUtils.getBitmapFromBlob(question.bgBlobLand));
        
        nextQuestion.putInt(QUESTION_EXTRA_BG_COLOR, question.bgColor);
        nextQuestion.putInt(QUESTION_EXTRA_QUESTION_COLOR, question.questionColor);
        nextQuestion.putInt(QUESTION_EXTRA_ANSWER_COLOR, question.answerColor);

        nextQuestion.putIntArray(QUESTION_EXTRA_BUTTON_COLORS, question.buttonColor);
        
        // Falls back to -1 when no design id is set. A non-numeric id makes Integer.parseInt throw
        // NumberFormatException, which is not caught here.
        int optionType = -1;
        if (question.QuestionDesignId != null)
            optionType = Integer.parseInt(question.QuestionDesignId);
        
        nextQuestion.putInt(QUESTION_EXTRA_OPTION_TYPE, optionType);
        nextQuestion.putStringArray(QUESTION_EXTRA_OPTIONS, question.Options);
        nextQuestion.putStringArray(QUESTION_EXTRA_OPTION_TAGS, question.OptionTags);
        nextQuestion.putStringArray(QUESTION_EXTRA_OPTION_TREE_TAGS, question.OptionTreeTags);
        
        // Uses QuestionId when CampaignId is null or a single space.
        String campaign = (question.CampaignId != null && !question.CampaignId.equals(" ")) ? question.CampaignId : question.QuestionId;
        Bundle cfaParsingExtras = new Bundle();
        cfaParsingExtras.putString(BraviNoParams.APP_ID, mAppId);
        cfaParsingExtras.putString(BraviNoParams.USER_ID, mUserId);
        cfaParsingExtras.putString(BraviNoParams.CAMPAIGN_ID, campaign);
        cfaParsingExtras.putString(BraviNoParams.BID_CTYPE_UTYPE, question.BId_CType_UType);
        cfaParsingExtras.putString(BraviNoParams.REDIRECTION_URL, question.Redirection_Url);
        
        // Defaults are the image view with TIME_IMAGE_AD.
        long time = AdTimer.TIME_IMAGE_AD;
        int adType = AdView320X50.AD_VIEW_IMAGE;
        
        // The first matching branch wins. Any branch past "W" reads CType, so it must be non-null
        // there. Example: type "N" with count 12 gives QA; type "N" with count 5 and CType "WI"
        // falls through to the third-party web view.
        String type = question.QuestionType;
        if (type != null && type.equals("W")) {
            adType = AdView320X50.AD_VIEW_WEB;
        } else if ((type != null && type.equals("M")) || question.CType.equals("T")) {
            time = AdTimer.TIME_TEXT_AND_QA;
            adType = AdView320X50.AD_VIEW_TEXT;
        } else if (type != null && type.equals("N") && question.count > 9) {
            time = AdTimer.TIME_TEXT_AND_QA;
            adType = AdView320X50.AD_VIEW_QA;
        } else if (question.CType.equals("I") || question.CType.equals("PI")) {
            adType = AdView320X50.AD_VIEW_IMAGE;
        } else if (question.count == 5 && question.CType.equals("WI")) {
            adType = AdView320X50.AD_VIEW_WEB_3RD_PARTY;
        } else if (question.count == 5 && question.CType.equals("WT")) {
            time = AdTimer.TIME_TEXT_AND_QA;
            adType = AdView320X50.AD_VIEW_TEXT_3RD_PARTY;
        }
        
        // Every non-image view receives bgUrl as its webview URLs.
        if (adType != AdView320X50.AD_VIEW_IMAGE) {
            nextQuestion.putStringArray(QUESTION_EXTRA_WEBVIEW_URL, question.bgUrl);
        }
        
        nextQuestion.putInt(QUESTION_AD_TYPE, adType);
        
        // Defaults to 0 when no CFA id is set. A third-party web ad always gets CFA_TYPE_WEB_FS
        // instead.
        int cfaId = 0;
        if (question.cfaId != null)
            cfaId = Integer.parseInt(question.cfaId);
        
        if (adType == AdView320X50.AD_VIEW_WEB_3RD_PARTY)
            cfaId = AdView320X50.CFA_TYPE_WEB_FS;
        
        nextQuestion.putInt(BraviNoParams.CFA_ID, cfaId);
        
        cfaParsingExtras.putInt(BraviNoParams.CFA_ID, cfaId);
        nextQuestion.putBundle(QUESTION_EXTRA_CFA_PARSE_EXTRAS, cfaParsingExtras);
        
        nextQuestion.putInt(QUESTION_EXTRA_CFA, cfaId);
        
        // Ad_Display_Time is in seconds, so 8 gives 8000 ms; 0 or a negative value uses the type's
        // default.
        long dispTime = question.Ad_Display_Time <= 0 ? time : question.Ad_Display_Time * 1000;
        
        nextQuestion.putLong("display_time", dispTime);
        
        nextQuestion.putString(BraviNoParams.BID_CTYPE_UTYPE, question.BId_CType_UType);
        nextQuestion.putString(BraviNoParams.CAMPAIGN_ID, campaign);
        nextQuestion.putString(BraviNoParams.QUESTION_ID, question.QuestionId);
        
        nextQuestion.putString(BraviNoParams.QUESTION_PACKET, question.QuestionPacket);
        nextQuestion.putString(BraviNoParams.QUESTION_PACKET_ID, question.QuestionPacketId);
        nextQuestion.putString(BraviNoParams.CLIENT_ID, question.clientId);
        
        return nextQuestion;
    }
	
	/**
	 * onDisplayQuestion receives null when the bar should be hidden.
	 */
	public static interface QuestionListener {
	    public void onDisplayQuestion(Bundle question);
	}
	
	/**
	 * Nests the state under "adPacket". Questions go under question_0 up to question_(size-1),
	 * next to "size". restoreAdPacket reads back these exact keys.
	 */
	public void saveAdPacket(Bundle bundle) {
	    Bundle adPacket = new Bundle();
	    
	    adPacket.putLong("mHideTime", mHideTime);
        adPacket.putString("mAdType", mAdType);
        adPacket.putInt("mCurrInx", mCurrInx);
        adPacket.putInt("mOffsetIndex", mOffsetIndex);
        adPacket.putBundle("mLoadedQuestion", mLoadedQuestion);

        adPacket.putInt("size", mAdPacket.size());
        for(int x=0; x<mAdPacket.size(); x++) {
            adPacket.putBundle("question_"+x, mAdPacket.get(x).getBundle());
        }
        
        bundle.putBundle("adPacket", adPacket);
	}
	
	public void restoreAdPacket(Bundle bundle) {
	    
	    SharedPreferences prefs = mContext.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
	    
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes the timestamp before the packet is restored. A downloadAdPacket call
        // within 200 ms then keeps the restored packet instead of fetching a new one.
        editor.putLong("restore_time", System.currentTimeMillis());
        editor.commit();
        
        // Stops the timer so no finish callback loads from the packet while it is being replaced.
        mAdTimer.stopTimer();
        
        Bundle adPacket = bundle.getBundle("adPacket");
        
        if (adPacket != null) {

            mHideTime = adPacket.getLong("mHideTime");
            mAdType = adPacket.getString("mAdType");
            mCurrInx = adPacket.getInt("mCurrInx");
            mOffsetIndex = adPacket.getInt("mOffsetIndex");
            mLoadedQuestion = adPacket.getBundle("mLoadedQuestion");
            
            int size = adPacket.getInt("size");
            
            // With a size of 0 the current packet is kept. Without an "adPacket" entry, only the
            // timestamp and the timer stop take effect.
            if (size > 0) {
                ArrayList<Question> adPack = new ArrayList<Question>();
                
                for(int x=0; x<size; x++) {
                    Question question = new Question(adPacket.getBundle("question_"+x));
                    adPack.add(question);
                }
                
                mAdPacket.clear();
                mAdPacket.addAll(adPack);
            }
        }
	}
}
