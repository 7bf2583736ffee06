/*
 * A property-change listener that the controller registers with the model for updates.
 */
package com.bravino.sdk;

import java.beans.PropertyChangeListener;

public interface IObserver extends PropertyChangeListener {	
	
}
