/*
 * Keeps a list of questions and a set of change listeners. Adding a batch of questions appends it
 * and then calls notify. notify sends each registered listener a PropertyChangeEvent whose new
 * value is the Bundle it was given.
 */
package com.bravino.sdk;

import android.os.Bundle;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;

public class BraviNoModel implements IObservable {

	protected String adId;
	protected String appId;
	private List<Question> questions = new ArrayList<Question>();
	
	/**
	 * A HashSet, so registering the same listener twice keeps a single entry, and listeners are
	 * called in no fixed order.
	 */
	protected Set<PropertyChangeListener> listeners = new HashSet<PropertyChangeListener>();
	
	void add(NameValuePair aNvp) {
		
		// TODO add name value pair
		
		notify(null);
	}
	String get(String aName) {
		
		return null;
	}

	@Override
	public void addChangeListener(PropertyChangeListener newListener) {
		
		listeners.add(newListener);
	}

	@Override
	public void notify(Bundle question) {
		
		Iterator<PropertyChangeListener> iterator = listeners.iterator();
		while (iterator.hasNext()) {
			PropertyChangeListener observer 
				= iterator.next();
			// The event's source is the listener itself, and its property name and old value are
			// null; only the new value carries data, and add passes null there.
			observer.propertyChange(new 
				PropertyChangeEvent(observer, null, null, question));
		}
	}
	
	public void add(List<Question> newList) {
		questions.addAll(newList);
		notify(null);
	}
}
