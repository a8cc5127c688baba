/*
 * Wraps a java.util.Date as a Value; unbox and unboxDateValue both return the stored reference.
 */
package com.Mirodex.TDM;

import java.util.Date;

public class DateValue extends Value {
	private Date dateValue;
	
	DateValue(Date d) {
		dateValue = d;
	}
	
	public static DateValue makeValue(Date d) {
		return new DateValue(d);
	}

	@Override
	public Object unbox() {
		return dateValue;
	}

	public Date unboxDateValue() {
		return dateValue;
	}

}
