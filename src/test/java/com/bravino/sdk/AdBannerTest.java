package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.bravino.example.MainActivity;
import com.bravino.example.ExampleRunner;
import com.bravino.example.R;
import com.bravino.example.RunExample;
import com.bravino.sdk.api.AdView320X50;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


@RunWith(ExampleRunner.class)
public class AdBannerTest {

	private static final List<String> PACKET = Arrays.asList("2001", "2002", "2003", "2004", "2005", "2006", "2007", "2008", "3001", "3002");

	@Test
	public void bannerShowsThePacketInTurnAndRefillsAfterTheLast() {
		final MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		final AdView320X50 adView = (AdView320X50) host.findViewById(R.id.adView);
		final Host.Listener listener = new Host.Listener();
		final List<String> shown = new ArrayList<String>();
		adView.setAdBarListener(new Host.Listener() {
			public void onAdChange() {
				listener.onAdChange();
				shown.add(((TextView) host.findViewById(R.id.mainText)).getText().toString());
			}
			public void onEmptyPacket() { listener.onEmptyPacket(); }
			public void onNewAdPacketRequest() { listener.onNewAdPacketRequest(); }
			public void onError(String status) { listener.onError(status); }
		});

		Host.waitFor("the first ad", 20000, () -> listener.count("onAdChange") == 1);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals("Pizza Place: tap to call", shown.get(0));
		assertEquals(1, Host.requests(host, "/user/post.json").size());
		List<String> packets = Host.requests(host, "/ads/get.json?appId=101&", "&unitId=7&adType=R&ln&qLimit=10&launchtime=1");
		assertEquals(1, packets.size());

		Host.waitFor("the packet to be used up", 150000, () -> listener.count("onNewAdPacketRequest") == 1);
		assertEquals(10, shown.size());
		assertEquals("Running shoes -20%", shown.get(9));
		for (String campaign : PACKET)
			assertEquals(campaign, 1, Host.requests(host, "/impression/post.json", "campaign_id=" + campaign + "&").size());
		assertEquals(Arrays.asList("onEmptyPacket", "onNewAdPacketRequest"), listener.events.subList(10, 12));

		RunExample.pass(4500);
		assertEquals(View.GONE, adView.getVisibility());
		assertEquals(2, Host.requests(host, "/ads/get.json").size());
		Host.waitFor("the new packet's first ad", 10000, () -> shown.size() == 11);
		assertEquals("Pizza Place: tap to call", shown.get(10));
		assertEquals(0, listener.count("onError"));
		assertEquals(1, Host.requests(host, "/user/post.json").size());
	}

	@Test
	public void aFailingServerShowsNoAdAndRetriesEveryThreeSeconds() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		AdView320X50 adView = new AdView320X50(host);
		host.setContentView(adView);
		Host.Listener listener = new Host.Listener();
		adView.setAdBarListener(listener);
		int before = failing().size();
		adView.showAd("999", "7");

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
		assertTrue(errors >= failing().size() - before - 1 && errors <= failing().size() - before);
		assertEquals(listener.events.size() - listener.count("onEmptyPacket") - listener.count("onNewAdPacketRequest"), errors);
	}

	private static List<String> failing() {
		List<String> found = new ArrayList<String>();
		for (String request : Host.requests())
			if (request.contains("appId=999&"))
				found.add(request);
		return found;
	}

	private static int packets(int before) {
		int n = 0;
		List<String> failing = failing();
		for (String request : failing.subList(before, failing.size()))
			if (request.contains("/ads/get.json"))
				n++;
		return n;
	}
}
