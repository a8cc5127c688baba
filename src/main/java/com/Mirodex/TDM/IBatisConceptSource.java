package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * source of storage for domain concepts
 */
public class IBatisConceptSource extends DomainConceptSource {
	public static final Object PERSIST_SYNC_TOKEN = new Object(); // FIXME
																	// public?
	private static final Logger logWriter = Logger.getLogger(IBatisConceptSource.class);
	private HashSet<DomainConcept> dirty = new HashSet<DomainConcept>();
	private HashMap<Integer, DomainConcept> deleted = new HashMap<Integer, DomainConcept>();
	private SqlMapClient sqlMap;

	private Workspace workspace;

	public IBatisConceptSource(SqlMapClient aSqlMap, Workspace aWorkspace) {
		sqlMap = aSqlMap;
		workspace = aWorkspace;
	}

	public static void register(Class<?> javaClass, Class<?> DBClass) {
	}

	/**
	 * keep on hand so can delete later with mapped id; persist carries out the removal
	 */
	@Override
	public void delete(DomainConcept dc) {
		// Can we just test these with Instanceof? If the class has an
		// implementation, process it?
		if (offlineMode.get()) {
			return;
		}
		if (this.isDeleted(dc)) {
			return;
		}
		if (dc != null) {
			// Deletions are keyed by id, so a second concept with the same id counts as already
			// deleted. A null argument is ignored.
			this.deleted.put(dc.getId(), dc);
		}
	}

	@Override
	public void deleteAll(ArrayList<DomainConcept> dcs) {
		if (offlineMode.get()) {
			return;
		}
		for (DomainConcept dc : dcs) {
			this.delete(dc);
		}
	}

	@Override
	public DomainConcept get(Class<?> conceptClass, int mappedId) {
		/**
		 * get the DB version of the desired concept
		 */
		if (offlineMode.get()) {
			// Offline mode answers with the shared OFFLINE_TOKEN rather than null, so callers can
			// tell "offline" apart from "not found".
			return OFFLINE_TOKEN;
		}
		// Concepts deleted in memory but not yet persisted read as absent.
		if (isDeleted(mappedId)) {
			return null;
		}
		DBDomainConcept result = null;
		DomainConcept domainConcept = null;
		try {
			// Only classes declaring a static isPersistantClass() that returns true are read from
			// the database. A reflection failure is logged and the lookup yields null.
			Method persistent = conceptClass.getDeclaredMethod("isPersistantClass");
			if (persistent == null) {
				return null;
			}
			//TODO: Is there a way to access this static method without an instance?
			if (!((Boolean) persistent.invoke(null))) {
				return null;
			}
		} 
		catch (SecurityException ex) {
			logWriter.error("SecurityException", ex);
			return null;
		} catch (NoSuchMethodException ex) {
			logWriter.error("NoSuchMethodException", ex);
			return null;
		} catch (IllegalArgumentException e) {
			logWriter.error("IllegalArgumentException", e);
			return null;
		} catch (IllegalAccessException e) {
			logWriter.error("IllegalAccessException", e);
			return null;
		} catch (InvocationTargetException e) {
			logWriter.error("InvocationTargetException", e);
			return null;
		}
		try {
			result = (DBDomainConcept) sqlMap.queryForObject("get" + conceptClass.getSimpleName(), mappedId);
			if (result != null) {
				final Class<? extends DBDomainConcept> dbClass = result.getClass();
				// The Java class name is whatever follows the first ".DB" in the row class
				// name, e.g. com.x.DBPerson gives "Person". The workspace resolves that name to
				// the class to instantiate.
				int classNameIndex = dbClass.getName().indexOf(".DB");
				final String className = dbClass.getName().substring(classNameIndex + 3);
				Class<?> instanceClass = workspace.getJavaClass(className);
				domainConcept = (DomainConcept) instanceClass.newInstance();
				domainConcept = result.asJava(domainConcept);
				return domainConcept;
			}
		} catch (SQLException e) {
			if (!testActiveConnection()) {
				logWriter.error("DB connection failed in get - connection was closed");
				workspace.autoDisconnect();
				return null;
			}
			logWriter.error("Can't get " + conceptClass.getSimpleName(), e);
			return null;
		} catch (InstantiationException e) {
			logWriter.error("instantiation exception in get", e);
			return null;
		} catch (IllegalAccessException e) {
			logWriter.error("IllegalAccessException in get", e);
			return null;
		} catch (SqlMapException e) {
			logWriter.error("SQLMapException in get", e);
			return null;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			logWriter.error("DB connection assumed failed in get: " + e.getClass().getSimpleName());
			workspace.autoDisconnect();
			return null;
		}
		return null;
	}

	@Override
	public List<DomainConcept> getAll(Class<?> concept, int mappedId) {
		if (offlineMode.get()) {
			return OFFLINE_LIST;
		}
		try {
			final List<DBDomainConcept> result = (List<DBDomainConcept>) sqlMap.queryForList("get" + concept.getSimpleName(), mappedId);
			final ArrayList<DomainConcept> asJava = new ArrayList<DomainConcept>(result.size());
			for (DBDomainConcept dbConcept : result) {
				try {
					final Class<? extends DBDomainConcept> dbClass = dbConcept.getClass();
					int classNameIndex = dbClass.getName().indexOf(".DB");
					final String className = dbClass.getName().substring(classNameIndex + 3);
					Class<?> instanceClass = workspace.getJavaClass(className);
					instanceClass.newInstance();
				} 
				catch (InstantiationException e) {
					logWriter.error("failure instantiation java from DB ", e);
				}
				catch (IllegalAccessException e) {
					logWriter.error("failure instantiation java from DB ", e);
				}
				asJava.add(dbConcept.asJava());
			}
			return asJava;
		} 
		catch (SQLException e) {
			logWriter.error("Can't get " + concept.getSimpleName(), e);
			return null;
		}
	}

	@Override
	/*
	 * TODO: (get) Have a flag to break down lists that have more than one type
	 * into several calls (turning list request into several and collaating the
	 * result?
	 */
	public List<DomainConcept> getAll(Class<?> concept, Method targetAccessor, int mappedId) {
		if (offlineMode.get()) {
			return OFFLINE_LIST;
		}
		try {
			// The link rows of the owner concept "<Class>:<id>" are read with the statement of
			// the accessor's row class, e.g. DBCustomerOrders gives getCustomerOrders.
			final List<DBDomainConcept> result = (List<DBDomainConcept>) sqlMap.queryForList(
					"get" + targetAccessor.getDeclaringClass().getSimpleName().substring(2), concept.getSimpleName() + ":" + mappedId);
			ArrayList<DomainConcept> asJava = new ArrayList<DomainConcept>(result.size());
			for (DBDomainConcept dbConcept : result) {
				//TODO: Find java instance first (If its there.)
				//If its not there should we make one using javaInstanceClass (uninitialized, of course? 
				//(Maybe an option for that - to make uninitializaed, but have it flagged as not initialized.)
				//Instantiate if found
				DomainConcept domainConcept = null;
				String javaInstanceClassName = null;
				if (dbConcept != null) {
					try {
						String instanceId = (String) targetAccessor.invoke(dbConcept, (Object[]) null);
						javaInstanceClassName = instanceId.substring(0, instanceId.indexOf(':'));
						Class<?> javaInstanceClass = workspace.getJavaClass(javaInstanceClassName);
						domainConcept = (DomainConcept) javaInstanceClass.newInstance();
						DomainConcept populated = dbConcept.asJava(domainConcept);
						// An entry whose conversion returns null is logged and left out, so the
						// list can be shorter than the query result.
						if (populated == null){
							logWriter.error("asJava returned null! " + dbConcept.getId() + " " + concept.getSimpleName()
									+ " " + mappedId);
							continue;
						}
						asJava.add(populated);
					} catch (InstantiationException e) {
						logWriter.error("failure instantiation java from DB ", e);
					} catch (IllegalAccessException e) {
						logWriter.error("failure instantiation java from DB ", e);
					} catch (InvocationTargetException e) {
						logWriter.error(e);
					}
				}
			}
			return asJava;
		} catch (SQLException e) {
			if (!testActiveConnection()) {
				logWriter.error("DB connection failed in get - connection is closed");
				workspace.autoDisconnect();
			} else
				logWriter.error("Can't get " + concept.getSimpleName(), e);
			return null;
		}
	}

	@Override
	public List<DBDomainConcept> getAll(Class<?> conceptClass) {
		if (offlineMode.get()) {
			return OFFLINE_LIST;
		}
		try {
			// The name is pluralised by appending "s", e.g. Person gives getAllPersons.
			return sqlMap.queryForList("getAll" + conceptClass.getSimpleName()+ "s");
		} catch (SQLException e) {
			if (!testActiveConnection()) {
				logWriter.error("DB connection failed in get - connection is closed");
				workspace.autoDisconnect();
			} else
				logWriter.error("Can't get " + conceptClass.getSimpleName(), e);
			return null;
		}
	}

	@Override
	public void insert(DomainConcept domainConcept) {
		// TODO Remove from deleted set (could have been added earlier and then
		// removed).
		// Can we just test these with Instanceof? If the class has an
		// implementation, process it?
		if (offlineMode.get()) {
			return;
		}
		if (domainConcept != null) {
			// Get the target mapping and pass in
			// TODO: Better handle the null id case. (Pre a lead down?)
			if ((domainConcept.getId() > -1) && domainConcept.isPersistant()) {
				this.dirty.add(domainConcept);
				this.deleted.remove(domainConcept.getId());
			} // If the id is -1, then the id has not been generated - the
				// instance was handed over uninitialized.
		}
	}

	/**
	 * Match the java class with the storage class using the persistance
	 * annotation.
	 * 
	 * Will also need some sort of factory-like mechanism with general purpose
	 * from/to DB conversion notably for non-resident objects of the concept
	 * specified in the class resource identified by the java class.
	 */
	private Class<?> getStorageClass(Class<?> domainClass) throws ClassNotFoundException {
		String debug = domainClass.getSimpleName();
		Class<?> storageClass = null;
		// Walk up from the concept class until a class marked as a DB table is found. If none is
		// found, ClassNotFoundException is thrown. If the table class has no DB sibling, null is
		// returned instead.
		while (domainClass != null) {
			if (workspace.getModel().isDBTable(domainClass)) {
				// Then this class is the storage class.
				final String className = domainClass.getPackage().getName() + ".DB" + domainClass.getSimpleName();
				final ClassLoader loader = domainClass.getClassLoader();
				try {
					storageClass = Class.forName(className, true, loader);
				} 
				catch (ClassNotFoundException e) {
					logWriter.error("Class not found: " + className, e);
				}
				return storageClass;

			}
			domainClass = domainClass.getSuperclass();
		}
		// Since every domain class should have a storage class, if we didn't
		// find one, its an error to
		// be handled by the caller.
		throw new ClassNotFoundException("Can't find appropriate storage class for " + debug);
	}

	/**
	 * Same hierarchy walk as getStorageClass, but returns the domain class itself; its simple name
	 * is used to name SQL statements.
	 */
	private Class<?> getStorageClassAsJavaClass(Class<?> domainClass) throws ClassNotFoundException {
		String debug = domainClass.getSimpleName();
		while (domainClass != null) {
			if (workspace.getModel().isDBTable(domainClass)) {
				// Then this class is the storage class.
				return domainClass;
			}
			domainClass = domainClass.getSuperclass();
		}
		throw new ClassNotFoundException("Can't find appropriate storage class for " + debug);
	}

	/**
	 * //FIXME: replace in iBatis version
	 */
	@Override
	public void insertAll(ArrayList<DomainConcept> dcs) {
		if (offlineMode.get()) {
			return;
		}
		for (DomainConcept dc : dcs) {
			this.insert(dc);
		}
	}

	/**
	 * insert and update are the same operation
	 */
	@Override
	public void update(DomainConcept dc) {
		// Updates share insert's rules: they are queued only as dirty and written at persist time.
		this.insert(dc);
	}

	@Override
	public boolean isDirty(DomainConcept dc) {
		return this.dirty.contains(dc);
	}

	@Override
	public boolean isDeleted(DomainConcept dc) {
		if (dc != null) {
			return this.isDeleted(dc.getId());
		}
		return false;
	}

	@Override
	public boolean isDeleted(int id) {
		// Only non-null concepts are ever stored, so a null lookup means "not deleted".
		if (this.deleted.get(id) != null) {
			return true;
		}
		return false;
	}

	/**
	 * FIXME: Yes, replace in the iBatis version.
	 */
	@Override
	public void updateAll(ArrayList<DomainConcept> dcs) {
		if (offlineMode.get()) {
			return;
		}
		for (DomainConcept dc : dcs) {
			this.update(dc); // FIXME: replace
		}
	}

	/**
	 * refactor to share functionality with persist()
	 */
	@Override
	public void clearDirty(Class<?> noPersistClass) {
		// Concepts whose storage class is noPersistClass or a subclass of it are forgotten without
		// being written, and their pending deletes are dropped too.
		synchronized (PERSIST_SYNC_TOKEN) {
			HashSet<DomainConcept> dirtyCopy = new HashSet<DomainConcept>(this.dirty);
			for (DomainConcept domainConcept : dirtyCopy) {
				try {
					if (domainConcept != null) {
						Class<?> storageClass = this.getStorageClass(domainConcept.getClass());
						if (noPersistClass.isAssignableFrom(storageClass)) {
							// FIXME - If you really didn't save it, maybe you
							// don't want to remove it?
							this.dirty.remove(domainConcept);
							this.deleted.remove(domainConcept.getId());
						}
					}
				} catch (ClassNotFoundException e) {
					logWriter.error("Can't find storage class for purported persist object", e);
				}
			}
		}
	}

	/**
	 * Side effect of clearing dirty
	 */
	@Override
	public void clearDirty() {
		// Drops all pending writes and deletes without touching the database.
		this.dirty.clear();
		this.deleted.clear();
	}

	@Override
	public boolean persist() {
		return this.persist(false);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean persist(boolean batching) {
		if (offlineMode.get()) {
			return false;
		}
		boolean status = true;
		String getStatementName;
		String updateStatementName;
		String insertStatementName;
		String deleteStatementName;
		// This prevents another thread from getting any more in.
		synchronized (PERSIST_SYNC_TOKEN) {
			// Iterate over a copy because entries are removed from this.dirty inside the loop;
			// removing from the set being iterated would throw ConcurrentModificationException.
			final HashSet<DomainConcept> dirtyCopy = new HashSet<DomainConcept>(this.dirty);
			final HashMap<Integer, DomainConcept> deletedCopy = new HashMap<Integer, DomainConcept>(this.deleted);
			try {
				// In batch mode every statement below is queued in one transaction. Nothing
				// reaches the database until executeBatch, and commitTransaction follows it.
				if (batching) {
					this.sqlMap.startTransaction();
					this.sqlMap.startBatch();
				}
				for (DomainConcept domainConcept : dirtyCopy) {
					if ((domainConcept == null) || !domainConcept.isPersistant()) {
						continue;
					}
					// A concept that was deleted after being marked dirty is dropped from the dirty
					// set without being written, so the delete below wins over the pending write.
					if (this.isDeleted(domainConcept)) {
						this.dirty.remove(domainConcept);
						continue;
					}
					getStatementName = null;
					updateStatementName = null;
					insertStatementName = null;
					try {
						// Statement names are the operation prefix plus the simple name of the
						// first class up the hierarchy that is a DB table. For example, a Person
						// row gives getPerson, updatePerson and insertPerson.
						getStatementName = "get" + this.getStorageClassAsJavaClass(domainConcept.getClass()).getSimpleName();
						updateStatementName = "update" + this.getStorageClassAsJavaClass(domainConcept.getClass()).getSimpleName();
						insertStatementName = "insert" + this.getStorageClassAsJavaClass(domainConcept.getClass()).getSimpleName();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					try {
						// The storage class is the DB-prefixed sibling in the same package, e.g.
						// a.b.Person maps to a.b.DBPerson, built with its no-argument constructor.
						DBDomainConcept dbInstance = (DBDomainConcept) getStorageClass(domainConcept.getClass()).newInstance();
						ArrayList<DBDomainConcept> dbDomainConcepts = dbInstance.asDBConcepts(domainConcept);
						// Whether to insert or update is decided by looking up the row under the
						// storage object's mapped id, not the concept's own id.
						final int fetchId = dbInstance.mapId(domainConcept);
						Object result = this.sqlMap.queryForObject(getStatementName, fetchId);
						if (result == null) {
							// Has never existed
							result = this.sqlMap.insert(insertStatementName, dbInstance);
						} else {
							//There is this object, update with data from dbInstance.
							result = this.sqlMap.update(updateStatementName, dbInstance);
						}
						// non functional ref table fix.
						final ArrayList<String> nonFunctionalRefTables = this.nonFunctionalRefTables(domainConcept);
						for (String tableName : nonFunctionalRefTables) {
							deleteStatementName = "deleteAllForCol1Id" + tableName;
							// Link rows are keyed by the class simple name and the id, e.g.
							// "Person:42".
							result = this.sqlMap.delete(deleteStatementName, domainConcept.getClass().getSimpleName() + ":"+ domainConcept.getId());
						}
						for (DBDomainConcept dbDomainConcept : dbDomainConcepts) {
							// dbInstance itself may appear in the list; it was already written
							// above, so it is skipped here.
							if ((dbDomainConcept != null) && (dbDomainConcept != dbInstance)) {
								//re-use variable
								insertStatementName = "insert" + dbDomainConcept.getClass().getSimpleName();
								// The statement name drops the DB prefix of the row class, e.g.
								// DBPersonFriend gives insertDBPersonFriend, which becomes
								// insertPersonFriend.
								insertStatementName = insertStatementName.replace("insertDB", "insert"); // TODO:
																										// 	get better name
								try {
									result = this.sqlMap.insert(insertStatementName, dbDomainConcept);
									//TODO: What to do with result - what to do with similar results above (stop ignoring FIXME:?)
								} catch (SQLException e) {
									logWriter.error(
											"Failure inserting " + dbDomainConcept.getClass().getSimpleName() + " "
													+ dbDomainConcept.toString(), e);
									throw e;
								}
							}
						}
						// The concept leaves the dirty set only when every step above succeeded.
						// Any exception leaves it dirty, so a later persist tries it again.
						this.dirty.remove(domainConcept);
					} 
					catch (SQLException e) {
						logWriter.error("Failure updating " + domainConcept.getJavaClassName(), e); // FIXME:
																									// this
																									// may
																									// be
																									// from
																									// Jena
																									// instead
					}
					catch (ClassNotFoundException e) {
						logWriter.error("Can't insert into "
								+ domainConcept.getJavaClassName(), e);
					}
					catch (IllegalAccessException e) {
						logWriter.error("Can't insert into "
								+ domainConcept.getJavaClassName(), e);						
					}
					catch (InstantiationException e) {
						logWriter.error("Can't insert into "
								+ domainConcept.getJavaClassName(), e);						
					}
					catch (Exception e) {
						logWriter.error("General exception persisting ", e);
					}
				}
				// Deletions recorded by delete are carried out once the writes are done; a failed
				// one stays recorded for the next persist.
				for (DomainConcept domainConcept : deletedCopy.values()) {
					if (this.deleteObject(domainConcept))
						this.deleted.remove(domainConcept.getId());
				}
				// executeBatch must come before commitTransaction, or the queued statements would
				// be committed empty.
				if (batching) {
					this.sqlMap.executeBatch();
					this.sqlMap.commitTransaction();
				}
			} catch (Exception e) {
				logWriter.error("Error while persisting", e);
				status = false;
				// A failed batch is rolled back, so what it held is still to be written.
				this.dirty.addAll(dirtyCopy);
				this.deleted.putAll(deletedCopy);
			} finally {
				try {
					// endTransaction runs even after a failure so the transaction opened above is
					// always closed; without a commit, that ends it without saving.
					if (batching) {
						this.sqlMap.endTransaction();
					}
				} catch (SQLException e) {
					logWriter.error("Could not end the transaction", e);
					status = false;
				}				
			}
		}
		return status;
	}

	@Override
	public boolean persistObject(DomainConcept dc) {
		if (offlineMode.get()) {
			return false;
		}
		boolean status = true;
		String getStatementName = null;
		String updateStatementName = null;
		String insertStatementName = null;
		// This prevents another thread from getting any more in.
		synchronized (PERSIST_SYNC_TOKEN) {
			try {
				// Writes one concept immediately with the same steps as persist, but does not
				// consult or change the dirty and deleted sets. A null or non-persistent concept
				// counts as success.
				if ((dc == null) || !dc.isPersistant()) {
					return status;
				}
				final Class<?> clazz = dc.getClass();
				try {
					getStatementName = "get" + this.getStorageClassAsJavaClass(clazz).getSimpleName();
					updateStatementName = "update" + this.getStorageClassAsJavaClass(clazz).getSimpleName();
					insertStatementName = "insert" + this.getStorageClassAsJavaClass(clazz).getSimpleName();
				} 
				catch (ClassNotFoundException e) {
					logWriter.error(e);
				}
				try {
					DBDomainConcept dbInstance = (DBDomainConcept) this.getStorageClass(clazz).newInstance();
					ArrayList<DBDomainConcept> dbDomainConcepts = dbInstance.asDBConcepts(dc);
					final int fetchId = dbInstance.mapId(dc);
					Object result = this.sqlMap.queryForObject(getStatementName, fetchId);
					if (result == null) {
						result = this.sqlMap.insert(insertStatementName, dbInstance);
					} else {
						result = this.sqlMap.update(updateStatementName, dbInstance);
					}
					final ArrayList<String> nonFunctionalRefTables = this.nonFunctionalRefTables(dc);
					for (String tableName : nonFunctionalRefTables) {
						String deleteStatementName = "deleteAllForCol1Id" + tableName;
						this.sqlMap.delete(deleteStatementName, clazz.getSimpleName() + ":"+ dc.getId());
					}
					for (DBDomainConcept dbDomainConcept : dbDomainConcepts) {
						if ((dbDomainConcept != null) && (dbDomainConcept != dbInstance)) {
							insertStatementName = "insert" + dbDomainConcept.getClass().getSimpleName();
							insertStatementName = insertStatementName.replace("insertDB", "insert");
							try {
								this.sqlMap.insert(insertStatementName, dbDomainConcept);
							} catch (SQLException e) {
								logWriter.error(
										"Failure inserting " + dbDomainConcept.getClass().getSimpleName() + " "
												+ dbDomainConcept.toString(), e);
								throw e;
							}
						}
					}
				} catch (SQLException e) {
					logWriter.error("Failure updating " + dc.getJavaClassName(), e); 
					status = false;
				} catch (ClassNotFoundException e) {
					logWriter.error("Can't insert into "
							+ dc.getJavaClassName(), e);
					status = false;
				} catch (IllegalAccessException e) {
					logWriter.error("Can't insert into "
							+ dc.getJavaClassName(), e);						
					status = false;
				} catch (InstantiationException e) {
					logWriter.error("Can't insert into "
							+ dc.getJavaClassName(), e);						
					status = false;
				} catch (Exception e) {
					logWriter.error("General exception persisting ", e);
					status = false;
				}
			} catch (Exception e) {
				logWriter.error("Error while persisting", e);
				status = false;
			}
		}
		return status;
	}
	
	@Override
	public boolean deleteObject(DomainConcept dc) {
		if (offlineMode.get()) {
			return false;
		}
		boolean status = true;
		String deleteStatementName = null;
		// This prevents another thread from getting any more in.
		synchronized (PERSIST_SYNC_TOKEN) {
			try {
				if ((dc == null) || !dc.isPersistant()) {
					return status;
				}
				final Class<?> clazz = dc.getClass();
				try {
					deleteStatementName = "delete" + this.getStorageClassAsJavaClass(clazz).getSimpleName();
				}
				catch (ClassNotFoundException e) {
					logWriter.error(e);
				}
				try {
					// The main row is deleted by its mapped id, then its multi-valued reference
					// link rows are deleted by the "ClassName:id" key.
					DBDomainConcept dbInstance = (DBDomainConcept) this.getStorageClass(clazz).newInstance();
					final int objId = dbInstance.mapId(dc);
					this.sqlMap.delete(deleteStatementName, objId);
					final ArrayList<String> nonFunctionalRefTables = this.nonFunctionalRefTables(dc);
					for (String tableName : nonFunctionalRefTables) {
						String deleteAllStatementName = "deleteAllForCol1Id" + tableName;
						this.sqlMap.delete(deleteAllStatementName, clazz.getSimpleName() + ":"+ dc.getId());
					}
				} catch (SQLException e) {
					logWriter.error("Failure deleting " + dc.getJavaClassName(), e); 
					status = false;
				} catch (ClassNotFoundException e) {
					logWriter.error("Can't delete from "
							+ dc.getJavaClassName(), e);
					status = false;
				} catch (IllegalAccessException e) {
					logWriter.error("Can't delete from "
							+ dc.getJavaClassName(), e);						
					status = false;
				} catch (InstantiationException e) {
					logWriter.error("Can't delete from "
							+ dc.getJavaClassName(), e);						
					status = false;
				} catch (Exception e) {
					logWriter.error("General exception deleting ", e);
					status = false;
				}
			} catch (Exception e) {
				logWriter.error("Error while deleting", e);
				status = false;
			}
		}
		return status;
	}
	
	private ArrayList<String> nonFunctionalRefTables(DomainConcept item) {
		final ArrayList<String> tableNames = new ArrayList<String>();
		Resource classResource = this.workspace.getModel().getJavaClassResource(item.getClass());
		if (classResource != null) {
			ArrayList<Slot> slots = this.workspace.getAllSlots(classResource);
			if (slots != null) {
				for (Slot slot : slots) {
					// Only multi-valued, non-inverse-functional reference slots that are not
					// flattened have their own link table. The name comes from the slot's mapping
					// for this class.
					if (!slot.isFunctional() && slot.isRefSlot() && !slot.isInverseFunctional() && !slot.isFlattenedNonFunctional()) {
						tableNames.add(slot.mapJavaClassName(classResource));
					}
				}
				return tableNames;
			}
		}
		return tableNames;
	}

	public int mapId(DomainConcept dc) {
		return dc.getId();
	}

	@Override
	public SqlMapClient getSqlMapClient() {
		return this.sqlMap;
	}

	@Override
	public void setSqlMapClient(SqlMapClient map) {
		this.sqlMap = map;
	}

	@Override
	/**
	 * is the current connection still active?
	 */
	public boolean testActiveConnection() {
		// Any failure to obtain a connection or prepare a trivial query counts as an inactive
		// connection; both are closed again, so the connection goes back to the pool.
		try (Connection connection = sqlMap.getDataSource().getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT 1")) {
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public int dirtyCacheSize() {
		return this.dirty.size();
	}
}
