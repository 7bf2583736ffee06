package com.bravino.sdk.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bravino.sdk.parsers.UserIdParser;

/**
 * {@link MyWall} provides you the ability to show My Wall page.
 */
public class MyWall
{
	/**
	 * Each loader instance runs once, so loadMyWall creates a new one per call.
	 */
	private static final class MyWallLoader extends AsyncTask<Void, String, String>
	{
		ProgressDialog progDialog;
		Context mContext;
		String mAppId;
		
		/**
		 * Shows the dialog before starting the task. It must be called on the UI thread, since it
		 * creates a dialog and starts an AsyncTask.
		 */
		public void getUserId(Context context, String appId)
		{
			progDialog = new ProgressDialog(context);
			progDialog.setTitle("Opening My Wall");
			progDialog.setMessage("Opening My Wall...");
			progDialog.show();
			mContext = context;
			mAppId = appId;
			execute();
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			return UserIdParser.requestUserId(mContext, mAppId, null);
		}
		
		@Override
		protected void onPostExecute(String userId)
		{
			progDialog.dismiss();
			
			// A null or empty user id means the lookup failed; the user gets a toast instead of
			// the page.
			if (userId != null && userId.length() != 0)
			{
				// The user id and app id are appended without URL encoding.
				String url = "https://webportal.adsdk.example/sdkweb/sdk/mywall?" + "user_id=" + userId + "&app_id=" + mAppId;

				Bundle bd = new Bundle();
				bd.putInt("question_extra_cfa", AdView320X50.CFA_TYPE_WEB_FS);
				bd.putString("question_extra_cfa_web_link", url);
				ActivityCFA.startActivity(mContext, null, bd, null);
			}
			else
			{
				Toast.makeText(mContext, "Sorry there was an error. Please try again!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Loads My Wall.
	 * <p>
	 * This method opens the My Wall web page for the current user.
	 *
	 * @param activity The calling activity.
	 * @param appId The application id.
	 */
	public static void loadMyWall(Activity activity, String appId)
	{
		if(activity == null)
			return;
		
		new MyWallLoader().getUserId(activity, appId);
	}
}
