/*
 * Wraps a double as a Value; unbox returns it autoboxed as a Double, unboxFloatValue as the
 * primitive.
 */
package com.Mirodex.TDM;

public class FloatValue extends Value {
	double floatValue;
	
	private FloatValue(double prim) {
		floatValue = prim;
	}
	
	public static FloatValue makeValue(double prim) {
		return new FloatValue(prim);
	}

	public Object unbox() {
		return floatValue;
	}

	public double unboxFloatValue() {
		return floatValue;
	}
}
