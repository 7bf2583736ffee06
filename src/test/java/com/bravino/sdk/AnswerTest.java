/*
 * Follows the answer flow of the question ads in the example host. A test waits until a given
 * question shows, picks an option on a button or on the tomato bar, and checks the listener event
 * and the choice text. It also checks when the next ad shows and the click report that carries the
 * chosen option index. Two more tests check that a tree tag shows its follow-up question and that
 * an http tag opens ActivityCFA on the page.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravino.example.MainActivity;
import com.bravino.example.ExampleRunner;
import com.bravino.example.R;
import com.bravino.example.RunExample;
import com.bravino.sdk.api.ActivityCFA;
import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.parsers.ThemeParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


@RunWith(ExampleRunner.class)
public class AnswerTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own host.
	 */
	private final MainActivity mHost = Robolectric.buildActivity(MainActivity.class).setup().get();
	private final Host.Listener mListener = new Host.Listener();

	private void waitForAd(String text) {
		((AdView320X50) mHost.findViewById(R.id.adView)).setAdBarListener(mListener);
		Host.waitFor(text, 90000, () -> text.equals(shown()));
	}

	private String shown() {
		return ((TextView) mHost.findViewById(R.id.mainText)).getText().toString();
	}

	private int answers(String campaign, int option) {
		// Click reports for the campaign whose optionSelected is the 0-based option, for example 3
		// for the fourth tomato.
		return Host.requests(mHost, "https://analytics.adsdk.example/adanalytics/rest/click/post.json", "campaign_id=" + campaign + "&", "&optionSelected=" + option).size();
	}

	private static void touch(View view, int action, float x) {
		// A touch at x, halfway down the view, timed now.
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
	}

	@Test
	public void answersAreReportedWhenTheNextAdShowsAndUnansweredAdsReportNone() {
		waitForAd("Do you like pizza?");
		// While the question is unanswered there is no click report.
		assertEquals(0, Host.requests(mHost, "/click/post.json").size());
		Button yes = (Button) mHost.findViewById(R.id.btnOne);
		assertEquals("Yes", yes.getText().toString());
		yes.performClick();

		assertEquals("onAnswerSelected yes", mListener.events.get(mListener.events.size() - 1));
		assertEquals("Yes", ((TextView) mHost.findViewById(R.id.txtChoice)).getText().toString());
		// The chosen button takes the selected colour of the default theme.
		assertEquals(ThemeParser.DEFAULT_BUTTON_SELECTED_COLOR, ((ColorDrawable) yes.getBackground()).getColor());
		// 2.5 s after the answer the question still shows and no report has gone out; the next ad
		// comes within the following second, and only then is the answer sent.
		RunExample.pass(2500);
		assertEquals("Do you like pizza?", shown());
		assertEquals(0, answers("2004", 0));
		Host.waitFor("the ad after the answer", 1000, () -> "Rate our tomatoes".equals(shown()));
		Host.waitFor("the answer report", 5000, () -> answers("2004", 0) == 1);
		assertEquals(1, Host.requests(mHost, "/click/post.json").size());

		RatingBar tomatoes = (RatingBar) mHost.findViewById(R.id.ratingBarTomatoes);
		assertEquals(View.VISIBLE, tomatoes.getVisibility());
		assertEquals(View.GONE, mHost.findViewById(R.id.selectionButtons).getVisibility());
		// 70% of the bar's width lands on the fourth tomato: the tag is t4, the choice text 4 and
		// the reported option index 3.
		touch(tomatoes, MotionEvent.ACTION_DOWN, tomatoes.getWidth() * 0.7f);
		touch(tomatoes, MotionEvent.ACTION_UP, tomatoes.getWidth() * 0.7f);
		assertEquals("onAnswerSelected t4", mListener.events.get(mListener.events.size() - 1));
		assertEquals("4", ((TextView) mHost.findViewById(R.id.txtChoice)).getText().toString());
		Host.waitFor("the ad after the rating", 3500, () -> "Rate our service".equals(shown()));
		Host.waitFor("the rating report", 5000, () -> answers("2005", 3) == 1);
	}

	@Test
	public void aTreeTagShowsItsFollowUpQuestion() {
		waitForAd("Do you like pizza?");
		// btnTwo carries the tag more; its answer brings Rate our service next and reports option
		// 1 for campaign 2004.
		mHost.findViewById(R.id.btnTwo).performClick();
		assertEquals("onAnswerSelected more", mListener.events.get(mListener.events.size() - 1));
		Host.waitFor("the follow-up", 3500, () -> !"Do you like pizza?".equals(shown()));
		assertEquals("Rate our service", shown());
		Host.waitFor("the follow-up answer report", 5000, () -> answers("2004", 1) == 1);
	}

	@Test
	public void anHttpTagOpensThePageFullScreen() {
		waitForAd("Do you like pizza?");
		// The third option's tag is a link, so the click starts ActivityCFA; the test builds it
		// from the started intent to see the page loaded full screen.
		mHost.findViewById(R.id.btnThree).performClick();
		Intent intent = shadowOf(mHost).getNextStartedActivity();
		assertEquals(ActivityCFA.class.getName(), intent.getComponent().getClassName());
		ActivityCFA page = Robolectric.buildActivity(ActivityCFA.class, intent).setup().get();
		assertEquals(View.VISIBLE, page.findViewById(R.id.cfaFullScreen).getVisibility());
		WebView web = (WebView) page.findViewById(R.id.fullScreenWebview);
		assertEquals("http://adhost.example/web/visit.html", shadowOf(web).getLastLoadedUrl());
	}
}
