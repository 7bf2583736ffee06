/*
 * Runs the example host activity under Robolectric and checks both what it shows and which
 * requests reached the ad server, covering tag requests, focus and rotation, data loss, and push
 * notifications. Each test starts the activity through launch, which keeps its controller so later
 * steps can change focus, recreate the activity or tear it down. Progress is observed by polling:
 * Host.waitFor rechecks a condition and lets 250 ms pass through RunExample.pass between checks.
 * Host.requests filters the server's request log down to this app user's id.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.bravino.example.ExampleRunner;
import com.bravino.example.MainActivity;
import com.bravino.example.R;
import com.bravino.example.RunExample;
import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.gcm.GcmIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(ExampleRunner.class)
public class HostEventsTest {

	/**
	 * Controller of the latest launch; each launch replaces it, so lifecycle calls made after a
	 * relaunch reach only the newest activity.
	 */
	private ActivityController<MainActivity> mHostController;

	/**
	 * setup takes the activity through create, start and resume, so it is visible and running when
	 * returned; a null intent lets Robolectric build a default one.
	 */
	private MainActivity launch(Intent intent) {
		mHostController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return mHostController.get();
	}

	/**
	 * The tests read the main text view's content as the ad currently on screen.
	 */
	private static String shown(MainActivity host) {
		return ((TextView) host.findViewById(R.id.mainText)).getText().toString();
	}

	/**
	 * Succeeds only on an exact text match and allows up to 120000 ms of passed time; with 250 ms
	 * steps it fails once the wait reaches 120250 ms without a match.
	 */
	private static void waitForAd(MainActivity host, String text) {
		Host.waitFor(text, 120000, () -> text.equals(shown(host)));
	}

	@Test
	public void aTagRequestShowsThatTagsCampaigns() {
		MainActivity host = launch(null);
		waitForAd(host, "Pizza Place: tap to call");
		((AdView320X50) host.findViewById(R.id.adView)).requestTagBasedAd("sports");
		waitForAd(host, "Match tickets on sale");
		// The ampersands on both sides make the match exact, so only a packet request with ln
		// exactly "sports" counts, and there must be exactly one.
		assertEquals(1, Host.requests(host, "/ads/get.json", "&ln=sports&").size());
		waitForAd(host, "Running shoes -20%");
		assertEquals(0, Host.requests(host, "/impression/post.json", "campaign_id=2002&").size());
	}

	@Test
	public void aTagAskedForWhileAPacketDownloadsKeepsItsTag() {
		// Builds the helper directly with user id 7777 and app 101, with no activity, so only its
		// download path is exercised.
		QuestionsHelper helper = new QuestionsHelper(RuntimeEnvironment.getApplication(), "7777", "101", "7", "R", question -> {}, null);
		helper.downloadAdPacket(null, null, null);
		// Asked for immediately after the untagged download, while that first packet is still
		// being fetched.
		helper.downloadAdPacket("sports", null, null);
		List<String> packets = new ArrayList<String>();
		// The list is rebuilt from the full log on each poll, so it always reflects one snapshot;
		// the wait ends only at exactly two matching requests.
		Host.waitFor("both packets", 10000, () -> {
			packets.clear();
			for (String request : Host.requests())
				if (request.contains("/ads/get.json?appId=101&userId=7777&"))
					packets.add(request);
			return packets.size() == 2;
		});
		// The order is the server's log order: the untagged packet sends ln with no value, and the
		// later one keeps "sports".
		assertTrue(packets.get(0).contains("&ln&"));
		assertTrue(packets.get(1).contains("&ln=sports&"));
		helper.stopTimer();
	}

	@Test
	public void focusPausesTheAdAndRotationKeepsAdAnswerAndQueueAndFinishingReportsTheSession() {
		MainActivity host = launch(null);
		// Keeps the first activity, because host is reassigned after recreation and the listener
		// must read the original screen.
		MainActivity first = host;
		CountDownLatch loads = new CountDownLatch(1);
		((AdView320X50) host.findViewById(R.id.adView)).setAdBarListener(new Host.Listener() {
			public void onAdChange() {
				// The next ad's load waits behind this one until the focus is lost.
				if ("Do you like pizza?".equals(shown(first)))
					AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { loads.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {} });
			}
		});
		waitForAd(host, "Do you like pizza?");
		// Focus is lost before the latch opens, so the held ad load can only run once the bar has
		// already been paused.
		mHostController.windowFocusChanged(false);
		loads.countDown();
		// After 20 s with focus gone the ad must not have rotated.
		RunExample.pass(20000);
		assertEquals("Do you like pizza?", shown(host));
		mHostController.windowFocusChanged(true);
		host.findViewById(R.id.btnOne).performClick();

		// The landscape qualifier plus recreate rebuilds the activity as a device rotation would.
		RuntimeEnvironment.setQualifiers("+land");
		mHostController.recreate();
		host = mHostController.get();
		assertEquals("Do you like pizza?", shown(host));
		// The answer chosen before rotation ("Yes" from btnOne) must survive the rebuild.
		assertEquals("Yes", ((TextView) host.findViewById(R.id.txtChoice)).getText().toString());
		waitForAd(host, "Rate our tomatoes");
		waitForAd(host, "Rate our service");
		// A single packet request in all means the rest of the queue survived the rebuild and was
		// not fetched again.
		assertEquals(1, Host.requests(host, "/ads/get.json").size());

		// Finishing and running the lifecycle to destroy ends the session, and the pass gives the
		// session posts time to go out.
		host.finish();
		mHostController.pause().stop().destroy();
		RunExample.pass(1000);
		List<String> sessions = Host.requests(host, "/tqsession/post.json");
		assertEquals(2, sessions.size());
		// The two session posts must be identical once each etime parameter, up to the next
		// ampersand, is removed.
		assertEquals(sessions.get(0).replaceAll("&etime=[^&]*", ""), sessions.get(1).replaceAll("&etime=[^&]*", ""));
		assertTrue(sessions.get(1).endsWith("&launchno=1"));

		MainActivity again = launch(null);
		// A fresh launch's packet request must carry launchtime=2.
		Host.waitFor("the second launch's packet", 5000, () -> Host.requests(again, "/ads/get.json", "&launchtime=2").size() == 1);
	}

	/** The data connection changes; Android tells the registered listener, as its system does. */
	@SuppressWarnings("deprecation")
	private static void dataState(TelephonyManager telephony, int state) {
		// Sets the state the TelephonyManager reports and then calls the app's registered
		// listener, so a query and the callback agree; the callback alone would leave the old
		// state readable.
		shadowOf(telephony).setDataState(state);
		shadowOf(telephony).getListener().onDataConnectionStateChanged(state);
	}

	@Test
	public void losingDataClearsTheAdAndItsReturnRestartsIt() {
		MainActivity host = launch(null);
		waitForAd(host, "Pizza Place: tap to call");
		TelephonyManager telephony = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		// With no active network, connectivity checks report offline as well as the data state.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		dataState(telephony, TelephonyManager.DATA_DISCONNECTED);
		RunExample.pass(30000);
		// After 30 s offline the ad bar must be hidden.
		assertEquals(View.GONE, host.findViewById(R.id.adView).getVisibility());

		// Only the data state comes back; the active network stays null, yet a new ad must still
		// arrive.
		dataState(telephony, TelephonyManager.DATA_CONNECTED);
		waitForAd(host, "Fresh deals every day");
		assertEquals(View.VISIBLE, host.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void aPushMessageNotifiesAndItsTapShowsThePushedCampaign() {
		Application app = RuntimeEnvironment.getApplication();
		// The receive permission is granted before launch so the host can register for push
		// messages.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
		MainActivity host = launch(null);
		// Registration must post the device token once with platform 9.
		Host.waitFor("the device token", 5000, () -> Host.requests(host, "/storeDeviceToken/post.json", "&platform=9").size() == 1);
		mHostController.pause().stop().destroy();
		launch(null);
		RunExample.pass(2000);
		// A relaunch within 2 s must not post the token again: the count stays one.
		assertEquals(1, Host.requests(host, "/storeDeviceToken/post.json").size());

		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "Weekend sale").putExtra("tQ_cid", "9001").putExtra("tQ_type", "T");
		app.sendBroadcast(message);
		RunExample.pass(250);
		// Robolectric only records the service start, so the service is built and its command run
		// by hand below.
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), serviceIntent.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, serviceIntent).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the notification", 5000, () -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
		Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("Weekend sale", shadowOf(notification).getContentTitle().toString());

		// The last saved intent of the notification's pending intent is the one a tap would send.
		Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
		Intent reopen = tapped[tapped.length - 1];
		assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
		MainActivity pushed = launch(reopen);
		waitForAd(pushed, "Pushed: weekend sale");
		// Opening from the tap fetches the pushed campaign over https, using the type T and
		// campaign id 9001 from the message.
		assertEquals(1, Host.requests(pushed, "https://adhost.example/adserver/rest/getPushedCampaign", "&ctype=T&cid=9001").size());
	}

	@Test
	public void aHostWhoseLauncherHasAnotherNameIsNotifiedToo() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		ComponentName home = new ComponentName(app, "com.bravino.example.HomeActivity");
		// MainActivity is removed and a differently named activity becomes the only MAIN/LAUNCHER
		// entry.
		packages.removeActivity(new ComponentName(app, MainActivity.class));
		packages.addActivityIfNotPresent(home);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(home, launcher);

		// Sent straight to the service with no type extra, skipping the broadcast.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Weekend sale").putExtra("tQ_cid", "9001");
		Robolectric.buildService(GcmIntentService.class, message).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the notification", 5000, () -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
		Intent[] tapped = shadowOf(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntents();
		// The tap must open the activity the package manager lists as launcher.
		assertEquals(home, tapped[tapped.length - 1].getComponent());
	}
}
