/*
 * Model contract: register property-change listeners, then push a question bundle to them.
 */
package com.bravino.sdk;

import android.os.Bundle;

import java.beans.PropertyChangeListener;

public interface IObservable {
	
	void addChangeListener(PropertyChangeListener listener);
	void notify(Bundle data);

}
