/*
 * Checks each ad view size from the outside. On an xlarge mdpi screen each size asks for its
 * packet with its own adType code and, once its first ad shows, measures to its size. On the
 * default screen the three tablet sizes stay hidden and ask for no packet. showAd builds a new
 * bare host for each view and checks the packet request, the impression, visibility, measured size
 * and the absence of errors.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.bravino.sdk.api.AdView320X240;
import com.bravino.sdk.api.AdView320X250;
import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.api.AdViewFullScreen;
import com.bravino.sdk.api.AdViewWidthX90;
import com.bravino.example.RunExample;

import com.bravino.example.ExampleRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import org.robolectric.annotation.Config;

@RunWith(ExampleRunner.class)
public class AdSizesTest {

	/**
	 * Lets each size's constructor be passed as a method reference; every size is used as an
	 * AdView320X50.
	 */
	interface ViewMaker {
		AdView320X50 make(Activity host);
	}

	/** Shows an ad in a new host with the given view; returns the host once its first ad shows. */
	private Activity showAd(ViewMaker maker, String sizeCode, int width, int height) {
		Activity host = host();
		// Impressions of campaign 2001 are counted first, so the later wait needs exactly one
		// more.
		int impressions = Host.requests(host, "/impression/post.json", "campaign_id=2001&").size();
		AdView320X50 adView = maker.make(host);
		host.setContentView(adView);
		Host.Listener listener = new Host.Listener();
		adView.setAdBarListener(listener);
		adView.showAd("101", "7");
		// Waits for both the first ad and a laid-out height, since the size checks need measuring
		// to be done.
		Host.waitFor(sizeCode + " ad", 20000, () -> listener.count("onAdChange") == 1 && adView.getHeight() > 0);

		assertEquals(1, Host.requests(host, "/ads/get.json", "&adType=" + sizeCode + "&").size());
		Host.waitFor("the impression", 5000, () -> Host.requests(host, "/impression/post.json", "campaign_id=2001&").size() == impressions + 1);
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(width, adView.getWidth());
		assertEquals(height, adView.getHeight());
		assertEquals(0, listener.count("onError"));
		return host;
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void tabletSizesAskWithTheirOwnCodeAndMeasureToTheirSize() {
		showAd(AdView320X250::new, "Z", 320, 250);
		showAd(AdView320X240::new, "S", 320, 240);
		// WidthX90 takes the display width and FullScreen the whole display; a fresh host is built
		// only to read the width.
		Activity host = showAd(AdViewWidthX90::new, "L", host().getWindowManager().getDefaultDisplay().getWidth(), 90);
		showAd(AdViewFullScreen::new, "F", host.getWindowManager().getDefaultDisplay().getWidth(),
				host.getWindowManager().getDefaultDisplay().getHeight());
	}

	private Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void onAPhoneTheTabletSizesShowNothing() {
		Activity host = host();
		// Each tablet size is tried in turn in the same host, given 3 s, and must stay GONE; none
		// of them may ask for a packet.
		for (AdView320X50 adView : new AdView320X50[] { new AdView320X250(host), new AdView320X240(host), new AdViewWidthX90(host) }) {
			host.setContentView(adView);
			adView.showAd("101", "7");
			RunExample.pass(3000);
			assertEquals(View.GONE, adView.getVisibility());
		}
		assertEquals(0, Host.requests(host, "/ads/get.json").size());
	}
}
