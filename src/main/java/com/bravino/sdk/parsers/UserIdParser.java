/*
 * Obtains a numeric user id for the app and caches it in the SDK's private shared preferences.
 * requestUserId returns the cached value when present. Otherwise it syncs OpenUDID, asks the
 * user-id service through getUserId, and keeps the answer only if it parses as an integer.
 * getUserId falls back to a second cached id when the service gives none. After a successful
 * lookup it posts the app id, user id and OpenUDID to an update endpoint and ignores the reply.
 */
package com.bravino.sdk.parsers;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravino.sdk.OpenUDID.OpenUDID_manager;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIdParser {
	
	private static final String TAG = UserIdParser.class.getSimpleName();
	
	private static final String USER_ID_API = "http://adhost.example/adserver/rest/userid/get.json";
	private static final String USER_ID_UPDATE_API = "http://statshost.example/adanalytics/rest/user/post.json";

	public static String requestUserId(Context context, String appId, AdBarListener ls) {
        SharedPreferences settings = context.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
        String userId = settings.getString("user_id", null);
        
        // An empty stored string counts as missing and triggers a new lookup.
        if(userId != null && userId.length() != 0) {
        	return userId;
        }
        
        String id = null;
        String openUDID = null;
	    
        OpenUDID_manager.sync(context);
        if(OpenUDID_manager.isInitialized()) {
        	// openUDID stays null when the manager is not initialized.
        	openUDID = OpenUDID_manager.getOpenUDID();
        }
    	
    	id = getUserId(context, appId, openUDID, ls);
    	try{
    		// Used only as a check. A null or non-numeric id throws NumberFormatException, so the
    		// method returns null and leaves user_id unset.
    		Integer.parseInt(id);
    		
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("user_id", id);
    		editor.commit();
    	}catch(NumberFormatException e){
    		id = null;
    	}

        return id;
	}
	
	private static String getUserId(Context context, String appId, String openUDID, AdBarListener ls) {
        String userId = null;
		
		SharedPreferences settings = context.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
		// This cached id is returned when the request fails or the response has no user object.
		if(settings.contains("bravino_user_id")) {
			userId = settings.getString("bravino_user_id", null);
		}
		
		try {
			List<NameValuePair> nvp    = buildParams(context, appId, openUDID);
			String              url    = USER_ID_API + "?" + URLEncodedUtils.format(nvp, HTTP.UTF_8);
			JSONObject          object = JSONParser.getJSONObject(url, JSONParser.REQUEST_TYPE_GET, ls);
			if(object != null && !object.isNull("user")) {
				// A non-numeric userId throws JSONException here, so the update post is skipped
				// and the cached fallback is kept.
				userId  = object.getJSONObject("user").getInt("userId") + "";
				
				nvp    = buildUpdateIdParams(appId, userId, openUDID);
				url    = USER_ID_UPDATE_API + "?" + URLEncodedUtils.format(nvp, HTTP.UTF_8);
				// Sent as a POST with the parameters in the query string. The body is discarded,
				// but a non-200 status still reaches the listener.
				JSONParser.getJSONString(url, JSONParser.REQUEST_TYPE_POST, ls);
			}
		} catch(IOException e) {
		} catch (JSONException e) {
		}
		
        // Stores the server id, or stores the fallback again, so later calls can reuse it.
        if(userId != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("bravino_user_id", userId);
			editor.commit();
        }
		
		return userId;
	}
	
	private static List<NameValuePair> buildUpdateIdParams(String appId, String userId, String openUDID){
		List<NameValuePair> nvp        = new ArrayList<NameValuePair>();

		// Add name-values for http request        
		nvp.add(new BasicNameValuePair("appId", appId));
		nvp.add(new BasicNameValuePair("userId", userId));
		nvp.add(new BasicNameValuePair("openudid", openUDID));
	
		return nvp;
	}

	// Parameters of the user id request
	private static List<NameValuePair> buildParams(Context context, String appId, String openUDID) {

		List<NameValuePair> nvp        = new ArrayList<NameValuePair>();
		
		// Add name-values for http request        
		nvp.add(new BasicNameValuePair("appId", appId));
		nvp.add(new BasicNameValuePair("openudid", openUDID));

		return nvp;
	}
}
