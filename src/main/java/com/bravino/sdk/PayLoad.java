package com.bravino.sdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/********************************************************************************
 * This is the abstract class for PayLoad which is used to create
 * JSONObjects from a set of allowed parameters
 *******************************************************************************/
public abstract class PayLoad {

	protected List<NameValuePair> params = null;
	protected Set<String>allowed = null;
	
	/**
	 * setAllowed runs inside this constructor, before any subclass field initialisers.
	 * Implementations may only fill allowed and must not rely on their own fields.
	 */
	public PayLoad(){
		params = new ArrayList<NameValuePair>(0);
		allowed = new HashSet<String>(0);
		setAllowed();
	}
	
	protected abstract boolean serializeCheck();
	protected abstract void setAllowed();
	protected abstract JSONObject JSONWriter();
	
	/**
	 * 
	 * @param aParam key to check
	 * @return is allowed
	 */
	protected final boolean isAllowed(String aParam){
		// This is a membership test done by add then remove. Add returns false only when the name
		// is already present, and a name added just for the test is removed again, so allowed ends
		// unchanged.
		boolean allow = false;
		allow = allowed.add(aParam);
		if(allow){
			allow = false;
			allowed.remove(aParam);
		}
		else {
			allow = true;
		}
		return allow;
	}
	/**
	 * @return JSONObject with set values
	 */
	public final JSONObject toJSON(){
		// When the subclass check fails this returns null rather than a partial object, so callers
		// must test for it.
		if (serializeCheck() == false){
			return null;
		}
		return JSONWriter();
	}
	
	/**
	 * Returns null both when the name is absent and when it was set with a null value.
	 */
	public final String get(String aName){
		for (NameValuePair nvp: params){
			if (nvp.getName().equals(aName)){
				return nvp.getValue();
			}
		}
		return null;
	}
	/**
	 * 
	 * @param aName identifier for the value
	 * @param aValue the value
	 * @throws PayLoadException if the key is not allowed (i.e. is not part of the pay load)
	 */
	public final void set(String aName, String aValue) throws PayLoadException{
		NameValuePair nvp = new BasicNameValuePair(aName, aValue);
		set(nvp);
	}
	/**
	 * 
	 * @param aNvp the NameValuePair object 
	 * @throws PayLoadException if the key is not allowed (i.e. is not part of the pay load)
	 */
	public final void set(NameValuePair aNvp) throws PayLoadException{
		if (isAllowed(aNvp.getName())){
			// An existing entry is replaced in place, so each name appears at most once and keeps
			// the position of its first insertion.
			for (NameValuePair nvp: params){
				if (nvp.getName().equals(aNvp.getName())){
					params.set(params.indexOf(nvp), aNvp);
					return;
				}
			}
			params.add(aNvp);
		}
		else {
			throw new PayLoadException(PayLoadException.Msg.ILLEGALPARM);
		}
	}
}
