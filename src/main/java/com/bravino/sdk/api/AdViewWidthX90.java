package com.bravino.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bravino.sdk.Controller;
import com.bravino.sdk.utils.DeviceUtils;

/**
 * {@link AdViewWidthX90} provides you to get a {@link View} containing an ad.
 * AdView size will be the width of the display x 90.
 * <p>
 * AdView can be used with tablets only.
 */
public class AdViewWidthX90 extends AdView320X50
{
	/**
	 * Tag for this class's log lines.
	 */
	private static final String TAG = "AdViewWidthX90";
	
	/**
	 * Instantiates a new adView object.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public AdViewWidthX90(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Instantiates a new adView object.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public AdViewWidthX90(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * Instantiates a new adView object.
	 *
	 * @param context the context
	 */
	public AdViewWidthX90(Context context)
	{
		super(context);
	}
	
	@Override
	public void showAd(String appId, String unitId)
	{
		// Only devices whose classification string contains "androidTablet" get an ad. Everything
		// else logs and returns without creating a controller.
		if(!DeviceUtils.getDeviceType(mContext).contains("androidTablet"))
		{
			Log.i(TAG, "This ad type can only be used on tablets");
			return;
		}
		
		// The controller is created and started only once per view. Later calls reuse it and
		// ignore any new app or unit id.
		if(mCntrl == null)
		{
			mAdSize = "L";
			mCntrl = new Controller(appId, unitId, "L", mContext);
    	    mCntrl.setObserver(this);
    	    mSelection.setController(mCntrl);
    	    if(mAdBarListener != null) mCntrl.setAdBarListener(mAdBarListener);
    	    mCntrl.start();
		}
		
		super.showAd(appId, unitId);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is 90 dp in pixels. At density 2.0 this is 180 px; at 1.5 it is 135 px.
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		final WindowManager winMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int deviceWidth = winMgr.getDefaultDisplay().getWidth();

		// Both specs are EXACTLY, so the parent's constraints are ignored. The view always takes
		// the full display width.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (90 * scale), MeasureSpec.EXACTLY);
		
		// The layout params are overwritten with the same size, so later layout passes by the
		// parent use it too.
		this.getLayoutParams().width = deviceWidth;
		this.getLayoutParams().height = (int) (90 * scale);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
