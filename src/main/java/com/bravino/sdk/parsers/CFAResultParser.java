/*
 * Turns a CFA JSON response into a bundle of the fields one CFA type needs, and exposes them
 * through getters. The constructor parses the text once. readFeed selects the sub-object named for
 * the type, and the matching get...Items method copies each non-null field into mCFAItems. Getters
 * for a type other than the one parsed, or for a field the response lacked, return null.
 */
package com.bravino.sdk.parsers;

import android.os.Bundle;

import com.bravino.sdk.api.AdView320X50;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * this class parses CFA data corresponding to logic specific to each CFA type and prepares a bundle of required values.
 */
public class CFAResultParser
{
	
	/**
	 * Filled only during construction and keyed by the EXTRA_ constants, so each getter must read
	 * with the same key its item method stored under.
	 */
	Bundle mCFAItems = new Bundle();
	
	/** The Constant TAG. */
	private static final String TAG = "CFAResultParser"; 
	
	private final String EXTRA_DOWNLOAD_IMAGELINK = "imageLink";
	
	private final String EXTRA_DOWNLOAD_APP_NAME = "appName";
	
	private final String EXTRA_DOWNLOAD_STORE_URL = "storeUrl";
	
	private final String EXTRA_WEB_LINK = "webLink";
	
	private final String EXTRA_CALL_PHONE = "phoneNo";
	
	/**
	 * Shares the key "placeName" with EXTRA_MAP_PLACE_NAME, so getCallTitle and getLocation read
	 * the same entry. This works because each instance parses only one CFA type.
	 */
	private final String EXTRA_CALL_PLACE = "placeName";
	
	private final String EXTRA_MAP_LAT = "latitude";
	
	private final String EXTRA_MAP_LONG = "longitude";
	
	private final String EXTRA_MAP_PLACE_NAME = "placeName";
	
	public CFAResultParser(String jsonString, int cfaId)
	{
		// Null or empty text leaves the bundle empty, so every getter returns null.
		if(jsonString == null || jsonString.length() == 0)
			return;
		
		try
		{
			JSONObject jObject = new JSONObject(jsonString);
			
			readFeed(jObject, cfaId);
		}
		catch (JSONException e)
		{
			// A parse failure is only printed. Fields stored before the exception stay in the
			// bundle, and the rest read as null.
			e.printStackTrace();
		}
	}
	
	private void readFeed(JSONObject parser, int cfaId) throws JSONException
	{
		switch(cfaId)
		{
		case AdView320X50.CFA_TYPE_DOWNLOAD:
			
			// getJSONObject throws JSONException when "downloadApp" is missing, and the
			// constructor catches it.
			parser = parser.getJSONObject("downloadApp");
			
			getDownloadItems(parser);
			
			break;
			
		case AdView320X50.CFA_TYPE_CALL:
			
			parser = parser.getJSONObject("call");
			
			getCallItems(parser);
			
			break;
			
		case AdView320X50.CFA_TYPE_MAP:
			
			parser = parser.getJSONObject("map");
			
			getMapItems(parser);
			
			break;
			
		case AdView320X50.CFA_TYPE_WEB_FS:
		case AdView320X50.CFA_TYPE_WEB:
			
			parser = parser.getJSONObject("web");
			
			getWebItems(parser);
			
			break;

		// Unknown ids store nothing, so all getters return null.
		default:
			break;
		}
	}
	
	private void getDownloadItems(JSONObject theme) throws JSONException
	{
		// isNull is true both for an absent key and for an explicit JSON null, so either case
		// leaves the field unset instead of storing the text "null".
		if (!theme.isNull(EXTRA_DOWNLOAD_IMAGELINK))
		{
			mCFAItems.putString(EXTRA_DOWNLOAD_IMAGELINK, theme.getString(EXTRA_DOWNLOAD_IMAGELINK));
		}
		
		if (!theme.isNull(EXTRA_DOWNLOAD_APP_NAME))
		{
			mCFAItems.putString(EXTRA_DOWNLOAD_APP_NAME, theme.getString(EXTRA_DOWNLOAD_APP_NAME));
		}
		
		if (!theme.isNull(EXTRA_DOWNLOAD_STORE_URL))
		{
			mCFAItems.putString(EXTRA_DOWNLOAD_STORE_URL, theme.getString(EXTRA_DOWNLOAD_STORE_URL));
		}
	}
	
	public String getAppName()
	{
		return mCFAItems.getString(EXTRA_DOWNLOAD_APP_NAME);
	}
	
	public String getAppDownloadLink()
	{
		return mCFAItems.getString(EXTRA_DOWNLOAD_STORE_URL);
	}
	
	public String getAppIcon()
	{
		return mCFAItems.getString(EXTRA_DOWNLOAD_IMAGELINK);
	}
	
	private void getWebItems(JSONObject theme) throws JSONException
	{
		if (!theme.isNull(EXTRA_WEB_LINK))
		{
			mCFAItems.putString(EXTRA_WEB_LINK, theme.getString(EXTRA_WEB_LINK));
		}
	}
	
	public String getWebLink()
	{
		return mCFAItems.getString(EXTRA_WEB_LINK);
	}
	
	private void getCallItems(JSONObject theme) throws JSONException
	{
		if (!theme.isNull(EXTRA_CALL_PHONE))
		{
			mCFAItems.putString(EXTRA_CALL_PHONE, theme.getString(EXTRA_CALL_PHONE));
		}
		
		if (!theme.isNull(EXTRA_CALL_PLACE))
		{
			mCFAItems.putString(EXTRA_CALL_PLACE, theme.getString(EXTRA_CALL_PLACE));
		}
	}
	
	public String getCallTitle()
	{
		return mCFAItems.getString(EXTRA_CALL_PLACE);
	}
	
	public String getCallNumber()
	{
		return mCFAItems.getString(EXTRA_CALL_PHONE);
	}
	
	private void getMapItems(JSONObject theme) throws JSONException
	{
		if (!theme.isNull(EXTRA_MAP_LAT))
		{
			// getString coerces a numeric latitude to its text form, so 12.5 is stored as "12.5"
			// and callers must parse it back.
			mCFAItems.putString(EXTRA_MAP_LAT, theme.getString(EXTRA_MAP_LAT));
		}
		
		if (!theme.isNull(EXTRA_MAP_LONG))
		{
			mCFAItems.putString(EXTRA_MAP_LONG, theme.getString(EXTRA_MAP_LONG));
		}
		
		if (!theme.isNull(EXTRA_MAP_PLACE_NAME))
		{
			mCFAItems.putString(EXTRA_MAP_PLACE_NAME, theme.getString(EXTRA_MAP_PLACE_NAME));
		}
	}
	
	public String getLatitude()
	{
		return mCFAItems.getString(EXTRA_MAP_LAT);
	}
	
	public String getLongitude()
	{
		return mCFAItems.getString(EXTRA_MAP_LONG);
	}
	
	public String getLocation()
	{
		return mCFAItems.getString(EXTRA_MAP_PLACE_NAME);
	}
}
