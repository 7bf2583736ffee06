package com.bravino.sdk;

import static org.junit.Assert.fail;

import android.content.Context;

import com.bravino.example.RunExample;
import com.bravino.sdk.view.listener.AdBarListener;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the host app: lets time pass, hears the ad bar, and reads what the
 * stand-in ad server was sent.
 */
public class Host {

	/** Every request the stand-in has served so far, one line each: "METHOD scheme://host/path?query". */
	public static List<String> requests() {
		try (InputStream in = new URL("http://adhost.example/standin/requests").openStream()) {
			String all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return all.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(all.split("\n")));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The requests that carry this app user's id and contain every one of the given parts. */
	public static List<String> requests(Context context, String... parts) {
		String userId = context.getSharedPreferences("com.bravino.sdk", Context.MODE_PRIVATE).getString("user_id", "none");
		List<String> found = new ArrayList<String>();
		for (String request : requests()) {
			boolean match = request.toLowerCase().contains("userid=" + userId + "&");
			for (String part : parts)
				match &= request.contains(part);
			if (match)
				found.add(request);
		}
		return found;
	}

	public static void waitFor(String what, long maxMillis, BooleanSupplier condition) {
		for (long waited = 0; !condition.getAsBoolean(); waited += 250) {
			if (waited > maxMillis)
				fail("timed out waiting for " + what);
			RunExample.pass(250);
		}
	}

	/** Records every callback, with the argument where there is one. */
	public static class Listener implements AdBarListener {
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

		public int count(String event) {
			synchronized (events) {
				int n = 0;
				for (String e : events)
					if (e.equals(event) || e.startsWith(event + " "))
						n++;
				return n;
			}
		}

		public void onError(String status) { events.add("onError " + status); }
		public void onAnswerSelected(String tag) { events.add("onAnswerSelected " + tag); }
		public void onEmptyPacket() { events.add("onEmptyPacket"); }
		public void onNewAdPacketRequest() { events.add("onNewAdPacketRequest"); }
		public void onCFAOpened() { events.add("onCFAOpened"); }
		public void onCFAClosed() { events.add("onCFAClosed"); }
		public void onAdBarDisplayed() { events.add("onAdBarDisplayed"); }
		public void onAdBarRemoved() { events.add("onAdBarRemoved"); }
		public void onAdChange() { events.add("onAdChange"); }
	}
}
