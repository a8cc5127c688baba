/*
 * Base of the boxed slot values, with static boxAs methods that delegate to each subtype's
 * makeValue and are called by name from Query's generated setters.
 */
package com.Mirodex.TDM;

public abstract class Value {
  
  public abstract Object unbox();
    
  public static BooleanValue boxAsBoolean(boolean value) { return BooleanValue.makeValue(value); }
    
  public static IntValue boxAsInt(int value) { return IntValue.makeValue(value); }
    
  /**
   * The Float is unboxed with floatValue, so a null argument throws NullPointerException.
   */
  public static FloatValue boxAsFloat(Float value) { return FloatValue.makeValue(value.floatValue()); }
  
  public static StringValue boxAsString(String value) { return StringValue.makeValue(value); }
  
  public static DomainConceptValue boxAsDomainConcept(DomainConcept value) { return DomainConceptValue.makeValue(value); }

}
