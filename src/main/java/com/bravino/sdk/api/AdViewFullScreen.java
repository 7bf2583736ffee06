/*
 * A full-screen variant of the ad view that creates its controller with size "F" and measures
 * itself to the whole display instead of the fixed banner size.
 */
package com.bravino.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.bravino.sdk.Controller;

public class AdViewFullScreen extends AdView320X50 {

	public AdViewFullScreen(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdViewFullScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdViewFullScreen(Context context) {
		super(context);
	}

	@Override
	public void showAd(String appId, String unitId){
		if(mCntrl == null){
			// Setting "F" before measuring makes the parent's onMeasure skip the 320x50 sizing.
			mAdSize = "F";
			mCntrl = new Controller(appId, unitId, "F", mContext);	
			mCntrl.setObserver(this);
			mSelection.setController(mCntrl);
			if(mAdBarListener != null) mCntrl.setAdBarListener(mAdBarListener);
			mCntrl.start();
		}
		// The controller already exists here, so the parent's showAd does nothing.
		super.showAd(appId, unitId);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//fill the whole display
		WindowManager wm = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE));
		// The display size is in pixels, so no density scaling is applied.
		int widthPx = wm.getDefaultDisplay().getWidth();
	    int heightPx = wm.getDefaultDisplay().getHeight();		
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY);
		this.getLayoutParams().width = widthPx;
	    this.getLayoutParams().height = heightPx;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	
	
}
