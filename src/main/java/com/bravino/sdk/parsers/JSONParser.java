/*
 * Fetches a URL with Apache HttpClient and returns the body as a string or a JSONObject.
 * getJSONObject wraps getJSONString, which calls callUrl to get the raw stream and
 * convertStreamToString to read it as UTF-8. callUrl records the status code and reason phrase in
 * static fields. getJSONString then reads those fields to report non-200 results to the listener.
 * Because the fields are static, all callers share them and they hold only the most recent
 * request.
 */
package com.bravino.sdk.parsers;

import com.bravino.sdk.view.listener.AdBarListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	private static final String TAG = JSONParser.class.getSimpleName();
	
	public static final String REQUEST_TYPE_GET  = "GET";
	public static final String REQUEST_TYPE_POST = "POST";
	
	/**
	 * Reset to -1 at the start of each callUrl and then set from the response status line. It
	 * stays -1 when no response arrives, for example with an unknown request type or a failed
	 * connection.
	 */
	public static int    mStatusCode = -1;
	/**
	 * Holds the reason phrase only for non-200 responses and is null otherwise.
	 */
	public static String mErrorBody;
	
	// Return a JSONObject from the url passed in parameter.
	public static JSONObject getJSONObject(String url, String requestType, AdBarListener ls) throws IOException {

		JSONObject jsonObject = null;
		try {
			
			// A non-200 response gives an empty string here. The JSONObject constructor then
			// throws, and the catch turns that into a null result.
			String jsonString = getJSONString(url, requestType, ls);
			if (jsonString != null)
				jsonObject = new JSONObject(jsonString);
		} catch (JSONException e) {
			return jsonObject;
		}
		
		return jsonObject;
	}
	
	// Return the response of the url passed in parameter as a JSON string.
	public static String getJSONString(String url, String requestType, AdBarListener ls) throws IOException {
		
		if(url == null)
			return null;
		
		InputStream is = null;
		String jsonString = null;

		try {
			is     = callUrl(url, requestType);
			jsonString = convertStreamToString(is);
		} catch (IOException e) {
			return jsonString;
		} finally {
			// Runs even when reading failed. The listener sees text such as "404: Not Found" for a
			// rejected request, or "-1: null" when no response arrived.
			if (ls != null && mStatusCode != HttpStatus.SC_OK)
				ls.onError(mStatusCode + ": " + mErrorBody);

			if (is != null) {
				is.close();
			}
		}

		return jsonString;
	}

	// Return the InputStream from the url passed in parameter.
	private static InputStream callUrl(String urlString, String requestType) throws IOException {

		HttpResponse response  = null;
		InputStream  is        = null;
		// Cleared first so that a value from an earlier request never carries over into this one.
		mStatusCode = -1;
		mErrorBody = null;

		try {
			HttpClient httpClient = new DefaultHttpClient();
			
			// A request type other than the two constants sends nothing and leaves response null,
			// so the method returns null.
			if(REQUEST_TYPE_GET.equals(requestType)) {
				HttpGet getRequest = new HttpGet();
				getRequest.addHeader("User-Agent", "tAp-To-rAtE_aNdRoiD");
				getRequest.setURI(new URI(urlString));
				
				// Make the HttpRequest
				response = httpClient.execute(getRequest);
			} else if(REQUEST_TYPE_POST.equals(requestType)) {
				HttpPost postRequest = new HttpPost();
				
				postRequest.addHeader("User-Agent", "tAp-To-rAtE_aNdRoiD");
				postRequest.setURI(new URI(urlString));
				
				// Make the HttpRequest
				response = httpClient.execute(postRequest);
			}
			
			// Only a 200 response hands back its body stream. For any other status the stream
			// stays null, and the caller gets an empty string.
			if(response != null && response.getStatusLine() != null) {
				mStatusCode = response.getStatusLine().getStatusCode();
				if (mStatusCode != HttpStatus.SC_OK) {
					mErrorBody = response.getStatusLine().getReasonPhrase();
				}
				else {
				    InputStream in = response.getEntity().getContent();
				    is = new BufferedInputStream(in);
				}
			}
		} catch (URISyntaxException e) {
			// Failures are printed and swallowed, so the caller sees a null stream rather than an
			// exception.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return is;
	}

	 // Convert a stream to a string
	private static String convertStreamToString(InputStream inputStream) throws IOException {

		// The stream is read as UTF-8 in chunks of 1024 chars into a Writer,
		// whose content is returned. A null stream gives an empty string.
		if (inputStream != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 1024);
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				inputStream.close();
			}
			return writer.toString();
		} else {
			return "";
		}
	}
}
