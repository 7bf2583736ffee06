/*
 * Requests ad questions from a REST service and turns the JSON reply into Question objects.
 * getQuestions and getPushQuestions build query parameters from app, device and location data.
 * They fetch the JSON through JSONParser with a GET and pass it to readFeed, which reads each
 * campaign with readQuestion. Both entry points store the context and ad type in fields that
 * readQuestion copies into every Question, and readFeed stores the response's bar-hide flag. Those
 * fields therefore reflect the last call. Any IOException or JSONException makes an entry point
 * return null instead of a partial list.
 */
package com.bravino.sdk.parsers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.format.DateFormat;
import android.util.Log;

import com.bravino.sdk.Question;
import com.bravino.sdk.utils.DeviceUtils;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionParser {

	private static final String TAG = "QuestionsParser";

	// Addresses of the REST service and parameters
	private static final String QUESTION_API = "https://adhost.example/adserver/rest/ads/get.json";
	private static final String PUSH_QUESTION_API = "https://adhost.example/adserver/rest/getPushedCampaign";

	/**
	 * Key in the SDK's private preferences file that holds the launch count sent as launchtime.
	 */
	public static final String PARAM_EXTRA_COUNT = "param_extra_count";
	public static final String PARAM_EXTRA_LAUNCH_TIME = "param_extra_launch_time";

	/**
	 * Sent as qLimit with each regular question request.
	 */
	private static final int QUESTION_LIMIT = 10;
	
	/**
	 * Copied into every Question built by readQuestion and overwritten by each getQuestions or
	 * getPushQuestions call.
	 */
	private String mAdType = "R"; 
	/**
	 * Set from the response's barHide value by readFeed. It keeps its previous value when the
	 * request or parsing fails before that point.
	 */
	public int mBarHide;
	private Context mContext;
	
	public QuestionParser() {
		
	}

	// Return a list of new Questions
	public List<Question> getQuestions(Context context, String appId, String userId, String unitId, String tag, String adType, AdBarListener ls) {

		// These fields must be set before readFeed runs, because readQuestion reads them for each
		// Question.
		mContext = context;
		mAdType = adType;
		List<Question> entries = null;
		JSONObject       object  = null;

		// Read a JSON data structure from the Server
		try {
			List<NameValuePair> nvp    = buildParams(context, appId, userId, unitId, tag, adType);
			// URLEncodedUtils escapes each name and value as UTF-8 and joins the pairs with '&'.
			String              url    = QUESTION_API + "?" + URLEncodedUtils.format(nvp, HTTP.UTF_8);
			object                     = JSONParser.getJSONObject(url, JSONParser.REQUEST_TYPE_GET, ls);
			// A null object from a failed request or non-JSON body gives a null list. A response
			// missing the expected keys throws JSONException, which also leaves the result null.
			entries = readFeed(object);
		} catch(IOException e) {
		} catch (JSONException e) {
		}

		return entries;
	}
	
	// Return a list of new Questions
	public List<Question> getPushQuestions(Context context, String appId, String userId, String unitId, String adType, String cType, String cId, AdBarListener ls) {

		mContext = context;
		mAdType = adType;
		List<Question> entries = null;
		JSONObject       object  = null;

		// Read a JSON data structure from the Server
		try {
			List<NameValuePair> nvp    = buildPushParams(context, appId, userId, unitId, adType, cType, cId);
			// Same flow as getQuestions, but against the pushed-campaign endpoint and with
			// campaign type and id in place of tag, limit, timestamp and launch count.
			String              url    = PUSH_QUESTION_API + "?" + URLEncodedUtils.format(nvp, HTTP.UTF_8);
			object                     = JSONParser.getJSONObject(url, JSONParser.REQUEST_TYPE_GET, ls);
			entries = readFeed(object);
		} catch(IOException e) {
		} catch (JSONException e) {
		}

		return entries;
	}
	
	private static List<NameValuePair> buildPushParams(Context context, String appId, String userId, String unitId, String adType, String cType, String cId){
		List<NameValuePair> nvp        = new ArrayList<NameValuePair>();
		// -999 marks an unknown position and is sent as is when there is no enabled provider or no
		// last known fix.
		double              longitude  = -999.00d;
		double              latitude   = -999.00d;

		// Location lookup parameters
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Passing false lets a disabled provider be chosen, which is why isProviderEnabled is
		// checked next. Only a cached fix is read, and no new location is requested.
		String provider = lm.getBestProvider(new Criteria(), false);
		if(provider != null && lm.isProviderEnabled(provider)) {
			Location currentLocation = lm.getLastKnownLocation(provider);

			if(currentLocation != null) {
				longitude  = currentLocation.getLongitude();
				latitude   = currentLocation.getLatitude();
			}
		}

		// Sends "1" when the device type text contains "emulator" and "2" otherwise.
		String deviceType     =  "" + (DeviceUtils.getDeviceType(context).contains("emulator") ? 1 : 2);
		int    androidApi     = DeviceUtils.getApiLevel();
		String model          = DeviceUtils.getModel();
		String carrier        = DeviceUtils.getCarrier(context);
		// The country lookup receives the coordinates, which may still be the -999 placeholders.
		String country        = DeviceUtils.getCountry(context, latitude, longitude);
		
		// Add name-values for http request        
		nvp.add(new BasicNameValuePair("appId", appId));
		nvp.add(new BasicNameValuePair("userId", userId));
		nvp.add(new BasicNameValuePair("lat", latitude + ""));
		nvp.add(new BasicNameValuePair("long", longitude + ""));
		nvp.add(new BasicNameValuePair("device", deviceType));
		nvp.add(new BasicNameValuePair("androidApi", androidApi + ""));
		nvp.add(new BasicNameValuePair("model", model));
		nvp.add(new BasicNameValuePair("carrier", carrier));
		nvp.add(new BasicNameValuePair("country", country));
		nvp.add(new BasicNameValuePair("env", "2"));
		nvp.add(new BasicNameValuePair("unitId", unitId));
		nvp.add(new BasicNameValuePair("adType", adType));
		nvp.add(new BasicNameValuePair("ctype", cType));
		nvp.add(new BasicNameValuePair("cid", cId));

		return nvp;
	}
	
	// Return a list of parameters contained in a list of NameValuePairs 
	private static List<NameValuePair> buildParams(Context context, String appId, String userId, String unitId, String tag, String adType) {  

		List<NameValuePair> nvp        = new ArrayList<NameValuePair>();
		double              longitude  = -999.00d;
		double              latitude   = -999.00d;

		// Location lookup parameters
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		String provider = lm.getBestProvider(new Criteria(), false);
		if(provider != null && lm.isProviderEnabled(provider)) {
			Location currentLocation = lm.getLastKnownLocation(provider);

			if(currentLocation != null) {
				longitude  = currentLocation.getLongitude();
				latitude   = currentLocation.getLatitude();
			}
		}
		
        // Local device time down to the second, sent as timeStamp.
        String timeStamp = (String) DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date());
        // Launch count from shared preferences
        SharedPreferences settings = context.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE);
        // Defaults to 1 when no count was ever stored.
        int launchTime = settings.getInt(PARAM_EXTRA_COUNT, 1);

        // The request response will depend on these parameters
        String deviceType     =  "" + (DeviceUtils.getDeviceType(context).contains("emulator") ? 1 : 2);
        int    androidApi     = DeviceUtils.getApiLevel();
		String model          = DeviceUtils.getModel();
		String carrier        = DeviceUtils.getCarrier(context);
		String country        = DeviceUtils.getCountry(context, latitude, longitude);
		
		// Add name-values for http request        
		nvp.add(new BasicNameValuePair("appId", appId));
		nvp.add(new BasicNameValuePair("userId", userId));
		nvp.add(new BasicNameValuePair("lat", latitude + ""));
		nvp.add(new BasicNameValuePair("long", longitude + ""));
		nvp.add(new BasicNameValuePair("timeStamp", timeStamp + ""));
		nvp.add(new BasicNameValuePair("device", deviceType));
		nvp.add(new BasicNameValuePair("androidApi", androidApi + ""));
		nvp.add(new BasicNameValuePair("model", model));
		nvp.add(new BasicNameValuePair("carrier", carrier));
		nvp.add(new BasicNameValuePair("country", country));
		nvp.add(new BasicNameValuePair("env", "2"));
		nvp.add(new BasicNameValuePair("unitId", unitId));
		nvp.add(new BasicNameValuePair("adType", adType));
		nvp.add(new BasicNameValuePair("ln", tag + "" == null ? "" : tag));
		nvp.add(new BasicNameValuePair("qLimit", QUESTION_LIMIT + ""));
		nvp.add(new BasicNameValuePair("launchtime", launchTime + ""));

		return nvp;
	}
	
	// This method will put all questions from the server response into a list
	// and store the bar hide flag of the response.
	private List<Question> readFeed(JSONObject parser) throws JSONException {
		// A failed request reaches here as null and yields a null list, not an empty one.
		if (parser == null) {
			return null;
		}
		
		// campaigns and barHide are read from inside the getAdsResponse wrapper. A missing key
		// throws JSONException and discards the whole feed.
		parser = parser.getJSONObject("getAdsResponse");
		
		List<Question>   entries 	  = new ArrayList<Question>();
		JSONArray        questions    = parser.getJSONArray("campaigns");
		// Set before the loop, so it stays updated even if a later campaign throws while being
		// parsed.
		mBarHide = parser.getInt("barHide");
		
		for (int x = 0; x < questions.length(); x++) {
			JSONObject   questObject  = (JSONObject)questions.get(x);
			Question     question     = readQuestion(questObject);

			if (question != null) {
				entries.add(question);
			}
		}

		return entries;
	}

	// Read a JSON object contains questions data
	private Question readQuestion(JSONObject object) throws JSONException {
		// Each value stays null when its key is absent or JSON null, and the display time stays
		// -1. In that case the Question receives nulls rather than the parse failing.
		String CampaignId = null;
		String QuestionId = null;
		String BId_CType_UType = null;
		String AdvURL = null;
		String clientId = null;
		String QuestionText = null;
		String QuestionValue = null;
		String QuestionDesignId = null;
		String QuestionPacketId = null;
		String QuestionPacket = null;
		String QuestionType = null;
		String Redirection_Url = null;
		String NetworkId = null;
		String Theme = null;
		String OptionType = null; 
		ArrayList<String> Options = new ArrayList<String>();
		String Deal_Success_Message = null; 
		String PlaceName = null; 
		String CfaId = null; 
		int Ad_Display_Time = -1;
		
		if(!object.isNull("campaignId")) {
			CampaignId = object.getString("campaignId");
		}

		if(!object.isNull("questionId")) {
			QuestionId = object.getString("questionId");
		}

		if(!object.isNull("bidCTypeUType")) {
			BId_CType_UType = object.getString("bidCTypeUType");
		}

		if(!object.isNull("logoURL")) {
			AdvURL = object.getString("logoURL");
		}

		if(!object.isNull("clientId")) {
			// Read as a number and turned into text, so a value that is not numeric throws
			// JSONException and aborts the whole feed.
			clientId = object.getInt("clientId") + "";
		}

		if(!object.isNull("text")) {
			QuestionText = object.getString("text");
		}
		
		// Checked after text, so questionText wins when both keys are present.
		if(!object.isNull("questionText")) {
			QuestionText = object.getString("questionText");
		}

		if(!object.isNull("questionValue")) {
			QuestionValue = object.getString("questionValue");
		}

		if(!object.isNull("questionDesignId")) {
			QuestionDesignId = object.getString("questionDesignId");
		}

		if(!object.isNull("questionPacketId")) {
			QuestionPacketId = object.getString("questionPacketId");
		}

		if(!object.isNull("questionPacket")) {
			QuestionPacket = object.getString("questionPacket");
		}

		if(!object.isNull("questionType")) {
			QuestionType = object.getString("questionType");
		}

		if(!object.isNull("theme")) {
			Theme = object.getString("theme");
		}

		if(!object.isNull("optionType")) {
			OptionType = object.getString("optionType");
		}

		// Option list
		if(!object.isNull("option1")) {
			// Options keep the order option1 to option5 but skip absent keys, so positions shift.
			// With only option1 and option3 present, option3 ends up at index 1.
			String option1 = object.getString("option1");
			Options.add(option1);
		}
		
		if(!object.isNull("option2")) {
			String option2 = object.getString("option2");
			Options.add(option2);
		}

		if(!object.isNull("option3")) {
			String option3 = object.getString("option3");
			Options.add(option3);
		}

		if(!object.isNull("option4")) {
			String option4 = object.getString("option4");
			Options.add(option4);
		}
		
		if(!object.isNull("option5")) {
			String option5 = object.getString("option5");
			Options.add(option5);
		}

		if(!object.isNull("dealSuccessMessage")) {
			Deal_Success_Message = object.getString("dealSuccessMessage");
		}

		if(!object.isNull("placeName")) {
			PlaceName = object.getString("placeName");
		}

		if(!object.isNull("cfaId")) {
			CfaId = object.getString("cfaId");
		}

		if(!object.isNull("adDisplayTime")) {
			// -1 means no display time was given.
			Ad_Display_Time = object.getInt("adDisplayTime");
		}else{
			Ad_Display_Time = -1;
		}
		
		if(!object.isNull("redirectionUrl")) {
			Redirection_Url = object.getString("redirectionUrl");
		}

		if(!object.isNull("networkId")) {
			NetworkId = object.getString("networkId");
		}
		
		// mContext and mAdType come from the most recent getQuestions or getPushQuestions call.
		Question question = new Question(mContext, CampaignId, QuestionId, BId_CType_UType, 
				AdvURL, clientId, QuestionText, QuestionValue, 
				QuestionDesignId, QuestionPacketId, QuestionPacket, QuestionType, 
				Theme, OptionType, Options, Deal_Success_Message, 
				PlaceName, CfaId, mAdType, Ad_Display_Time,Redirection_Url,NetworkId);
		// Logs every parsed question at info level.
		Log.i(TAG, "question: " + question.toString());

		return question;
	}
}
