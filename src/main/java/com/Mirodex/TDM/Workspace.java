package com.Mirodex.TDM;

import com.Mirodex.TDM.iBatis.SqlMapConfig;
import com.hp.hpl.jena.query.DataSource;
import com.hp.hpl.jena.query.DatasetFactory;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.FileUtils;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.log4j.Logger;

public class Workspace {
	
	/** basic RDF URIs used frequently */
	public static final String RDFSYNTAX_NS_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String RDFSCHEMA_NS_URI = "http://www.w3.org/2000/01/rdf-schema#";
    public static final String OWL_NS_URI = "http://www.w3.org/2002/07/owl#";
    public static final String RDF_SYNTAX_NIL_STRING = RDFSYNTAX_NS_URI + "nil";

    private enum ConnectMode {
    	MANUAL_OFFLINE,  //set up for offline mode by admin command
    	TRY_RECONNECT,   //currently trying to re-connect to the database
    	ONLINE           //operating normally
    }
	
	private static final Logger logWriter = 
		Logger.getLogger(Workspace.class.getName());
	
	/** class loader used when loading the generated java classes;
	 *  may be null.
	 */
	private ClassLoader classLoader = null;
	
	/** (threadLocal) workspace for the worker thread running a client request.
	 */
	public static ThreadLocal<Workspace> localWorkspace = new ThreadLocal<Workspace>();
    
 	/** model that we manage - identifies composite workspace name */
 	private Ontology o_model;
 	
 	/** java package name used in all operations */
 	private String javaPackageName;
 	
 	/** used by getWorkspace to find the workspace for an ontology URI */
 	private static HashMap<String, Workspace> workspaces = new HashMap<String, Workspace>();
   
 	/** namespace for resources local to this model */
    String NGM_NS_URI = null;
   
    /** SPARQL prefix string for various namespaces */
    String prefixString = " PREFIX rdfSyntax: " +
    		asPrefix(RDFSYNTAX_NS_URI) + 
    		" PREFIX rdfSchema: " +
    		asPrefix(RDFSCHEMA_NS_URI) +
    		"\tPREFIX owl:" +
    		asPrefix(OWL_NS_URI);
  
    /** utility class to process and manage this slots */
 	private SlotManager slotMgr = null;
 
 	/** default data source */
 	private DomainConceptSource defaultDataSource = null;
 	
	/** java classes we are to manage - set up from the ontology */
    private ArrayList<Resource> javaClasses = new ArrayList<Resource>();
   
    /** find a workspace given a URI for the corresponding ontology */
    public static Workspace getWorkspace(String modelURI) {
    	return workspaces.get(modelURI);
    }
    
    /** monitors the database connection and reconnects when needed */
    private class DatabaseMonitor extends Thread {
    	private PreparedStatement s = null;
    	private boolean run = true;
    	
    	@Override
    	public void run() {
    		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    		// The test statement comes from the client that is active when the monitor starts.
    		// getTestStatement returns null on an SQLException. In that case executeQuery throws a
    		// NullPointerException, which sends the workspace into TRY_RECONNECT.
    		s = getTestStatement(defaultDataSource.getSqlMapClient());
    		while (run) {
    			try {
    				// The pause is taken after the lock is released, so reconnect, autoDisconnect
    				// and manualDisconnect never wait for the monitor's sleep.
    				long pause = 0;
    				// Every status read and change locks the workspace, the lock that reconnect
    				// and autoDisconnect hold, so status changes exclude each other.
    				synchronized (Workspace.this) {
    					if (dbStatus == ConnectMode.ONLINE) {
    						try {
    							s.executeQuery();
    						} catch (Exception e) {
    							// autoDisconnect is re-entered from this thread while it already
    							// holds the workspace lock. Java monitors are
    							// reentrant, so this does not deadlock. It sets TRY_RECONNECT and
    							// interrupts this same thread, which makes the next sleep throw at
    							// once.
    							autoDisconnect();
    							logWriter.error("Database connection lost: " + 
    									e.getClass().getSimpleName());
    						}
   			          		pause = 1000;
    					} else
    						if (dbStatus == ConnectMode.TRY_RECONNECT) {
    							logWriter.info("Trying to reconnect to DB...");
    							// The reconnect runs while the lock is held. Status changes from
    							// other threads block until loading the configuration and running
    							// the test query have finished.
    							if(tryReconnect()) {
    								synchronized(Workspace.this) {
            							dbStatus = ConnectMode.ONLINE;
            							// The state goes back to ONLINE before the deferred
            							// manager is told, so retrievals it restarts see the
            							// workspace as online.
            							deferredManager.goOnline();
            							// The test statement is rebuilt from the new client. The
            							// old one belongs to the connection that failed.
            							s = getTestStatement(defaultDataSource.getSqlMapClient());
        							}
    							} else pause = 60000;
    						} else {
    							pause = 60000; //manually offline, wait until interrupted
    						}	
    				}
    				// The sleep ends early when reconnect or autoDisconnect interrupts the thread.
    				// The loop then checks the new status.
    				Thread.sleep(pause);
    			} catch (InterruptedException e) {} catch (Exception e) {
    				logWriter.error("DatabaseMonitor error: ",e);
    			}
    		}
    	}
    	
    	@Override
    	protected void finalize() {
    		// Clearing run stops the loop after its current pass, and the interrupt cuts short any
    		// sleep.
    		run = false;
    		interrupt();
    	}
    	
    }
    
    /** get a "no load" statement we can use for testing the connection */
    private static PreparedStatement getTestStatement(SqlMapClient map) {
		try {
			// Each call opens a new connection from the data source, and only the statement is
			// kept.
			PreparedStatement stmt = map.getDataSource().getConnection().
				prepareStatement("SELECT 1"); //simplest select possible
			return stmt;
		} catch (SQLException e) {
			// A null result means no connection could be made. Callers that run it get a
			// NullPointerException, which they treat as a connection failure.
			return null;
		}
	}
    
    /** thread watching the database connection */
    private DatabaseMonitor dbMonitor = new DatabaseMonitor();
    
    /** current status of the database */
    private volatile ConnectMode dbStatus = ConnectMode.ONLINE;
    
    /** notified when the workspace goes offline and back online */
    private DeferredRetrievalManager deferredManager
    	= new DeferredRetrievalManager();
    
	//statics //////////////////////////////////////////////
   public static void setCurrentWorkspace (Workspace aWorkspace) {
	   
       localWorkspace.set(aWorkspace);
   }
   
   public void startDatabaseMonitor () {
	   // A Thread can be started only once. This guard makes repeated calls harmless while the
	   // monitor is running. Once it has ended, the monitor is not restarted.
	   if (!dbMonitor.isAlive()) {
		   if (javaPackageName != null) {
			   // The thread is named after the last package segment. For example, "a.b.tdm" gives
			   // "tdm-db-monitor". A name without a dot is used whole, because lastIndexOf returns
			   // -1.
			   String name = javaPackageName.substring(javaPackageName.lastIndexOf(".")+1) ;
			   dbMonitor.setName(name + "-db-monitor");
		   }
		   dbMonitor.start();
	   }
   }
   
   //accessor methods  //////////////////////////////////////////////////////
   public void setSqlMapClient(SqlMapClient sqlMapClient) {
       defaultDataSource.setSqlMapClient(sqlMapClient);
   }
   
   public SqlMapClient getSqlMapClient() {
       return defaultDataSource.getSqlMapClient();
   }
   
   /** get a DB connection from SqlMapClient
    * 
    * @throws SQLException on connection failure  
    */
   public Connection getDBConnection() throws SQLException {
	   Connection con = defaultDataSource.getSqlMapClient().getDataSource().getConnection();
	   //SqlMapClient.getDataSource().getConnection() may throw SQL exceptions
	   return con;
   }
   
   public static String asPrefix(String uri){
	   return "<" + uri + ">";
   }
   
   public Ontology getModel() {
       return o_model;
   }
   
   /** get the list of java classes to generate - set up from the ontology */
   public ArrayList<Resource> getJavaClasses() {
	   return javaClasses;
   }
   
   public String getNS_URI() {
       return NGM_NS_URI;
   }
    
   public DomainConceptSource getDefaultDataSource() {
	   return defaultDataSource;
   }
   
   public ClassLoader getClassLoader() {
	   return classLoader;
   }
   
   public void setClassLoader(ClassLoader loader) {
	   this.classLoader = loader;
   }
   
   public void setDefaultDataSource(DomainConceptSource aSource) {
	   defaultDataSource = aSource;
   }
   
   //main methods //////////////////////////////////////////////////////
   /** initialize from an owl file containing metadata description of the model */
    public Model init (String modelURI, String aJavaPackageName) {
      logWriter.info("initializing workspace for " + modelURI);
      
      // The workspace is published to this thread before the Ontology is built, because Ontology
      // construction looks up the current workspace to register resources.
      localWorkspace.set(this); //not really initialized yet, but initialization of Ontology
      //needs to retrieve a workspace for registering the new resources
      
      javaPackageName = aJavaPackageName;
      
      //convert name to URL format
      String owlAsURL = FileUtils.encodeFileName(modelURI);
      
      //create a model from owl file
      o_model = new Ontology(owlAsURL);
      //set up the namespace
      NGM_NS_URI = o_model.getNGM_NS_URI();
      //set up the prefix strings
      prefixString = prefixString + "   PREFIX ngm:"+
    	asPrefix(NGM_NS_URI);
      
      //set up as arq query-able dataset
      DataSource jenaQueryDataSet = DatasetFactory.create();
      // The dataset is local to this method and is not kept after init returns.
      jenaQueryDataSet.setDefaultModel(o_model);
      
      //get the nil individual from owl file
      // The nil resource is fetched and the result is discarded.
      o_model.getResource(RDF_SYNTAX_NIL_STRING);
      
      //instantiate the Slot manager
      slotMgr = new SlotManager(this);
      
      //record java class names
      javaClasses = o_model.getJavaClasses();
      
      //extract names of classes in the ontology		
      ArrayList<String> classes = new ArrayList<String>();
      // A query failure is only printed. init still registers the workspace and returns the model.
      // The class names collected in the loop are not used after it ends.
      try {
    	  //sparql queries 
    	  	ResultSet results = o_model.arqQuery("?a",
                  "rdfSyntax:type",
    	  			"owl:Class");
    	  
    	  	while(results.hasNext()) {
    	  		QuerySolution soln = results.nextSolution();
    	   
    	  		RDFNode node = soln.get("a");
    	  		Resource r = o_model.getResource(node.toString());
    	  		String aName = r.getLocalName();
    	  		classes.add(aName);
    	  	}
      } catch (Exception e) {
    	  e.printStackTrace();
    	  System.out.println(e);
      }
      
      //put my self into map
      workspaces.put(modelURI, this);
      
      return o_model;
    }
    
    /** generate and compile the java classes, DB schema and iBatis files of an ontology.
     * @param args the ontology file, the java package and the output folder
     */
    public static void main(String[] args) {
      Workspace workspace = new Workspace();
      workspace.init(args[0], args[1]);
      File destDirectory = new File(args[2]);
      //the iBatis files go to a sub-folder named after the ontology
      new File(destDirectory, workspace.getModel().getName()).mkdirs();
      ArrayList<File> javaFiles = workspace.generateJava(args[1], destDirectory);
      workspace.generateDBSchema(destDirectory);
      workspace.generateIBatisFiles(args[1], destDirectory);
      workspace.compileJavaClassFiles(javaFiles);
    }
    
   static public Workspace getLocalWorkspace () {
       return localWorkspace.get();
   }
   
   static public void setLocalWorkspace (Workspace aWorkspace) {
       localWorkspace.set(aWorkspace);
   }
   
   public SqlMapClient loadIBatisConfig() {
    /* load iBatis configuration */
       SqlMapConfig iBatisMgr = new SqlMapConfig(this);
            
       //get access to ibatis mapping
       SqlMapClient sqlMapClient = iBatisMgr.loadSqlMapInstance();
       return sqlMapClient; //to be set as workspace sqlMapInstance	
       }
    
    public void showParents(String header, ArrayList<Resource> parents) {
 	   System.out.print("  " + header + " parents: ");
 	   for(Resource parent : parents) {
 		  System.out.print(" " + parent.getLocalName());
 	   }
 	   System.out.println();
    }
    
    public static String makeGuid() {
		return UUID.randomUUID().toString();
	}
    
    /** map from an ontology resource to java class,
     *  currently from two different ontology resources should never
     * map to the same java class.
     * @param resource - Jena resource for a class 
     * @return corresponding type-less uninstantiated java class object
     */
    public Class<?> getJavaClass(Resource resource) {
    	try {
    		// The class name is the package name plus the resource's local name. For example,
    		// package "p" and local name "MPage" give "p.MPage". Two resources with the same local
    		// name therefore resolve to the same class.
    		String className = javaPackageName + "." + resource.getLocalName();
    		/* loader may be null, so use the default in that case */
    		if(classLoader != null) {
    			// Passing false delays static initialization until the class is first used. The
    			// single-argument form below initializes it immediately.
    			return Class.forName(className, false, classLoader);
    		} else {
    			return Class.forName(className);
    		}
		} catch (ClassNotFoundException e) {
			logWriter.error("failure to find class for ontology resource "
					+ resource.getLocalName(), e); 
			// A missing class is logged and null is returned, so callers must check for null.
			return null;
		}
    }
    
    /** map from an ontology resource to java class,
     *  currently from two different ontology resources should never
     * map to the same java class.
     * @param className  
     * @return corresponding type-less uninstantiated java class object
     */
    public Class<?> getJavaClass(String className) {
    	try {
    		String fullClassName = javaPackageName + "." + className;
    		/* loader may be null, so use the default in that case */
    		if(classLoader != null) {
    			return Class.forName(fullClassName, false, classLoader);
    		} else {
    			return Class.forName(fullClassName);
    		}
		} catch (ClassNotFoundException e) {
			logWriter.error("failure to find class for ontology resource "
					+ className, e); 
			return null;
		}
    }
    
    /** same as {@link #getLocalWorkspace()} */
    public static Workspace getCurrentWorkspace() {
    	return Workspace.getLocalWorkspace();
    }
    
	public String getJavaPackageName() {
		return javaPackageName;
	}
	
	/** is the ontology class matching this concept's java class a DB table?
	 * 
	 * @param concept - a domain concept we are testing
	 * @return whether the matching class is persisted in a DB table.
	 */
    public boolean isPersistent(DomainConcept concept) {
        for (Resource classResource : o_model.getClasses()) {
      	  // Local names of one character or less are skipped. Only a class with a matching java
      	  // name and a DB-table flag counts as persistent.
      	  if (classResource.getLocalName().length() > 1) {
      		  if (concept.getJavaClassName().equals(classResource.getLocalName()))
      			  return o_model.isDBTable(classResource); //found the Resource
      	  }
        }
        return false;
    }
    
    /** 
     * @param arg
     * @return result of call to  {@link SqlMapClient#queryForList(String)}
     * @throws SQLException
     */
    public List queryForList(String arg) throws SQLException {
    	return (List) query(true, arg);
    }
    
    
    /** 
     * @param arg
     * @param o
     * @return result of call to  {@link SqlMapClient#queryForList(String, Object)}
     * @throws SQLException
     */
    public List queryForList(String arg, Object o) throws SQLException {
    	return (List) query(true, arg, o);
    }
    
    /** 
     * @param arg
     * @return result of call to  {@link SqlMapClient#queryForObject(String)}
     * @throws SQLException
     */
    public Object queryForObject(String arg) throws SQLException {
        return query(false, arg);
    }
    
    /** 
     * @return result of call to  {@link SqlMapClient#queryForObject(String, Object)}
     */
    public Object queryForObject(String arg, Object o) throws SQLException {
    	return query(false, arg, o);
    }
    
    /** overall check for whether we can process queries or not.
     */
    public boolean isOffline() {
    	return defaultDataSource.isOffline()
 			|| (dbStatus == ConnectMode.MANUAL_OFFLINE)
 			|| (dbStatus == ConnectMode.TRY_RECONNECT);
    }
    
    /** internal method to consolidate all query handling.
     */
    private Object query(boolean forList, String arg, Object... o) throws SQLException {
    	// Only the data source's own offline flag is checked here. dbStatus is not. A
    	// TRY_RECONNECT state therefore does not block queries until goOffline has set the flag.
    	if (defaultDataSource.isOffline()) {
    		throw new SQLException("Database is currently in offline mode");
    	}
    	try {	
    		Object result = null;
    		// The query method is chosen by forList and the number of extra arguments, which may
    		// be 0 or 1. Two or more arguments are rejected.
    		if(forList && (o.length == 0)) {
    			result = defaultDataSource.getSqlMapClient().queryForList(arg);
    		} else 
    			if((forList) && (o.length == 1)) { //one object for query
    				result = defaultDataSource.getSqlMapClient().queryForList(arg, o[0]);
    			}else 
    				if((!forList) && (o.length == 0)) {
    					result = defaultDataSource.getSqlMapClient().queryForObject(arg);
    				} else
    					if((!forList) && (o.length == 1)) { //one object for query
    						result = defaultDataSource.getSqlMapClient().queryForObject(arg, o[0]);
    					} else {
    						//we've covered all the cases
    						throw new IllegalArgumentException("Bad parameters passed to query");
    					}
    		return result;
    	} catch(SQLException sql) {
    		// The SQLException is rethrown as it is when the connection still works, treating it
    		// as a query error. Otherwise the workspace starts the reconnect cycle and the caller
    		// gets a new SQLException.
    		if(defaultDataSource.testActiveConnection()) {
    			throw sql;
    		} else {
    			logWriter.error("DB connection closed during query: " + arg + ", going offline");
    			autoDisconnect();
    			throw new SQLException("DB connection closed while querying " + arg);
    		}
    	} catch (RuntimeException run) {
    		// Runtime exceptions, including the bad-parameters one, pass through unchanged so they
    		// are not wrapped below.
    		throw run;
    	} catch (Exception e) {
    		// Only a SocketException is taken as a sign of connection loss. Any other checked
    		// exception is wrapped in a RuntimeException.
    		if (e instanceof SocketException) {
    			//SocketException signals that the db connection is down
    			autoDisconnect();
    			logWriter.error("DB connection down while querying, going offline", e);
    			throw new SQLException("Query failed due to a connection error - DB now in offline mode");
    		}
    		
   			throw new RuntimeException(e);
   		}
    }
    
    /** tries to reconnect to the DB with a freshly loaded SqlMapClient,
     * checked by running the test statement.
     * @return whether the reconnect succeeded
     */
    private boolean tryReconnect() {
    	boolean status = true;
		SqlMapClient sqlMap = null;
		try {
			// A whole new client is loaded so that nothing stale from the old pool is reused.
			sqlMap = loadIBatisConfig();
			// The test connection goes back to the new client's pool once the query has run; the
			// monitor then takes its own test statement from that client.
			try (Connection connection = sqlMap.getDataSource().getConnection();
					PreparedStatement stmt = connection.prepareStatement("SELECT 1")) {
				stmt.executeQuery();
			}
		} catch(Exception e) {
			logWriter.info("Reconnect failed");
			status = false;
		}
		
		// The data source is changed only after the test query has succeeded, so a failed attempt
		// leaves the old client in place.
		if (status) {
			//replace the stale client
			defaultDataSource.setSqlMapClient(sqlMap);
			defaultDataSource.setOffline(false);
			logWriter.info("Successfully reconnected!");
		}
    	return status;
    }
   
    /** set the workspace offline - tells the deferred retrieval manager
     * and the data source.
     */
    private void goOffline() {
    	// The deferred manager is told before the data source is marked offline.
    	deferredManager.goOffline();
    	defaultDataSource.setOffline(true);
    	logWriter.info("Exchange disconnected from DB");
    }
    
    /** Attempt to reconnect.  If this has no effect, we're already connected.
     * @throws IllegalStateException if the DB monitor is not running
     */
    public synchronized void reconnect() {
    	// This throws if the monitor was never started, because only the monitor thread performs
    	// the reconnect.
    	if (!dbMonitor.isAlive()) throw new IllegalStateException("DB Monitor is not running or was not started");
    	synchronized(this) {
    		// Calling this while ONLINE does nothing. From MANUAL_OFFLINE or TRY_RECONNECT it
    		// wakes the monitor so that it tries at once.
    		if (dbStatus != ConnectMode.ONLINE) {
    			dbStatus = ConnectMode.TRY_RECONNECT;
    			dbMonitor.interrupt();
    		}
    	}
    }

    /** like {@link #manualDisconnect()} but lets the monitor
	 * keep trying to reconnect.
     */
    public synchronized void autoDisconnect() {
    	if (!dbMonitor.isAlive()) throw new IllegalStateException("DB Monitor is not running or was not started");
    	synchronized(this) {
    		// goOffline runs only on the change away from ONLINE, so listeners are told once per
    		// outage.
    		if (dbStatus == ConnectMode.ONLINE) { //we think things are good!
    			goOffline();
    		}
    		// A manual offline state is left as it is, so that automatic failure detection does
    		// not start reconnect attempts the administrator stopped.
    		if (dbStatus != ConnectMode.MANUAL_OFFLINE) { //cause real check
	    		dbStatus = ConnectMode.TRY_RECONNECT;
	    		dbMonitor.interrupt(); //let 'er rip!
    		}
    	}
    }
    
    /** immediately stop trying to talk to the database. 
	 * manualDisconnect is distinguished from autoDisconnect
	 * to avoid having the monitor pick away at the connection.
     */							

    public void manualDisconnect() {
    	if (!dbMonitor.isAlive()) throw new IllegalStateException("DB Monitor is not running or was not started");
    	synchronized(this) {
    		if (dbStatus == ConnectMode.ONLINE) { //we think things are good!
    			goOffline();
    		}
    		// Unlike autoDisconnect, this always ends in MANUAL_OFFLINE. The monitor then only
    		// sleeps until reconnect is called.
    		dbStatus = ConnectMode.MANUAL_OFFLINE;
    		dbMonitor.interrupt();
    	}
    }

    
    ////////////////////////////////////////
    //transactions handling 
    ////////////////////////////////////////
    
    public void startTransaction() throws SQLException {
    	try {
			getSqlMapClient().startTransaction();
		} catch (SQLException e) {
			logWriter.error("Error starting transaction in thread " + Thread.currentThread(), e);
			throw e;
		}
    }
    
    public void endTransaction() throws SQLException {
    	try {
			// The commit comes before the end, since ending a transaction without a commit
			// discards its work; a failed commit is ended too, and the caller is told.
			getSqlMapClient().commitTransaction();
		} catch (SQLException e) {
			logWriter.error("Error ending transaction in thread " + Thread.currentThread(), e);
			throw e;
		} finally {
			getSqlMapClient().endTransaction();
		}
    }
    
	public String retrievalStatus() {
		return deferredManager.retrievalStatus();
	}

	public void registerRetriever(DeferredRetriever<?> df) {
		deferredManager.register(df);
	}

	/** create the individual java class files for the classes in the ontology
     */
	public ArrayList<File> generateJava(String packageName, File destDirectory) {
    	//get the classes defined in the model
        ArrayList<Resource> classes = o_model.getClasses();
        logWriter.info("generating java classes for " + o_model.getName());
        
        // This replaces the workspace's package name, which getJavaClass then uses to resolve
        // classes.
        javaPackageName = packageName;
        
        //collect the files we write
        ArrayList<File> javaFiles = new ArrayList<File>();
        //process each Resource to generate corresponding java class definition
        for (Resource classResource : classes) {
      	  // Only classes the ontology marks for generation get a class file and a Manager file.
      	  if (o_model.isGenerateJava(classResource)) { //we don't write java if ontology Resource is marked to skip this
              
      		  // get a stream to write java source to
      		  PrintStream outStream; 
      		  try {
      			  //is this ontology resource to be cached?
      			  boolean cachedP = o_model.isCached(classResource);
      				  
      			  //write the java source for the DomainConcept class
      			  File classFile = new File(destDirectory, classResource.getLocalName() + ".java");
      			  javaFiles.add(classFile);
      			  outStream = new PrintStream(classFile);

      			  //Fixed process for generating java for each class
      			  writeJavaHeader(destDirectory, classResource, outStream, packageName);
      			  writeDeclarations(classResource, outStream);
      			  writeConstructor(classResource, outStream);
      			  writeAccessors(classResource, cachedP, outStream);
      			  writeJavaBody(classResource, outStream); //JSON
      			  writeAddlMethods(destDirectory, classResource, outStream); //hand-written methods
      			  writeJavaTrailer(classResource, outStream);
      			  outStream.close();

      			  //generate the manager for this domain object class, eg the 'factory methods'
      			  File managerFile = new File(destDirectory, classResource.getLocalName() + "Manager.java");
				  javaFiles.add(managerFile);
				  PrintStream mgrStream = new PrintStream(managerFile);
      			  writeJavaManagerClass(classResource, mgrStream, packageName, cachedP);
      			  mgrStream.close();

      		  } catch (FileNotFoundException e) {
				  logWriter.error("Unable to create files for " + 
					  		classResource.getLocalName());
      		  }    	
      	  }

        }
        ArrayList<File> mapJavaFiles = generateDBJavaClasses(packageName, destDirectory); 
		for (File mapJavaFile:mapJavaFiles) {
           	  	// DB-generated files that are already in the list are not added again, so the
           	  	// compiler does not receive the same path twice.
           	  	if (!javaFiles.contains(mapJavaFile)) javaFiles.add(mapJavaFile); //avoid duplicates
        }
        return javaFiles;
      }
	
	 /** create the DB java class files for the classes in the ontology
     */
	
	public ArrayList<File> generateDBJavaClasses(String packageName, File destDirectory) {

		DBJavaClassGenerator generator = new DBJavaClassGenerator(this,
				packageName, destDirectory);
		ArrayList<File> generatedFiles = new ArrayList<File>();
		logWriter.info("generating DB java classes for " + o_model.getName());
		ArrayList<File> files = generator.generateDBJavaClasses(javaClasses);
		generatedFiles.addAll(files);
		return generatedFiles;

	}
	

      /** let the users find out what slots are associated with a class
	 * 
	 * @param classResource - the class
	 * @return local slots followed by the slots of all ancestors
	 */
	public ArrayList<Slot> getAllSlots(Resource classResource) {
	  // Local slots come first. Ancestor slots that are already present are logged and skipped,
	  // which relies on Slot equality.
	  ArrayList<Slot> allSlots = getLocalSlots(classResource);
	  //recursively add slots from super classes 
	  
	  ArrayList<Resource> ancestors = o_model.getSuperclassesRecursive(classResource);
	  for (Resource ancestor : ancestors) {
		  ArrayList<Slot> ancestorSlots = getLocalSlots(ancestor);
		  for (Slot ancestorSlot : ancestorSlots) {
			  if (!(allSlots.contains(ancestorSlot)))  //skip duplicate slots
				  allSlots.add(ancestorSlot);
			  else
				  logWriter.error("ancestor contains duplicate slot - ignoring"
						  + ancestorSlot.getSlot().getLocalName());
		  }
	  }
	  return allSlots;
  }
  
   /** let the users find out what slots are stored in the DB table of a class
	 * 
	 * @param classResource - the class
	 * @return local slots followed by the slots of non-DB-table ancestors
	 */
	public ArrayList<Slot> getAllDBSlots(Resource classResource) {
	  ArrayList<Slot> allSlots = getLocalSlots(classResource);
	  //recursively add slots from super classes, but only if not DB Table  
	  
	  ArrayList<Resource> ancestors = o_model.getParents(classResource);
	  for (Resource ancestor : ancestors) {
		  // Ancestors that are DB tables keep their own slots in their own table, so the recursion
		  // continues only through ancestors that are not tables.
		  if  (o_model.isDBTable(ancestor) == false){ //only look for slots in non-DBTable is_a ancestry
		  ArrayList<Slot> ancestorSlots = getAllDBSlots(ancestor);
		  for (Slot ancestorSlot : ancestorSlots) {
			  if (!(allSlots.contains(ancestorSlot)))  //skip duplicate slots
				  allSlots.add(ancestorSlot);
			  else
				  logWriter.error("ancestor contains duplicate slot - ignoring"
						  + ancestorSlot.getSlot().getLocalName());
		  }}
	  }
	  return allSlots;
  }
  
  /** walk the slots directly associated with a ontology class - local slots only
 * get the list of slots defined for a class.
 * 
 * @param classResource - this class
 */
public ArrayList<Slot> getLocalSlots(Resource classResource) {
	/* Need to find the properties of the class.  Properties are orthogonal to
	 * classes in RDF, so requires a series of searches.
	 */

	//add all the properties of this class to list
	ArrayList<Resource> allProperties = o_model.getClassSlots(classResource);
	
	//collect the set of slots
	ArrayList<Slot> slots = new ArrayList<Slot>();
	for (Resource property : allProperties) {
		//get the basic range of the property (same for all classes)
		RDFNode range = o_model.arqGetPropertyRange(property);
		// A property with no range produces no slot and is only logged.
		if (range != null) {
	    	Resource rangeResource = o_model.getResource(range.toString());
	    	// The slot is added whether or not the range is a generated java class. The branch
	    	// below only changes the debug message.
	    	slots.add(slotMgr.getSlot(classResource, property, range));
	    	
	    	if (javaClasses.contains(rangeResource))
	    		logWriter.debug("  local property: " 
	    			+ property.getLocalName() + " "
	    			+ rangeResource.getLocalName());
	    	else
	    		logWriter.debug("Slot range is not a java class: " + property.getLocalName() + ": " + 
	    			rangeResource.getLocalName());
		} else
			logWriter.error("Slot has no range: " + property.getLocalName());
	}

	return slots;
}

  private boolean writeJavaHeader(File destDirectory, Resource classResource, 
    			PrintStream outStream, String packageName) {
	//write package information
	outStream.println("/* generated by writeJava methods in Workspace */");
    outStream.println("package " + packageName + ";");
    outStream.println();

    //imports
    outStream.println("import com.Mirodex.TDM.*;");
    outStream.println("import org.apache.log4j.Logger;");
    outStream.println("import java.util.*;");
    outStream.println("import java.lang.reflect.Method;"); 
    outStream.println("import org.json.*;");
    outStream.println("import java.util.concurrent.ConcurrentHashMap;");

    outStream.println("import org.apache.commons.collections.primitives.*;");
    outStream.println("import java.util.concurrent.atomic.AtomicBoolean;");
    //additional imports from extra file <Resource>AddlMethods.java
    this.writeAddlImports(destDirectory, classResource, outStream);

    //class
    String extendedClasses = "";
	//walk all superclasses of this class, looking for one that is in java class set
    ArrayList<Resource> superClasses 
		= o_model.getParents(classResource);
    int extendedClassCount = 0;
    for(Resource superClass : superClasses) {
    	//don't count superclasses which are not in this java package, eg Object is excluded
    	if (javaClasses.contains(superClass)) {
    		// Only the first parent that is a java class becomes the superclass. Any further ones
    		// are counted so the error below can be logged.
    		if(++extendedClassCount <= 1) {
    			//we found the data class
    			extendedClasses = extendedClasses + " " + superClass.getLocalName();
    		}
    	}
    }
    
    // Zero java parents gives DomainConcept as the base class. More than one logs an error, and
    // the output still uses the first.
    if (extendedClassCount == 0)
    	extendedClasses = "DomainConcept"; //base if no parents, or only non-java parents
    else
    	if (extendedClassCount > 1)
    		logWriter.error("java doesn't support multiple inheritance: " + 
    			classResource.getLocalName() + "{" + extendedClasses+ "}");
    
    //removes any parents that are not java classes
	 superClasses.retainAll(javaClasses);
    
    outStream.println();
    outStream.println("public class " + classResource.getLocalName() + 
             " extends " + extendedClasses + " {");
    outStream.println();
    outStream.println("  protected static final Logger logWriter = Logger.getLogger(" + 
           classResource.getLocalName() + 
           ".class.getName());");
    
    boolean persistantP = o_model.isDBTable(classResource);
    // The DB-table flag is baked into the generated class as a constant. Changing it means
    // generating the code again.
    outStream.println("  private static final boolean persistant = " + persistantP + ";\n");
    
    //all instances of class have the same isPersistant result
    outStream.println("  public boolean isPersistant() {return persistant;}\n");
    
    outStream.println("  public static boolean isPersistantClass() {return persistant;}\n");
    
    return true;
}
  
  /** write the manager class for this class.  
   * This is a class generated once per class
   * @param classResource
   * @param out
   * @param packageName
   * @param cached
   * @return
   */
  private boolean writeJavaManagerClass(Resource classResource, PrintStream out, String packageName, boolean cached) {
	  
	  out.println("package " + packageName + ";");
	  out.println();
	  
	  //doc the method so we can find it later in source tree if ontology used
	  out.println("/** written by Workspace writeJavaManagerClass method **/");
	  out.println();

	  //import
	  out.println("import com.Mirodex.TDM.*;");
	  out.println("import org.apache.commons.collections.primitives.*;");
	  out.println("import java.util.concurrent.atomic.AtomicBoolean;");
	  out.println();
	  
	  //class dcl
	  //public class MPage extends DomainConceptManager<MPage> {
	  out.println("public class " + classResource.getLocalName() + 
			  "Manager extends DomainConceptManager<" + 
			  classResource.getLocalName() + "> {");
	  
	  out.println();
	  
	  // The generated check flag makes a second Manager construction throw. The static instance
	  // must therefore be the only one.
	  out.println("  protected static final AtomicBoolean check = new AtomicBoolean(false);");
	  
	  //protected static final MPageManager instance = new MPageManager();
	  out.println( "  protected static final " + classResource.getLocalName() + "Manager instance = new " +
			  	classResource.getLocalName() + "Manager();");
	  out.println();
	  
	  //constructor that defines the class being managed
	  
   out.println("  public " + classResource.getLocalName() + 
         "Manager() {");
   out.println("    super();");
   out.println("    managedClass = " + classResource.getLocalName() +
             ".class;");
   // Each manager keeps an instance built with fromDB=false as its NULLVALUE.
   out.println("    this.NULLVALUE = new " + classResource.getLocalName() + 
         "(false);");
   out.println("    // the TDM model breaks down if we have multiple managers for a single type");
   out.println("    if (check.getAndSet(true)) {");
   out.println("      super.logWriter.fatal(\"MULTIPLE MANAGER CONSTRUCTION!\");");
   out.println("      throw new IllegalStateException(\"multiple construction failure\");");
   out.println("    }");
   
   // When the class is not cached, the manager's local cache is cleared to null.
   if(!cached) out.println("    this.localCache = null;");
   
   out.println("  }");
   out.println();

	  //getInstance method
	  //public static MPageManager getInstance() {
	  out.println("  public static " + classResource.getLocalName() + 
	        "Manager getInstance() {");
	  
	  //return instance;}
	  out.println("    return instance;");
	  out.println("  }");
	  out.println();
	  
	  //static shortcut getter
	  //public static MPage getMPage(int id) {
	  out.println("  /** A shortcut for Manager.getInstance().get(int id) */");
	  out.println("  public static " + classResource.getLocalName() + 
	        " get" + classResource.getLocalName() + "(int id) {");
	  
	  //return instance.get(id);
	  out.println("    return instance.get(id);");
	  out.println("  }");
	  
	  //closing bracket
	  out.println("}"); 
	  
	return true;
  }
  
  private boolean writeDeclarations(Resource classResource, 
      PrintStream outStream) {
   /* let the slots write declarations for anything they need */
   ArrayList<Slot> slots = getLocalSlots(classResource);  	  
  for (Slot slot : slots) {
	  // id is skipped because the generated class inherits the id field from its base.
	  if (! slot.getJavaName().equals("id")) //don't redeclare id instance variable
		  slot.writeDeclaration(outStream);
  } 
  return true;
}

private boolean writeConstructor(Resource classResource, 
      PrintStream outStream) {
  //constructor
  outStream.println();
  outStream.println("  /** if no arg, assume from db **/");
  outStream.println("  public " + classResource.getLocalName() + "() {");
  // The no-argument constructor assumes the object comes from the database and passes true.
  outStream.println("    this(true);");
  outStream.println("  }");

  //Slots for constructor, in same order as above
  outStream.println("  /** if from DB, set nonFunctional slot wrappers to stub **/");
  outStream.println("  /**    so subsequent slot get will do retrieval         **/");
  outStream.println("  public " + classResource.getLocalName() + 
           "(boolean fromDB) {");
  
  // This constructor takes the workspace of the calling thread. That workspace must already be set
  // for objects built without a workspace argument.
  outStream.println("    super(Workspace.getCurrentWorkspace(), fromDB);");

  ArrayList<Slot> slots = getLocalSlots(classResource);
  for(Slot slot : slots) {
	  slot.writeConstructor(outStream);
  }
  outStream.println("  }");
  
  //workspace passed as param 
  outStream.println("  public " + classResource.getLocalName() + 
           "(Workspace workspace, boolean fromDB) {");
  outStream.println("    super(workspace, fromDB);");
  for(Slot slot : slots) {
	  slot.writeConstructor(outStream);
  }
  outStream.println("  }");
  return true;
}

private boolean writeAccessors(Resource classResource, boolean cachedP, 
      PrintStream outStream) {
  //getters/setters for Resources 
  ArrayList<Slot> slots = getLocalSlots(classResource);
  
  for (Slot slot : slots) {
	  //write the 'method presence' methods - resident knowledge
	  slot.writeResidentPredicate(outStream, classResource);
	  
	  //write the getter method
	  slot.writeGetter(outStream, classResource);
  }
 
  for (Slot slot : slots) {
	  //slot-specific write of required methods
	  slot.writeSetter(classResource, cachedP, outStream);
  }
      
  return true;
}

private boolean writeJavaBody(Resource classResource, 
	    	  PrintStream out) {
	//to support remove operation on collections, java objs are equal if id match
	out.println();
	out.println("  /* to support remove operation on collections, java objs are equal if id match */");
	out.println("  public boolean equals(Object o) {");
	out.println("    if (!(o instanceof " + classResource.getLocalName() + ")) //covers o == null case");
	out.println("      return false;");
	out.println("    " + classResource.getLocalName() + " other = (" + classResource.getLocalName() + ")o;");
	out.println("    if (this == other)");
	out.println("      return true;");
	out.println("    else");
	// Two objects are equal when their ids match, and hashCode is the id, so the two stay
	// consistent. Unsaved objects that share a default id are treated as equal.
	out.println("      return other.id == id;"); //same db object, for this purpose same thing
	out.println("  }");
	out.println();
	out.println("  /* to maintain hashCode contract */");
	out.println("  public int hashCode() {");
	out.println("    return id;");
	out.println("  }");
	
	 out.println();
	 
	 out.println("/** method to marshall data from caching layer object to JSON **/");
	 out.println("  public JSONObject asJSON () {");
	 out.println("    JSONObject jsonObj = new JSONObject();");
	 out.println("    try {");
	 out.println("      jsonObj.put(\"class\", \"" + classResource.getLocalName() + "\");");
	 out.println("      jsonObj.put(\"id\", id);");
	 ArrayList<Slot> slots = getAllSlots(classResource);
	 
	 for(Slot slot : slots) {
		 slot.writeJavaJSONConverter(classResource, out, false);
	 }
	 out.println("    } catch (Exception e1) {");
	 out.println("      logWriter.error(\"Error in marshalling to JSON \", e1);");
	 out.println("    }");
	 out.println("    return jsonObj;");
	 out.println("  }");
	 
	 out.println();
	 out.println();
	 
	 out.println("/** method to marshall data from caching layer object to JSON **/");
	 out.println("  public JSONObject asJSONTree () {");
	 out.println("    ConcurrentHashMap <DomainConcept, DomainConcept> written = new ConcurrentHashMap<DomainConcept, DomainConcept> ();");
	 out.println("    return asJSONTreeAux(written);");
	 out.println("  }");
	 out.println("  public JSONObject asJSONTreeAux (ConcurrentHashMap<DomainConcept, DomainConcept> written) {");
	 out.println("    JSONObject jsonObj = new JSONObject();");
	 out.println("    try {");
	 
	 out.println("      jsonObj.put(\"class\", \"" + classResource.getLocalName() + "\");");
	 out.println("      jsonObj.put(\"id\", id);");
	 // The written set stops cycles. An object already being written appears only as class and id.
	 // It is removed again afterwards, so shared objects in separate branches are written in full.
	 out.println("      if (written.contains(this)) {");
	 out.println("        return jsonObj;");
	 out.println("      }");
	 out.println("      written.put(this, this);");

	 slots = getAllSlots(classResource);
	 
	 for(Slot slot : slots) {
		 slot.writeJavaJSONConverter(classResource, out, true);
	 }
	 out.println("      written.remove(this);");
	 out.println("    } catch (Exception e1) {");
	 out.println("      logWriter.error(\"Error in marshalling to JSON \", e1);");
	 out.println("    }");
	 out.println("    return jsonObj;");
	 out.println("  }");
	
	out.println();
	out.println();
	out.println("/** method to update data in caching layer object from JSON **/");
	out.println("  public boolean updateFromJSON (JSONObject jsonObj) {");
	out.println("    try {");
	// This loop uses the slots from getAllSlots, reused from the tree section, so inherited slots
	// are updated too.
	for(Slot slot : slots) {
		slot.writeJavaFromJSONUpdater(classResource, out);
	}
	out.println("    } catch (Exception e) {");
	out.println("      logWriter.error(\"Failure updating from JSON\", e);");
	out.println("      return false;");
	out.println("    }");
	out.println("    return true;");
	out.println("  }");
	out.println();
  return true;
}

private boolean writeAddlImports(File destDirectory, Resource classResource, PrintStream outStream) {
	//open <Resource>AddlMethods.java file
	//copy import lines from there in
	File methodFile = new File(destDirectory, classResource.getLocalName() + "AddlMethods.java");
	if(methodFile.exists() && methodFile.canRead()) {
		try (BufferedReader addlMethods = 
					new BufferedReader(new InputStreamReader(new FileInputStream(methodFile)))) {
			String line = null;
			boolean classDclSeen = false;
			while((line = addlMethods.readLine()) != null) {
				//before the class declaration, copy the line following each //import marker
				if(!classDclSeen && line.contains("public class " + classResource.getLocalName())) {
					classDclSeen = true;
				} else
					if(!classDclSeen && line.contains("//import")) {
						line = addlMethods.readLine();
						outStream.println(line);
					}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}
	//no file to include? -- Not an error!
	return true;
}
    
private boolean writeAddlMethods(File destDirectory, Resource classResource, PrintStream outStream) {
	//open <Resource>AddlMethods.java file
	//copy lines from there in
	File methodFile = new File(destDirectory, classResource.getLocalName() + "AddlMethods.java");
	if(methodFile.exists() && methodFile.canRead()) {
		try (BufferedReader addlMethods = 
				new BufferedReader(new InputStreamReader(new FileInputStream(methodFile)))) {
			String line = null;
			boolean classDclSeen = false;
			while((line = addlMethods.readLine()) != null) {
				//copy if in class body
				if(!classDclSeen && line.contains("public class " + classResource.getLocalName())) {
					classDclSeen = true;
				} else if(classDclSeen && !line.equals("}")) {
					if (line.startsWith("//DL")) {
						line = line.substring(4);
					}
					outStream.println(line);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}			
	}
	//no file to include? -- Not an error!
	return true;
}

private boolean writeJavaTrailer(Resource classResource, 
	    PrintStream outStream) {
	//trailer
	outStream.println("}");
	return true;
}

 /** get the list of ancestors of a resource 
  */
 ArrayList<Resource> getSuperclassesRecursive(Resource classResource) {
	  return o_model.getSuperclassesRecursive(classResource);
	}

 public void generateDBSchema(File destDirectory) {
    
	 logWriter.info("generating DB Schema for " + o_model.getName());
    PrintStream outStream  = null;
    try {
    	// The file name includes the time to the minute. Two runs in the same minute write to the
    	// same file.
    	DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
    	Date date = new Date();
    	File classFile = new File(destDirectory, o_model.getName() + "_createDB." + dateFormat.format(date) + ".sql");
    	
    	outStream = new PrintStream(classFile);
    } catch (FileNotFoundException e) {
		logWriter.error("Unable to create db_creation.sql file for " + 
		  		o_model.getName());
		return;
  }
    
 // sql script that wipes away db and rebuilds its schema
    outStream.println("USE " + o_model.getName() + "DB;");
    outStream.println();
    // Foreign key checks are turned off so that tables can be dropped in any order.
    outStream.println("SET FOREIGN_KEY_CHECKS=OFF;");
    for(Resource classResource : o_model.getClasses()) {
    	if (o_model.isDBTable(classResource)){
    		writeDBDropTableStatement(classResource, outStream);} 
    	}
    outStream.println("SET FOREIGN_KEY_CHECKS=ON;");
    
    //get the classes defined in the model
    //walk them, generating one table for each.
    for(Resource classResource : o_model.getClasses()) {
    	if ( o_model.isDBTable(classResource)) { //don't write create statement if marked as not to build as table 
    		 /*
    		  * This start of this method writes the 'create table' statement head
    		  */

    		 boolean leadWithComma = false;
    		 boolean newComma = writeTableDBHeader(classResource, outStream, leadWithComma);
    		 leadWithComma = leadWithComma || newComma;
    		 
    		 /*
    		  * Now write the column decls for each of the slots that maps into the table, 
    		  */
    		 newComma = writeTableDBColumns(classResource, outStream, leadWithComma);
    		 leadWithComma = leadWithComma || newComma;
    		 
    		 newComma = writeTablePrimaryKey(classResource, outStream, leadWithComma);
    		 leadWithComma = leadWithComma || newComma;

    		 //** end of the table specific
    		 newComma = writeTableDBTrailer(classResource, outStream, leadWithComma);
    		 leadWithComma = leadWithComma || newComma;

    	}; }
    
    outStream.println();
    for(Resource classResource : o_model.getClasses()) {
    	// The result is discarded, so this loop writes nothing.
    	o_model.isDBTable(classResource);
    }
    
    //tables for non-functional reference slots
    for(Resource classResource : o_model.getClasses()) {
    	if ( o_model.isDBTable(classResource)) {
    		for(Slot slot : getAllDBSlots(classResource)) {
    			// Only slots that are non-functional, not inverse-functional, not flattened and
    			// reference slots get a join table. Its key uses 121-character prefixes of both
    			// columns.
    			if (!slot.isFunctional() && !slot.isInverseFunctional() && !slot.isFlattenedNonFunctional && slot.isRefSlot()) {
    				outStream.println("CREATE TABLE " + slot.mapTableName(classResource) + "(");
    				outStream.println("  " + classResource.getLocalName() + " " + slot.getDomainAsDBSchemaType() + ",");
    			    outStream.println("  " + ((Resource) slot.getRange()).getLocalName() + " " + slot.getRangeAsDBSchemaType() + ",");
    			    outStream.println("  PRIMARY KEY (" + classResource.getLocalName() + "(121)," + (((Resource) slot.getRange()).getLocalName() + "(121))"));
    			    outStream.println("   ) ENGINE=INNODB;");
    			}
    		}
    	}
    } 
    
    outStream.close();  		
 }
 
 private boolean writeDBDropTableStatement(Resource classResource, 
	      PrintStream outStream) {
		//drop the class table and the tables for non-functional reference slots
		 	outStream.println("DROP TABLE if exists " +classResource.getLocalName().toUpperCase()+";");
		 	for(Slot slot : getAllDBSlots(classResource)) {
		 		// The drop test has no isFlattenedNonFunctional check, so it may drop join tables
		 		// that the create loop never builds.
		 		if (!slot.isFunctional() && !slot.isInverseFunctional() && slot.isRefSlot()) { 
		 			outStream.println("DROP TABLE if exists " + slot.mapTableName(classResource) + ";");
		 		} 
		 	
		 	}
	   return false;
}
  private boolean writeTableDBHeader(Resource classResource, 
    			PrintStream outStream, boolean leadWComma) {
	outStream.println();
    outStream.println("CREATE TABLE " +classResource.getLocalName().toUpperCase()+" (");
    return false;
}
 
 private boolean writeTableDBColumns(Resource classResource, 
 PrintStream outStream, boolean leadWComma) {
  	
	ArrayList<Slot> slots = getAllDBSlots(classResource);
	// An id column is declared only when no slot's DB name equals "id", ignoring case, so the
	// column is never duplicated.
	if(!slotsContainsId(slots)) { //we don't have an id pattern field
		leadWComma = Slot.writeDBSchemaIdDeclaration(outStream, leadWComma);
	}
    for (Slot slot : slots) {
        boolean newComma = slot.writeDBSchemaDeclaration(outStream, leadWComma);
        leadWComma = leadWComma || newComma;
    }
    return leadWComma;
 }
 
 /** pretty lame 2x pass.
 * @param slots
 */
private boolean slotsContainsId(ArrayList<Slot> slots) {
	for (Slot slot : slots) {
		slot.getDBName();
		if(slot.getDBName().equalsIgnoreCase("id"))
			return true; //found the id field
	}
	return false; //no ID field found
}

/** write out the primary key for the table.
 */
 public boolean writeTablePrimaryKey(Resource classResource, PrintStream outStream, boolean leadWComma) {
	 // The comma is written only if a column came before it.
	 if (leadWComma) outStream.println(",");
	 else outStream.println();
	 outStream.print("  PRIMARY KEY (id) ");
	 
	return leadWComma;
 }
 
 //write FK indecies for all fillers
 private boolean writeTableDBForeignKeyIndecies(Resource classResource, 
	      PrintStream outStream, boolean leadWithComma) {
            for (Slot slot : getAllDBSlots(classResource)) {
	        boolean newComma = slot.writeDBForeignKeyIndecies(outStream, leadWithComma);
	        leadWithComma = leadWithComma || newComma;
	    }
	    
	    return leadWithComma;
	  }
	  
	  private boolean writeTableDBForeignKeys(Resource classResource, 
		      PrintStream outStream) {
		 for (Slot slot : getAllDBSlots(classResource)) {
	        slot.writeDBForeignKeys(classResource.getLocalName().toUpperCase(), outStream);
		 }
		    return false;
		  }

  private boolean writeTableDBTrailer(Resource classResource, PrintStream outStream, boolean leadWComma) {
    	outStream.println(") ENGINE=INNODB;");
    	return false;
    }

  //--------------------------------------------------------------
  //iBatis
  //--------------------------------------------------------------
  /** create an ibatis object-relational mapping file for each persistent class in the model
   *  that also has generated java.
   */
  public void generateIBatisFiles(String packageName, File destDirectory) {
  	//get the classes defined in the model
    ArrayList<Resource> classes = o_model.getClasses();
    logWriter.info("generating iBatis files for " + o_model.getName());
   
    SqlMapConfig sqlMapProcessor = new SqlMapConfig(this);
 
    //iterate over all classes
    for (Resource classResource : classes) {
  	  // iBatis files are written only for classes that both get java and are DB tables.
  	  if (o_model.isGenerateJava(classResource)  //no java generated for this class, so no iBatis needed
  			  && o_model.isDBTable(classResource))  //if not persisted, no operational reads
  	  	{
  		  sqlMapProcessor.writeIBatisClassXMLFile(classResource, destDirectory,packageName);
  	  }  	
    }
  } 
    
  /** compile java class files we just wrote.
   * 
   * @param sourceFiles
   */
  public void compileJavaClassFiles(ArrayList<File> sourceFiles) {
    logWriter.info("compiling java classes for " + o_model.getName());
    
    // retrieve current System java compiler
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
     
    // file manager that will handle input and output
    DiagnosticCollector<? super JavaFileObject> diagnostics = 
    	new DiagnosticCollector<>();
    StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
     
    String workingDirectory = System.getProperty("user.dir"); 
    /** source path so we get tdm base class, etc */
    String sourcePath = workingDirectory + 
    	"/src/main/java";
    String classPath = workingDirectory + 
        	"/target/classes/";
    // This classPath is built but never passed on. The compiler uses the JVM's own class path.
    classPath = classPath + ":" + workingDirectory + "/../TDM/classes/";
    String classFilesDir = workingDirectory + "/target/classes/";
    File dir = new File (classFilesDir);
    // The output directory is created first, since the compiler needs it to exist.
    dir.mkdirs();
      
    // specify remaining compiler parameters
    List<String> options = new ArrayList<String>(3);
    options.add("-sourcepath");
    options.add(sourcePath);
    options.add("-classpath");
    options.add(System.getProperty("java.class.path"));
    options.add("-d");
    options.add(classFilesDir);
     
    // Create the files objects from the java files...
    Iterable<? extends JavaFileObject> compilationUnits = 
    	fileManager.getJavaFileObjectsFromFiles(sourceFiles);
     
    // create a compilation task
    JavaCompiler.CompilationTask task = 
    	compiler.getTask(null, fileManager, diagnostics, options, null, compilationUnits);
    
    boolean result = task.call();
    if (result){
    	logWriter.info("Compilation was successful");
    }else {
    	logWriter.error("Compilation failed: "+diagnostics.getDiagnostics());
    }
     
    try {
        fileManager.close();
    } catch (IOException ex) {
     
    }
  }
}
