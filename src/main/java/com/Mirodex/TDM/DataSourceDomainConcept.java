/*
 * Abstract base for concepts served from a data source: each instance captures the current
 * workspace when constructed, asJava returns its argument unchanged, and execQuery answers null
 * for any slot.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class DataSourceDomainConcept {
	private  static final Logger  logWriter 
			  = Logger.getLogger(DataSourceDomainConcept.class.getName());
	protected Workspace 	workspace = null;
	protected String id;
	
	
	public DataSourceDomainConcept(){
		workspace = Workspace.getCurrentWorkspace();
	}
	
	public DomainConcept asJava(DomainConcept dc) {
		return dc;
	}
	
	public Value execQuery(String slotName){
		return null;
		
	}

	public String getJavaClassName() {
		Workspace workspace = Workspace.getCurrentWorkspace();
		Class<? extends DataSourceDomainConcept> actualClass = this.getClass();
		String actualClassName = actualClass.getSimpleName();
		ArrayList<Resource> javaClassResources = workspace.getJavaClasses();
		// Registered classes are scanned in list order: an exact simple-name match wins, otherwise
		// the first registered supertype found wins, so list order decides between several
		// supertypes; null if none matches.
		for(Resource r : javaClassResources) {
			if(actualClassName.equals(r.getLocalName())){
				return actualClassName;// we have a match... this is the most specific
			}
//			     or use instance of
			Class<?> c = workspace.getJavaClass(r);
			if(c.isAssignableFrom(actualClass)) {
				return c.getSimpleName();
			}
		}
		logWriter.error("Can't find java class for object " + actualClassName);
		return null; // can't find a class
	}
}
