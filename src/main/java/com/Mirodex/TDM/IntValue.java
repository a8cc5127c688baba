/*
 * Wraps one int as a Value, built only through makeValue, and returns it boxed by unbox or as a
 * plain int.
 */
package com.Mirodex.TDM;

public class IntValue extends Value {

  int intValue;
  
  private IntValue(int i) {
    this.intValue = i;
  }
  
  @Override
  public Object unbox() {
    return this.intValue;
  }
  
  public int unboxIntValue() {
    return this.intValue;
  }
  
  public static IntValue makeValue(int i) {
    return new IntValue(i);
  }

}
