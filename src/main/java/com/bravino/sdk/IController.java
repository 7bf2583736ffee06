/*
 * Combines handling view clicks, touches and keys with attaching an observer for model changes.
 */
package com.bravino.sdk;

import android.view.View;

public interface IController extends View.OnClickListener, View.OnTouchListener, View.OnKeyListener {

	void setObserver(IObserver layout);
}
