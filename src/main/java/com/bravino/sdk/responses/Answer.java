package com.bravino.sdk.responses;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.parsers.JSONParser;
import com.bravino.sdk.utils.DeviceUtils;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Answer {

	private static final String TAG = Answer.class.getSimpleName();
	
	private static final String IMPRESSION_API = "https://analytics.adsdk.example/adanalytics/rest/"
			+ "impression/post.json";
	private static final String ANSWER_API = "https://analytics.adsdk.example/adanalytics/rest/"
			+ "click/post.json";
	
	/**
	 * Send an impression back to the server for the displayed ad.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param adUnitId	Ad Unit Id of the client.
	 * @param question Ad question returned from the server.
	 * @param listener The listener associated with the AdBar
	 */
	public static void RegisterImpression(Context context,String appId, String userId, String adUnitId, 
			Bundle question, final AdBarListener listener){
		if(question == null)
			return;
		try {
			List<NameValuePair> params = buildParams(context,appId, userId, adUnitId,question, 
					postType.IMPRESSION);
			String vURL = IMPRESSION_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}

	/**
	 * Send an answer selection back to the server. 
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param adUnitId	Ad Unit Id of the client.
	 * @param question Ad question returned from the server.
	 * @param listener The listener associated with the AdBar
	 */
	public static void SubmitAnswer(Context context,String appId, String userId, String adUnitId, 
			Bundle question, final AdBarListener listener){
		if(question == null)
			return;
		try {
			List<NameValuePair> params = buildParams(context,appId, userId, adUnitId,question, 
					postType.ANSWER);
			String vURL = ANSWER_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}

	/**
	 * Build the necessary params along with their values that are needed 
	 * to be sent to the server.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param adUnitId	Ad Unit Id of the client.
	 * @param question Ad Question for current campaign returned from the server.
	 * @param type The type of response being posted.
	 * @return A list of required parameters (and their values) that are to be sent to the server.
	 */
	private static List<NameValuePair> buildParams(Context context, String appId, String userId, 
			String adUnitId, Bundle question, postType type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		LocationManager locationManager = (LocationManager)context.
				getSystemService(Context.LOCATION_SERVICE);
		String provider = locationManager.getBestProvider(new Criteria(), false);
		double longitude = -999;
		double latitude = -999;
		if (locationManager.isProviderEnabled(provider)) {
			Location location = locationManager.getLastKnownLocation(provider);				
			if (location != null) {
				longitude = location.getLongitude();
				latitude = location.getLatitude();
			}
		}
		String timeStamp = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
		int device = 2;
		if(DeviceUtils.getDeviceType(context).contains("emulator"))
			device = 1;
		int androidApi = DeviceUtils.getApiLevel();
		String model = DeviceUtils.getModel();
		String carrier = DeviceUtils.getCarrier(context);
		String countryCode = DeviceUtils.getCountry(context, latitude, longitude);
		String pinCode = DeviceUtils.getZipCode(context, latitude, longitude);
		if( type == postType.IMPRESSION){
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("appId", appId));
			params.add(new BasicNameValuePair("clientId", question.getString("clientId")));
			params.add(new BasicNameValuePair("campaign_id", question.getString("campaign_id")));
			params.add(new BasicNameValuePair("lat", latitude+""));
			params.add(new BasicNameValuePair("long", longitude+""));
			params.add(new BasicNameValuePair("timeStamp", timeStamp+""));
			params.add(new BasicNameValuePair("BId_CType_UType", 
					question.getString("BId_CType_UType")));
			params.add(new BasicNameValuePair("unitId", adUnitId));
			params.add(new BasicNameValuePair("pinCode", pinCode));
			params.add(new BasicNameValuePair("device", device+""));
			params.add(new BasicNameValuePair("androidApi", androidApi+""));
			params.add(new BasicNameValuePair("model", model));
			params.add(new BasicNameValuePair("carrier", carrier));
			params.add(new BasicNameValuePair("country", countryCode));
			String abTestId = question.getString("QuestionPacket"); 
			if(abTestId != null && abTestId.length() > 0)
				params.add(new BasicNameValuePair("abTestId", abTestId)); 
			if(question.getInt("question_ad_type") == AdView320X50.AD_VIEW_QA)
				params.add(new BasicNameValuePair("questionId", question.getString("questionId")));
		}else if(type == postType.ANSWER){
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("appId", appId));
			params.add(new BasicNameValuePair("clientId", question.getString("clientId")));
			params.add(new BasicNameValuePair("campaign_id", question.getString("campaign_id")));
			params.add(new BasicNameValuePair("lat", latitude+""));
			params.add(new BasicNameValuePair("long", longitude+""));
			params.add(new BasicNameValuePair("timeStamp", timeStamp+""));
			params.add(new BasicNameValuePair("questionId", question.getString("questionId")));
			params.add(new BasicNameValuePair("BId_CType_UType", 
					question.getString("BId_CType_UType")));
			params.add(new BasicNameValuePair("unitId", adUnitId));
			params.add(new BasicNameValuePair("pinCode", pinCode));
			params.add(new BasicNameValuePair("device", device+""));
			params.add(new BasicNameValuePair("androidApi", androidApi+""));
			params.add(new BasicNameValuePair("model", model));
			params.add(new BasicNameValuePair("carrier", carrier));
			params.add(new BasicNameValuePair("country", countryCode));
			if(question.containsKey("selected"))
				params.add(new BasicNameValuePair("optionSelected", question.getInt("selected")+""));
			String abTestId = question.getString("QuestionPacket"); 
			if(abTestId != null && abTestId.length() > 0) {
				params.add(new BasicNameValuePair("abTestId", abTestId));
				params.add(new BasicNameValuePair("QuestionPacket", abTestId));
			}
		}
		return params;
	}
	
	enum postType{
		IMPRESSION,ANSWER,IMPRESSION_3RD_PARTY
	}
}
