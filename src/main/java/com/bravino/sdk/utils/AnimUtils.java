/*
 * Builds vertical TranslateAnimation objects, choosing one by the int code passed in. The bar
 * codes slide by a caller-given height scaled to pixels, and the CFA codes slide by a fixed 100
 * pixels.
 */
package com.bravino.sdk.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimUtils {
	
	public static final int ANIMATION_BAR_VIEW_DOWN = 0;
	public static final int ANIMATION_BAR_VIEW_UP = 1;
	public static final int ANIMATION_CFA_HIDE_DOWN = 2;
	public static final int ANIMATION_CFA_HIDE_UP = 3;
	public static final int ANIMATION_CFA_SHOW_DOWN = 4;
	public static final int ANIMATION_CFA_SHOW_UP = 5;
	
	/**
	 * height is in density-independent units, so at density 2.0 a height of 50 slides 100 pixels.
	 * A code outside 0 to 5 matches no case and returns null, so callers passing unchecked codes
	 * must handle that.
	 */
	public static Animation getAnimation(Context context, int height, int what){
		float density = context.getResources().getDisplayMetrics().density;
		Animation animation = null;
		switch (what) {
		case ANIMATION_BAR_VIEW_DOWN:{
			animation = new TranslateAnimation(0, 0, 0, height * density);
			animation.setDuration(200);
			break;
		}
		case ANIMATION_BAR_VIEW_UP:{
			animation = new TranslateAnimation(0, 0, height * density, 0);
			animation.setDuration(200);
			break;
		}
		case ANIMATION_CFA_SHOW_DOWN:{
			// These four cases use raw pixels with no density scaling. Negative Y is up the
			// screen, so SHOW_DOWN ends 100 pixels above where it starts.
			animation = new TranslateAnimation(0, 0, 0, -100);
			animation.setDuration(400);
			break;
		}
		case ANIMATION_CFA_SHOW_UP:{
			animation = new TranslateAnimation(0, 0, 0, 100);
			animation.setDuration(400);
			break;
		}
		case ANIMATION_CFA_HIDE_DOWN:{
			animation = new TranslateAnimation(0, 0, 100, 0);
			animation.setDuration(400);
			break;
		}
		case ANIMATION_CFA_HIDE_UP:{
			animation = new TranslateAnimation(0, 0, -100, 0);
			animation.setDuration(400);
			break;
		}
		}
		
		return animation;
	}

}
