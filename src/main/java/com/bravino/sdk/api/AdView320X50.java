/*
 * A banner view that inflates one layout holding a background image, web view, icon, text, answer
 * selector and call-for-action button, and shows only the parts each ad bundle asks for. A
 * Controller, created in showAd or on restore, sends ad bundles to propertyChange, which passes
 * them to setAdType(Bundle, boolean). That method sends any pending answer for the previous ad,
 * copies and unpacks the new bundle, fills the views, slides the bar in and sends one impression;
 * a null bundle slides the bar out instead. Touches open ActivityCFA at the position computed in
 * onLayout. While it is open, mCfaOpened keeps focus changes, state saving and restoring away from
 * the controller.
 */
package com.bravino.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravino.sdk.Controller;
import com.bravino.sdk.IObserver;
import com.bravino.sdk.utils.AnimUtils;
import com.bravino.sdk.utils.FontUtils;
import com.bravino.sdk.utils.MyResources;
import com.bravino.sdk.view.SelectionView;
import com.bravino.sdk.view.listener.AdBarListener;

import java.beans.PropertyChangeEvent;

public class AdView320X50 extends FrameLayout implements IObserver{
	protected final String ID = "AdBarView";
	public static final int AD_VIEW_IMAGE=1;
	public static final int AD_VIEW_TEXT=2;
	public static final int AD_VIEW_QA=3;
	public static final int AD_VIEW_WEB=4;
	public static final int AD_VIEW_WEB_3RD_PARTY=5;
	public static final int AD_VIEW_TEXT_3RD_PARTY=6;
	/**
	 * Read by onMeasure, setMainText, setCallForAction and the touch handler; it is replaced by
	 * the "question_ad_type" of each shown ad.
	 */
	private int mAdType = AD_VIEW_QA;

	//Call for action types
	public static final int CFA_TYPE_CALL=2;
	public static final int CFA_TYPE_DEALS=4;
	public static final int CFA_TYPE_MAP=3;
	public static final int CFA_TYPE_DOWNLOAD=6;
	public static final int CFA_TYPE_WEB=10;
    	public static final int CFA_TYPE_WEB_FS=8;
	public static final int CFA_TYPE_REWARDS=5;

	//UI vars
	protected Context mContext;
	protected Controller mCntrl;
	protected SelectionView mSelection;
    protected RelativeLayout mBannerView;
    protected ImageView mBackground;
    protected String mAppId;
    protected String mUserId;
    protected String mUnitId;
    protected String mAdSize;
    protected String mGcmSenderId;

    //UI vars for call for action
	private int mPopupX;
	protected int mPopupY;
	private ImageView mIcon;
	private ImageView mCallForAction;
	private WebView mWebView;
	private TextView mMainText;
	protected AdBarListener mAdBarListener;
	/**
	 * Cleared for every shown ad and filled only when the ad has a call for action, so image and
	 * web ads open the CFA only when it is non-empty.
	 */
	private Bundle mCFAExtras;
	private Typeface mFont;
	private Animation mAnimIn, mAnimOut;

	/**
	 * A copy of the displayed ad bundle; the "selected", "sent_answer" and "sent_impression"
	 * entries added to it make sure the answer and the impression are sent at most once per ad.
	 */
	private Bundle mCurrQuestion;
	/**
	 * True when the ad has a 480-pixel-wide landscape image or a landscape web URL other than
	 * "null"; it lets onMeasure switch to the 480x32 dp landscape size.
	 */
	private boolean mLandAvailable = false;
	
	private final String TAG = "AdView320X50";


	public AdView320X50(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AdView320X50(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AdView320X50(Context context) {
		super(context);
		init(context);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The popup position is recomputed only when this view's size or position changed.
		if(changed){
			int[] point = new int[2];
			mBannerView.getLocationInWindow(point);

			int banner_top = point[1]; //current banner y axis pos
			int banner_left = point[0]; //current banner x axis pos
			float density = getContext().getResources().getDisplayMetrics().density;
			// For example, at density 2.0 this is 280 px.
			float ban_height = 140*density; //ban_height is 50dp plus padding to each size of 45dp

			// With banner_top 100 and density 2.0, 100 < 280, so the popup goes below the bar:
			// mPopupY = 100 + 100 = 200.
			if(banner_top<ban_height){  //popup appears below ad bar
				mPopupY = (int) (banner_top + (50*density));

				// Existing animations are kept, so the directions chosen here apply only if no
				// animation exists yet; init already creates both.
				if (mAnimIn == null)
					mAnimIn = AnimUtils.getAnimation(mContext, b-t, AnimUtils.ANIMATION_BAR_VIEW_UP);
				if (mAnimOut == null)
					mAnimOut = AnimUtils.getAnimation(mContext, b-t, AnimUtils.ANIMATION_BAR_VIEW_DOWN);
			}else{//popup appears above ad bar
				mPopupY = (int) (banner_top - ban_height);

				if (mAnimIn == null)
					mAnimIn = AnimUtils.getAnimation(mContext, b-t, AnimUtils.ANIMATION_BAR_VIEW_DOWN);
				if (mAnimOut == null)
					mAnimOut = AnimUtils.getAnimation(mContext, b-t, AnimUtils.ANIMATION_BAR_VIEW_UP);
			}

			// Attaching the listener is what lets onAnimationEnd report display and removal and
			// hide the view after it slides out.
			mAnimIn.setAnimationListener(mAnimationListener);
			mAnimOut.setAnimationListener(mAnimationListener);

			DisplayMetrics metrics = new DisplayMetrics();
			((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int realHeight = metrics.heightPixels;
			// Continuing the example with a display height of 1920 px: 1920 - (200 + 280) = 1440.
			mPopupY = (int) (realHeight - (mPopupY + ban_height));
			mPopupX = banner_left;
		}
	    super.onLayout(changed, l, t, r, b);
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//setup AdBar dimensions based on display density (dpi)
		if(mAdSize.equals("R")){
			int widthDP = 320;
			int heightDP = 50;
			// Third-party web ads keep the portrait size even in landscape.
			if(mLandAvailable && !isPortrait() && mAdType!=AD_VIEW_WEB_3RD_PARTY){
				widthDP = 480;
				heightDP = 32;
			}
			float density = getContext().getResources().getDisplayMetrics().density;

			// At density 1.5, 320x50 dp becomes 480x75 px.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(widthDP * density), MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(heightDP * density), MeasureSpec.EXACTLY);
			// The layout params are overwritten too, so this view must already have layout params
			// when it is measured.
			this.getLayoutParams().height = (int)(heightDP * density);
			this.getLayoutParams().width = (int)(widthDP * density);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void init(Context context){
		mContext = context;
		mCFAExtras = new Bundle();
		mFont = FontUtils.getFont(context);
		// Set before inflating so that onMeasure always finds a size code.
		mAdSize = "R";
		
		FrameLayout adView = (FrameLayout) LayoutInflater.from(context).inflate(MyResources.getLayout(mContext, "adbarview"), this, true);
		// The bar stays hidden until the first ad is shown.
		setVisibility(View.GONE);

		mBannerView = (RelativeLayout) adView.findViewById(MyResources.getId(mContext, "bannerAd"));
		mBackground = (ImageView) mBannerView.findViewById(MyResources.getId(mContext, "background"));
		mIcon = (ImageView) mBannerView.findViewById(MyResources.getId(mContext, "icon"));
		mMainText = (TextView) mBannerView.findViewById(MyResources.getId(mContext, "mainText"));
		mSelection = (SelectionView) mBannerView.findViewById(MyResources.getId(mContext, "selection"));
		mCallForAction = (ImageView) mBannerView.findViewById(MyResources.getId(mContext, "callForAction"));
        mWebView = (WebView)mBannerView.findViewById(MyResources.getId(mContext, "webView"));

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens inside this same web view rather than being handed to another
                // app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

		// The slide distance is the bar height in this unit: 250 for the 320x250 subclass and 50
		// otherwise.
		int adBarHeight = (this instanceof AdView320X250) ? 250 : 50;
		if (mAnimIn == null)
			mAnimIn = AnimUtils.getAnimation(mContext, adBarHeight, AnimUtils.ANIMATION_BAR_VIEW_UP);
		if (mAnimOut == null)
			mAnimOut = AnimUtils.getAnimation(mContext, adBarHeight, AnimUtils.ANIMATION_BAR_VIEW_DOWN);

		mMainText.setTypeface(mFont);
		// One listener serves all three views and tells them apart by id.
		mCallForAction.setOnTouchListener(mOnTouch);
		mBackground.setOnTouchListener(mOnTouch);
		mWebView.setOnTouchListener(mOnTouch);

		loadImages();
	}

	private void loadImages(){
		Bitmap triangle = MyResources.getDrawable("tq_triangle");
		((ImageView)findViewById(MyResources.getId(mContext, "tqTriangle"))).setImageBitmap(triangle);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			// Opening the CFA activity takes focus from this window; the mCfaOpened check keeps
			// the controller running then.
			if(mCntrl != null && !mCfaOpened)
				mCntrl.resume();
		}else{
			if(mCntrl != null && !mCfaOpened)
				mCntrl.stop(mContext);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		
		// The question is stored under "question_bundle", and the controller adds its own state to
		// the same bundle.
		if(mCurrQuestion != null)
			bundle.putBundle("question_bundle", mCurrQuestion);
			
		if(mCntrl != null && !mCfaOpened)
			mCntrl.save(mContext, bundle);
		
		bundle.putBoolean("mLandAvailable", mLandAvailable);
		bundle.putParcelable("instanceState", super.onSaveInstanceState());
		return bundle;
	}
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			final Bundle bundle = (Bundle) state;
			
			// A missing question yields null, which removes the bar through setAdType.
			Bundle question = bundle.getBundle("question_bundle");
			setAdType(question, isPortrait()); //show current question
			// Getting an int that is absent returns 0.
			mSelection.setSelected(bundle.getInt("option_selected")); // set current selected number
			
			if(!mCfaOpened){ //the controller is left alone while the CFA is open
				if(mCntrl == null){ // showAd may not have been called yet
					// Unlike showAd, this does not call start(); restore resumes the controller
					// from the saved bundle.
					mCntrl = new Controller(mAppId, mUnitId, "R", mContext);
					mCntrl.setObserver(this);
					mSelection.setController(mCntrl);
					if(mAdBarListener != null) mCntrl.setAdBarListener(mAdBarListener);	
				}
				mCntrl.restore(mContext, bundle);
			}
			
			mLandAvailable = bundle.getBoolean("mLandAvailable");
			
			super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
		}else{
			if(mCntrl != null && !mCfaOpened)
				mCntrl.restore(mContext, null);
			super.onRestoreInstanceState(state);
		}
	}

	public void showAd(String appId, String unitId){ // creates and starts the controller
		if(mCntrl == null){					
			mAppId = appId;
			mUnitId = unitId;
			mCntrl = new Controller(appId, unitId, "R", mContext);
			mCntrl.setObserver(this);
			mSelection.setController(mCntrl);
			if(mAdBarListener != null) mCntrl.setAdBarListener(mAdBarListener);	
			mCntrl.start();
		}
	}
	
	public void destroy(){
		if(mCntrl != null)
			mCntrl.destroy(mContext);	
	}

	public void requestTagBasedAd(String tag){
		if(mCntrl != null)
			mCntrl.requestTagBasedAd(tag, false);
	}

	public void setAdBarListener(AdBarListener listener)
	{
		mAdBarListener = listener;
		if(mCntrl != null)
			mCntrl.setAdBarListener(listener);
	}

	//displays the ad described by the question bundle, or removes the ad bar when it is null
	protected void setAdType(Bundle q, boolean isPortrait){
		//send selected answer
		if(mSelection.getSelected()!=-1 && mCurrQuestion != null &&
				!mCurrQuestion.getBoolean("sent_answer", false)){
			// Before a new ad replaces the current one, the option the user picked on it is sent
			// once.
			mCurrQuestion.putInt("selected", mSelection.getSelected());
			mCntrl.sendAnswer(mCurrQuestion);
			mCurrQuestion.putBoolean("sent_answer", true);
		}
		//display current ad
		if(q == null){ //remove ad bar properly
			mCurrQuestion = null;
			// Only a shown bar is animated out; the end of that animation sets the view to GONE.
			if(getVisibility() != View.GONE)
				mBannerView.startAnimation(mAnimOut);
		}else{
			//a prepare_web request only preloads the web view
			boolean prepareWeb = q.getBoolean("prepare_web");
			// A prepare_web bundle only preloads the page and leaves the current ad shown.
			if(prepareWeb){
                // The urls are {portrait, landscape}; the portrait one is preloaded.
                String[] webUrls = q.getStringArray("question_extra_webview_url");
                prepareWebView(webUrls == null ? null : webUrls[0]);
                // Clearing the flag on the caller's bundle means the same bundle is displayed if
                // it is passed in again.
                q.putBoolean("prepare_web", false);
            }else{
                // The answer and impression flags added later go into this copy rather than into
                // q.
                mCurrQuestion = new Bundle(q); //create copy
                mSelection.setSelected(-1);

                //retrieve
                int adType = q.getInt("question_ad_type");
                Bitmap background = null;
                // In landscape the portrait background is used when there is no landscape image.
                if(isPortrait)
                    background = (Bitmap) q.getParcelable("question_extra_background_portrait");
                else{
                    background = (Bitmap) q.getParcelable("question_extra_background_landscape");
                    if(background == null){
                        background = (Bitmap) q.getParcelable("question_extra_background_portrait");
                    }
                }
                int backgroundColour = q.getInt("question_extra_background_color");
                Bitmap icon = (Bitmap) q.getParcelable("question_extra_icon");
                String text =  q.getString("question_extra_text");
                int callForAction =  q.getInt("question_extra_cfa");
                int optionType =  q.getInt("question_extra_option_type");
                int questionColour =  q.getInt("question_extra_question_color");
                int[] buttonColours =  q.getIntArray("question_extra_button_colors");
                int answerColour =  q.getInt("question_extra_answer_color");
                Bundle cfaExtras = q.getBundle("question_extra_cfa_parse_extras");
                String webViewUrl = null;

                String[] webUrls = q.getStringArray("question_extra_webview_url");
                if(webUrls != null && (adType == AD_VIEW_WEB || adType == AD_VIEW_WEB_3RD_PARTY)){
                if(isPortrait){
                    webViewUrl = webUrls[0];
                }else{
                    webViewUrl = webUrls[1];
                    // The string "null" marks a missing landscape URL, so for {"p.html", "null"}
                    // landscape falls back to "p.html".
                    if(webViewUrl.equals("null")){
                        webViewUrl = webUrls[0];
                    }
                }}

                boolean hasLandImg = q.containsKey("question_extra_background_landscape");
                int landscapeImgWidth = 0;
                if(hasLandImg){
                    Bitmap landscapeImg = (Bitmap) q.getParcelable("question_extra_background_landscape");
                    landscapeImgWidth = landscapeImg.getWidth();
                }
                // For example, a landscape image 480 px wide, or a second web URL other than
                // "null", enables the landscape size.
                if((hasLandImg && landscapeImgWidth == 480) || (webUrls != null && !webUrls[1].equals("null"))){
                    mLandAvailable = true;
                }else{
                    mLandAvailable = false;
                }

                String[] selectionOptions = q.getStringArray("question_extra_options");
                mSelection.setSelectionType(optionType, selectionOptions);
                mSelection.setAnswerColor(answerColour);
                mSelection.setButtonColors(buttonColours);

                //save to pass to CFA
                this.mCFAExtras.clear();
                if(callForAction != 0){
                    this.mCFAExtras.putInt("question_extra_cfa", callForAction);
                    this.mCFAExtras.putBundle("question_extra_cfa_parse_extras", cfaExtras);
                }

                setAdType(adType,
                        background,
                        backgroundColour,
                        icon,
                        text,
                        questionColour,
                        callForAction,
                        optionType,
                        webViewUrl);

                // The bar slides in only on first display or after it has been removed; swapping
                // ads while it is visible does not animate.
                if(getVisibility() != View.VISIBLE){
                    this.setVisibility(View.VISIBLE);
                    mBannerView.startAnimation(mAnimIn);
                }

                // The copy is new for each shown ad, so each ad sends one impression.
                if(!mCurrQuestion.getBoolean("sent_impression", false)){
                    mCntrl.sendImpression(mCurrQuestion);
                    mCurrQuestion.putBoolean("sent_impression", true);
                }
            }
		}
	}

	protected void setAdType(int adType, Bitmap background, int backgroundColour, Bitmap icon, 
			String text, int questionColour, int callForAction, int optionType, String webViewUrl){
		this.mAdType = adType;
		// All parts are hidden first, and only those this ad needs are shown again; a web URL
		// replaces the background image.
		hideAll();
		if(webViewUrl != null)
			setWebView(webViewUrl);
		else
			setBackground(background, backgroundColour);
		if(icon != null)
			setIcon(icon);
		if(text != null){
			this.mMainText.setTextColor(questionColour);
			setMainText(text);
		}
		// Image ads never show the call-for-action button; a tap on the image opens the CFA
		// instead.
		if(this.mAdType != AD_VIEW_IMAGE)
			setCallForAction(callForAction);
		setSelection(optionType);
	}

	protected void setBackground(Bitmap background, int color){
		// The colour fills any area the bitmap does not cover.
		mBackground.setBackgroundColor(color);
		mBackground.setImageBitmap(background);
		if(mBackground.getVisibility() != View.VISIBLE)
			mBackground.setVisibility(View.VISIBLE);
	}

    /**
     * Allows one preload at a time: it is cleared after a preload and set again when setWebView
     * shows a page.
     */
    private boolean prepareWeb = true;
    public void prepareWebView(String url){
        // A preload happens only while the web view is hidden, so a page being viewed is never
        // replaced.
        if(prepareWeb && mWebView.getVisibility() != View.VISIBLE && url!=null){
            mWebView.clearView();
            mWebView.clearHistory();
            mWebView.loadUrl(url);
            prepareWeb = false;
        }
    }
	protected void setWebView(String url){
        if(url!=null){
            String prevUrl = mWebView.getUrl();
            // A page that is already loaded, such as a preloaded one, is shown without loading it
            // again.
            if(prevUrl == null || !prevUrl.equals(url)){
                mWebView.loadUrl(url);
            }
            if(mWebView.getVisibility() != View.VISIBLE)
                mWebView.setVisibility(View.VISIBLE);

            prepareWeb = true;
        }else{
            // With no URL, the old page is cleared so it cannot appear with a later ad.
            mWebView.clearView();
            mWebView.clearHistory();
            hideWebView();
        }
	}

	protected void setIcon(Bitmap icon){
		if(icon != null){
			mIcon.setImageBitmap(icon);
			if(mIcon.getVisibility() != View.VISIBLE)
				mIcon.setVisibility(View.VISIBLE);
		}else{
			hideIcon();
		}
	}

	protected void setMainText(String text){
		if(text != null){
			mMainText.setText(text);
			// Text ads get two lines and all other ads get one.
			if(mAdType == AD_VIEW_TEXT)
				mMainText.setMaxLines(2);
			else
				mMainText.setMaxLines(1);

			if(mMainText.getVisibility() != View.VISIBLE)
				mMainText.setVisibility(View.VISIBLE);
		}else{
			hideMainText();
		}
	}

	protected void setSelection(int optionType){
		// A negative option type means the ad has no answer selector.
		if(optionType >= 0){//show selection options in ad
			mSelection.setVisibility(View.VISIBLE);
		}else{
			hideSelection();
		}
	}

	protected void setCallForAction(int callForAction){
		Bitmap cfa = null;
		// A value with no case here, such as CFA_TYPE_REWARDS (5) or 0, leaves cfa null and hides
		// the button.
		switch(callForAction){
		case CFA_TYPE_CALL:
			cfa = MyResources.getDrawable("cfa_call");
			break;
		case CFA_TYPE_MAP:
			cfa = MyResources.getDrawable("cfa_map");
			break;
		case CFA_TYPE_DEALS:
			cfa = MyResources.getDrawable("cfa_deals");
			break;
		case CFA_TYPE_DOWNLOAD:
			cfa = MyResources.getDrawable("cfa_download");
			break;
		// Both web types fall through to one icon; an image ad or either web ad gets none, so a
		// CFA_TYPE_WEB image ad has no button.
		case CFA_TYPE_WEB:   //no web CFA icon for image and web ads
            case CFA_TYPE_WEB_FS:
                if(mAdType!=AD_VIEW_IMAGE && mAdType!=AD_VIEW_WEB &&
                    mAdType!=AD_VIEW_WEB_3RD_PARTY)
                    cfa = MyResources.getDrawable("cfa_webview");
                break;
		}

		if(cfa == null){
			hideCallForAction();
		}else{
			this.mCallForAction.setImageBitmap(cfa);
			if(this.mCallForAction.getVisibility() != View.VISIBLE)
				this.mCallForAction.setVisibility(View.VISIBLE);
		}
	}

	protected void hideBackground(){
		// Visibility is set only when it actually changes.
		if(View.GONE != mBackground.getVisibility())
			mBackground.setVisibility(View.GONE);
	}
	protected void hideWebView(){
		if(View.GONE != mWebView.getVisibility())
			mWebView.setVisibility(View.GONE);
	}
	protected void hideIcon(){
		if(View.GONE != mIcon.getVisibility())
			mIcon.setVisibility(View.GONE);
	}
	protected void hideMainText(){
		if(View.GONE != mMainText.getVisibility())
			mMainText.setVisibility(View.GONE);
	}
	protected void hideSelection(){
		if(View.GONE != mSelection.getVisibility())
			mSelection.setVisibility(View.GONE);
	}
	protected void hideCallForAction(){
		if(View.GONE != mCallForAction.getVisibility())
			mCallForAction.setVisibility(View.GONE);
	}
	protected void hideAll(){
		hideBackground();
		hideWebView();
		hideCallForAction();
		hideSelection();
		hideIcon();
		hideMainText();
	}
	
	private boolean isPortrait(){
		// Only ORIENTATION_PORTRAIT counts as portrait; any other value is treated as landscape.
		int orientation = mContext.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
        	return true;
        else
        	return false;
	}
	
	/**
	 * Set when the CFA activity opens and cleared by mOnActivityResultListener; while set, taps do
	 * not open a second CFA and the controller is left alone.
	 */
	private boolean mCfaOpened = false;
	private OnTouchListener mOnTouch = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Only the first touch-down of a gesture is handled.
			if(event.getAction() == MotionEvent.ACTION_DOWN && !mCfaOpened){								
				int id = view.getId();
				if(id == MyResources.getId(mContext, "callForAction")){
					
					if(mAdBarListener != null)
						mAdBarListener.onCFAOpened();
					// The popup position, controller, extras and close callback are all passed to
					// the CFA activity.
					ActivityCFA.startActivity(mContext, mPopupY, mPopupX, mCntrl, mCFAExtras, mOnActivityResultListener, mAdBarListener);
					mCfaOpened = true;
					mCntrl.onClick(view);
					
				}else if(id == MyResources.getId(mContext, "background") || 
						id == MyResources.getId(mContext, "webView")){
					
					// A tap on the background or web view opens the CFA only for image and web ads
					// that carry call-for-action data.
					if(mAdType == AD_VIEW_IMAGE || mAdType == AD_VIEW_WEB || mAdType == AD_VIEW_WEB_3RD_PARTY){
						if(mCFAExtras.size() > 0){
							if(mAdBarListener != null)
								mAdBarListener.onCFAOpened();
							ActivityCFA.startActivity(mContext, mPopupY, mPopupX, mCntrl, mCFAExtras, mOnActivityResultListener, mAdBarListener);
							mCfaOpened = true;
							mCntrl.onClick(view);
						}
					}
				}				
			}
			// Returning false lets the touched view still handle the event, so the web view keeps
			// its own scrolling and clicks.
			return false;
		}
	};
	
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(animation == mAnimIn){ //this ad is displayed on screen
				if(mAdBarListener != null){
					mAdBarListener.onAdBarDisplayed();					
				}
			}else if(animation == mAnimOut){ //this ad is hidden from screen
				// The page is cleared so the next ad does not briefly show the old one.
				if(mWebView != null){
					mWebView.clearView();
					mWebView.clearHistory();
				}
				setVisibility(View.GONE);
				if(mAdBarListener != null){
					mAdBarListener.onAdBarRemoved();
				}
			}
		}
	};

	/**
	 * Passed to ActivityCFA; when called, it reports the CFA as closed and re-enables taps and
	 * controller handling.
	 */
	private PreferenceManager.OnActivityResultListener mOnActivityResultListener = new PreferenceManager.OnActivityResultListener() {
		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			if(mAdBarListener != null)
				mAdBarListener.onCFAClosed();
			mCfaOpened = false;
			return false;
		}
	};
	

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The controller's new value is the next ad bundle, or null to remove the bar; onAdChange
		// is reported only for a real ad.
		Bundle bundle = (Bundle) event.getNewValue();
		setAdType(bundle, isPortrait());		
		if(bundle != null && mAdBarListener != null)
			mAdBarListener.onAdChange();
	}
	
	
}
