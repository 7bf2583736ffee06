/*
 * Fetches a list of deals for an app and user, and turns each JSON entry into a Deal. getDeals
 * builds the query from the bundle and the device with buildParams and sends it through
 * JSONParser. readFeed then walks the "dealSet" array inside "deals", calling readDeal on each
 * element. Deal holds four string fields, converts to and from a Bundle, and can load its image. A
 * null result means the request or the parse failed, while an empty list means the server returned
 * no deals.
 */
package com.bravino.sdk.parsers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.bravino.sdk.utils.BitmapUtils;
import com.bravino.sdk.utils.DeviceUtils;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * class to parse and collect deal data
 */
public class DealsParser
{
	
	private static final String TAG = "DealsParser"; 
	
	private static final String DEALS_API = "https://adserver.adsdk.example/adserver/rest/deals/get.json";
	
	public ArrayList<Deal> getDeals(Context context, Bundle bd, AdBarListener listener)
	{
		ArrayList<Deal> deals = null;

		// Both IOException and JSONException are swallowed and leave deals null. readFeed also
		// returns null when JSONParser gave back no object.
		try
		{
			List<NameValuePair> nvp = buildParams(context, bd);

			String url = DEALS_API + "?" + URLEncodedUtils.format(nvp, "UTF-8");

			JSONObject object = JSONParser.getJSONObject(url, "GET", listener);

			deals = readFeed(object);
		}
		catch (IOException e)
		{
		}
		catch (JSONException e)
		{
		}

		return deals;
	}
	
	private static List<NameValuePair> buildParams(Context context, Bundle bd)
	{
		Date date = new Date();
		
		// Local device time, formatted to the second and sent as "timeStamp".
		String timeStamp = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", date);
		
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		
		String tQDevice = "";
		String device = DeviceUtils.getDeviceType(context);
		if (device.contains("emulator"))
			tQDevice = "" + 1;
		else
			tQDevice = "" + 2;

		String tQAndroidAPI = "" + DeviceUtils.getApiLevel();

		String tQModel = DeviceUtils.getModel();

		String tQCarrier = DeviceUtils.getCarrier(context);

		String tQCountry = DeviceUtils.getCountry(context, -999.0, -999.0);
		
		nvp.add(new BasicNameValuePair("appId", bd.getString("appId")));
		// Prefixing "" turns a missing userId into the text "null" rather than a null value.
		nvp.add(new BasicNameValuePair("userId", "" + bd.getString("userId")));
		nvp.add(new BasicNameValuePair("timeStamp", timeStamp));
		// The bundle's "campaign_id" and the third field of "BId_CType_UType" are sent as senderId
		// and senderType. These are the same values CFAParser sends as campaignId and type.
		nvp.add(new BasicNameValuePair("senderId", bd.getString("campaign_id")));
		nvp.add(new BasicNameValuePair("senderType", getType(bd.getString("BId_CType_UType"))));
		
		nvp.add(new BasicNameValuePair("device", tQDevice));
		nvp.add(new BasicNameValuePair("androidApi", tQAndroidAPI));
		nvp.add(new BasicNameValuePair("model", tQModel));
		nvp.add(new BasicNameValuePair("carrier", tQCarrier));
		nvp.add(new BasicNameValuePair("country", tQCountry));
		
		return nvp;
	}
	
	private static String getType(String string)
	{
		// Uses the same slot filling as CFAParser: it returns the third dash-separated token, or
		// "**" when there are fewer than three.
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
	
	// parses the deal list from the response
	private ArrayList<Deal> readFeed(JSONObject parser) throws JSONException
	{
		if(parser == null)
			return null;
		
		ArrayList<Deal> entries = new ArrayList<Deal>();

		// Both "deals" and its "dealSet" array are required. A missing one throws JSONException,
		// which getDeals catches.
		parser = parser.getJSONObject("deals");
		
		JSONArray deals = parser.getJSONArray("dealSet");

		for (int x = 0; x < deals.length(); x++)
		{
			JSONObject dealObject = (JSONObject) deals.get(x);
			
			Deal deal = readDeal(dealObject);
			
			if (deal != null)
			{
				entries.add(deal);
			}
		}

		return entries;
	}
	
	// parses a single deal
	private Deal readDeal(JSONObject theme) throws JSONException
	{
		String dealId = null;
		String imageLink = null;
		String dealString = null;
		String dealLink = null;
		
		// Absent or JSON-null fields stay null, so any field of a Deal may be null.
		if (!theme.isNull("dealId"))
		{
			dealId = theme.getString("dealId");
		}
		if (!theme.isNull("imageLink"))
		{
			imageLink = theme.getString("imageLink");
		}
		
		if (!theme.isNull("dealString"))
		{
			dealString = theme.getString("dealString");
		}
		
		if (!theme.isNull("dealLink"))
		{
			dealLink = theme.getString("dealLink");
		}
		
		return new Deal(dealId, imageLink, dealString, dealLink);
	}
	
	/**
	 * An inner, non-static class, so each Deal keeps a reference to the DealsParser that created
	 * it, and code outside needs a parser instance to construct one.
	 */
	public class Deal
	{
		public String dealId;
		public String imageLink;
		public String dealString;
		public String dealLink;
		
		
		public Deal(String dealId, String imageLink, String dealString, String dealLink)
		{
			super();
			this.dealId = dealId;
			this.imageLink = imageLink;
			this.dealString = dealString;
			this.dealLink = dealLink;
		}
		
		public Bundle getBundle()
		{
			Bundle bd = new Bundle();
			
			bd.putString("Deal_Id", dealId);
			bd.putString("Image_Link", imageLink);
			bd.putString("Deal_String", dealString);
			// dealLink is stored under "Company_Name". The Bundle constructor reads the same four
			// keys, so a round trip keeps every field.
			bd.putString("Company_Name", dealLink);
			
			return bd;
		}
		
		public Deal(Bundle bd)
		{
			super();
			
			dealId = bd.getString("Deal_Id");
			imageLink = bd.getString("Image_Link");
			dealString = bd.getString("Deal_String");
			dealLink = bd.getString("Company_Name");
		}
		
		public Bitmap getImage()
		{
			Bitmap bitmap = null;
			// Returns null when there is no link. Otherwise the result is whatever BitmapUtils
			// fetches from the URL.
			if(imageLink != null)
				bitmap = BitmapUtils.getBitmapFromURL(imageLink);

			return bitmap;
		}

	}
}
