/*
 * Abstract contract for a backing store of domain concepts: lookups by class and integer key,
 * single and bulk insert, update and delete, persistence, dirty and deleted tracking, and an
 * iBATIS SqlMapClient accessor. An offline flag held in offlineMode is read through isOffline and
 * set by subclasses through setOffline.
 */
package com.Mirodex.TDM;

import com.ibatis.sqlmap.client.SqlMapClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DomainConceptSource {
	/**
	 * Shared empty-list sentinel that callers compare by identity, so an implementation signals
	 * offline only by returning this very object, not just any empty list.
	 */
	public static final List OFFLINE_LIST = new ArrayList(0);
	/**
	 * Sentinel returned by get when offline; building it runs the DomainConcept no-arg
	 * constructor, which reads the current workspace when this class is initialized.
	 */
	public static final DomainConcept OFFLINE_TOKEN = new DomainConcept();
	protected  final  AtomicBoolean    offlineMode =  new AtomicBoolean(false);

    /**
     * @param domainConceptClass
     *            a given class
     * @param primaryKey
     *            an integer key
     * @return an instance of the class bearing the given key.
     */
    public abstract  DomainConcept get(
    		Class<?> domainConceptClass,
            int primaryKey);

    public abstract List<DBDomainConcept> getAll(Class<?> managedClass);
 
    /**
     * @return a list of instances of the given class for the given key
     */
    public abstract List<DomainConcept> getAll(
    		Class<?> clazz,
            int primaryKey) ;
    public abstract List<DomainConcept> getAll(
    		Class<?> clazz,
            Method      getter,
            int         primaryKey) ;
    public abstract void insert(DomainConcept domainConcept) ;

    public abstract void insertAll(ArrayList<DomainConcept> domainConcepts) ;

    public abstract void delete(DomainConcept domainConcept) ;

    public abstract void deleteAll(ArrayList<DomainConcept> domainConcepts) ;

    public abstract void update(DomainConcept domainConcept) ;

    public abstract void updateAll(ArrayList<DomainConcept> domainConcepts) ;


	public abstract boolean persist();

	public abstract boolean persist(boolean blocking);

	public abstract boolean persistObject(DomainConcept domainConcept);

	public abstract boolean deleteObject(DomainConcept domainConcept);

	public abstract void  clearDirty(Class<?> clazz);
    
	public abstract void  clearDirty();
	
	public abstract int dirtyCacheSize();
	
	public abstract boolean  isDirty(DomainConcept concept);
	
	public abstract boolean  isDeleted(DomainConcept concept);

    public abstract boolean  isDeleted(int id);

	public abstract SqlMapClient getSqlMapClient();
    
	public abstract void setSqlMapClient(SqlMapClient sqlMapClient);

	public abstract boolean testActiveConnection();

	public boolean  isOffline() {
		return offlineMode.get();
	}
	
	protected void setOffline(boolean blocked){
		offlineMode.set(blocked);
	}
}
