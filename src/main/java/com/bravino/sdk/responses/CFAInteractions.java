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

public class CFAInteractions {
	private static final String TAG = CFAInteractions.class.getSimpleName();
	
	private static final String CFA_CLICKED_API = "https://analytics.adsdk.example/adanalytics/rest/"
			+ "click/post.json";
	private static final String CFA_CONVERSION_API = "https://analytics.adsdk.example/adanalytics/rest/"
			+ "conversion/post.json";
	enum postType{
		CLICK,CONVERSION,CLICK_3RD_PARTY
	}
	private CFAInteractions(){
		
	}
	/**
	 * Send a call back to the server for the CFA click. 
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param question Ad question returned from the server.
	 * @param listener The listener associated with the AdBar
	 */
	public static void RegisterCFAClick(Context context,String appId, String userId, Bundle question, 
			final AdBarListener listener){
		if(question == null)
			return;
		try {
			List<NameValuePair> params = buildParams(context,appId, userId,question, postType.CLICK);
			String vURL = CFA_CLICKED_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}

	/**
	 * Send call back to the server for the CFA conversion.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param question Ad question returned from the server.
	 * @param listener The listener associated with the AdBar
	 */
	public static void RegisterCFAConversion(Context context,String appId, String userId, 
			Bundle question,
			final AdBarListener listener){
		if(question == null)
			return;
		try {
			List<NameValuePair> params = buildParams(context,appId, userId,question, postType.CONVERSION);
			String vURL = CFA_CONVERSION_API + "?" + URLEncodedUtils.format(params, "UTF-8");
			JSONParser.getJSONString(vURL, "POST",listener);
		} catch (IOException e) {}
	}
	
	/**
	 * Build the necessary params along with their values that are needed 
	 * to be sent to the server.
	 * 
	 * @param context Activity context
	 * @param appId Application Id of the client. 
	 * @param question Ad Question for current campaign returned from the server.
	 * @param type The type of response being posted.
	 * @return A list of required parameters (and their values) that are to be sent to the server.
	 */
	private static List<NameValuePair> buildParams(Context context, String appId, String userId, 
			Bundle question, postType type) {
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
		String device = DeviceUtils.getDeviceType(context);
		int androidApi = DeviceUtils.getApiLevel();
		String model = DeviceUtils.getModel();
		String carrier = DeviceUtils.getCarrier(context);
		String countryCode = DeviceUtils.getCountry(context, latitude, longitude);
		String pinCode = DeviceUtils.getZipCode(context, latitude, longitude);
		if( type == postType.CLICK){
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("appId", appId));
			params.add(new BasicNameValuePair("clientId", question.getString("clientId")));
			params.add(new BasicNameValuePair("campaign_id", question.getString("campaign_id")));
			params.add(new BasicNameValuePair("lat", latitude+""));
			params.add(new BasicNameValuePair("long", longitude+""));
			params.add(new BasicNameValuePair("timeStamp", timeStamp+""));
			params.add(new BasicNameValuePair("BId_CType_UType", 
					question.getString("BId_CType_UType")));
			params.add(new BasicNameValuePair("cfa", question.getInt("question_extra_cfa")+""));
			params.add(new BasicNameValuePair("pinCode", pinCode));
			if(question.getInt("question_ad_type") == AdView320X50.AD_VIEW_QA){
				params.add(new BasicNameValuePair("questionId", question.getString("questionId")));
				if(question.containsKey("selected"))
					params.add(new BasicNameValuePair("optionSelected", question.getInt("selected")+""));
			}
			params.add(new BasicNameValuePair("device", device+""));
			params.add(new BasicNameValuePair("androidApi", androidApi+""));
			params.add(new BasicNameValuePair("model", model));
			params.add(new BasicNameValuePair("carrier", carrier));
			params.add(new BasicNameValuePair("country", countryCode));
		}else if(type == postType.CONVERSION){
			params.add(new BasicNameValuePair("userId", userId));
			params.add(new BasicNameValuePair("appId", appId));
			params.add(new BasicNameValuePair("clientId", question.getString("clientId")));
			params.add(new BasicNameValuePair("campaign_id", question.getString("campaign_id")));
			params.add(new BasicNameValuePair("lat", latitude+""));
			params.add(new BasicNameValuePair("long", longitude+""));
			params.add(new BasicNameValuePair("timeStamp", timeStamp+""));
			params.add(new BasicNameValuePair("cfa", question.getInt("question_extra_cfa")+""));
			String conversionType;
			if(question.containsKey("dealId")){
				params.add(new BasicNameValuePair("dealId", question.getString("dealId")));
				conversionType = "D";
			}else{
				conversionType = "N";
			}
			params.add(new BasicNameValuePair("type", conversionType));
			params.add(new BasicNameValuePair("device", device+""));
			params.add(new BasicNameValuePair("androidApi", androidApi+""));
			params.add(new BasicNameValuePair("model", model));
			params.add(new BasicNameValuePair("carrier", carrier));
			params.add(new BasicNameValuePair("country", countryCode));
		}
		return params;
	}
}
