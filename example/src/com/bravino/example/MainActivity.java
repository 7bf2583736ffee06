/*
 * Sets up the example host screen. onCreate inflates the layout, finds the banner, gives it a
 * listener and starts ads with the fixed app and unit ids. onDestroy destroys the banner before
 * the activity goes, and the inner listener writes each ad bar event to standard output prefixed
 * with [host].
 */
package com.bravino.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.view.listener.AdBarListener;

/**
 * The example host app: one banner in its layout, started in onCreate, and a listener that
 * prints what the ad bar does.
 */
public class MainActivity extends Activity {

	public static final String APP_ID = "101";
	public static final String UNIT_ID = "7";

	private AdView320X50 mAdView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mAdView = (AdView320X50) findViewById(R.id.adView);
		// The listener is set before showAd, so it is in place by the time ads start.
		mAdView.setAdBarListener(new PrintingListener());
		mAdView.showAd(APP_ID, UNIT_ID);
	}

	@Override
	protected void onDestroy() {
		mAdView.destroy();
		super.onDestroy();
	}

	private class PrintingListener implements AdBarListener {
		public void onError(String status) { print("onError " + status); }
		public void onAnswerSelected(String tag) { print("onAnswerSelected " + tag); }
		public void onEmptyPacket() { print("onEmptyPacket"); }
		public void onNewAdPacketRequest() { print("onNewAdPacketRequest"); }
		public void onCFAOpened() { print("onCFAOpened"); }
		public void onCFAClosed() { print("onCFAClosed"); }
		public void onAdBarDisplayed() { print("onAdBarDisplayed"); }
		public void onAdBarRemoved() { print("onAdBarRemoved"); }

		public void onAdChange() {
			// Looks the banner's text view up in the activity's layout, so the line shows the text
			// the ad bar holds at the moment of the change.
			print("onAdChange: the ad bar shows \"" + ((TextView) findViewById(R.id.mainText)).getText() + "\"");
		}

		private void print(String line) {
			System.out.println("[host] " + line);
		}
	}
}
