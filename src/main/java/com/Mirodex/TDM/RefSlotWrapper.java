/*
 * Holds one stub flag, true until set; isResident is its negation.
 */
package com.Mirodex.TDM;

public class RefSlotWrapper {
	private boolean stub = true;
	
	public boolean isStub() {return (stub);}
	public void setStub(boolean bv) {stub = bv;}
	
	public boolean isResident() {return (!stub);}

}
