/*
 * Carries a Msg code for PayLoad failures, and the no-argument constructor sets OTHER. Each Msg
 * keeps a display string, which toString returns and equalsName compares against exactly.
 * equalsName gives false for a null argument instead of throwing.
 */
package com.bravino.sdk;

/********************************************************************************
 * This is the class used to throw exceptions in the event of a PayLoad error
 *******************************************************************************/
public class PayLoadException extends Exception {

private static final long serialVersionUID = -6272122883641968185L;
	public final Msg msg;
	
	public enum Msg {
		ILLEGALPARM("Invalid Parameter"), REQUIREDPARM("Missing Required Parameter"), OTHER("OTHER");
		private final String name;
		private Msg(String s) { name = s; }
	    public boolean equalsName(String otherName){
	        return (otherName == null)? false:name.equals(otherName);
	    }
		public String toString(){
			return this.name;
		}
	}
	
	public PayLoadException(Msg m) {
		msg = m;
	}
	
	public PayLoadException() {
		msg = Msg.OTHER;
	}
}
