package com.Mirodex.TDM;

import java.util.ArrayList;

import org.apache.jcs.JCS;
import org.apache.jcs.access.exception.CacheException;

/**
 * Read-through cache over the local workspace's default data source; reads fill the JCS cache on a
 * miss, writes go to the datastore first and then invalidate a cache group.
 */
public class JCSDomainConceptManager extends
    DomainConceptManager<DomainConcept> {

  private static final String CACHE_GROUP_VIP = "VIP";

  private JCS domainConceptCache = null;

  public JCSDomainConceptManager(Workspace workspace,
      DomainConceptSource defaultDS) {}
  
  /**
   * Must be called before get, getAll, update or updateAll, since each dereferences the cache
   * without a null check.
   */
  public void setDomainConceptCache(JCS cache) {
    domainConceptCache = cache;
  }

  /*
   * Whole DomainConcept objects are stored in the cache, keyed by their
   * identifier. On a cache miss the object is loaded from the default data
   * source of the local workspace and put into the cache.
   */
  public DomainConcept get(Class<?> clz, int domainConceptId) {
    int key = calculateCacheKey(domainConceptId);
    String groupName = getCacheGroup(domainConceptId);
    DomainConcept value = (DomainConcept) domainConceptCache
        .getFromGroup(key, groupName);

    if (value == null) {// not found in cache, load from datastore
      value = Workspace.getLocalWorkspace().getDefaultDataSource().get(clz,
          domainConceptId);
      // Null results are not cached, so a missing id hits the datastore on every call.
      if (value != null) {// found in datastore, store in cache
        try {
          domainConceptCache.putInGroup(key, groupName, value);
        } catch (CacheException e) {
          // Cache write failures are rethrown unchecked, so a loaded value is lost to the caller
          // if the put fails.
          throw new RuntimeException("exception while trying to store "
              + "DomainConcept to cache (JCS)", e);
        }
      }
    }
    return value;
  }
  
  @Override
  public ArrayList<DomainConcept> getAll(Class<?> clz, int domainConceptId) {
    int key = calculateCacheKey(domainConceptId);
    String groupName = getCacheGroup(domainConceptId);
    DomainConcept value = (DomainConcept) domainConceptCache
        .getFromGroup(key, groupName);

    if (value == null) {// not found in cache, load from datastore
      value = Workspace.getLocalWorkspace().getDefaultDataSource().get(clz,
          domainConceptId);
      if (value != null) {// found in datastore, store in cache
        try {
          domainConceptCache.putInGroup(key, groupName, value);
        } catch (CacheException e) {
          throw new RuntimeException("exception while trying to store "
              + "DomainConcept to cache (JCS)", e);
        }
      }
    }
    
    // The returned list holds the concept found in the cache or the datastore, if any.
    ArrayList<DomainConcept> list = new ArrayList<DomainConcept>();
    if (value != null) list.add(value);
    return list;
  }

  @Override
  public void update(DomainConcept value) {
    // update actual datastore
    Workspace.getLocalWorkspace().getDefaultDataSource().update(value);
    // update cache
    if (someConditionsMetOn(value)) {
      // Invalidation targets the group that reads use, from getCacheGroup.
      domainConceptCache.invalidateGroup(getCacheGroup(value.getId()));
    }
  }
  
  @Override
  public void updateAll(ArrayList<DomainConcept> values) {
    // update actual datastore
    Workspace.getLocalWorkspace().getDefaultDataSource().updateAll(values);
    // update cache
    if (someConditionsMetOn(values)) {
      for (DomainConcept value : values)
        domainConceptCache.invalidateGroup(getCacheGroup(value.getId()));
    }
  }

  private boolean someConditionsMetOn(DomainConcept value) {
    return true;
  }
  
  private boolean someConditionsMetOn(ArrayList<DomainConcept> values) {
    return true;
  }

  private int calculateCacheKey(int id) {
    // The cache key equals the id, e.g. id 42 gives key 42.
    return id;
  }

  private String getCacheGroup(int id) {
    return "DomainConceptGroup1";
  }

}
