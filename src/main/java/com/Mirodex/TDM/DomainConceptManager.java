/*
 * Caches domain concepts of one managed class by integer id in front of the local workspace's
 * default DomainConceptSource. Reads check localCache first, fall through to the data source on a
 * miss, treat the source's OFFLINE_TOKEN or OFFLINE_LIST as no answer, and store hits, or
 * NULLVALUE for absent ids, back into the cache. Inserts and deletes change the cache first and
 * then forward to the data source, while updates only forward. A null localCache disables caching,
 * which is why most cache accesses check for it.
 */
package com.Mirodex.TDM;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class DomainConceptManager<T extends DomainConcept> {
	protected static final Logger logWriter = Logger.getLogger(DomainConceptManager.class.getName());

	/**
	 * Shared instance returned by getInstance; it is constructed with managedClass still null.
	 */
	protected static DomainConceptManager<DomainConcept>		   					 instance = new DomainConceptManager<DomainConcept>();
	
	/**
	 * Static counter of lookups that went past the cache to the data source, shared by every
	 * manager and read through getSqlQueryCnt.
	 */
	private volatile static long 						sqlQueryCnt 	  	 = 0;

	protected Map<Integer, T>		    localCache    	 = new ConcurrentHashMap<Integer,T>();
	/**
	 * Sentinel cached for ids the source reported absent; while it is null, absent ids are never
	 * cached and each lookup of them goes back to the data source.
	 */
	protected T				NULLVALUE	  = null;
	protected Class<?>	    managedClass;
	protected	Class<?>    domainConceptClass;
  
	protected   DomainConceptManager() {
	}
   
	public static DomainConceptManager<? extends DomainConcept> getInstance(){
		return instance;
	}

	/**
	 * Reads the offline flag of the default source directly; offlineMode is protected and
	 * reachable because both classes share the package.
	 */
	public   boolean dataSourceOffline(){
		return  Workspace.getLocalWorkspace().getDefaultDataSource().offlineMode.get();
	}

	public int getCacheSize() {
		if(localCache != null)
			return localCache .size();
		else
			return 0;
	}
  
// replaces the cache with a new map instead of clearing it in place
	   public  void  clearCache(){
		if(localCache != null){
			// Swapping in a fresh map means an iterator obtained earlier from getCacheIterator
			// keeps walking the old map.
			localCache  = new ConcurrentHashMap<Integer,T>() ;
		}
	} 
	      
	  
	            
	public Iterator<Map.Entry<Integer, T>> getCacheIterator() {
		return localCache.entrySet().iterator();
	}

    public boolean isCachedClass() {
        if(this.localCache == null) {
            return  false;
        }
        else return true;
    }
        	
	/**
	 * Example: get(7) on a miss asks the source for managedClass id 7; a returned object is cached
	 * under 7 and returned, a null answer caches NULLVALUE only if it is set, and OFFLINE_TOKEN
	 * returns null without caching so a later call asks again. Any exception, including the
	 * missing-source NullPointerException, is logged and becomes null.
	 */
	public T get(int id) {
		
		try {
			T result = null;
			if(localCache != null)
				result = 	 localCache.get(id);

			if(result == null) {
				
				sqlQueryCnt ++;
				DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource();
				
				if (dataSource == null) {
					throw new NullPointerException("No data source");
				}
				result = (T) dataSource.get(managedClass, id); 
				if(result== DomainConceptSource.OFFLINE_TOKEN){
					return null;
				}
				if(result == null) {
					// ConcurrentHashMap rejects null values, so an absent id is cached only when
					// there is a NULLVALUE to stand for it.
					if(localCache != null && NULLVALUE != null) 
						localCache.put(id, NULLVALUE);
				} else {
					if(localCache != null) 
						localCache.put(id, result);
				}
			} 
			// Turns a cached NULLVALUE sentinel back into null for callers.
			if(result != NULLVALUE) return result;
			else return null;
		} catch(Exception e) {
				logWriter.error("error in get: ", e);
				return null;
		}
	}
 
		
	// invalidate a cache entry and re-read it from the data source by id
	public T invalidate(int id) {
		T result  = null;
		if( localCache != null)
			result = 	 localCache.get(id);
		// A cached entry is dropped and reloaded only when the source does not report it dirty, so
		// unsaved changes are kept; the method then returns the previously cached object, while on
		// a miss it returns the freshly loaded one.
		if(result != null) {
			if(!Workspace.getLocalWorkspace().getDefaultDataSource().isDirty(result)){
				if(localCache != null) localCache.remove(id);
				get(id);
			} else logWriter.error(" can't invalidate dirty cache entry! " + this.managedClass.getCanonicalName() + "."+  id );
		}else {
			result = get(id);	
			sqlQueryCnt++;
		}
		return result;
	}
	
	public static long getSqlQueryCnt(){
		return sqlQueryCnt;
	}

	/*
	 * no db access, just check if it is in the cache. 
	 */
	public T peekInCache(int id) {
		if(localCache == null)
			return null;
		T result = localCache.get(id);
		// Never touches the data source; a cached NULLVALUE sentinel is reported as null, the same
		// as a miss.
		if(result == NULLVALUE)
			return null;
		return result;
	} 

	/**
	 *put a new dc in cache
	 */
	public  T putInCache(T dc ) {
		// Keys by dc.getId(), so the id must be set before caching; returns whatever object was
		// previously stored under that id, or null.
		if(localCache != null) 
			return localCache.put(dc.getId(), dc);
		else return null;
	} 

	/**
	 *remove a dc from the cache
	 */
	public void removeFromCache(T dc ) {
		if(localCache != null) 
		localCache.remove(dc.getId());
	} 
    
	/**
	 * Resolves instanceClassName inside managedClass's package, so with managedClass in com.x the
	 * name Site loads com.x.Site, and asks the source for that class; the cache is still keyed
	 * only by id, so two classes sharing an id share one slot.
	 */
	public T get(String instanceClassName, int id) {
        Class<?> conceptClass = null;
		try {
            // This check only logs; execution continues to the class lookup either way.
            if(managedClass == null || Workspace.getLocalWorkspace() == null ||  Workspace.getLocalWorkspace().getClassLoader() == null) {
                logWriter.error("null workspace");
            }
			// Resolves the instance class in the managed class's package through the workspace
			// class loader; on failure the lookup answers null.
			conceptClass  = Class.forName(managedClass.getPackage().getName() + "." + instanceClassName,
										   true, Workspace.getLocalWorkspace().getClassLoader());
		} catch (ClassNotFoundException e) {
			logWriter.fatal("Can't find schema class", e);
			return null;
		}
		T result = null;
		if(localCache != null)
			result = 	 localCache.get(id);

		if(result == null) {
			@SuppressWarnings("unchecked")
			DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource(); 
			result =  (T) dataSource.get(conceptClass,
												  id);
			if(result== DomainConceptSource.OFFLINE_TOKEN){
				return null;
			} else if(result == null) {
				if(localCache != null && NULLVALUE != null)
					localCache.put(id, NULLVALUE);
			} else{
				if(localCache != null)
					localCache.put(id, result);
			}
		} 
		if(result == NULLVALUE) 
			return null;
		else 
			return result;
	}

    /**
     * Bypasses the cache and returns the source's list as is, or null when the source answers
     * OFFLINE_LIST; the identity test works because OFFLINE_LIST is one shared constant.
     */
    public List<T> getAll(int id) {
		DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource(); 
		@SuppressWarnings("unchecked")
		List<T> domainConcepts = (List<T>) dataSource.getAll(managedClass, id);
		if(domainConcepts==DomainConceptSource.OFFLINE_LIST){
			return null;
		} else {
			return domainConcepts;
		}
	}
    
    @SuppressWarnings("unchecked")
	public List<T> getAll(Class<?> conceptClass,  int id) {
    	DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource();
    	List<T> domainConcepts = (List<T>) dataSource.getAll(managedClass, id);
    	if(domainConcepts==DomainConceptSource.OFFLINE_LIST){
    		return null;
    	} else {
    		return domainConcepts;
    	} 
    }

    @SuppressWarnings({ "unchecked", "unused" })
    public List<T> getAll(Class<?> conceptClass, Method method,  int id) {
    	

    	// Unlike the other overloads, this passes the caller's conceptClass and getter through to
    	// the source; the results are not cached.
    	DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource();

    	// conceptClass and id name the owner of the link rows, e.g. "Customer:7"
    	List<T> domainConcepts = (List<T>) dataSource.getAll(conceptClass, method, id);
    	if (domainConcepts == DomainConceptSource.OFFLINE_LIST) {
			return null;
    	} else
			return domainConcepts;
    }
    
    /**
     * Looks up the ids of all instances of the managed class in the data source
     * and resolves each of them through get(int).
     */
    public List<T> getAll() {
    		DomainConceptSource dataSource = Workspace.getLocalWorkspace().getDefaultDataSource();
    		List<T> domainConcepts = new ArrayList<T>();

    		List<DBDomainConcept> domainConceptDBs  = dataSource.getAll(managedClass);
        	
    		if (domainConceptDBs == DomainConceptSource.OFFLINE_LIST) {
    			return null;
    		} else {
    			// Each id goes through get(int), so instances come from or fill the cache; ids
    			// resolving to null are skipped, so the result may be shorter than the source's id
    			// list.
    			for(DBDomainConcept domainConceptDB : domainConceptDBs){
    				int id = domainConceptDB.getId();
    				DomainConcept item = get(id);
    				if(!(item == null || item == NULLVALUE))
    					domainConcepts.add(get(id));
    				
    			}
    			return domainConcepts;
    		}
    								
    }
		
    
	/**
	 * caches the newly inserted object before handing it to the data source
	 */
    public void insert(T domainConcept) {
    	if(localCache != null)
    	localCache.put(domainConcept.getId(), domainConcept);
    	Workspace.getLocalWorkspace().getDefaultDataSource().insert(domainConcept);
    }

    public void insertAll(ArrayList<T> domainConcepts) {
    	// Caches every element under its id before handing the same list to the source.
    	if(localCache != null)
    		for(T domainConcept : domainConcepts)
    			localCache.put(domainConcept.getId(), domainConcept);
    	Workspace.getLocalWorkspace().getDefaultDataSource().insertAll((ArrayList<DomainConcept>)domainConcepts);
    }
	
    /**
     * Leaves the cache untouched and only forwards to the source.
     */
    public void update(T domainConcept) {
    	Workspace.getLocalWorkspace().getDefaultDataSource().update(domainConcept);
    }

    public void updateAll(ArrayList<DomainConcept> domainConcepts) {
    	Workspace.getLocalWorkspace().getDefaultDataSource().updateAll(domainConcepts);
    }

    /**
     * Evicts the id before the source delete, so a later get for that id goes back to the data
     * source.
     */
    public void delete(T domainConcept) {
     	if(localCache != null)
    		localCache.remove(domainConcept.getId());
    	Workspace.getLocalWorkspace().getDefaultDataSource().delete(domainConcept);
    }
   
    public void deleteAll(ArrayList<DomainConcept> domainConcepts) {
		if(localCache != null)
			for(DomainConcept domainConcept : domainConcepts)
				localCache.remove(domainConcept.getId());
		Workspace.getLocalWorkspace().getDefaultDataSource().deleteAll(domainConcepts);
    }
}
