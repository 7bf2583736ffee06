/*
 * Shows an ad's call-for-action as a popup activity: a call card, a deals list, an app download
 * card, an inline web page, or a full-screen web view (also used for maps and for opening a single
 * deal). A static startActivity stores the controller and listeners in static fields and launches
 * the activity with the popup position and a content bundle. In the CFA launch, onCreate fetches
 * data on a background thread through ContentLoader and passes the result to setContentType. In
 * the link launch, it hands the bundle straight to setContentType. setContentType builds the view
 * for the type, and mOnClick, mOnItemClick and the back key decide what each tap does.
 */
package com.bravino.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravino.sdk.Controller;
import com.bravino.sdk.parsers.CFAParser;
import com.bravino.sdk.parsers.CFAResultParser;
import com.bravino.sdk.parsers.DealsParser;
import com.bravino.sdk.utils.BitmapUtils;
import com.bravino.sdk.utils.FontUtils;
import com.bravino.sdk.utils.MyResources;
import com.bravino.sdk.view.HorizontalListView;
import com.bravino.sdk.view.adapter.DealsAdapter;
import com.bravino.sdk.view.listener.AdBarListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds per-launch state in instance fields, but the controller and the two listeners are static.
 * They are shared by every instance and are replaced on each startActivity call.
 */
public class ActivityCFA extends Activity {

	private static final String EXTRA_POPUP_BOTTOM = "extra_popup_bottom";
	private static final String EXTRA_POPUP_LEFT = "extra_popup_left";
	private static final String EXTRA_CONTENT = "extra_content";
	
	public static final String CFA_EXTRA_DOWNLOAD_LINK = "question_extra_cfa_download_link"; 
	public static final String CFA_EXTRA_DOWNLOAD_APP_NAME = "question_extra_cfa_download_app_name";
	public static final String CFA_EXTRA_DOWNLOAD_ICON = "question_extra_cfa_download_icon";

	public static final String CFA_EXTRA_CALL_TITLE = "question_extra_cfa_call_title";
	public static final String CFA_EXTRA_CALL_NUMBER = "question_extra_cfa_call_number";
	
	public static final String GOOGLE_MAPS_URL = "https://www.google.com/maps";
	
	public static final String CFA_EXTRA_MAP_LOCATION = "question_extra_cfa_map_location";
	public static final String CFA_EXTRA_MAP_LON = "question_extra_cfa_map_lon";
	public static final String CFA_EXTRA_MAP_LAT = "question_extra_cfa_map_lat";
	public static final String CFA_EXTRA_WEB_LINK = "question_extra_cfa_web_link";
	
	public static final String CFA_EXTRA_DEAL_SIZE = "question_extra_cfa_deal_size";
	
	public static final int DIRECTION_UP = 0;
	public static final int DIRECTION_DOWN = 1;
	/**
	 * Stays -1 until onCreate picks DIRECTION_UP or DIRECTION_DOWN. onPause uses it to choose the
	 * exit animation.
	 */
	private int mDirection = -1;
	
	/**
	 * Only the first startActivity overload sets this, so a listener from an earlier popup launch
	 * stays in place when the link overload is used.
	 */
	private static PreferenceManager.OnActivityResultListener mOnResult;
	protected static Controller mCntrl;
	
	private LinearLayout mCFAView;
	private FrameLayout mFullScreenContent;
	
	private LinearLayout mContent;
	private LinearLayout mSpinner;
	
	private TextView mLabel;
	
	private WebView mFSWebView;
	
	private Typeface mFont;
	
	// CFA type: 2 call, 3 map, 4 deals, 5 rewards, 6 download, 8 full-screen site, 10 web
	private int mType = 0;
	/**
	 * Set in onResume and never cleared, so a tap outside the card can close the popup only once
	 * the activity has resumed.
	 */
	private boolean mContentLoaded = false;
	
	/**
	 * True while a deal's full-screen page is open over the deals list. The back key and the hide
	 * animation read and clear it.
	 */
	private boolean mDealOpen = false;

	private Bundle mParsingExtras;
	
	private Animation mAnimationIn;
	private Animation mAnimationOut;
	
	private static AdBarListener mAdBarListener;
	
	/**
	 * Holds the raw call number or the download link for the current type. mOnClick attaches it as
	 * the tag of every clicked view so the controller can read it.
	 */
	private String mCfaExtra = "";
	
	private static final int LOAD_CFA = 0;
	private static final int LOAD_LINK = 1;
	
	/**
	 * Stores the listeners and controller statically because they cannot travel in the Intent. The
	 * top argument is stored under EXTRA_POPUP_BOTTOM, and onCreate reads it back as the bottom
	 * padding.
	 */
	public static void startActivity(Context context, int top, int left,
			Controller cntrl, Bundle content, 
			PreferenceManager.OnActivityResultListener resultListener,
			AdBarListener adBarList) {
		
		mOnResult = resultListener;
		mAdBarListener = adBarList;
		mCntrl = cntrl;

		Intent intent = new Intent(context, ActivityCFA.class);
		intent.putExtra(EXTRA_POPUP_BOTTOM, top);
		intent.putExtra(EXTRA_POPUP_LEFT, left);
		intent.putExtra(EXTRA_CONTENT, content);
		intent.putExtra("load_type", LOAD_CFA);
		context.startActivity(intent);
	}
	
	/**
	 * Opens content directly with no fetch. The content bundle must already carry the type key and
	 * its data. NEW_TASK lets a non-activity context start it.
	 */
	public static void startActivity(Context context, Controller cntrl, Bundle content, AdBarListener adBarListener) {
		
		mAdBarListener = adBarListener;
		
		mCntrl = cntrl;

		Intent intent = new Intent(context, ActivityCFA.class);
		intent.putExtra(EXTRA_CONTENT, content);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("load_type", LOAD_LINK);
		
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Both extras default to 0 for the link launch, which does not set them.
		int bottom = getIntent().getIntExtra(EXTRA_POPUP_BOTTOM, 0);
		int left = getIntent().getIntExtra(EXTRA_POPUP_LEFT, 0);
		
		Bundle content = getIntent().getBundleExtra(EXTRA_CONTENT);
		
		int loadType = getIntent().getIntExtra("load_type", LOAD_CFA);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int height = metrics.heightPixels;
		
		// Picks the enter animation and direction from where the popup sits. For example, with a
		// screen height of 1920 and bottom 1000, 1000 > 960 gives cfa_show_down and
		// DIRECTION_DOWN.
		if (bottom > height / 2)
		{
			// overridePendingTransition is called before super.onCreate and setContentView, while
			// the activity is still starting.
			overridePendingTransition(MyResources.getAnimation(this, "cfa_show_down"), 0);
			mDirection = DIRECTION_DOWN;
		} else 
		{
			overridePendingTransition(MyResources.getAnimation(this, "cfa_show_up"), 0);
			mDirection = DIRECTION_UP;
		}
		
		super.onCreate(savedInstanceState);
		
        setContentView(MyResources.getLayout(this, "activity_cfa"));
        
        mFont = FontUtils.getFont(this);
        
        // Reads the type the fetch and view code switch on. A missing key gives 0, which matches
        // no handled case and so leads to the error view.
        mType = content.getInt("question_extra_cfa");
        
		mCFAView = (LinearLayout) findViewById(MyResources.getId(this, "cfaView"));
		mCFAView.setOnClickListener(mOnClick);
		
		
		LinearLayout fake = (LinearLayout)mCFAView.findViewById(MyResources.getId(this, "cfaContentFake"));
		// Pads the placeholder layout so the popup content sits at the given left and bottom
		// offsets.
		fake.setPadding(left, 0, 0, bottom);
		
		RelativeLayout cfaContent = (RelativeLayout)mCFAView.findViewById(MyResources.getId(this, "cfaContent"));
		cfaContent.setOnClickListener(mOnClick);
		
		mFullScreenContent = (FrameLayout)findViewById(MyResources.getId(this, "cfaFullScreen"));
		
		if (loadType == LOAD_CFA)
		{
			// Full-screen web and map types skip the labelled card and use the full-screen panel
			// and its spinner instead, so mLabel stays unset for them.
			if (mType != AdView320X50.CFA_TYPE_WEB_FS && mType != AdView320X50.CFA_TYPE_MAP)
			{
				cfaContent.setVisibility(View.VISIBLE);
				
				ImageView cfaClose = (ImageView)findViewById(MyResources.getId(this, "cfaClose"));
				cfaClose.setOnClickListener(mOnClick);
			
				mLabel = (TextView)findViewById(MyResources.getId(this, "label"));
				
				mLabel.setTypeface(mFont);
				
				mContent = (LinearLayout)findViewById(MyResources.getId(this, "content"));
				mSpinner = (LinearLayout)mCFAView.findViewById(MyResources.getId(this, "spinner"));
				
				// Only deals get the slide animations, because only deals open a full-screen page
				// over an existing card and must animate it in and out.
				if (mType == AdView320X50.CFA_TYPE_DEALS)
				{
					mAnimationIn = AnimationUtils.loadAnimation(this, MyResources.getAnimation(this, "cfa_show_up"));
					mAnimationOut = AnimationUtils.loadAnimation(this, MyResources.getAnimation(this, "cfa_hide_down"));
					
					mAnimationIn.setDuration(500);
					mAnimationOut.setDuration(500);
					// The listener hides the full-screen panel once the slide-out ends.
					mAnimationOut.setAnimationListener(mAnimationListener);
				}
			} else
			{
				mSpinner = (LinearLayout)mCFAView.findViewById(MyResources.getId(this, "fsSpinner"));
				mFullScreenContent.setVisibility(View.VISIBLE);
			}
			// Keeps the parse extras so the retry button can run the same fetch again through
			// initContentLoader.
			mParsingExtras = content.getBundle("question_extra_cfa_parse_extras");
			
			initContentLoader();
			loadImages();
		} else if (loadType == LOAD_LINK)
		{
			// The link launch never sets mLabel. setContentType gets the caller's bundle as it is,
			// with no map-to-full-screen rewrite.
			mContent = (LinearLayout)findViewById(MyResources.getId(this, "content"));
			mSpinner = (LinearLayout)mCFAView.findViewById(MyResources.getId(this, "fsSpinner"));
			mFullScreenContent.setVisibility(View.VISIBLE);
			setContentType(content);
			loadImages();
		}
	}
	
	/**
	 * Loads the close, next and previous button bitmaps by name from MyResources. Both launch
	 * paths call it after their views are found.
	 */
	private void loadImages()
	{
		Bitmap cross = MyResources.getDrawable("cross");
		ImageView cfaWebClose = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebClose"));
		cfaWebClose.setImageBitmap(cross);
		
		ImageView cfaClose = (ImageView)findViewById(MyResources.getId(this, "cfaClose"));
		cfaClose.setImageBitmap(cross);
		
		Bitmap next = MyResources.getDrawable("btn_web_next");
		ImageView cfaWebNext = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebNext"));
		cfaWebNext.setImageBitmap(next);
		
		Bitmap prev = MyResources.getDrawable("btn_web_prev");
		ImageView cfaWebPrev = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebPrev"));
		cfaWebPrev.setImageBitmap(prev);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Closes the popup whenever the system saves its state, so it does not come back with
		// restored state.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		mContentLoaded = true;
	}

	@Override
	public void onBackPressed() {
		// While a deal page is open, back slides that page out and returns to the deals list
		// instead of leaving. The animation listener then hides the panel.
		if (mType == AdView320X50.CFA_TYPE_DEALS && mDealOpen) {
			mDealOpen = false;
			
			mFullScreenContent.startAnimation(mAnimationOut);
		} else
		{
			if (mCntrl != null)
			{
				// Reports the outer view to the controller as a click before the activity closes.
				mCntrl.onClick(mCFAView);
			}
			
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (mOnResult != null) 
		{
			// Tells the result listener on every pause, with zeros and no data, not only on the
			// final close.
			mOnResult.onActivityResult(0, 0, null);
		}
		
		// The exit animation goes the opposite way to the enter one: a popup that entered with
		// show_down leaves with hide_up.
		if (mDirection == DIRECTION_DOWN)
		{
			overridePendingTransition(0, MyResources.getAnimation(this, "cfa_hide_up"));
		} else 
		{
			overridePendingTransition(0, MyResources.getAnimation(this, "cfa_hide_down"));
		}
	}
	
	private void initContentLoader() {
		
		// Creates a fresh task on each call, because an AsyncTask can be executed only once. The
		// retry button depends on this.
		ContentLoader loader = new ContentLoader();
		
		loader.downloadCfaContent(mParsingExtras);
	}
	
	private class ContentLoader extends AsyncTask<Bundle, Bundle, Bundle> {

		/**
		 * Runs on the UI thread before the background work: it sets the card title from the type
		 * and shows the spinner. Types with no title case keep "Error".
		 */
		public void downloadCfaContent(Bundle extras) {

			String title = "Error";

			switch (mType) {

			case AdView320X50.CFA_TYPE_WEB:
				title = "Web";
				break;
			case AdView320X50.CFA_TYPE_MAP:
				title = "Map";
				break;
			case AdView320X50.CFA_TYPE_CALL:
				title = "Call";
				break;
			case AdView320X50.CFA_TYPE_DEALS:
				title = "Deals";
				break;
			case AdView320X50.CFA_TYPE_DOWNLOAD:
				title = "Download";
				break;
			case AdView320X50.CFA_TYPE_REWARDS:
				title = "Rewards";
				break;
			default:
				// Do nothing
			}

			// These two types have no mLabel, so setting the text is skipped for them.
			if (mType != AdView320X50.CFA_TYPE_WEB_FS && mType != AdView320X50.CFA_TYPE_MAP)
			{
				mLabel.setText(title);
			}
			
			if (mSpinner != null) 
			{
				mSpinner.setVisibility(View.VISIBLE);
			}

			this.execute(extras);
		}

		@Override
		protected Bundle doInBackground(Bundle... params) {

			// Builds a flat result bundle. An empty bundle means nothing usable came back, and
			// onPostExecute turns that into a null bundle and so the generic error view.
			Bundle parsingExtras = params[0];
			
			Bundle cfaExtras = new Bundle();

			if (mType == AdView320X50.CFA_TYPE_CALL
					|| mType == AdView320X50.CFA_TYPE_MAP
					|| mType == AdView320X50.CFA_TYPE_DEALS
					|| mType == AdView320X50.CFA_TYPE_DOWNLOAD
					|| mType == AdView320X50.CFA_TYPE_WEB_FS
					|| mType == AdView320X50.CFA_TYPE_WEB) {
				
				// Deals are stored one bundle per deal under keys "deal_0" up to "deal_(n-1)",
				// with the count under CFA_EXTRA_DEAL_SIZE. setContentType rebuilds them with the
				// same keys.
				if (mType == AdView320X50.CFA_TYPE_DEALS) {
					
					DealsParser parser = new DealsParser();
					
					ArrayList<DealsParser.Deal> deals = parser.getDeals(ActivityCFA.this, parsingExtras, mAdBarListener);
					
					if (deals != null && deals.size() > 0) 
					{
						cfaExtras.putInt("question_extra_cfa", mType);
						cfaExtras.putInt(CFA_EXTRA_DEAL_SIZE, deals.size());
						
						for (int x = 0 ; x < deals.size() ; x++)
						{
							cfaExtras.putBundle("deal_" + x, deals.get(x).getBundle());
						}
					} else 
					{
						// Adds only the message and no type key, so setContentType reads type 0
						// and shows this text in the error view.
						cfaExtras.putString("error_msg", "Sorry, there are no deals available at this time.");
					}
					
				} else {

					CFAParser parser = new CFAParser();
					
					String theme = parser.getJSONString(ActivityCFA.this, parsingExtras, mAdBarListener);

					// The type key is written only when the parser returned a non-empty string.
					// Without it the result stays empty or falls to the redirect case below.
					if (theme != null && theme.length() > 0) {
						cfaExtras.putInt("question_extra_cfa", mType);

						CFAResultParser cfaParser = new CFAResultParser(theme, mType);

						switch (mType) {
						case AdView320X50.CFA_TYPE_WEB_FS:
						case AdView320X50.CFA_TYPE_WEB:
							
							String webLink = cfaParser.getWebLink();
							cfaExtras.putString(CFA_EXTRA_WEB_LINK, webLink);
							
							break;
						case AdView320X50.CFA_TYPE_MAP:
							String location = cfaParser.getLocation();
							String lat = cfaParser.getLatitude();
							String lon = cfaParser.getLongitude();

							cfaExtras.putString(CFA_EXTRA_MAP_LOCATION, location);
							cfaExtras.putString(CFA_EXTRA_MAP_LAT, lat);
							cfaExtras.putString(CFA_EXTRA_MAP_LON, lon);

							break;
						case AdView320X50.CFA_TYPE_CALL:
							cfaExtras.putString(CFA_EXTRA_CALL_TITLE, cfaParser.getCallTitle());
							cfaExtras.putString(CFA_EXTRA_CALL_NUMBER, cfaParser.getCallNumber());
							
							break;
						case AdView320X50.CFA_TYPE_DOWNLOAD:
							// The icon stays null when the parser gives no icon URL, and the
							// download card then shows no image.
							Bitmap b = null;
							String icon = cfaParser.getAppIcon();
							if (icon != null)
							{
								b = BitmapUtils.getBitmapFromURL(icon);
							}
							cfaExtras.putString(CFA_EXTRA_DOWNLOAD_APP_NAME, cfaParser.getAppName());
							cfaExtras.putParcelable(CFA_EXTRA_DOWNLOAD_ICON, b);
							cfaExtras.putString(CFA_EXTRA_DOWNLOAD_LINK, cfaParser.getAppDownloadLink());
							break;
						}
					} else if (mType == AdView320X50.CFA_TYPE_WEB_FS && parsingExtras.containsKey("Redirection_Url"))
					{
						cfaExtras.putInt("question_extra_cfa", mType);
						String webLink = parsingExtras.getString("Redirection_Url");
						cfaExtras.putString(CFA_EXTRA_WEB_LINK, webLink);
					}
				} 
			}
			return cfaExtras;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			
			Bundle b = null;
			
			// A null or empty result leaves b null, which setContentType sends to its error
			// branch.
			if (result != null && result.size() > 0)
			{
				b = new Bundle(result);
				
				// a map is shown in the full-screen web view
				if (mType == AdView320X50.CFA_TYPE_MAP)
				{
					// The type is rewritten only in the copy. mType stays as the map type, and
					// setContentType's full-screen branch checks it to build a maps URL.
					b.putInt("question_extra_cfa", AdView320X50.CFA_TYPE_WEB_FS);
				}
			}
			
			setContentType(b);
		}
	};
	
	/**
	 * Builds and shows the view for the type in the bundle. It is called by the loader, by the
	 * link launch, and by a deal tap, which reuses the full-screen branch to open a deal's link. A
	 * null bundle gives type -1 and the error branch.
	 */
	private void setContentType(Bundle bundle) {

		View v = null;
		
		int cfaType = -1;
		
		if (bundle != null)
		{
			cfaType = bundle.getInt("question_extra_cfa");
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (cfaType) {
		case AdView320X50.CFA_TYPE_CALL:

			v = inflater.inflate(MyResources.getLayout(this, "merge_cfa_call"), null);

			String title = bundle.getString(CFA_EXTRA_CALL_TITLE).trim();
			String number = bundle.getString(CFA_EXTRA_CALL_NUMBER).trim();

			// Saves the trimmed digits before formatting, so the controller gets the plain number
			// and only the label is formatted.
			mCfaExtra = number;
			
			// Formats by digit count: "5551234" becomes "555-1234", "2125551234" becomes "(212)
			// 555-1234", and "12125551234" becomes "+1 (212) 555-1234". Any other length is shown
			// unchanged.
			if (number.length() == 7) {
				number = number.substring(0, 3) + "-" + number.substring(3);
			} else if (number.length() == 10) {
				number = "(" + number.substring(0, 3) + ") " + number.substring(3, 6) + "-" + number.substring(6);
			} else if (number.length() == 11) {
				number = "+" + number.substring(0, 1) + " (" + number.subSequence(1, 4) + ") " + number.substring(4, 7) + "-" + number.substring(7);
			}
			
			TextView tv = (TextView) v.findViewById(MyResources.getId(this, "tvCallTitle"));
			tv.setText(title);
			tv = (TextView) v.findViewById(MyResources.getId(this, "tvCallNumber"));
			tv.setText(number);

			Bitmap b = MyResources.getDrawable("btn_call");
			
			ImageView cfaCall = (ImageView) v.findViewById(MyResources.getId(this, "btnCall"));
			cfaCall.setImageBitmap(b);
			cfaCall.setOnClickListener(mOnClick);

			break;
		case AdView320X50.CFA_TYPE_DEALS:

			int size = bundle.getInt(CFA_EXTRA_DEAL_SIZE);
			
			// Rebuilds the deals from the "deal_x" bundles the loader wrote, in the same order,
			// for the adapter.
			DealsParser.Deal[] deals = new DealsParser.Deal[size];
			
			for (int x = 0 ; x < size ; x++) 
			{
				DealsParser.Deal d = (new DealsParser()).new Deal(bundle.getBundle("deal_" + x));
				deals[x] = d;
			}
			
			v = inflater.inflate(MyResources.getLayout(this, "merge_cfa_deals"), null);

			HorizontalListView list = (HorizontalListView) v.findViewById(MyResources.getId(this, "dealsListView"));
			list.setOnItemClickListener(mOnItemClick);
			list.setAdapter(new DealsAdapter(this, deals));

			break;
		case AdView320X50.CFA_TYPE_DOWNLOAD:

			v = inflater.inflate(MyResources.getLayout(this, "merge_cfa_download"), null);

			String appName = bundle.getString(CFA_EXTRA_DOWNLOAD_APP_NAME);
			Bitmap appIcon = (Bitmap) bundle.getParcelable(CFA_EXTRA_DOWNLOAD_ICON);
			String link = bundle.getString(CFA_EXTRA_DOWNLOAD_LINK);
			
			mCfaExtra = link;

			TextView name = (TextView) v.findViewById(MyResources.getId(this, "appName"));
			name.setText(appName);

			ImageView icon = (ImageView) v.findViewById(MyResources.getId(this, "appIcon"));
			icon.setImageBitmap(appIcon);

			View download = v.findViewById(MyResources.getId(this, "btnDownload"));
			download.setOnClickListener(mOnClick);

			break;
		case AdView320X50.CFA_TYPE_WEB_FS:

			String url = "";
			
			// mType still holds the original map type here even though the bundle says full
			// screen. Lat and lon become one q parameter. For example, lat "40.7" and lon "-74.0"
			// give ?q=40.7%2C-74.0 once the comma is URL-encoded.
			if (mType == AdView320X50.CFA_TYPE_MAP)
			{
				String lon = bundle.getString(CFA_EXTRA_MAP_LON);
				String lat = bundle.getString(CFA_EXTRA_MAP_LAT);
			
				List<NameValuePair> qparams = new ArrayList<NameValuePair>();
	
				qparams.add(new BasicNameValuePair("q", lat + "," + lon));
					
				//Construct the URL
				Uri.Builder builder = Uri.parse(GOOGLE_MAPS_URL).buildUpon();
				builder.encodedQuery(URLEncodedUtils.format(qparams, "UTF-8"));
				
				url = builder.build().toString();
			} else
			{
				url = bundle.getString(CFA_EXTRA_WEB_LINK);
			}
			
			mFSWebView = (WebView) mFullScreenContent.findViewById(MyResources.getId(this, "fullScreenWebview"));
			
			// Clears the previous page and history so a deal opened after another one does not
			// show or go back to the old page.
			mFSWebView.clearView();
			mFSWebView.clearHistory();
			
            mFSWebView.getSettings().setJavaScriptEnabled(true);
            mFSWebView.getSettings().setSupportZoom(true);
            mFSWebView.setWebChromeClient(new WebChromeClient() {
            	public void onProgressChanged (WebView view, int newProgress)
            	{
            		// Hides the spinner once progress reaches 100, which is how full-screen pages
            		// end the spinner that the final block leaves visible.
            		ProgressBar bar = (ProgressBar)mSpinner.findViewById(MyResources.getId(ActivityCFA.this, "progressBar"));
            		bar.setProgress(newProgress);
            		
            		if (newProgress >= 100)
            		{
            			if (mSpinner != null)
            			{
            				if (mSpinner.getVisibility() != View.GONE) 
            				{
            					mSpinner.setVisibility(View.GONE);
            				}
            			}
            		}
            	}
            });
            
			mFSWebView.setWebViewClient(new WebViewClient() {
				
                public boolean shouldOverrideUrlLoading (WebView view, String url) 
                {
                    // Keeps link navigation inside this view and shows the spinner again until the
                    // progress callback reaches 100.
                    view.loadUrl(url);
                    
                    mSpinner.setVisibility(View.VISIBLE);
                    
                    return true;
                }
                
                public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) 
                {
                	super.onReceivedError(view, errorCode, description, failingUrl);
					
                }
                
            });
			
			
            if (url != null) 
            {
            	mFSWebView.loadUrl(url);
            }
            
            ImageView btnPrev = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebPrev"));
            btnPrev.setOnClickListener(mOnClick);
            
            ImageView btnNext = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebNext"));
            btnNext.setOnClickListener(mOnClick);
            
            ImageView btnClose = (ImageView)mFullScreenContent.findViewById(MyResources.getId(this, "btnWebClose"));
            btnClose.setOnClickListener(mOnClick);
            
            // The full-screen, map and link launches already made the panel visible in onCreate,
            // so this block runs when the panel is hidden, as on a deal tap. It slides the panel
            // in and switches mSpinner to the full-screen spinner.
            if (mFullScreenContent.getVisibility() != View.VISIBLE) 
            {
	            mFullScreenContent.setVisibility(View.VISIBLE);
	            
	            mFullScreenContent.startAnimation(mAnimationIn);
	        
	            mSpinner = (LinearLayout)mFullScreenContent.findViewById(MyResources.getId(this, "fsSpinner"));
	            mSpinner.setVisibility(View.VISIBLE);
            }
			
			break;

		case AdView320X50.CFA_TYPE_WEB:
		{
			// The inline web type shows the page inside the card. Its spinner is hidden in
			// onPageFinished instead of by progress.
			v = inflater.inflate(MyResources.getLayout(this, "merge_cfa_web"), null);

			String webLink = bundle.getString(CFA_EXTRA_WEB_LINK);

			WebView webView = (WebView) v.findViewById(MyResources.getId(this, "webView"));

			webView.clearView();
			webView.clearHistory();

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.setWebViewClient(new WebViewClient() {

				public boolean shouldOverrideUrlLoading (WebView view, String url) 
				{
					view.loadUrl(url);

					return true;
				}

				public void onPageFinished (WebView view, String url) 
				{
					if (mSpinner != null && mSpinner.getVisibility() != View.GONE) 
					{
						mSpinner.setVisibility(View.GONE);
					}
				}
			});

			if (webLink != null) 
			{
				webView.loadUrl(webLink);
			}

			break;
		}

		case AdView320X50.CFA_TYPE_MAP:
			break;

		default:
			
			// Full-screen and map launches have no label or card, so for them an error adds
			// nothing to the layout.
			if (mType != AdView320X50.CFA_TYPE_WEB_FS && mType != AdView320X50.CFA_TYPE_MAP)
			{
				mLabel.setText("Error");
				
				v = inflater.inflate(MyResources.getLayout(this, "merge_cfa_error"), null);
	
				String msg = null;
	
				if (bundle != null) 
				{
					msg = bundle.getString("error_msg");
				}
				
				if (msg == null) 
				{
					msg = "Sorry there was an error!";
				}
	
				TextView tvError = (TextView) v.findViewById(MyResources.getId(this, "errorMsg"));
				tvError.setTypeface(mFont);
				tvError.setText(msg);
	
				// The retry button runs initContentLoader again with the same parse extras.
				Button retry = (Button) v.findViewById(MyResources.getId(this, "btnErrorTryAgain"));
				retry.setOnClickListener(mOnClick);
			}
			break;
		}

		// Replaces any earlier child, so a retry swaps the error view for the new content. Only
		// branches that inflated a view change mContent.
		if (v != null) {
			mContent.removeAllViews();
			mContent.addView(v);
			mContent.setVisibility(View.VISIBLE);
		}

		// Shown types 8 and 10 keep the spinner until their web view reports the page has loaded.
		if (mSpinner != null && cfaType != AdView320X50.CFA_TYPE_WEB_FS && cfaType != AdView320X50.CFA_TYPE_WEB)
		{
			mSpinner.setVisibility(View.GONE);
		}
	}
	

	
	/**
	 * Shared by every button and both container views. The controller sees each click first, then
	 * the view id picks the local action.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Tags the view with the current number or link so the controller can read it from the
			// view.
			v.setTag(mCfaExtra);
			
			if (mCntrl != null) 
			{
				mCntrl.onClick(v);
			}
			
			// Taps on the card itself stop here, so touching inside the card never closes the
			// popup.
			if (v.getId() != MyResources.getId(ActivityCFA.this, "cfaContent"))
			{
				if (v.getId() == MyResources.getId(ActivityCFA.this, "btnWebPrev")) 
				{
					mFSWebView.goBack();
				} else if (v.getId() == MyResources.getId(ActivityCFA.this, "btnWebNext")) 
				{
					mFSWebView.goForward();
				} else if (v.getId() == MyResources.getId(ActivityCFA.this, "btnWebClose")) 
				{
					// For deals, close slides the deal page away and keeps the list open. Other
					// types tell the controller about the outer view and close.
					if (mType == AdView320X50.CFA_TYPE_DEALS)
					{
						mFullScreenContent.startAnimation(mAnimationOut);
					} else {
						if (mCntrl != null) {	
							mCntrl.onClick(mCFAView);
						}
						finish();
					}
				} else if (v.getId() == MyResources.getId(ActivityCFA.this, "cfaClose")) 
				{
					finish();
				} else if (v.getId() == MyResources.getId(ActivityCFA.this, "btnErrorTryAgain")) 
				{
					initContentLoader();
				} else if (mContentLoaded) 
				{
					finish();
				}
			} 
		}
	};
	
	/**
	 * Opens the tapped deal's link in the full-screen panel by building a full-screen bundle for
	 * setContentType. It reads the link from the row's DealsAdapter view holder tag.
	 */
	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
			
			mCntrl.onClick(v);
			
			DealsAdapter.DealViewHolder holder = (DealsAdapter.DealViewHolder) v.getTag();
			
			// Set before the panel opens so back and close slide it out instead of leaving.
			mDealOpen = true;
			
			Bundle bundle = new Bundle();
			bundle.putInt("question_extra_cfa", AdView320X50.CFA_TYPE_WEB_FS);
			bundle.putString(CFA_EXTRA_WEB_LINK, holder.dealLink);
			
			setContentType(bundle);
		}
	};
	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		// Hides the panel only after the slide-out finishes. mDealOpen is cleared here too,
		// because the close button path does not clear it before animating.
		@Override
		public void onAnimationEnd(Animation animation) {
			
			mDealOpen = false;
    		
    		mFullScreenContent.setVisibility(View.GONE);
		}
		
	};
}
