/*
 * Collects the nine fields of a question request. Through PayLoad, set rejects any other key, and
 * toJSON returns null until all nine keys have been set.
 */
package com.bravino.sdk;

import java.util.HashSet;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************
 * This class is used to set the request values and create the output as a
 * JSON Object.
 *******************************************************************************/
public class QuestionRequest extends PayLoad {

	public QuestionRequest() {
		super();
	}

	@Override
	protected boolean serializeCheck() {
		HashSet<String> currentParams = new HashSet<String>(0);
		for (NameValuePair nvp : params) {
			currentParams.add(nvp.getName());
		}
		// With eight of the nine keys set this gives false, and toJSON returns null instead of a
		// partial object.
		return currentParams.containsAll(allowed);
	}

	@Override
	protected void setAllowed() {
		allowed.add("appId");
		allowed.add("userId");
		allowed.add("lat");
		allowed.add("long");
		allowed.add("timeStamp");
		allowed.add("ln");
		allowed.add("device");
		allowed.add("country");
		allowed.add("model");
	}
	
	@Override
	protected JSONObject JSONWriter() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			for (NameValuePair nvp: params){
				// If put throws, the stack trace is printed and the object is returned holding
				// only the pairs written before the failure.
				json.put(nvp.getName(), nvp.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

}
