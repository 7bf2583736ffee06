/*
 * Checks the payload rules of QuestionRequest and _Question: which names each accepts, and when
 * toJSON returns an object rather than null.
 */
package com.bravino.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

public class PayLoadTest {

	/**
	 * The nine names a QuestionRequest accepts; toJSON stays null until every one is set.
	 */
	private static final String[] REQUEST_NAMES = { "appId", "userId", "lat", "long", "timeStamp", "ln", "device", "country", "model" };

	@Test
	public void questionRequestSerializesOnlyOnceEveryNameIsSet() throws Exception {
		QuestionRequest request = new QuestionRequest();
		for (String name : REQUEST_NAMES) {
			// Checked before each set, so even with eight of nine names set the result is still
			// null.
			assertNull(request.toJSON());
			request.set(name, name + "-value");
		}
		// Setting a name again replaces its value, and the JSON still holds exactly nine entries.
		request.set("appId", "101");

		assertEquals("101", request.get("appId"));
		assertNull(request.get("unitId"));
		JSONObject json = request.toJSON();
		assertEquals(9, json.length());
		assertEquals("101", json.getString("appId"));
		assertEquals("ln-value", json.getString("ln"));
	}

	@Test
	public void questionSerializesItsAppIdOnly() throws Exception {
		_Question question = new _Question();
		assertNull(question.toJSON());
		question.set(BraviNoParams.APP_ID, "101");
		// Its JSON holds appId alone.
		assertEquals("{\"appId\":\"101\"}", question.toJSON().toString());
	}

	@Test
	public void namesOutsideThePayloadAreRefused() throws Exception {
		for (PayLoad payLoad : new PayLoad[] { new QuestionRequest(), new _Question() }) {
			try {
				payLoad.set("unitId", "7");
				fail("unitId was accepted");
			} catch (PayLoadException e) {
				// A name outside the payload throws ILLEGALPARM and is not stored.
				assertEquals(PayLoadException.Msg.ILLEGALPARM, e.msg);
			}
			assertNull(payLoad.get("unitId"));
		}
	}
}
