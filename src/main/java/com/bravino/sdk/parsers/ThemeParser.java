/*
 * Splits a theme string into positional entries and reads colors and background image URLs from
 * them. Entries 0 to 2 hold "r,g,b" text for the background, question and answer colors. Entry 3
 * holds six comma-separated numbers for the normal and selected button colors. Later entries hold
 * background URLs, chosen by device type and ad type. Each color getter falls back to a default
 * when its entry is missing or holds the text null.
 */
package com.bravino.sdk.parsers;

import android.content.Context;
import android.graphics.Color;

import com.bravino.sdk.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ThemeParser {

	private static final String TAG = ThemeParser.class.getSimpleName();
	
	private final int DEFAULT_BG_COLOR = Color.WHITE;
	private final int DEFAULT_QUESTION_COLOR = Color.BLACK;
	private final int DEFAULT_ANSWER_COLOR = Color.BLACK;
	
	public static final int DEFAULT_BUTTON_NORMAL_COLOR = 0xFFdad8db;
	public static final int DEFAULT_BUTTON_SELECTED_COLOR = 0xFFb1c0df;
	
	/**
	 * Filled once by the constructor. It stays empty for a null or empty theme, so every color
	 * getter then returns its default.
	 */
	ArrayList<String> mTheme = new ArrayList<String>();
	
	public ThemeParser(String theme) {
		if(theme == null || theme.length() == 0)
			return;
				
		mTheme.clear();
		String key = null;
		// '$' and '@' each act as a delimiter on their own, and empty tokens are dropped. So
		// "a$@b" yields two entries, and an empty section shifts every later index down by one.
		StringTokenizer st = new StringTokenizer(theme, "$@");
        while (st.hasMoreTokens()){
        	key = st.nextToken();
        	mTheme.add(key);
        }
	}
	
	/**
	 * Returns the background urls {portrait, landscape}.
	 * For ad types "R", "F", "L" and "Z" the phone urls are at 4/5 (SD) and 8/9 (HD),
	 * the tablet urls at 6/7 (SD) and 10/11 (HD); for other types the urls are at
	 * 6/7 (SD) and 10/11 (HD). HD is preferred over SD, tablet urls over phone urls,
	 * and entries containing "null" are skipped.
	 */
	public String[] getBestBackgroundUrl(Context context, String adType) {
		int indexSDport = 500;
		int indexHDport = 500;
		int indexSDland = 500;
		int indexHDland = 500;
		
		int indexSDportT = 500;
		int indexHDportT = 500;
		int indexSDlandT = 500;
		int indexHDlandT = 500;
		
		int size = mTheme.size();
		
		// For other ad types the tablet indexes stay at 500. Unless the list has more than 500
		// entries, tablets then use the same 6/7 and 10/11 entries as phones.
		if("R".equals(adType) || "F".equals(adType) || "L".equals(adType) || "Z".equals(adType)) {
			indexSDport = 4; indexHDport = 8; indexSDland = 5; indexHDland = 9;
			indexSDportT = 6; indexHDportT = 10; indexSDlandT = 7; indexHDlandT = 11;
		} else {
			indexSDport = 6; indexHDport = 10; indexSDland = 7; indexHDland = 11;
		}
		
		String deviceType = DeviceUtils.getDeviceType(context);
		// Tablet detection depends on the device type text containing androidTablet.
		boolean isTablet = deviceType.contains("androidTablet");
		// The text "null" doubles as the not-found marker, so a slot with no usable URL is
		// returned as "null".
		String bgUrlPort = "null", bgUrlLand = "null";
		
		if(isTablet) {
			if (indexHDportT < size) {bgUrlPort = mTheme.get(indexHDportT);}
			if (indexHDlandT < size) {bgUrlLand = mTheme.get(indexHDlandT);}
			
			// Use best image quality available.
			if (bgUrlPort.contains("null") && indexSDportT < size) {bgUrlPort = mTheme.get(indexSDportT);}
			if (bgUrlLand.contains("null") && indexSDlandT < size) {bgUrlLand = mTheme.get(indexSDlandT);}
		}
		
		// Example for a tablet, ad type R, with 8 entries: index 10 is out of range, so portrait
		// comes from entry 6. If entry 6 contains null, index 8 is tried (out of range) and then
		// entry 4.
		if(bgUrlPort.contains("null")) {
			if (indexHDport < size) {bgUrlPort = mTheme.get(indexHDport);}
			
			if (bgUrlPort.contains("null") && indexSDport < size) {bgUrlPort = mTheme.get(indexSDport);}
		}
		
		if(bgUrlLand.contains("null")) {
			if (indexHDland < size) {bgUrlLand = mTheme.get(indexHDland);}
			
			if (bgUrlLand.contains("null") && indexSDland < size) {bgUrlLand = mTheme.get(indexSDland);}
		}
		
		
		
		String[] bg_url = new String[2];
		bg_url[0] = bgUrlPort;
		bg_url[1] = bgUrlLand;
		
		return bg_url;
	}
	
	public String getHDBackgroundUrl(String adType) {
		// Ignores adType and reads entry 9, the HD landscape phone slot for types R, F, L and Z.
		// Returns null when there are fewer than ten entries.
		if(mTheme.size() > 9) {
			return mTheme.get(9);
		}

		return null;
	}
	
	public String getSDBackgroundUrl(String adType) {
		// Ignores adType and reads entry 4. Returns null when there are fewer than five entries.
		if(mTheme.size() > 4) {
			return mTheme.get(4);
		}
		return null;
	}
	
	public int getBgColor() {	    
		return getColor(0, DEFAULT_BG_COLOR);
	}
	
	public int getQuestionColor() {
		return getColor(1, DEFAULT_QUESTION_COLOR);
	}
	
	public int getAnswerColor() {
		return getColor(2, DEFAULT_ANSWER_COLOR);
	}
	
	public int[] getButtonColor() {
		if(mTheme.size() <= 3) {
			return new int[]{DEFAULT_BUTTON_NORMAL_COLOR, DEFAULT_BUTTON_SELECTED_COLOR};
		}
			
		String btnColor = mTheme.get(3);		
		// Fewer than six comma-separated parts falls back to the defaults. A part that is not an
		// integer makes Integer.parseInt throw NumberFormatException.
		if(btnColor.equals("null,null,null,null,null,null") || btnColor.length() == 0 || btnColor.split(",").length < 6) {
			return new int[]{DEFAULT_BUTTON_NORMAL_COLOR, DEFAULT_BUTTON_SELECTED_COLOR};
		}
		
		StringTokenizer st = new StringTokenizer(btnColor, ",");
		ArrayList<Integer> rgb = new ArrayList<Integer>();
	    while (st.hasMoreTokens()) {	    	
	    	int col = Integer.parseInt(st.nextToken());
	    	rgb.add(col);
	    }
	    
	    // Example: "218,216,219,177,192,223" gives opaque normal and selected colors equal to the
	    // two defaults.
	    int normal = Color.argb(255, rgb.get(0), rgb.get(1), rgb.get(2));
	    int selected = Color.argb(255, rgb.get(3), rgb.get(4), rgb.get(5));
	    
	    return new int[]{normal, selected};
	}
	
	private int getColor(int index, int defaultColor) {
		if(mTheme.size() <= index)
			return defaultColor;
			
		String bgColor = mTheme.get(index);
		// An entry such as "255,0,0" becomes opaque red. The entry needs at least three integer
		// parts, or parsing or rgb.get throws.
		if(bgColor.equals("null,null,null") || bgColor.length() == 0)
			return defaultColor;
		
		StringTokenizer st = new StringTokenizer(bgColor, ",");
		ArrayList<Integer> rgb = new ArrayList<Integer>();
	    while (st.hasMoreTokens()) {	    	
	    	int col = Integer.parseInt(st.nextToken());
	    	rgb.add(col);
	    }
	    
	    int color = Color.argb(255, rgb.get(0), rgb.get(1), rgb.get(2));
	    return color;
	}
	
}
