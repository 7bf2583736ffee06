package com.bravino.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads ad images and turns them into bytes and back, so they can travel in a Bundle.
 */
public class BitmapUtils {

	/**
	 * Downloads and decodes the image at url. Returns null when it cannot be fetched or decoded.
	 */
	public static Bitmap getBitmapFromURL(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			InputStream is = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] getBlobFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap getBitmapFromBlob(byte[] blob) {
		if (blob == null)
			return null;
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}
}
