/*
 * Builds a GET request for one CFA's detail data and returns the raw JSON text. getJSONString
 * picks an endpoint path from the bundle's "cfaId". It then appends the query that buildParams
 * makes from the bundle and the device, and hands the URL to JSONParser. getType takes the third
 * dash-separated field of the bundle's "BId_CType_UType" value for the "type" parameter.
 */
package com.bravino.sdk.parsers;

import android.content.Context;
import android.os.Bundle;

import com.bravino.sdk.api.AdView320X50;
import com.bravino.sdk.utils.DeviceUtils;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/*
 * this class request and collects various CFA data corresponding to given parameters
 */
public class CFAParser
{
	
	/** The Constant CFA_API. */
	private static final String CFA_API = "https://adserver.adsdk.example/adserver/rest";
	
	/** The Constant TAG. */
	private static final String TAG = "CFAParser"; 
	
	public String getJSONString(Context context, Bundle bd, AdBarListener listener)
	{
		String jsonString = null;
		
		String url = CFA_API;
		int cfa = bd.getInt("cfaId");
		// An id that matches no case leaves url as the bare API root, so the request still goes
		// out, but with no resource path.
		switch(cfa)
		{
		case AdView320X50.CFA_TYPE_DOWNLOAD:
			
			url += "/downloadapp/get.json";
			
			break;
			
		case AdView320X50.CFA_TYPE_CALL:
			
			url += "/call/get.json";
			
			break;
			
		case AdView320X50.CFA_TYPE_MAP:
			
			url += "/map/get.json";
			
			break;
			
		// The full-screen and inline web variants fall through to the same endpoint.
		case AdView320X50.CFA_TYPE_WEB_FS:
		case AdView320X50.CFA_TYPE_WEB:
			
			url += "/web/get.json";
			
			break;
			
		default:
			break;
		}
		
		List<NameValuePair> nvp = null;
		
		// An IOException is swallowed, so callers get null for any failure and must check for it.
		try
		{
			nvp = buildParams(context, bd);
		
			url += "?" + URLEncodedUtils.format(nvp, "UTF-8");
			
			jsonString = JSONParser.getJSONString(url, "GET", listener);
		}
		catch (IOException e)
		{
		}

		return jsonString;
	}
	
	/*
	 * build parameters
	 */
	private static List<NameValuePair> buildParams(Context context, Bundle bd)
	{
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		String tQDevice = "";
		String device = DeviceUtils.getDeviceType(context);
		// Sent as "device": "1" when the device type string contains "emulator", otherwise "2".
		if (device.contains("emulator"))
			tQDevice = "" + 1;
		else
			tQDevice = "" + 2;

		String tQAndroidAPI = "" + DeviceUtils.getApiLevel();

		String tQModel = DeviceUtils.getModel();

		String tQCarrier = DeviceUtils.getCarrier(context);

		String tQCountry = DeviceUtils.getCountry(context, -999.0, -999.0);
		
		nvp.add(new BasicNameValuePair("appId", bd.getString("appId")));
		nvp.add(new BasicNameValuePair("userId", bd.getString("userId")));
		nvp.add(new BasicNameValuePair("cfaId", "" + bd.getInt("cfaId")));
		nvp.add(new BasicNameValuePair("campaignId", bd.getString("campaign_id")));
		nvp.add(new BasicNameValuePair("type", getType(bd.getString("BId_CType_UType"))));
		nvp.add(new BasicNameValuePair("device", tQDevice));
		nvp.add(new BasicNameValuePair("androidApi", tQAndroidAPI));
		nvp.add(new BasicNameValuePair("model", tQModel));
		nvp.add(new BasicNameValuePair("carrier", tQCarrier));
		nvp.add(new BasicNameValuePair("country", tQCountry));
		
		return nvp;
	}
	
	private static String getType(String string)
	{
		// Each "**" marks an unfilled slot, tokens fill the slots in order, and any token after
		// the third is ignored. Example: "7-4-9-2" fills 7, 4, 9 and returns "9", while "7-4"
		// leaves the third slot unfilled and returns "**".
		String[] type = {"**", "**", "**"};

		StringTokenizer st = new StringTokenizer(string, "-");
		
		String key = null;
		
		while (st.hasMoreTokens())
	    {
			key = st.nextToken();
			
			if(type[0] == "**")
				type[0] = key;
			else if(type[1] == "**")
				type[1] = key;
			else if(type[2] == "**")
				type[2] = key;
	    }
		
		return type[2];
	}
}
