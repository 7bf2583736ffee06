/*
 * Reads device facts: a phone, tablet or emulator label, the API level, the upper-cased model and
 * carrier, and a geocoded country and postal code. getDeviceType builds on getCarrier. getCountry
 * keeps a found country in the "com.bravino.sdk" shared preferences so later calls skip the
 * Geocoder.
 */
package com.bravino.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DeviceUtils {

	private static final String TAG = "DeviceUtils";

	public static final String ANDROID_PHONE = "androidPhone";
	public static final String ANDROID_TABLET = "androidTablet";
	public static final String EMULATOR = "emulator";

	/**
	 * Returns ANDROID_PHONE or ANDROID_TABLET, with "emulator" appended when the carrier reads
	 * ANDROID, for example "androidTabletemulator".
	 */
	public static String getDeviceType(Context context) {
		String emulator = "";
		// carrier name is upper-cased by getCarrier
		if (getCarrier(context).equalsIgnoreCase("Android")) {
			emulator = EMULATOR;
		}
		// A tablet needs both an xlarge screen and one of the four listed densities. An xlarge
		// screen at any other density falls through to phone.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		if (xlarge) {
			DisplayMetrics metrics = new DisplayMetrics();
			// Because of this cast, context must be an Activity whenever the screen is xlarge, or
			// a ClassCastException is thrown.
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			switch (metrics.densityDpi) {
			case DisplayMetrics.DENSITY_XHIGH:
			case DisplayMetrics.DENSITY_HIGH:
			case DisplayMetrics.DENSITY_DEFAULT:
			case DisplayMetrics.DENSITY_TV:
				return ANDROID_TABLET + emulator;
			}
		}
		// else its phone for sure
		return ANDROID_PHONE + emulator;
	}

	public static int getApiLevel() {
		return Build.VERSION.SDK_INT;
	}

	public static String getModel() {
		String model = Build.MANUFACTURER+" "+Build.MODEL;
		return model.toUpperCase();
	}

	public static String getCarrier(Context context) {
		 
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = manager.getNetworkOperatorName();
		return carrierName.toUpperCase();
	}

	/**
	 * The country code is geocoded only once and cached in shared preferences, and only when not null.
	 * Otherwise it falls back to the locale's country. The result is always upper-cased.
	 */
	public static String getCountry(Context context, double lat, double lng) {

		SharedPreferences sp = context.getSharedPreferences("com.bravino.sdk", Activity.MODE_PRIVATE);
		String country = sp.getString("country", "");

		// -999 marks an unknown location
		if (country.length()<=0 && lat!= -999.0 && lng!= -999.0) {
			Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
			try {
				List<Address> addresses = geoCoder.getFromLocation(lat, lng, 1);
				if (addresses.size() > 0) {
					country = addresses.get(0).getCountryCode();
					if (country != null) {
						SharedPreferences.Editor e = sp.edit();
						e.putString("country", country);
						e.commit();
					}
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			} 
		}
		
		// The same locale fallback also covers the -999 unknown location and an IOException from
		// the Geocoder.
		if(country == null || country.length()<=0){
			country = context.getResources().getConfiguration().locale.getCountry();
		}
		
		
		return country.toUpperCase();
	}

	/**
	 * Returns "" for the -999 sentinel, for no matching address or for an I/O failure. It can
	 * return null when the first address has no postal code. Unlike getCountry it caches nothing,
	 * so each call queries the Geocoder.
	 */
	public static String getZipCode(Context context, double lat, double lng) {
		String zipCode = "";
		if(lat!= -999.0 && lng!= -999.0){
		Geocoder geocoder = new Geocoder(context);
		try {
			List<Address> address = geocoder
					.getFromLocation(lat, lng, 1); // Get a maximum of 1
													// results that match the
													// query
			if(address.size()>0){
				zipCode = address.get(0).getPostalCode();				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		return zipCode;
	}
}
