package com.bravino.sdk.api;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bravino.sdk.Controller;
import com.bravino.sdk.utils.DeviceUtils;
import com.bravino.sdk.utils.MyResources;

public class AdView320X250 extends AdView320X50
{
	
	private static final String TAG = "AdView320X250";
	
	public AdView320X250( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
	}
	
	public AdView320X250( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}
	
	public AdView320X250( Context context )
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
		if ( deviceType.contains( "androidTablet" ) )
		{
			// Here super.showAd is never called, so a call made once a controller exists does
			// nothing.
			if ( mCntrl == null )
			{
				mAppId = appId;
				mUnitId = unitId;
				// Must match the size code set in init and passed to the Controller below.
				mAdSize = "Z";		
				mCntrl = new Controller( appId, unitId, "Z", mContext );
				mCntrl.setObserver( this );
			    mSelection.setController( mCntrl );
				// A listener set before the controller exists is handed over here.
				if ( mAdBarListener != null )
					mCntrl.setAdBarListener( mAdBarListener );
			    mCntrl.start();
			} 
		}
		else
		{
			Log.i( TAG, "This ad type can only be used on tablets" );
		}
	}

	@Override
	protected void init( Context context )
	{
		super.init( context );
		// Set after super.init so this size code replaces whatever the parent set.
		mAdSize = "Z";	
		// The padding below is 50 dp, e.g. 100 px at density 2.
		float sc = getContext().getResources().getDisplayMetrics().density;
		
		// Define a bottom padding for the banner view
		mBackground.setPadding( 0, 0, 0, (int)(50.0F*sc) );
		
		// Show the square ad divider image
		ImageView squareAdDiv = (ImageView) mBannerView.findViewById( MyResources.getId( mContext, "squareAdDiv" ) );
		squareAdDiv.setVisibility( View.VISIBLE );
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
        // Forced to 320x250 dp whatever the parent asks, e.g. 640x500 px at density 2.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec( (int)(250*sc), MeasureSpec.EXACTLY );
        widthMeasureSpec = MeasureSpec.makeMeasureSpec( (int)(320*sc), MeasureSpec.EXACTLY );
        getLayoutParams().height = (int)(250*sc);
        getLayoutParams().width = (int)(320*sc);
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
	
	/**
	 * Be called when the view is layout. This method adjusts the position of the popup view on the screen.
	 * 
	 * @param changed Indicates if the position has changed
	 * @param left The left position of the view
	 * @param top The top position of the view
	 * @param right The right position of the view
	 * @param bottom The bottom position of the view
	 */
	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom ) 
	{ 
		super.onLayout( changed, left, top, right, bottom );
		// Only when the bounds changed is the popup moved up by 200 dp, e.g. 400 px at density 2;
		// each such layout subtracts it again.
		if ( changed )
		{
		    float sc = getContext().getResources().getDisplayMetrics().density;
	        mPopupY -= ( 200 * sc );
		}
	}
}
