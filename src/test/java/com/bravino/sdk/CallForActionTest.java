/*
 * Checks which intent CallForAction starts for directions, a call and a download, reading the
 * started activity from Robolectric's shadow of the context it was given.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.bravino.example.ExampleRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


@RunWith(ExampleRunner.class)
public class CallForActionTest {

	private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds the directions extras and returns the intent that was started, or null when nothing
	 * was started.
	 */
	private Intent directions(String[] start, String[] end) {
		Bundle extras = new Bundle();
		extras.putStringArray(CallForAction.EXTRA_COORDINATES_START, start);
		extras.putStringArray(CallForAction.EXTRA_COORDINATES_END, end);
		new CallForAction(mActivity, CallForAction.ACTION_TYPE_DIRECTIONS, extras);
		return shadowOf(mActivity).getNextStartedActivity();
	}

	@Test
	public void directionsStartNavigationFromStartToEnd() {
		Intent intent = directions(new String[] { "40.1", "-73.2" }, new String[] { "40.7", "-74.0" });
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The start and end pairs become saddr and daddr, each written as lat,lng.
		assertEquals("http://maps.google.com/maps?f=d&hl=en&saddr=40.1,-73.2&daddr=40.7,-74.0&dirflg=d&nav=1",
				intent.getDataString());
		assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", intent.getComponent().getClassName());
	}

	@Test
	public void aCallStartsFromAnyContextAndADownloadWithNoStoreLaunchesNothing() {
		// The call goes through the Application rather than an Activity and still starts.
		Application app = RuntimeEnvironment.getApplication();
		Bundle call = new Bundle();
		call.putString(CallForAction.EXTRA_PHONE_NUMBER, "5551234567");
		new CallForAction(app, CallForAction.ACTION_TYPE_CALL, call);
		assertEquals("tel:5551234567", shadowOf(app).getNextStartedActivity().getDataString());

		// checkActivities(true) makes starts that no known activity resolves fail; with no store
		// app known, the market link starts nothing.
		shadowOf(app).checkActivities(true);
		Bundle download = new Bundle();
		download.putString(CallForAction.EXTRA_APP_NAME, "market://details?id=com.example.pizza");
		new CallForAction(mActivity, CallForAction.ACTION_TYPE_DOWNLOAD, download);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void otherShapesLaunchNothing() {
		// A start with a single coordinate, or a missing end, starts nothing.
		assertNull(directions(new String[] { "40.1" }, new String[] { "40.7", "-74.0" }));
		assertNull(directions(new String[] { "40.1", "-73.2" }, null));
	}
}
