package com.bravino.sdk.responses;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.bravino.sdk.parsers.JSONParser;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AppResponse {
	private static final String TAG = AppResponse.class.getSimpleName();
	
	private static final String APP_API = "http://analytics.adsdk.example/adanalytics/rest/"
			+ "tqsession/post.json";

	/**
	 * Sends basic app launch information to the server.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param listener The listener associated with the AdBar
	 */
	public static void registerAppInfo(Context context,String appId, String userId,
			final AdBarListener listener){
		try {
			List<NameValuePair> params = buildParams(context,appId,userId);
			String vURL = APP_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}
	/**
	 * Build the necessary params along with their values that are needed 
	 * to be sent to the server.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @return A list of required parameters (and their values) that are to be sent to the server.
	 */
	private static List<NameValuePair> buildParams(Context context, String appId, String userId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		SharedPreferences adPref = context.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
		String endTime = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		String startTime = adPref.getString("param_extra_launch_time", endTime);
		int launchNo = adPref.getInt("param_extra_count", 1);
		params.add(new BasicNameValuePair("userid", userId));
		params.add(new BasicNameValuePair("appid", appId));
		params.add(new BasicNameValuePair("stime", startTime));
		params.add(new BasicNameValuePair("etime", endTime));
		params.add(new BasicNameValuePair("launchno", launchNo+""));
		return params;
	}
}
