/*
 * Opens each kind of call-for-action popup from the example host and checks what it shows, the
 * reports it sends and how it closes. open taps a view in the ad bar, checks onCFAOpened, takes
 * focus from the host and builds ActivityCFA from the started intent, because the shadow only
 * records the start. closed tears the popup down and gives focus back, which must bring
 * onCFAClosed. waitForAd meets ads in packet order, so the long test walks the campaigns in that
 * order.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravino.example.MainActivity;
import com.bravino.example.ExampleRunner;
import com.bravino.example.R;
import com.bravino.sdk.api.ActivityCFA;
import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.view.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.android.controller.ActivityController;

@RunWith(ExampleRunner.class)
public class CfaTest {

	/**
	 * Built afresh for each test, so each test starts its own host.
	 */
	private final ActivityController<MainActivity> mHostController = Robolectric.buildActivity(MainActivity.class).setup();
	private final MainActivity mHost = mHostController.get();
	private final Host.Listener mListener = new Host.Listener();
	/**
	 * The popup in use, set by open or directly by a test.
	 */
	private ActivityController<ActivityCFA> mCfaController;
	private ActivityCFA mCfa;

	private void waitForAd(String text) {
		((AdView320X50) mHost.findViewById(R.id.adView)).setAdBarListener(mListener);
		TextView shown = (TextView) mHost.findViewById(R.id.mainText);
		Host.waitFor(text, 120000, () -> text.equals(shown.getText().toString()));
	}

	/** Taps the view in the ad bar; Android then starts the popup that the SDK asked for. */
	private void open(int viewId, String campaign, int cfa) {
		// Counted before the tap so that exactly one more onCFAOpened is required.
		int opened = mListener.count("onCFAOpened");
		View view = mHost.findViewById(viewId);
		assertEquals(View.VISIBLE, view.getVisibility());
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(opened + 1, mListener.count("onCFAOpened"));
		Intent intent = shadowOf(mHost).getNextStartedActivity();
		assertEquals(ActivityCFA.class.getName(), intent.getComponent().getClassName());
		// The host loses focus before the popup is built, as it would under a real popup, and
		// closed gives it back.
		mHostController.windowFocusChanged(false);
		mCfaController = Robolectric.buildActivity(ActivityCFA.class, intent).setup();
		mCfa = mCfaController.get();
		// The click report names the campaign and the popup type number, for example cfa=2 for the
		// call popup of campaign 2001.
		Host.waitFor("the click report", 5000, () -> Host.requests(mHost, "https://analytics.adsdk.example/adanalytics/rest/click/post.json", "campaign_id=" + campaign + "&", "&cfa=" + cfa + "&").size() == 1);
	}

	private void waitForContent() {
		// Content is filled after the popup starts; a non-empty content layout means it has
		// arrived.
		Host.waitFor("the popup content", 5000, () -> content().getChildCount() > 0);
	}

	private LinearLayout content() {
		return (LinearLayout) mCfa.findViewById(R.id.content);
	}

	private String text(int id) {
		return ((TextView) mCfa.findViewById(id)).getText().toString();
	}

	private String fullScreenUrl() {
		WebView web = (WebView) mCfa.findViewById(R.id.fullScreenWebview);
		// The page may load after setup, so the URL is waited for.
		Host.waitFor("the full-screen page", 5000, () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(View.VISIBLE, mCfa.findViewById(R.id.cfaFullScreen).getVisibility());
		return shadowOf(web).getLastLoadedUrl();
	}

	/** The popup finishes; Android pauses it and hands the focus back to the host. */
	private void closed() {
		int closed = mListener.count("onCFAClosed");
		// The popup must already be finishing before it is torn down.
		assertTrue(mCfa.isFinishing());
		mCfaController.pause().stop().destroy();
		mHostController.windowFocusChanged(true);
		assertEquals(closed + 1, mListener.count("onCFAClosed"));
	}

	private int conversions(String campaign, String rest) {
		// Conversion reports for the campaign that also contain rest.
		return Host.requests(mHost, "https://analytics.adsdk.example/adanalytics/rest/conversion/post.json", "campaign_id=" + campaign + "&", rest).size();
	}

	@Test
	public void everyTypeShowsItsContentAndReportsTheClick() {
		waitForAd("Pizza Place: tap to call");
		// The call popup formats 5551234567 as (555) 123-4567, and its button dials it and reports
		// a conversion of type N.
		open(R.id.background, "2001", 2);
		waitForContent();
		assertEquals("Call", text(R.id.label));
		assertEquals("Pizza Place", text(R.id.tvCallTitle));
		assertEquals("(555) 123-4567", text(R.id.tvCallNumber));
		mCfa.findViewById(R.id.btnCall).performClick();
		Intent dial = shadowOf(mCfa).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5551234567", dial.getDataString());
		Host.waitFor("the call conversion", 5000, () -> conversions("2001", "&cfa=2&type=N&") == 1);
		mCfa.onBackPressed();
		closed();

		waitForAd("Fresh deals every day");
		open(R.id.callForAction, "2002", 4);
		waitForContent();
		HorizontalListView deals = (HorizontalListView) mCfa.findViewById(R.id.dealsListView);
		// The deals popup lists two deals; the first row shows the first deal's text.
		assertEquals(2, deals.getAdapter().getCount());
		assertEquals("2 for 1 pizza", ((TextView) deals.getChildAt(0).findViewById(R.id.dealsText)).getText().toString());
		mCfa.findViewById(R.id.cfaClose).performClick();
		closed();

		waitForAd("Our web offer");
		open(R.id.webView, "2003", 10);
		waitForContent();
		assertEquals("Web", text(R.id.label));
		assertEquals("http://adhost.example/web/offer.html", shadowOf((WebView) content().findViewById(R.id.webView)).getLastLoadedUrl());
		// Tapping cfaView closes the web popup.
		mCfa.findViewById(R.id.cfaView).performClick();
		closed();

		waitForAd("Do you like pizza?");
		open(R.id.callForAction, "2004", 6);
		waitForContent();
		assertEquals("Pizza App", text(R.id.appName));
		assertNotNull(((ImageView) mCfa.findViewById(R.id.appIcon)).getDrawable());
		mCfa.findViewById(R.id.btnDownload).performClick();
		Intent store = shadowOf(mCfa).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.pizza", store.getDataString());
		Host.waitFor("the download conversion", 5000, () -> conversions("2004", "&cfa=6&type=N&") == 1);
		mCfa.onBackPressed();
		closed();

		waitForAd("Rate our tomatoes");
		open(R.id.callForAction, "2005", 3);
		// The directions popup of campaign 2005 opens full screen on a maps URL, with the comma
		// between the coordinates encoded as %2C.
		assertEquals("https://www.google.com/maps?q=40.7128%2C-74.0060", fullScreenUrl());
		mCfa.findViewById(R.id.btnWebClose).performClick();
		closed();

		waitForAd("Rate our service");
		open(R.id.callForAction, "2006", 8);
		assertEquals("http://adhost.example/web/service.html", fullScreenUrl());
		mCfa.onBackPressed();
		closed();

		waitForAd("Summer collection");
		// Campaign 2007 passes by unopened while the test waits for Summer collection.
		open(R.id.background, "2008", 8);
		assertEquals("http://adhost.example/web/summer.html", fullScreenUrl());
		mCfa.findViewById(R.id.btnWebClose).performClick();
		closed();
	}

	@Test
	public void aLinkToPopupContentShowsIt() {
		Bundle call = new Bundle();
		call.putInt("question_extra_cfa", 2);
		call.putString(ActivityCFA.CFA_EXTRA_CALL_TITLE, "Pizza Place");
		call.putString(ActivityCFA.CFA_EXTRA_CALL_NUMBER, "5551234567");
		// Starts the popup straight from a bundle with no ad view; question_extra_cfa 2 picks the
		// call content, whose number shows formatted.
		ActivityCFA.startActivity(mHost, null, call, mListener);
		mCfa = Robolectric.buildActivity(ActivityCFA.class, shadowOf(mHost).getNextStartedActivity()).setup().get();
		assertEquals("(555) 123-4567", text(R.id.tvCallNumber));
	}

	@Test
	public void rewardsShowTheErrorViewAndTryAgainLoadsAgain() {
		waitForAd("Collect your rewards");
		open(R.id.background, "2007", 5);
		waitForContent();
		assertEquals("Error", text(R.id.label));
		assertEquals("Sorry there was an error!", text(R.id.errorMsg));
		View tryAgain = mCfa.findViewById(R.id.btnErrorTryAgain);
		// The content is emptied by hand, so the next waitForContent passes only once Try again
		// has loaded it anew.
		content().removeAllViews();
		tryAgain.performClick();
		// The label switches back to Rewards at once on Try again, before the load fails again.
		assertEquals("Rewards", text(R.id.label));
		waitForContent();
		assertEquals("Sorry there was an error!", text(R.id.errorMsg));
		mCfa.onBackPressed();
		closed();
	}

	@Test
	public void aDealReportsItsConversionAndOpensItsPageThenCloseAndBackReturnToTheList() {
		waitForAd("Fresh deals every day");
		open(R.id.callForAction, "2002", 4);
		waitForContent();
		HorizontalListView deals = (HorizontalListView) mCfa.findViewById(R.id.dealsListView);
		View first = deals.getChildAt(0);
		// The placeholder has been replaced by the deal's own image, which is 80 pixels wide.
		Host.waitFor("the deal image", 5000, () -> ((ImageView) first.findViewById(R.id.dealsImage)).getDrawable().getIntrinsicWidth() == 80);

		// A deal click reports a conversion of type D with the deal id and opens the deal's page
		// full screen over the list.
		deals.performItemClick(first, 0, 0);
		assertEquals("http://adhost.example/web/deal1.html", fullScreenUrl());
		Host.waitFor("the deal conversion", 5000, () -> conversions("2002", "&cfa=4&dealId=d1&type=D&") == 1);
		mCfa.findViewById(R.id.btnWebClose).performClick();
		// Closing the page hides the full-screen view and keeps the popup open; later, Back does
		// the same, and a second Back closes the popup.
		Host.waitFor("the list", 2000, () -> mCfa.findViewById(R.id.cfaFullScreen).getVisibility() == View.GONE);
		assertTrue(!mCfa.isFinishing());

		deals.performItemClick(deals.getChildAt(1), 1, 1);
		assertEquals("http://adhost.example/web/deal2.html", fullScreenUrl());
		mCfa.onBackPressed();
		Host.waitFor("the list", 2000, () -> mCfa.findViewById(R.id.cfaFullScreen).getVisibility() == View.GONE);
		assertTrue(!mCfa.isFinishing());
		mCfa.onBackPressed();
		closed();
	}
}
