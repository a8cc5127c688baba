package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DomainConcept implements Serializable {
	private  static final Logger  logWriter 
						 = Logger.getLogger(DomainConcept.class.getName());
	protected int id;
	/**
	 * Static, so every constructor call replaces the workspace used by all instances of every
	 * subclass.
	 */
	protected static Workspace workspace;

	public DomainConcept(){
		this(Workspace.getCurrentWorkspace(), true);
	}
	

	/**
	 * fromDB is ignored here.
	 */
	public DomainConcept(Workspace aWorkspace, boolean fromDB){
		workspace = aWorkspace;
	}
	
	public int getId() {
		return id;
	}

	public static boolean isPersistantClass() {
		return false;
	}
	
	public boolean isPersistant() {
		return false;
	}

	public Value execQuery(String slotName){

		return null;
	}


	public void setIdExternal(int value) {
		// Negative ids are ignored by this setter; setIdInternal accepts any value.
		if(value >= 0) id = value;
	}

	public void setIdInternal(int value) {
		id = value;
	}

	public int stripIdClassPrefix(int newId) {
		return newId;
	}

	public  String toString(){
		return getJavaClassName()+":"+getId();
	}
	
	/**
	 * 
	 * @return the simple name of the java class of this object: its own class
	 * if registered in the workspace, otherwise the most specific registered
	 * class it is assignable to (e.g. DevelopmentSite rather than Site).
	 */
	public  String getJavaClassName() {

		Class<? extends DomainConcept> actualClass = this.getClass();
		String actualClassName = actualClass.getSimpleName();

		ArrayList<Resource> javaClassResources = workspace.getJavaClasses();
		for(Resource r : javaClassResources) {
			if(actualClassName.equals(r.getLocalName())){
				return actualClassName;// we have a match... this is the most specific
			}
		}
		Class<?> designatedClass = null;
		// Picks the most specific registered supertype: with Site and DevelopmentSite both
		// matching, DevelopmentSite replaces Site because Site is assignable from it.
		for(Resource r : javaClassResources) {
			Class<?> c = workspace.getJavaClass(r);
			if(c.isAssignableFrom(actualClass)) {
				if(designatedClass == null || designatedClass.isAssignableFrom(c))
					designatedClass = c;
				}
		}
		// Unlike getJavaClass, no warning is logged when nothing matches.
		if(designatedClass == null){
			return actualClassName; // can't find an enclosing class, just return class of this instance
		}
		return designatedClass.getSimpleName();
	}
	
	public Class<?> getJavaClass() {

		Class<? extends DomainConcept> actualClass = this.getClass();
		String actualClassName = actualClass.getSimpleName();
		ArrayList<Resource> javaClassResources = workspace.getJavaClasses();
		for(Resource r : javaClassResources) {
			if(actualClassName.equals(r.getLocalName())){
				return actualClass;// we have a match... this is the most specific
			}
		}
	
		Class<?> designatedClass = null;
		for(Resource r : javaClassResources) {
			Class<?> c = workspace.getJavaClass(r);
			if(c.isAssignableFrom(actualClass)) {
				if(designatedClass == null || designatedClass.isAssignableFrom(c))
					designatedClass = c;
			}
		}
		if(designatedClass == null){
			logWriter.warn("Can't find java class for object " + actualClassName);
			return actualClass; // can't find an enclosing class, just return class of this instance
		}
		return designatedClass;
	}

	public JSONObject asJSON() {
		JSONObject json = new JSONObject();
		return json;
	}
	
	public JSONObject asJSONTree() {
		JSONObject json = new JSONObject();
		return json;
	}
	
	public JSONObject asJSONTreeAux(ConcurrentHashMap<DomainConcept,DomainConcept> written) {
		JSONObject json = new JSONObject();
		return json;
	}
	
}
