/*
 * Launches one outside activity per construction, chosen by the action type: a phone dialer for a
 * number, a navigation screen between two coordinate pairs, or a viewer for a store link. All the
 * work happens in the constructor, and the object keeps no state afterwards. An unknown type, an
 * empty number or a malformed coordinate pair starts nothing. Each intent carries
 * FLAG_ACTIVITY_NEW_TASK, so the context given need not be an Activity.
 */
package com.bravino.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CallForAction {

	// Intent extras required to start Activity
	public final static String EXTRA_PHONE_NUMBER = "extra_phone_number";
	/**
	 * Both coordinate extras must be string arrays of exactly two entries; any other length skips
	 * the directions.
	 */
	public final static String EXTRA_COORDINATES_START = "extra_coordinates_start";
	public final static String EXTRA_COORDINATES_END = "extra_coordinates_end";
	/**
	 * For the download action this value goes straight to Uri.parse, so it must be a complete URI
	 * with its scheme.
	 */
	public final static String EXTRA_APP_NAME = "extra_app_name";

	// Action types possible
	public final static int ACTION_TYPE_CALL = 0;
	public final static int ACTION_TYPE_DIRECTIONS = 1;
	public final static int ACTION_TYPE_DOWNLOAD = 2;

	private final String TAG = "CallForAction";

	/**
	 * Acts at once on actionType. Each known type reads from extras, so extras must be non-null
	 * for them.
	 */
	public CallForAction(Context context, int actionType, Bundle extras) {
		Intent intentCall = null;
		Intent intentDirections = null;
		Intent marketIntent = null;
		Uri marketUri = null;
		
		String[] coorStart = null;
		String[] coorEnd = null;

		switch (actionType) {
		case ACTION_TYPE_CALL:
			String phone = extras.getString(EXTRA_PHONE_NUMBER);

			if (null != phone && phone.length() > 0) {

				// For the number "5551234" the data becomes "tel:5551234"; ACTION_DIAL only fills
				// in the dialer, and the user still places the call.
				String encodeTel = "tel" + ":" + phone;

				intentCall = new Intent(Intent.ACTION_DIAL, //
						Uri.parse(encodeTel));
				// Lets startActivity work when the context is not an Activity.
				intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intentCall);
			}
			break;

		case ACTION_TYPE_DIRECTIONS:
			coorStart = extras.getStringArray(EXTRA_COORDINATES_START);
			coorEnd = extras.getStringArray(EXTRA_COORDINATES_END);

			if (null != coorStart && null != coorEnd && coorStart.length == 2
					&& coorEnd.length == 2) {

				// Start {"1","2"} and end {"3","4"} give the query
				// ...&saddr=1,2&daddr=3,4&dirflg=d&nav=1, with the values inserted unescaped.
				String encodeUrl = "http://maps.google.com/maps?f=d&hl=en";
				encodeUrl += "&saddr=";
				encodeUrl += coorStart[0] + "," + coorStart[1];
				encodeUrl += "&daddr=";
				encodeUrl += coorEnd[0] + "," + coorEnd[1];
				encodeUrl += "&dirflg=d&nav=1";

				intentDirections = new Intent(Intent.ACTION_VIEW);
				intentDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_NO_HISTORY | 
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				intentDirections.setData(Uri.parse(encodeUrl));
				intentDirections.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// The intent names one navigation activity explicitly. If that package is absent,
				// startActivity throws ActivityNotFoundException and the catch retries with the
				// second package. If that also fails, nothing is shown.
				intentDirections.setClassName("com.google.android.apps.m4ps",
						"com.google.android.maps.driveabout.app.NavigationActivity");

				// Try to call navigation first then Maps
				try {
					context.startActivity(intentDirections);
				} catch (ActivityNotFoundException e) {
					intentDirections
							.setClassName("com.google.android.apps.maps",
									"com.google.android.maps.driveabout.app.NavigationActivity");
					try {
						context.startActivity(intentDirections);
					} catch (ActivityNotFoundException ex) {
					}
				}
			}
			break;

		case ACTION_TYPE_DOWNLOAD:
			String appName = extras.getString(EXTRA_APP_NAME);

			marketUri = Uri.parse(appName);

			marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_NO_HISTORY | 
					Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			// A device with no store app launches nothing.
			try {
				context.startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
			}

			break;
		}
	}
}
