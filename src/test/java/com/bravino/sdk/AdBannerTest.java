/*
 * Drives the example host, or a bare activity, under Robolectric and checks the banner from the
 * outside: through listener events, the text it shows and the requests listed by Host.requests.
 * One test follows a packet of ten ads to its end and through the refill. One checks the hours in
 * report timestamps. Two check that a failing server or a cut packet leave the banner hidden and
 * ask again. Waits go through Host.waitFor and RunExample.pass, which let simulated time move.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bravino.example.MainActivity;
import com.bravino.example.ExampleRunner;
import com.bravino.example.R;
import com.bravino.example.RunExample;
import com.bravino.sdk.api.AdView320X50;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


@RunWith(ExampleRunner.class)
public class AdBannerTest {

	/**
	 * Campaign ids of the ten ads in the packet; each must get exactly one impression report by
	 * the time the packet is used up.
	 */
	private static final List<String> PACKET = Arrays.asList("2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008", "3001", "3002");

	@Test
	public void bannerShowsThePacketInTurnAndRefillsAfterTheLast() {
		// Taken first so the last wait can tell BitmapLoader threads this test started from ones
		// that were already running.
		Set<Thread> earlierLoaders = imageLoaders();
		// The listener is in place before the first ad can come back.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		final MainActivity host = controller.get();
		final AdView320X50 adView = (AdView320X50) host.findViewById(R.id.adView);
		final Host.Listener listener = new Host.Listener();
		final List<String> shown = new ArrayList<String>();
		// Only four events are forwarded to listener, so its event list holds nothing else; after
		// ten onAdChange entries, entries 10 and 11 can then be checked by index.
		adView.setAdBarListener(new Host.Listener() {
			public void onAdChange() {
				listener.onAdChange();
				shown.add(((TextView) host.findViewById(R.id.mainText)).getText().toString());
			}
			public void onEmptyPacket() { listener.onEmptyPacket(); }
			public void onNewAdPacketRequest() { listener.onNewAdPacketRequest(); }
			public void onError(String status) { listener.onError(status); }
		});
		controller.start().postCreate(null).resume().visible();

		Host.waitFor("the first ad", 20000, () -> listener.count("onAdChange") == 1);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Pizza Place: tap to call", shown.get(0));
		// So far there should be one user post and one packet request, carrying app 101, unit 7,
		// adType R and qLimit=10.
		assertEquals(1, Host.requests(host, "/user/post.json").size());
		List<String> packets = Host.requests(host, "https://adhost.example/adserver/rest/ads/get.json?appId=101&", "&unitId=7&adType=R&ln&qLimit=10&launchtime=1");
		assertEquals(1, packets.size());

		// Up to 150 s of simulated time for the ten ads; the packet counts as used up when the
		// banner asks for a new one.
		Host.waitFor("the packet to be used up", 150000, () -> listener.count("onNewAdPacketRequest") == 1);
		assertEquals(10, shown.size());
		assertEquals("Running shoes -20%", shown.get(9));
		for (String campaign : PACKET)
			assertEquals(campaign, 1, Host.requests(host, "https://analytics.adsdk.example/adanalytics/rest/impression/post.json", "campaign_id=" + campaign + "&").size());
		// After the tenth change the banner reports the empty packet and then the new request, in
		// that order.
		assertEquals(Arrays.asList("onEmptyPacket", "onNewAdPacketRequest"), listener.events.subList(10, 12));

		// 4.5 s later the banner is hidden and the second packet request has gone out, with no
		// second user post.
		RunExample.pass(4500);
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(2, Host.requests(host, "/ads/get.json").size());
		Host.waitFor("the new packet's first ad", 10000, () -> shown.size() == 11);
		assertEquals("Pizza Place: tap to call", shown.get(10));
		assertEquals(0, listener.count("onError"));
		assertEquals(1, Host.requests(host, "/user/post.json").size());
		// The test ends only once no BitmapLoader thread is left beyond those present at the
		// start.
		Host.waitFor("the image loaders to end", 60000, () -> earlierLoaders.containsAll(imageLoaders()));
	}

	private static Set<Thread> imageLoaders() {
		Set<Thread> loaders = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		// Keeps only the threads named BitmapLoader.
		loaders.removeIf(thread -> !thread.getName().equals("BitmapLoader"));
		return loaders;
	}

	@Test
	public void reportsTellTheTimeOnTheTwentyFourHourClock() {
		// The default zone is restored in the finally block so the zone change does not reach
		// later tests.
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is now past 14:00, which a 12-hour clock would give as 02.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity host = controller.get();
			TextView shown = (TextView) host.findViewById(R.id.mainText);
			Host.waitFor("the first ad", 20000, () -> "Pizza Place: tap to call".equals(shown.getText().toString()));
			// A touch on the background is the click that makes the click report.
			host.findViewById(R.id.background).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Host.waitFor("the reports", 5000, () -> Host.requests(host, "/click/post.json").size() == 1
					&& Host.requests(host, "/impression/post.json").size() == 1);
			// Finishing and destroying the host ends the session, which sends the tqsession
			// report.
			host.finish();
			controller.pause().stop().destroy();
			Host.waitFor("the session", 5000, () -> Host.requests(host, "/tqsession/post.json").size() == 1);
			for (String report : new String[] { "/ads/get.json", "/impression/post.json", "/click/post.json", "/tqsession/post.json" }) {
				// Every timestamp hour must be 14 or later. A 12-hour clock would write 14:xx as
				// 02, while >= rather than == still passes a run that crosses into 15:00.
				Matcher hours = Pattern.compile("(timeStamp|stime|etime)=\\d{4}-\\d{2}-\\d{2} (\\d{2}):").matcher(Host.requests(host, report).get(0));
				// Checked before the loop so that each report holds at least one timestamp.
				assertTrue(report, hours.find());
				do
					assertTrue(report + " at " + hours.group(2), Integer.parseInt(hours.group(2)) >= 14);
				while (hours.find());
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aFailingServerShowsNoAdAndRetriesEveryThreeSeconds() {
		// A bare activity, so the banner is made in code with app 999 instead of the example
		// layout.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdView320X50 adView = new AdView320X50(host);
		host.setContentView(adView);
		Host.Listener listener = new Host.Listener();
		adView.setAdBarListener(listener);
		// Requests with appId=999 from earlier tests stay listed, so counts start after the number
		// seen now.
		int before = failing().size();
		adView.showAd("999", "7");

		// After the first failed packet request there is no retry for 2 s and then one within the
		// next 2 s, so the gap lies between 2 and 4 s of simulated time.
		Host.waitFor("the failed packet", 10000, () -> packets(before) == 1);
		RunExample.pass(2000);
		assertEquals(1, packets(before));
		Host.waitFor("the retry", 2000, () -> packets(before) == 2);
		RunExample.pass(500);
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(0, listener.count("onAdChange"));
		// Each failed request is heard once; the first user id request may run before showAd
		// hands the listener on.
		int errors = listener.count("onError 404: Not Found");
		// With three appId=999 requests since before, errors must be 2 or 3: one per failed
		// request, less possibly the first.
		assertTrue(errors >= failing().size() - before - 1 && errors <= failing().size() - before);
		// Every event other than empty-packet and new-request events is a 404 error, so no ad
		// change and no other error was heard.
		assertEquals(listener.events.size() - listener.count("onEmptyPacket") - listener.count("onNewAdPacketRequest"), errors);
	}

	@Test
	public void aPacketCutShortShowsNoAdAndIsAskedForAgain() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdView320X50 adView = new AdView320X50(host);
		host.setContentView(adView);
		// With unit 13 the packet comes back cut short; the banner stays hidden and asks again
		// within 5 s.
		adView.showAd("101", "13");
		Host.waitFor("the cut packet", 10000, () -> Host.requests(host, "/ads/get.json", "&unitId=13&").size() == 1);
		Host.waitFor("the packet asked for again", 5000, () -> Host.requests(host, "/ads/get.json", "&unitId=13&").size() == 2);
		assertEquals(View.GONE, adView.getVisibility());
	}

	/**
	 * All listed requests with appId=999, in listed order, across every test in the run.
	 */
	private static List<String> failing() {
		List<String> found = new ArrayList<String>();
		for (String request : Host.requests())
			if (request.contains("appId=999&"))
				found.add(request);
		return found;
	}

	/**
	 * Counts packet requests among the appId=999 requests after the first before ones; with before
	 * 4 and six listed, two of them get.json, it returns 2.
	 */
	private static int packets(int before) {
		int n = 0;
		List<String> failing = failing();
		for (String request : failing.subList(before, failing.size()))
			if (request.contains("/ads/get.json"))
				n++;
		return n;
	}
}
