/*
 * Reads an entire InputStream into one String and closes the stream when done.
 */
package com.bravino.sdk.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StringUtils {

	private static final String TAG = "StringUtils";

	/**
	 * A null stream gives "". An IOException part way through is swallowed, so the result holds
	 * only the bytes read before it. The final toString decodes with the platform default charset.
	 */
	public static String InputStreamToString(InputStream in) {
		String str = "";
		if (in == null) {
			return str;
		}
		BufferedInputStream bufferStream = null;
		if (in instanceof BufferedInputStream)
			bufferStream = (BufferedInputStream) in;
		else
			bufferStream = new BufferedInputStream(in);
		byte[] data = new byte[1024];
		// The bytes are decoded once at the end, so a character split across two reads stays whole.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			int count;
			while ((count = bufferStream.read(data)) != -1) {
				out.write(data, 0, count);
			}
		} catch (IOException e) {
		} finally {
			// close stream
			try {
				if (bufferStream != null)
					bufferStream.close();
			} catch (Exception ex) {

			}
		}
		str = out.toString();
		return str;
	}
}
