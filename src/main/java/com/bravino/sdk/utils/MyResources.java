/*
 * Maps resource names to integer ids at run time by reflecting on the host app's R class, and
 * loads PNG images packed on the class path. The string constants are the layout, view id,
 * animation and drawable names used for these lookups. getLayout, getId and getAnimation each pass
 * the context's package name and an R inner class name to getResourceIdByName, which does the
 * reflection.
 */
package com.bravino.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class MyResources {

	/**
	 * These names must exist as resources in the host application's package, because lookups go
	 * through that package's R class. A name that is missing there yields id 0.
	 */
	public static final String LAYOUT_AD_BAR_VIEW = "adbarview";
	public static final String LAYOUT_SELECTION_VIEW = "selection_view";
	public static final String LAYOUT_DYNAMIC_AD_VIEW = "dynamic_ad_view";
	public static final String LAYOUT_CFA_VIEW = "activity_cfa";
	public static final String LAYOUT_MERGE_CFA_DEAL = "merge_cfa_deals";
	public static final String LAYOUT_MERGE_CFA_CALL = "merge_cfa_call";
	public static final String LAYOUT_MERGE_CFA_DOWNLOAD = "merge_cfa_download";
	public static final String LAYOUT_MERGE_CFA_WEB = "merge_cfa_web";
	public static final String LAYOUT_MERGE_CFA_ERROR = "merge_cfa_error";
	public static final String LAYOUT_CFA_DEAL_ITEM = "cfa_deals_item";

	public static final String ID_CFA_VIEW = "cfaView";
	public static final String ID_CONTENT = "content";
	public static final String ID_CFA_CONTENT = "cfaContent";
	public static final String ID_CFA_CONTENT_FAKE = "cfaContentFake";
	public static final String ID_CFA_FULL_SCREEN = "cfaFullScreen";
	public static final String ID_BTN_CFA_CLOSE = "cfaClose";
	public static final String ID_TV_LABEL = "label";
	public static final String ID_SPINNER = "spinner";
	public static final String ID_FS_SPINNER = "fsSpinner";
	public static final String ID_TV_DEAL_ITEM_TEXT = "dealsText";
	public static final String ID_IV_DEAL_ITEM_IMAGE = "dealsImage";
	public static final String ID_WEBVIEW = "webView";
	public static final String ID_FS_WEBVIEW = "fullScreenWebview";
	public static final String ID_BTN_WEBVIEW_PREV = "btnWebPrev";
	public static final String ID_BTN_WEBVIEW_NEXT = "btnWebNext";
	public static final String ID_BTN_WEBVIEW_CLOSE = "btnWebClose";
	public static final String ID_TV_CALL_TITLE = "tvCallTitle";
	public static final String ID_TV_CALL_NUMBER = "tvCallNumber";
	public static final String ID_BTN_CALL = "btnCall";
	public static final String ID_TV_DOWNLOAD_APP_NAME = "appName";
	public static final String ID_TV_DOWNLOAD_APP_ICON = "appIcon";
	public static final String ID_BTN_DOWNLOAD = "btnDownload";
	public static final String ID_DEALS_LIST_VIEW = "dealsListView";
	public static final String ID_BTN_ERROR_TRY_AGAIN = "btnErrorTryAgain";
	public static final String ID_TV_ERROR = "errorMsg";
	public static final String ID_BANNER_VIEW = "bannerAd";
	public static final String ID_IV_BACKGROUND = "background";
	public static final String ID_IV_ICON = "icon";
	public static final String ID_TV_MAIN = "mainText";
	public static final String ID_SELECTION_VIEW = "selection";
	public static final String ID_BTN_CFA = "callForAction";
	/**
	 * ID_WEBVIEW, ID_BANNER_WEBVIEW and ID_DYN_AD_WEBVIEW all share the name webView, so within
	 * one package all three resolve to the same id.
	 */
	public static final String ID_BANNER_WEBVIEW = "webView";
	public static final String ID_TQ_TRIANGLE = "tqTriangle";
	public static final String ID_SQUARE_DIV = "squareAdDiv";
	public static final String ID_DYN_AD_IMAGE_VIEW = "imageView";
	public static final String ID_DYN_AD_WEBVIEW = "webView";
	public static final String ID_RATINGBAR_TOMATO = "ratingBarTomatoes";
	public static final String ID_RATINGBAR_STAR = "ratingBarStars";
	public static final String ID_BTN_ANSWER_1 = "btnOne";
	public static final String ID_BTN_ANSWER_2 = "btnTwo";
	public static final String ID_BTN_ANSWER_3 = "btnThree";
	public static final String ID_SELECTION_BUTTONS = "selectionButtons";
	public static final String ID_SELECTION_RATINGS = "selectionRatingBar";
	public static final String ID_TV_ANSWER = "txtChoice";

	public static final String ANIMATION_CFA_SHOW_UP = "cfa_show_up";
	public static final String ANIMATION_CFA_SHOW_DOWN = "cfa_show_down";
	public static final String ANIMATION_CFA_HIDE_UP = "cfa_hide_up";
	public static final String ANIMATION_CFA_HIDE_DOWN = "cfa_hide_down";

	public static final String DRAWABLE_TQ_TRIANGLE = "tq_triangle";
	public static final String DRAWABLE_DEALS_LOADING_IMAGE = "loading_image";
	public static final String DRAWABLE_CROSS = "cross";
	public static final String DRAWABLE_BTN_WEB_NEXT = "btn_web_next";
	public static final String DRAWABLE_BTN_WEB_PREV = "btn_web_prev";
	public static final String DRAWABLE_BTN_DOWNLOAD_APP = "btn_download_app";
	public static final String DRAWABLE_BTN_CALL = "btn_call";
	public static final String DRAWABLE_CFA_CALL = "cfa_call";
	public static final String DRAWABLE_CFA_DEALS = "cfa_deals";
	public static final String DRAWABLE_CFA_DOWNLOAD = "cfa_download";
	public static final String DRAWABLE_CFA_MAP = "cfa_map";
	public static final String DRAWABLE_CFA_WEBVIEW = "cfa_webview";

	/**
	 * A name that cannot be found gives 0, which is never a valid Android resource id.
	 */
	public static int getLayout(Context context, String name) {
		return getResourceIdByName(context.getPackageName(), "layout", name);
	}

	public static int getId(Context context, String name) {
		return getResourceIdByName(context.getPackageName(), "id", name);
	}

	public static int getAnimation(Context context, String name) {
		return getResourceIdByName(context.getPackageName(), "anim", name);
	}

	/**
	 * Looks up name plus ".png" under com/drawable/ through this class's class loader, so "cross"
	 * reads com/drawable/cross.png. Returns null when that entry is absent or BitmapFactory cannot
	 * decode it. A failure while closing is ignored because the bitmap has already been decoded by
	 * then.
	 */
	public static Bitmap getDrawable(String name) {
		Bitmap bm = null;
		InputStream is = MyResources.class.getClassLoader().getResourceAsStream(
				"com/drawable/" + name + ".png");
		if (is != null) {
			bm = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
			}
		}
		return bm;
	}

	/**
	 * Inner classes of R are named like pkg.R$layout, so splitting on $ and taking the second
	 * piece gives "layout", "id" or "anim" to compare with className. The matching class's static
	 * int field called name holds the id, and getInt ignores its object argument for a static
	 * field. A missing R, an unknown inner class, a missing field or any reflection failure leaves
	 * id at 0; the exception is only printed.
	 */
	private static int getResourceIdByName(String packageName, String className, String name) {
		Class r = null;
		int id = 0;
		try {
			r = Class.forName(packageName + ".R");

			Class[] classes = r.getClasses();
			Class desiredClass = null;

			for (int i = 0; i < classes.length; ++i) {
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desiredClass = classes[i];
					break;
				}
			}

			if (desiredClass != null)
				id = desiredClass.getField(name).getInt(desiredClass);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}
}
