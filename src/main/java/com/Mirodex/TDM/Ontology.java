/*
 * Loads an RDF/OWL model from a URI and answers schema questions about it: which owl:Class
 * resources exist, which carry true flags for Java output, database tables or caching, and what
 * their superclasses, slots and property ranges are. The constructor must keep its order: it reads
 * the model's default namespace, binds it as the ngm SPARQL prefix and as NGM_NS_URI, and only
 * then builds the class list and the Java class list, because every query and flag lookup depends
 * on both. Most lookups run small SPARQL SELECT queries against the object itself, built from
 * prefixString. Failures are printed and turned into empty lists, null or false rather than
 * thrown.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.QueryParseException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.LiteralImpl;
import com.hp.hpl.jena.util.FileManager;
import com.hp.hpl.jena.util.MonitorModel;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Being a Jena model itself, it passes this to QueryExecutionFactory, so every query sees the
 * statements loaded by the constructor.
 */
public class Ontology extends MonitorModel {
	/**
	 * Local name joined to NGM_NS_URI to form the flag property read by isDBTable, so the full
	 * property URI is the default namespace followed by isDBTable.
	 */
	public static final String DBTable = "isDBTable";
	/**
	 * Local name of the flag read by isCached, joined to NGM_NS_URI the same way.
	 */
	public static final String Cached = "cache";
	public static final String RDFSYNTAX_NS_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String RDFSCHEMA_NS_URI = "http://www.w3.org/2000/01/rdf-schema#";
	public static final String OWL_NS_URI = "http://www.w3.org/2002/07/owl#";
	/**
	 * Full URI of rdf:nil, formed by appending nil to the RDF syntax namespace.
	 */
	public static final String RDF_SYNTAX_NIL_STRING = RDFSYNTAX_NS_URI+"nil";
		
	private static final Logger logWriter = Logger.getLogger(Ontology.class
			.getName());
	
	/**
	 * Replaced in the constructor by the last path segment of the model URI, cut at its first dot.
	 */
	private String name = "example";
	/**
	 * Every owl:Class found when the object was built; it is not refreshed if the model changes
	 * later.
	 */
	private ArrayList <Resource> classes;
	/**
	 * Classes whose generateJava flag is true on the class or an ancestor, filled once by the
	 * constructor and searched by getJavaClassResource.
	 */
	ArrayList <Resource> javaClasses = new ArrayList<Resource>();
	
	String NGM_NS_URI = null;
	/**
	 * This initializer runs before the namespace is known, so ngm is bound to <null> here; the
	 * constructor rebuilds the string before any query runs.
	 */
	String prefixString = " PREFIX rdfSyntax:"+asPrefix(RDFSYNTAX_NS_URI)
	+ " PREFIX rdfSchema:"+asPrefix(RDFSCHEMA_NS_URI) 
	+"	PREFIX owl:"+asPrefix(OWL_NS_URI) 
	+"	PREFIX ngm:"+asPrefix(NGM_NS_URI);
	
	/**
	 * Stays null and acts as the end-of-list marker in getListElements.
	 */
	Resource rdfSyntaxNilResource = null;   
	
	/**
	 * The model is loaded through Jena's FileManager in the super call; the field initializers run
	 * after it, and the body below then replaces name and prefixString.
	 */
	public Ontology (String modelURI)
	{
		super (FileManager.get().loadModel(modelURI));
		// Worked example: a URI ending in models/shop.v2.owl gives shop.v2.owl after the last
		// slash, then shop after cutting at the first dot; a URI with no slash keeps the whole
		// string, since lastIndexOf gives -1 and the substring starts at 0.
		name = modelURI.substring(modelURI.lastIndexOf("/")+1);
		int suffixIndx = name.indexOf('.');
		if (suffixIndx >= 0)
			name = name.substring(0,suffixIndx);
		Map<?,?> prefixMap = getNsPrefixMap();				
		// The empty prefix is the model's default namespace; it becomes both the ngm query prefix
		// and the base for every flag property URI.
		Object nsUri =prefixMap.get("");
		prefixString = " PREFIX rdfSyntax:"+asPrefix(RDFSYNTAX_NS_URI)
		+ " PREFIX rdfSchema:"+asPrefix(RDFSCHEMA_NS_URI) 
		+"     PREFIX owl:"+asPrefix(OWL_NS_URI) 
		+"     PREFIX ngm:"+asPrefix((String) nsUri);
		NGM_NS_URI = (String) nsUri;
	    // Must follow the prefix setup above, because buildClassesList queries with prefixString
	    // and isGenerateJava reads properties under NGM_NS_URI.
	    classes = buildClassesList();
        for (Resource classResource: classes)
        {
    	    if (isGenerateJava(classResource))
    	    {
    	    	javaClasses.add(classResource);
    	    }
        }
	}
	
	public ArrayList<Resource> getClasses (){
		return classes;
	}
	
	public String getName (){
		return name;
	}

	public String getNGM_NS_URI()
	{
		return NGM_NS_URI;
	}
			
	/**
	 * Collects the subjects typed owl:Class, each once, in query order. If the query fails,
	 * arqQuery returns null, the loop throws, and the catch returns whatever was collected,
	 * usually an empty list.
	 */
	public ArrayList <Resource> buildClassesList()
	{
		ArrayList <Resource> classes = new ArrayList<Resource>();
		try {
			QueryExecution qexec = null;
			ResultSet results = arqQuery("?class", "rdfSyntax:type", "owl:Class");
			try {
				while (results.hasNext()) {
					QuerySolution soln = results.nextSolution();
					RDFNode rdfNode = soln.get("class");					
					// The solution node is turned back into a resource of this model through its
					// string form.
					Resource classResource = getResource(rdfNode.toString());					
					if(classes.contains(classResource) == false) {
						classes.add(classResource);
					}					
				}
			} finally {
				if (qexec != null) {
					qexec.close();
				};
			}						
		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println(e); 
		}
		return classes;
	}
	
	/**
	 * Builds a fresh list from classes on each call, using the same generateJava rule as the
	 * constructor; the javaClasses field is not touched.
	 */
	public ArrayList <Resource> getJavaClasses()
	{
		ArrayList <Resource> javaClasses = new ArrayList<Resource>();
	    javaClasses.clear();
        for (Resource classResource: classes)
        {
    	    if (isGenerateJava(classResource))
    	    {
    	    	javaClasses.add(classResource);
    	    }
        }
        return javaClasses;
	}
	
	//get list of all superclasses
	ArrayList<Resource> getSuperclassesRecursive(Resource classResource)
	{
		// Breadth first: direct parents come first, then the loop index moves over a list that
		// grows as grandparents are appended. Example: with C under B and B under both A and C,
		// the walk from C starts with [B], then B adds A and skips C itself, ending with [B, A].
		ArrayList<Resource> parents = getParents(classResource);
		ArrayList<Resource> ancestors = new ArrayList<Resource>();
		ancestors.addAll(parents);
		// each ancestor is walked once, so a subclass cycle ends the walk
		for(int i = 0; i < ancestors.size(); i++){
			ArrayList<Resource> grandparents = getParents(ancestors.get(i));
			for (Resource grandparent : grandparents){
				if(!ancestors.contains(grandparent) && !grandparent.equals(classResource))
					ancestors.add(grandparent);
			}
		}
		
		return ancestors;
	}
		
	//returns uri for prefix
	public static String asPrefix(String uri)
	{
		// Wraps a namespace in angle brackets for a SPARQL PREFIX line, so ns# becomes <ns#>.
		return "<"+uri +">";
	}
	
	/**
	 * Matches the local name against the Java simple name ignoring case and uses the first match;
	 * a Java class with no match in classes gives false.
	 */
	public boolean isDBTable(Class<?> clazz){
		for (Resource classResource: classes){
		      if (classResource.getLocalName().equalsIgnoreCase(clazz.getSimpleName())) 
		    	  return isDBTable(classResource);
		}
		return false;
	}
	
	public boolean isDBTable(Resource classResource)
	{	
		// True only when the isDBTable flag holds a literal that reads as boolean true.
		Statement s = getClassProperty(classResource, DBTable);
		return isClassPropertyTrue(s);
	}
	
	/**
	 * Same lookup rule as isDBTable(Class), reading the cache flag instead.
	 */
	public boolean isCached(Class<?> clazz){
		for (Resource classResource: classes){
		      if (classResource.getLocalName().equalsIgnoreCase(clazz.getSimpleName())) 
		    	  return isCached(classResource);
		}
		return false;
	}
	
	public boolean isCached(Resource classResource)
	{	
		Statement s = getClassProperty(classResource, Cached);
		return isClassPropertyTrue(s);
	}
	
	protected  Statement  getClassProperty(Resource classResource, String propertyName)
	{
		// The property URI is NGM_NS_URI plus the given name; if the class has several such
		// statements Jena returns one of them, and with none the result is null.
		Property property = getProperty (NGM_NS_URI+propertyName);
		Statement s = classResource.getProperty(property);
		return s;
	}

	//B E G I N    O W L    I M P L E M E N T A T I O N
	
	/*
	  Execute a single-triple SELECT query, prefixed with the prefix string.
	*/		
	protected ResultSet arqQuery(String subject, String predicate, String object) {
		// Example: (?class, rdfSyntax:type, owl:Class) yields prefixString followed by SELECT *
		// WHERE {?class rdfSyntax:type owl:Class}. Arguments are pasted in unquoted, so each must
		// already be valid SPARQL text.
		String qString = prefixString + " SELECT * WHERE {"
				+ subject + " " + predicate + " " + object + "}";		
		QueryExecution qexec = null;
		ResultSet results = null;
		try {
			Query q = QueryFactory.create(qString);
			// The query runs against this model itself; its results are copied, so the execution
			// is closed before they are read.
			qexec = QueryExecutionFactory.create(q, this);
			results = ResultSetFactory.copyResults(qexec.execSelect());
		} catch (QueryParseException qpe) {
			System.out.println("parse exception: " + qString+" "
					+ qpe);
		} catch (Exception e) {
			System.out.println("exception: " + qString+" " + e);
		} finally {
			if (qexec != null) {
				qexec.close();
			}
		}
		// Null when parsing or running failed; the query text was printed first.
		return results;
	}
	
	/* get first solution for query */
	protected QuerySolution  arqQuery1(String subject, String predicate, String object)
	{
		// Only the first solution is used; a null or empty result gives null.
		ResultSet results = arqQuery(subject,predicate,object);
		if (results != null && results.hasNext())
			return results.nextSolution();
		else
			return null;		
	}
		
	
	//find the resource that matches the java class
	public Resource getJavaClassResource(Class<?> javaClass)
	{
		
		// Unlike isDBTable, the match is case-sensitive and only covers classes marked for Java.
		for (Resource r:javaClasses)
		{
			if (r.getLocalName().equals(javaClass.getSimpleName()))
				return r;
		}
		return null;
	}
	
	/*
	 * list properties that have the classResource in their domain
	 * if the class resource is the most specific possible, it will return all slots for the class
	 */
	protected ArrayList<Resource> getClassSlots(Resource classResource) {
		// Reads every domain triple in the model and does the filtering in Java rather than in the
		// query.
		String qString = prefixString
				+ " SELECT * WHERE {?property rdfSchema:domain ?class}";
		QueryExecution qexec = null;
		ArrayList<Resource> properties = new ArrayList<Resource>();
		ResultSet results = null;
		try {
			Query q = QueryFactory.create(qString);
			qexec = QueryExecutionFactory.create(q, this);
			// Unlike arqQuery, the live result set is read inside the try, before the finally
			// closes the execution.
			results = qexec.execSelect();

			while (results.hasNext()) {
				QuerySolution result = results.nextSolution();
				Resource classNode = result.getResource("class");
				Resource property = result.getResource("property");
				// A domain matches when its local name equals the class's local name, whatever its
				// namespace.
				if ((classNode.getLocalName() != null) &&
						(classNode.getLocalName().equals(classResource.getLocalName()))){
						properties.add(property);
					}
				else {
						// Otherwise the domain is read as an owl:unionOf list; a named class with
						// no unionOf gives an empty list, so the property is skipped.
						ArrayList<Resource> domainClasses = getListElements(classNode);//TODO get all domains
						if(domainClasses.contains(classResource))
							properties.add(property);
					}
			}
			
		} catch (QueryParseException qpe) {
			System.out.println("parse exception: " + qString+" "
					+ qpe);
		} catch (Exception e) {
			System.out.println("exception: " + qString+" " + e);
			e.printStackTrace();
		} finally {
			if (qexec != null) {
				qexec.close();
			}
		}
		return properties;
	}
	
	/**
	 * Returns the members of the first owl:unionOf list attached to the resource, in list order,
	 * or an empty list when it has none.
	 */
	protected ArrayList<Resource> getListElements(Resource list){
		ArrayList<Resource> elements = new ArrayList<Resource>();
		Property unionOfProperty = getProperty(OWL_NS_URI+"unionOf");
		Property firstProperty = getProperty(RDFSYNTAX_NS_URI+"first");
		Property restProperty = getProperty(RDFSYNTAX_NS_URI+"rest");
		NodeIterator targets = listObjectsOfProperty(list, unionOfProperty);
		Resource cons = null;
		if(targets.hasNext())
			cons = (Resource)targets.next();
		else //an empty list
			cons = rdfSyntaxNilResource;
		// walk the rdf:first/rdf:rest list; nested lists are not expanded
		while (cons != rdfSyntaxNilResource)
		{
			// Since the marker is null, a cell whose rdf:rest is rdf:nil leads to one more pass on
			// rdf:nil itself, which has no rdf:first or rdf:rest and so ends the loop without
			// adding anything; a list (A B) yields [A, B].
			targets = listObjectsOfProperty(cons, firstProperty);
			if(targets != null && targets.hasNext())
			elements.add((Resource)targets.nextNode());
			targets = listObjectsOfProperty(cons, restProperty);
			if(targets != null && targets.hasNext())
				cons = (Resource)targets.nextNode();
			else
				cons = rdfSyntaxNilResource;
		}
		
		return elements;
	}
	
	//Get class slots including inherited ones, without duplicates
	protected ArrayList<Resource> getClassSlotsRecursive(Resource classResource) {
		// Own slots come first, then each ancestor's in the order getSuperclassesRecursive returns
		// them; a property already present is not added again, so a slot found on both a class and
		// its parent appears once, at the class's position.
		ArrayList<Resource> ancestors = getSuperclassesRecursive(classResource);		
		ArrayList<Resource> properties = getClassSlots(classResource);
		for (Resource ancestor:ancestors){
			ArrayList<Resource> ancestorProperties = getClassSlots(ancestor);
			for (Resource ancestorProperty: ancestorProperties){
				if(properties.contains(ancestorProperty) ==false) {
					properties.add(ancestorProperty);
				}
			}
		}
		return properties;
	}
	
	/*
	 * find the Range object
	 */
	protected RDFNode arqGetPropertyRange(Resource property) {
		// Fetches every range triple and returns the range of the first property whose local name
		// equals the given one, so a same-named property in another namespace can match; null if
		// none does.
		ResultSet rangeResults = arqQuery("?property ", "rdfSchema:range ","?range");
		while (rangeResults.hasNext()) {
			QuerySolution rangeSolution = rangeResults.nextSolution();
			if (rangeSolution.get("property").asNode().getLocalName().equals(property.asNode().getLocalName())) {
				RDFNode range = rangeSolution.get("range");
				return range;
			}
		}
		return null;
	}
	
	//get list of parents of the resource
	public ArrayList<Resource> getParents(Resource classResource){
		ArrayList<Resource> parents = new ArrayList<Resource>();		
		// The class is addressed as ngm plus its local name, so only a subclass triple whose
		// subject is in the default namespace is found, even when the given resource lives
		// elsewhere.
		String qString = prefixString
				+ " SELECT * WHERE {ngm:" + classResource.getLocalName() +" rdfSchema:subClassOf ?superClass}";

		QueryExecution qexec = null;
		try {
			ResultSet results = null;
			Query q = QueryFactory.create(qString);
			qexec = QueryExecutionFactory.create(q, this);
			results = qexec.execSelect();
			while (results.hasNext()) {
				QuerySolution result = results.nextSolution();
				// Every rdfs:subClassOf object is kept, including anonymous ones.
				Resource pResource = result.getResource("superClass");								
				parents.add(pResource);												
			}						
		} catch (QueryParseException qpe) {
			System.out.println("parse exception: " + qString+" "
					+ qpe);
		} catch (Exception e) {
			System.out.println("exception: " + qString+" "
					+ e);
		} finally {
			if (qexec != null) {
				qexec.close();
			}
		}
		
		// After a failed query the list holds whatever was read before the failure.
		return parents;
	}
		

	//property is a "derived" property
	protected ResultSet isDerived(String attrName) {
		// Looks up ngm:derived on an attribute in the default namespace and returns the live
		// result; the execution is not closed here, so the caller can still read it, and null
		// means the query failed.
		String qString = prefixString
				+ " SELECT * WHERE {ngm:" + attrName +" ngm:derived ?value}";

		QueryExecution qexec = null;
		ResultSet results = null;
		try {
			Query q = QueryFactory.create(qString);
			qexec = QueryExecutionFactory.create(q, this);
			results = qexec.execSelect();

		} catch (QueryParseException qpe) {
			System.out.println("parse exception: " + qString+" "
					+ qpe);
		} catch (Exception e) {
			System.out.println("exception: " + qString+" " + e );
		}
		return results;
	}
	
	protected ArrayList<RDFNode> getModelAnnotations(Model model) {
		ArrayList<RDFNode> annotations = new ArrayList<RDFNode> ();
		// Lists the subjects typed owl:AnnotationProperty in this object's own statements.
		ResultSet results = arqQuery("?a", "rdfSyntax:type","owl:AnnotationProperty");
		while (results.hasNext()) {
			QuerySolution qs = results.nextSolution();
			RDFNode annotationNode   = qs.get("a");	
			annotations.add(annotationNode);					
		}
		return annotations;
	}
	
	/**
	 * The class's own flag is checked first, then each ancestor's in walk order, and the first
	 * true wins. A false on the class does not stop an inherited true: with A marked true and B
	 * under A marked false, B still gives true.
	 */
	protected boolean isGenerateJava(Resource classResource)
	{
		Property generateJavaProperty = getProperty(NGM_NS_URI+ "generateJava");
		Statement s = classResource.getProperty(generateJavaProperty);							
		if (isClassPropertyTrue(s)){
			return true;
		} else {
			ArrayList<Resource> ancestors = getSuperclassesRecursive(classResource);
			for(Resource ancestor : ancestors){
				s = ancestor.getProperty(generateJavaProperty);
				if(isClassPropertyTrue(s))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Null statements, resource objects and literals that cannot be read as booleans all give
	 * false; only a literal whose boolean value is true gives true.
	 */
	protected boolean isClassPropertyTrue(Statement s){
		if (s != null) {							
			RDFNode propertyObject = s.getObject();						
			boolean booleanValue=false;							
			if (propertyObject.isLiteral()) {							
				LiteralImpl li = (LiteralImpl)propertyObject;								
				// get the property's boolean value							
				try {
					booleanValue = li.getBoolean();
					return booleanValue;
				} catch (Exception e) {
					return false;
				}
			}
			else
				if (propertyObject.isResource()) {
				}
		}	
		return false;
	}
	
	/**
	 * Tests for a type rather than a property: a predicate whose local name contains type, such as
	 * rdf:type, with an object whose local name equals pName ignoring case. A resource typed
	 * owl:FunctionalProperty gives true for functionalproperty.
	 */
	public boolean hasProperty(Resource resource, String pName){
		StmtIterator objPropertyStmts = resource.listProperties();					
		while (objPropertyStmts.hasNext()) {
			Statement p = objPropertyStmts.nextStatement();
			RDFNode propertyObject = p.getObject();
			Resource propertyPredicate = p.getPredicate();			
			if (propertyPredicate.getLocalName().contains("type") && 
					propertyObject.isResource() && ((Resource)propertyObject).getLocalName().equalsIgnoreCase(pName))
				return true;		
		}	
		return false;
	}
	
	/**
	 * Looks for a predicate whose URI equals NGM_NS_URI plus aName ignoring case, then searches
	 * the literal's text form for true or false as a substring; the first literal that decides
	 * returns, and defaultValue is used when none does.
	 */
	public boolean hasAnnotation(Resource resource, String aName, boolean defaultValue){
		StmtIterator objPropertyStmts = resource.listProperties();					
		while (objPropertyStmts.hasNext()) {
			Statement p = objPropertyStmts.nextStatement();
			RDFNode propertyObject = p.getObject();
			Resource propertyPredicate = p.getPredicate();			
			if (propertyPredicate.getURI().equalsIgnoreCase(NGM_NS_URI+ aName)){
				if(propertyObject.isLiteral() && propertyObject.toString().contains("true"))
					return true;
				else if (propertyObject.isLiteral() && propertyObject.toString().contains("false"))
					return false;
			}
		}	
		return defaultValue;
	}
	
	
	/**
	 * Expects solutions that bind a property variable; for each, looks up its ranges as ngm plus
	 * the local name and prints one line per range, so a property with no range prints nothing,
	 * and a null set prints nothing.
	 */
	public void showProperties(String header, ResultSet pResultSet) {
		if (pResultSet != null) {
			while (pResultSet.hasNext()) {
				QuerySolution soln   = pResultSet.nextSolution();
				RDFNode       propertyNode = soln.get("property");  // Get a result variable by name.						
				String   propertyLocalName = getResource(propertyNode.toString()).getLocalName();
				//get the property range
				ResultSet rangeResults = arqQuery("ngm:"+propertyLocalName,"rdfSchema:range" ,"?range");		
				while (rangeResults.hasNext()) {
					QuerySolution rangeSolution = rangeResults.nextSolution();
				
					RDFNode range = rangeSolution.get("range");
			
					System.out.println("  " + header + " property: " + getResource(propertyNode.toString()).getLocalName()
							+ " " + getResource(range.toString()).getLocalName());
				}
			}
		}
	}
	
	/**
	 * Prints subject and predicate local names with the object: a literal as a boolean when it
	 * reads as one, otherwise as its text; a resource by local name; anything else by its string
	 * form.
	 */
	public void showProperty(Statement p) {

		RDFNode propertyObject = p.getObject();
		if (propertyObject.isLiteral()) {

			LiteralImpl li = (LiteralImpl)propertyObject;
			String value = li.toString();
			// get the property's boolean value
			boolean booleanValue;
			try {
				booleanValue = li.getBoolean();
				System.out.println("  " + p.getSubject().getLocalName()+" "+
						p.getPredicate().getLocalName() + " " + booleanValue);

			} catch (Exception e) {			
				System.out.println("  " + p.getSubject().getLocalName()+" "+
						p.getPredicate().getLocalName() + " " + value);	
			}
		}
		else
			if (propertyObject.isResource()) {
				System.out.println("  " + p.getSubject().getLocalName()+" "+
						p.getPredicate().getLocalName() + " " + getResource(propertyObject.toString()).getLocalName());
			}
			else
				System.out.println("  " + p.getSubject().getLocalName()+" "+
						p.getPredicate().getLocalName() + " " + propertyObject.toString());			
	}

	/**
	 * Writes each statement through the debug logger rather than standard output, so nothing
	 * appears unless debug logging is enabled for this class.
	 */
	public void showStatements() {
	
		// list the statements in the Model
		StmtIterator sitr = listStatements();
	
		// log the subject, predicate and object of each statement
		while (sitr.hasNext()) {
			Statement s = sitr.nextStatement(); 
			
			String subject = s.getSubject().getLocalName(); 
			String predicate =s.getPredicate().getLocalName();
			RDFNode object = s.getObject(); 
			String objectString = "";
			if (object.isResource()) {
				objectString = ((Resource)object).getLocalName();
			}
			else {
				objectString = object.toString();
			}
			logWriter.debug(subject + " " +predicate + " " +  objectString);
			
		}
	}
	
	/**
	 * Lists the owl:ObjectProperty resources: prints each one's local name, then each of its
	 * statements in the same format as showProperty.
	 */
	public void showAnnotations() {
		// list each object property
		ResultSet results = arqQuery("?name", "rdfSyntax:type", "owl:ObjectProperty");		
		while (results.hasNext()) {
			QuerySolution soln = results.nextSolution();
			RDFNode annotationNode = soln.get("name");
			// The node is looked up again by its string form so that its statements can be listed.
			Resource annotationResource = getResource(annotationNode.toString());
			System.out.println(annotationResource.getLocalName());
			
			// list all the statements associated with the property
			StmtIterator objPropertyStmts = annotationResource.listProperties();			
			while (objPropertyStmts.hasNext()) {
				Statement p = objPropertyStmts.nextStatement();
				RDFNode propertyObject = p.getObject();
				if (propertyObject.isLiteral()) {
					LiteralImpl li = (LiteralImpl)propertyObject;
					String value = li.toString();
					boolean booleanValue;
					try {
						booleanValue = li.getBoolean();
						System.out.println("  " + p.getSubject().getLocalName()+" "+
								p.getPredicate().getLocalName() + " " + booleanValue);

					} catch (Exception e) {			
						System.out.println("  " + p.getSubject().getLocalName()+" "+
								p.getPredicate().getLocalName() + " " + value);	
					}
				}
				else
					if (propertyObject.isResource()) 
					{
						System.out.println("  " + p.getSubject().getLocalName()+" "+
								p.getPredicate().getLocalName() + " " + getResource(propertyObject.toString()).getLocalName());
					}
					else
					{
						System.out.println("  " + p.getSubject().getLocalName()+" "+
								p.getPredicate().getLocalName() + " " + propertyObject.toString());	
					}			
			}
		}		
	}
}
