package com.bravino.sdk.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bravino.sdk.parsers.UserIdParser;
import com.bravino.sdk.responses.GcmRegister;

import java.io.IOException;

/**
 * {@link GcmHelper} provides registration and sending registration ID to the third-party application sever.
 */
public class GcmHelper
{
	/** The tag. */
	private final String TAG = "GcmHelper";

	/** The Constant PLAY_SERVICES_RESOLUTION_REQUEST. */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * The GCM sender ID (project number).
	 */
	String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/** The Constant PROPERTY_REG_ID. */
	public static final String PROPERTY_REG_ID = "gcm_registration_id";
	
	/** The Constant PROPERTY_APP_VERSION. */
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/** The context. */
	private Context mContext;
	
	private String mAppId;

	/** The Google Cloud Messaging object to access the API. */
	GoogleCloudMessaging mGcm;

	/** The registration id. */
	String mRegistrationId;

	/**
	 * Instantiates a new gcm. After instantiating the object, registration of the application is handled
	 * internally. The registration ID is stored in SharedPreferences.
	 * 
	 * @param context
	 *            the context
	 */
	public GcmHelper(Context context, String appId)
	{
		// Every later use of mContext depends on this assignment, so it must come before the
		// checks below.
		mContext = context;
		
		mAppId = appId;

		// Check if the application has the permission for GCM
		String permission = "com.google.android.c2dm.permission.RECEIVE";
		int result = mContext.checkCallingOrSelfPermission(permission);
		boolean gcmPermissionSet = result == PackageManager.PERMISSION_GRANTED;

		if (!gcmPermissionSet || !checkPlayServices())
		{
			Log.i(TAG, "No valid Google Play Services APK found or permissions not set.");
			return;
		}

		mGcm = GoogleCloudMessaging.getInstance(context);
		// An empty id means either nothing is stored or it was stored under a different app
		// version. In both cases registration runs again.
		mRegistrationId = getRegistrationId();

		if (mRegistrationId.isEmpty())
		{
			new RegisterAsyncTask().register(GCM_SENDER_ID);
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 * 
	 * @return true, if successful
	 */
	private boolean checkPlayServices()
	{
		// When the error is user-recoverable, mContext must be an Activity, because the error
		// dialog is shown through a cast to Activity.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		if (status != ConnectionResult.SUCCESS)
		{
			if (GooglePlayServicesUtil.isUserRecoverableError(status))
			{
				GooglePlayServicesUtil.getErrorDialog(status, (Activity) mContext, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else
			{
				Log.i(TAG, "This device does not support GCM.");
			}

			return false;
		}

		return true;
	}

	/**
	 * Registers the device with GCM service.
	 */
	private class RegisterAsyncTask extends AsyncTask<String, Void, String>
	{
		
		public void register(String gcmSenderId)
		{
			execute(gcmSenderId);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String msg = "";
			// Single argument: the sender id passed to register().
			String senderId = params[0];
			
			try
			{
				if (mGcm == null)
				{
					mGcm = GoogleCloudMessaging.getInstance(mContext);
				}
				// This blocks on the network, which is why it runs in doInBackground.
				mRegistrationId = mGcm.register(new String[]
				{ senderId });
				msg = "Device registered, registration ID=" + mRegistrationId;
				
				// Sending to the backend happens before storing. If register throws IOException,
				// nothing is stored, so the next GcmHelper construction retries.
				sendRegistrationIdToBackend(mRegistrationId);
				storeRegistrationId(mRegistrationId);
			}
			catch (IOException ex)
			{
				msg = "Error :" + ex.getMessage();
			}

			return msg;
		}

		@Override
		protected void onPostExecute(String msg)
		{
		}
	}

	/**
	 * Sends the registration ID to the backend.
	 * 
	 * @param gcmId
	 *            the registration id
	 */
	private void sendRegistrationIdToBackend(String gcmId)
	{
		// The user id is requested inside this call, on the background thread of
		// RegisterAsyncTask.
		GcmRegister.registerDevice(mContext, mAppId, UserIdParser.requestUserId(mContext, mAppId, null), gcmId, null);
	}

	/**
	 * Gets the GCM preferences.
	 * 
	 * @return the gCM preferences
	 */
	private SharedPreferences getGCMPreferences()
	{
		return mContext.getSharedPreferences("com.bravino.sdk.gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Gets the registration id.
	 * 
	 * @return the registration id
	 */
	private String getRegistrationId()
	{
		final SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// No stored id returns "" before any version check.
		if (registrationId.isEmpty())
		{
			return "";
		}
		
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(mContext);
		if (registeredVersion != currentVersion)
		{
			return "";
		}
		
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 * @param context the context
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// The app's own package should always be found; a failure is turned into an unchecked
			// exception.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param registrationId registration ID
	 */
	private void storeRegistrationId(String registrationId)
	{
		final SharedPreferences prefs = getGCMPreferences();
		int appVersion = getAppVersion(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		// The id and the version code are written together, so the version check in
		// getRegistrationId matches this id.
		editor.putString(PROPERTY_REG_ID, registrationId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
}
