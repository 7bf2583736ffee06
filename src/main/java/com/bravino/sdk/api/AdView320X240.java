package com.bravino.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.bravino.sdk.Controller;
import com.bravino.sdk.utils.DeviceUtils;

public class AdView320X240 extends AdView320X50
{
	
	private static final String TAG = "AdView320X240";

	public AdView320X240( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}
	
	public AdView320X240( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	
	public AdView320X240( Context context )
	{
		super( context );
	}
	
	/**
	 * Show an advertisement banner in the banner view.
	 * 
	 * @param appId The identifier of the application.
	 * @param unitId  The identifier of the banner.
	 */
	@Override
	public void showAd( String appId, String unitId )
	{
		String deviceType = DeviceUtils.getDeviceType( mContext );
		// Only tablets get this size; on other devices no controller is created and only a log
		// line is written.
		if ( deviceType.contains( "androidTablet" ) )
		{
			// The controller is built once per view; later calls skip creation and go straight to
			// super.showAd.
			if ( super.mCntrl == null )
			{
				mAdSize = "S";
				super.mCntrl = new Controller( appId, unitId, "S", super.mContext );
				super.mCntrl.setObserver( this );
				mSelection.setController( mCntrl );
				if ( mAdBarListener != null )
					mCntrl.setAdBarListener( mAdBarListener );
				super.mCntrl.start(); 
			}
			super.showAd( appId, unitId );
		}
		else
		{
			Log.i( TAG, "This ad type can only be used on tablets" );
		}
	}
	
	/**
	 * Be called when the view is measured. Here you adjust the size of the banner view.
	 * 
	 * @param widthMeasureSpec The horizontal measurement of the view as dimension type plus size
	 * @param heightMeasureSpec The vertical measurement of the view as dimension type plus size
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) 
	{ 
        float sc = getContext().getResources().getDisplayMetrics().density;
        // The parent's measure specs are ignored and the size is forced to 320x240 dp, e.g.
        // 480x360 px at density 1.5; the int cast truncates.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec( (int)(320*sc), MeasureSpec.EXACTLY );
        heightMeasureSpec = MeasureSpec.makeMeasureSpec( (int)(240*sc), MeasureSpec.EXACTLY );
		// Layout params are set to the same pixel size as the forced measure.
		getLayoutParams().width = (int)(320*sc);
		getLayoutParams().height = (int)(240*sc);
       	super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

}
