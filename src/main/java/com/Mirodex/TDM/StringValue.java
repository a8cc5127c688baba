/*
 * Wraps a String as a Value; instances come only from makeValue, and both unbox methods return the
 * stored string.
 */
package com.Mirodex.TDM;

public class StringValue extends Value { 

  private StringValue(String prim) {
    stringValue = prim;
  }

  String stringValue;
  public static StringValue makeValue(String prim) {
    return new StringValue(prim);
  }
  
  @Override
  public Object unbox() {return stringValue;}
  
  public String unboxStringValue() { return stringValue; }
}
