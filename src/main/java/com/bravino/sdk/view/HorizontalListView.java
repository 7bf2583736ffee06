package com.bravino.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * An AdapterView that lays out its items side by side and scrolls horizontally. The framework's
 * Gallery already does that.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
