/*
 * Registers a device's push token with the ad server. It packs the app id, user id, token and a
 * fixed platform code into a query string and posts it through JSONParser along with the caller's
 * listener. Any IOException is caught and dropped, so the caller never sees a failure.
 */
package com.bravino.sdk.responses;

import android.content.Context;

import com.bravino.sdk.parsers.JSONParser;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class GcmRegister {
	private static final String TAG = GcmRegister.class.getSimpleName();
	
	private static final String REGISTER_API = "http://adserver.adsdk.example/adserver/rest/"
			+ "storeDeviceToken/post.json";
	private static final int PLATFORM_ANDROID = 9;

	public static void registerDevice(Context context, String appId, String userId, String regId, 
			final AdBarListener listener){
		try {
			List<NameValuePair> params = buildParams(context, appId, userId, regId);
			// The pairs are UTF-8 URL-encoded in list order into the query string, e.g.
			// "?appId=a&userId=u&deviceToken=t&platform=9".
			String vURL = REGISTER_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}
	
	private static List<NameValuePair> buildParams(Context context, String appId, String userId, 
			String regId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", appId));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("deviceToken", regId));
		// The platform code goes out as the decimal string "9".
		params.add(new BasicNameValuePair("platform", PLATFORM_ANDROID+""));
		return params;
	}
}
