/*
 * Wraps a DomainConcept as a Value, built only through makeValue since the constructor is private;
 * both unbox methods return the wrapped concept.
 */
package com.Mirodex.TDM;

public class DomainConceptValue extends Value {
	private DomainConcept concept;
	
	private DomainConceptValue(DomainConcept aConcept) {
		concept = aConcept;
	}
	
	@Override
	public Object unbox() {
		return concept;
	}
	
	public static DomainConceptValue makeValue(DomainConcept dc) {
		return new DomainConceptValue(dc);
	}

	public DomainConcept unboxDomainConceptValue() {
		return concept;
	}
}
