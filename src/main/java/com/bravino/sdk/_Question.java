/*
 * A PayLoad subclass that adds the app id key to its allowed set. It counts as serializable only
 * when it holds at least one pair, and writes each pair as a JSON string field.
 */
package com.bravino.sdk;

import java.util.Iterator;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class _Question extends PayLoad {

	@Override
	protected boolean serializeCheck() {
		if(params.size()>0)
			return true;
		else
			return false;
	}

	@Override
	protected void setAllowed() {
		allowed.add(BraviNoParams.APP_ID);
	}
	@Override
	protected JSONObject JSONWriter() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			Iterator<NameValuePair> it = params.iterator();
			while (it.hasNext()) {
				NameValuePair nvp = it.next();
				json.put(nvp.getName(), nvp.getValue());
			}
		} catch (JSONException e) {
			// On a JSON error the trace is printed and the object built so far is returned.
			e.printStackTrace();
		}
		return json;
	}
}
