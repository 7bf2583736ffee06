/*
 * Checks MyWall.loadMyWall: with a known app it shows a progress dialog, then opens ActivityCFA
 * with the wall page for the stored user; with an unknown app it shows an error toast and opens
 * nothing.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.bravino.example.ExampleRunner;
import com.bravino.example.MainActivity;
import com.bravino.example.R;
import com.bravino.example.RunExample;
import com.bravino.sdk.api.ActivityCFA;
import com.bravino.sdk.api.MyWall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ExampleRunner.class)
public class MyWallTest {

	@Test
	public void myWallOpensFullScreenWithTheUserAndApp() {
		MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyWall.loadMyWall(host, "101");
		// The latest dialog is the progress shown while the wall is prepared; its closing marks
		// the end of the lookup.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Host.waitFor("My Wall", 5000, () -> !progress.isShowing());

		Intent intent = shadowOf(host).getNextStartedActivity();
		assertEquals(ActivityCFA.class.getName(), intent.getComponent().getClassName());
		ActivityCFA wall = Robolectric.buildActivity(ActivityCFA.class, intent).setup().get();
		// Read from the same preferences file and key that Host.requests uses.
		String userId = host.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE).getString("user_id", null);
		assertEquals("https://webportal.adsdk.example/sdkweb/sdk/mywall?user_id=" + userId + "&app_id=101",
				shadowOf((WebView) wall.findViewById(R.id.fullScreenWebview)).getLastLoadedUrl());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withNoUserIdTheErrorToastShows() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// An app id with no entry on the server, so the lookup fails.
		MyWall.loadMyWall(host, "999");
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor("the lookup", 5000, () -> !progress.isShowing());
		// The toast can appear after the dialog closes, so a little more time passes before
		// checking it.
		RunExample.pass(500);
		assertEquals("Sorry there was an error. Please try again!", ShadowToast.getTextOfLatestToast());
		// On failure no activity is started.
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
