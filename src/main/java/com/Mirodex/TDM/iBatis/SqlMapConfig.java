package com.Mirodex.TDM.iBatis;

import com.Mirodex.TDM.Ontology;
import com.Mirodex.TDM.Slot;
import com.Mirodex.TDM.Workspace;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Loads the iBatis SqlMapClient for a workspace and writes the iBatis SQL map
 * XML files for the classes of its ontology.
 */
public class SqlMapConfig {

	static final private Logger logWriter = Logger.getLogger(SqlMapConfig.class.getName());

	private SqlMapClient sqlMap = null;

	private Workspace workspace;
	private Ontology ontology;

	// Print streams for the mapping table files, keyed by mapping table name.
	private HashMap<String, PrintStream> mapTableStreamCache = new HashMap<String, PrintStream>();

	public SqlMapConfig(Workspace aWorkspace){
		this.workspace = aWorkspace;
		this.ontology = workspace.getModel();
	}

	/**
	 * Initializes the sqlMap instance variable
	 * 
	 * @return the loaded instance of sqlMap
	 */
	public SqlMapClient loadSqlMapInstance(){
		try {
			// The config resource name is built from the ontology name; for an ontology named
			// Books the file looked up is SqlMapConfigBooks.xml.
			String sqlMapConfigFilename = 
				"SqlMapConfig" + workspace.getModel().getName() + ".xml";
			// The class path is searched for the plain name; the reader is closed once it is read.
			try (Reader ins = Resources.getResourceAsReader(sqlMapConfigFilename)) {
				sqlMap = SqlMapClientBuilder.buildSqlMapClient(ins);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any load failure becomes unchecked, so callers get no SqlMapClient and sqlMap keeps
			// its earlier value.
			throw new RuntimeException("Error initializing MyAppSqlConfig class. Cause: " + e);
		}
		return sqlMap;
	}

	/**
	 * The iBatis classes are a little different. Unhappily they are not exactly the CRUD but
	 * to insert records, we have to insert mapping records to the mapping tables associated
	 * with those jsfFacet-valueClass relations. Theses tables are each (slot, range)
	 * pairs where range is the valueClass of the facet.
	 * 
	 *  <?xml version="1.0" encoding="UTF-8" ?>
	 *  !DOCTYPE sqlMap 
	 *    PUBLIC "-//ibatis.apache.org//DTD SQL Map 2.0//EN"
	 *    "http://ibatis.apache.org/dtd/sql-map-2.dtd">
	 *  <sqlMap namespace="DBBook"/>
	 *  
	 * For example: 
	 * 
	 *  <select id="getAuthor" parameterClass="String" 
	 *          resultClass="master.data.DBAuthor">
	 *    SELECT 
     *       BOOK        as author,
     *       AUTHORSHIP  as book
     *    FROM  PUBLICATION 
   	 *      WHERE BOOK = #value#
     *    </select>
     *    
   	 *    <select id="getAuthor" parameterClass="String" 
   	 *    resultClass="java.lang.String">
   	 *    SELECT Type.instances 
   	 *    FROM Type WHERE id = #value#
   	 *  </select>
     */

	public void writeIBatisClassXMLFile( Resource classResource, 
			File destDirectory,
			String packageName ){

		// Open a file outputstream
		File classFile = new File(
				destDirectory + "/" + ontology.getName() + "/",
				"DB" + classResource.getLocalName() + ".xml");

		// The writers run in file order: header opens the mapping streams, the statement writers
		// append to them, and the trailer closes them; changing this order leaves mapping files
		// unterminated or writes to closed streams.
		try {
			PrintStream outStream = new PrintStream( classFile );
			writeIBatisClassXMLFileHeader( classResource, outStream, packageName, destDirectory );
			writeIBatisClassXMLFileSelectStmt( classResource, outStream, packageName );
			writeIBatisClassXMLFileInsertStmt( classResource, outStream, packageName );
			writeIBatisClassXMLFileUpdateStmt( classResource, outStream, packageName );
			writeIBatisClassXMLFileDeleteStmt( classResource, outStream, packageName );
			writeIBatisClassXMLFileIterateStmt( classResource, outStream, packageName );
			writeIBatisClassXMLFileTrailer( classResource, outStream, packageName );
			outStream.println();
			// Closing only on the normal path; if a writer throws an unchecked exception, this
			// stream and any open mapping streams stay open.
			outStream.close();
		} catch (IOException e) {
			logWriter.error("Unable to create file for " + classResource.getLocalName(), e);
		}
	}

	/**
	 * Writes the XML header of the class mapping file and opens a mapping file,
	 * with its header, for each multi-valued reference slot of the class.
	 * 
	 * @param classResource the class to write the header for
	 * @param outStream the stream of the class mapping file
	 * @param packageName the package of the generated DB classes
	 * @param destDirectory the directory the mapping files are written to
	 */
	private void writeIBatisClassXMLFileHeader( Resource classResource, PrintStream outStream, 
			String packageName, File destDirectory ){

		//  Add an XML header for the table containing each slot's value
		outStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		outStream.println("<!DOCTYPE sqlMap");
		outStream.println(" PUBLIC \"-//ibatis.apache.org//DTD SQL Map 2.0//EN\"");
		outStream.println(" \"http://ibatis.apache.org/dtd/sql-map-2.dtd\">");
		outStream.println("<sqlMap namespace=\"DB" + classResource.getLocalName() + "\">");

		// Add the XML header for the table containing records linking each slot to range
		//
		ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
		// A slot that is not functional and is a reference is stored in its own mapping table, so
		// it gets its own XML file named from mapJavaClassName.
		for (Slot slot : slots) {
			if (!slot.isFunctional() && slot.isRefSlot() ) {
				//
				// Open a file outputstream
				try {
					File classFile = new File(
							destDirectory.getAbsolutePath() + "/"
							+ ontology.getName() + "/", 
							"DB" + slot.mapJavaClassName(classResource) + ".xml");
					// PrintStream(File) truncates an existing file of the same name, so
					// regenerating overwrites earlier output.
					PrintStream mapTableStream = new PrintStream( classFile );
					//
					mapTableStreamCache.put(slot.mapTableName(classResource), mapTableStream);
					//
					//  Add an XML header for the table containing each slot-range relation
					//
					mapTableStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
					mapTableStream.println("<!DOCTYPE sqlMap ");
					mapTableStream.println("  PUBLIC \"-//ibatis.apache.org//DTD SQL Map 2.0//EN\"");
					mapTableStream.println("  \"http://ibatis.apache.org/dtd/sql-map-2.dtd\">");
					mapTableStream.println("<sqlMap namespace=\"DB" + classResource.getLocalName() + slot.slotNameLeadingCap() + "\">");
				} catch (IOException e) {
					// On failure no stream is cached for this slot, so later writers for the same
					// slot get null from the cache.
					logWriter.error("Unable to create file for " + classResource.getLocalName());
				}
			}
		}
		return;
	}

	/**
	 * Writes the select statement for the class table, and a select statement
	 * into the mapping file of each multi-valued reference slot.
	 * 
	 * @param classResource the class to write the select statement for
	 * @param outStream the stream to write to
	 * @param packageName the package of the generated DB classes
	 * @return true if successful
	 */
	public boolean writeIBatisClassXMLFileSelectStmt(Resource classResource, PrintStream outStream, String packageName ){

		// Add the XML select query for the class table
		outStream.println();
		outStream.println("<select id=\"get" + classResource.getLocalName() + "\" parameterClass=\"int\""
				+ " resultClass=\"" + packageName + ".DB" + classResource.getLocalName() + "\">");
		outStream.println("  SELECT");

		// Get a list of slot names for the class and add them
		// as fields as columns of the main table
		ArrayList<Slot> slots = workspace.getAllDBSlots( classResource );
		boolean firstSlot = true;

		for ( Slot slot : slots ) {

			// Skip slots that are not stored
			if (!slot.isStored()) continue;

			// Flattened non-functional slots are kept as columns of the main table, so they fall
			// through to the column list instead of the mapping files.
			if ( !slot.isFunctional() && slot.isRefSlot() && !slot.isFlattenedNonFunctional()) {

				//
				// At this point, the slot can either be a foreign key ('has_"slotname"'), or
				// an inverse functional slot ("slotname")
				// Define a select query for each <slot,range>, a select for mapping retrives
				// all rows for the from clause in the mapping table
				//
				if ( slot.isRefSlot() && !slot.isInverseFunctional() ) {

					// Write the query into the mapping cell table output stream

					String mapTableName = slot.mapTableName( classResource );
					// The stream is opened by writeIBatisClassXMLFileHeader for every
					// non-functional reference slot, so this lookup depends on the header having
					// been written first for the same class and on mapTableName giving the same
					// name here as it did there.
					PrintStream mapTableStream = mapTableStreamCache.get( mapTableName );

					mapTableStream.println();
					mapTableStream.println("<select id=\"get" + slot.mapJavaClassName(classResource)
							+ "\" parameterClass=\"String\""
							+ " resultClass=\"" + packageName + ".DB" + slot.mapJavaClassName(classResource) + "\">");
					mapTableStream.println("  SELECT ");
					mapTableStream.println("     " + classResource.getLocalName() + " as "
							+ slot.getDomainAsJavaType( classResource ) + ",");
					mapTableStream.println("     " + ((Resource)slot.getRange()).getLocalName() + " as "
							+ slot.getRangeAsJavaType());
					mapTableStream.println("  FROM " + slot.mapTableName( classResource )
							+ " WHERE " + classResource.getLocalName() + " = #value#");
					mapTableStream.println("</select>");
				} else {
					// Write the query into the mapping cell table output stream
					String mapTableName = slot.mapTableName( classResource );
					PrintStream mapTableStream = mapTableStreamCache.get( mapTableName );

					mapTableStream.println();
					mapTableStream.println("<select id=\"get" + slot.mapJavaClassName(classResource)
							+ "\" parameterClass=\"String\""
							+ " resultClass=\"" + packageName + ".DB" + slot.mapJavaClassName(classResource) + "\">");
					mapTableStream.println("  SELECT ");
					// For an inverse functional slot the owning id lives on the range table as a
					// has-column, so the select reads the range table and echoes the parameter
					// back as the domain value.
					mapTableStream.println("     #value# as " + slot.getDomainAsJavaType( classResource ) + ",");
					mapTableStream.println("     id as " + slot.getRangeAsJavaType());
					mapTableStream.println("  FROM " + ((Resource)slot.getRange()).getLocalName().toUpperCase()
							+ " WHERE has" + slot.getDomainAsJavaType( classResource ) + " = #value#");
					mapTableStream.println("</select>");
				}
			}
			else {
				// The comma is written before each column after the first, so no trailing comma
				// precedes FROM; a class with no column slots leaves SELECT with no columns.
				if ( !firstSlot ) {
					outStream.println(",");
				} else {
					firstSlot = false;
				}
				// Put a column in the main table with the name of this JSF field in it
				outStream.print("    " + slot.getDBName() + "  as " + slot.getJavaName());
			}
		}
		outStream.println("");
		outStream.println("  FROM " + classResource.getLocalName().toUpperCase()
				+ " WHERE id = #value#");
		outStream.println("</select>");
		return true;
	}

	/**
	 * Use this method to append an SQL INSERT statement to the output stream provided.
	 * 
	 * @param classResource the class to write the insert statement for
	 * @param outStream the stream to write to
	 * @param packageName the package of the generated DB classes
	 * @return true if successful
	 */
	public boolean writeIBatisClassXMLFileInsertStmt( Resource classResource, PrintStream outStream, String packageName ){

		// Create an insert query for the class table
		outStream.println();

		//  <insert id="insertProduct" parameterClass="master.data.product.Product">
		//  insert into PRODUCT (PRD_ID,PRD_DESCRIPTION) values (#id#, #description#)
		//</insert>

		outStream.println("<insert id=\"insert" + classResource.getLocalName() + "\" parameterClass=\""
				+ packageName + ".DB" + classResource.getLocalName() + "\">");
		outStream.println("  INSERT INTO " + classResource.getLocalName().toUpperCase());
		// Create a list in parenthesis with commas between
		outStream.print("     (id");

		// Get a list of slot names for the class and add them
		// as fields as columns of the main table
		ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
		// Starting false means every column, the first included, is preceded by ", ", which
		// follows the id already written; setting it true would drop the separator after id.
		boolean firstSlot = false;

		for (Slot slot : slots) {

			// Don't overwrite the id field
			if (slot.getDBName().equalsIgnoreCase("id")) continue;

			if ( !slot.isFunctional() && slot.isRefSlot() && !slot.isFlattenedNonFunctional() ) {

				//
				// At this point, the slot can either be a foreign key ('has_"slotname"'), or
				// an inverse functional slot ("slotname")
				//
				if ( slot.isRefSlot() && !slot.isInverseFunctional() ) {

					// Write the insert into the mapping cell table output stream

					String mapTableName = slot.mapTableName( classResource );
					PrintStream mapTableStream = mapTableStreamCache.get( mapTableName );

					mapTableStream.println();
					mapTableStream.println("<insert id=\"insert" + slot.mapJavaClassName(classResource)
							+ "\" parameterClass=\"" + packageName + ".DB"
							+ slot.mapJavaClassName(classResource) + "\">");
					mapTableStream.println("  INSERT INTO " + slot.mapTableName( classResource ) + " ("
							+ classResource.getLocalName() + ", " + ((Resource)slot.getRange()).getLocalName()
							+ ") VALUES (#" + slot.getDomainAsJavaType( classResource ) + "#, #"
							+ slot.getRangeAsJavaType() + "#)");
					mapTableStream.println("</insert>");

				} else {
					System.out.println("stub"); //TODO: FIX
				}
			} else {
				if ( !firstSlot ) {
					outStream.print(", ");
				} else {
					firstSlot = false;
				}
				// Put a column in the main table with the name of this JSF field in it
				outStream.print(slot.getDBName());
			}
		}
		outStream.println(")");
		outStream.print("  VALUES(#id#");

		// This second pass must skip exactly the slots the column pass skipped so the VALUES list
		// lines up one to one with the column list.
		firstSlot = false;
		for ( Slot slot : slots ) {
			// Don't overwrite the id field
			if (slot.getDBName().equalsIgnoreCase("id")) continue;
			// Unlike the column pass, non-stored slots are not filtered in either insert pass, so
			// both lists include them.
			if (!slot.isFunctional() && slot.isRefSlot() && !slot.isFlattenedNonFunctional()) continue;
			if ( !firstSlot ) {
				outStream.print(", ");
			} else {
				firstSlot = false;
			}

			// Put a column in the main table with the name of this JSF field in it
			outStream.print("#" + slot.getDBName() + "#");
		}
		outStream.println(")");
		outStream.println("</insert>");

		return true;
	}
	/**
	 * Writes the update statement for the class table.
	 * 
	 * @param classResource the class to write the update statement for
	 * @param outStream the stream to write to
	 * @param packageName the package of the generated DB classes
	 * @return true
	 */
	public boolean writeIBatisClassXMLFileUpdateStmt( Resource classResource, PrintStream outStream, String packageName ) {

		// Create an update query for the class table
		outStream.println();

		//  <update id="updateCategory" parameterClass="category">
		//  	UPDATE Category
		//  	SET description = #description#
		//  	WHERE id = #id#
		//  </update>
		outStream.println("<update id=\"update" + classResource.getLocalName() + "\" parameterClass=\""
				+ packageName + ".DB" + classResource.getLocalName() + "\">");
		outStream.println("  UPDATE " + classResource.getLocalName().toUpperCase() + " SET");
		outStream.print("    ");

		// Get a list of slot names for the class and add them
		// as fields as columns of the main table
		ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
		// Here the first column gets no separator because nothing precedes it after SET; the id
		// column is not excluded, so a slot named id is also assigned.
		boolean firstSlot = true;

		for ( Slot slot : slots ) {

			if ( !slot.isFunctional() && slot.isRefSlot() && !slot.isFlattenedNonFunctional() )
			{
				// Multi-valued reference slots are kept in mapping tables
				System.out.println("stub");
			} else {
				if ( !firstSlot ) {
					outStream.print(", ");
				} else {
					firstSlot = false;
				}
				outStream.print(slot.getDBName() + " = #" + slot.getJavaName() + "#");
			}
		}
		outStream.println();
		outStream.println("  WHERE id = #id#");
		outStream.println("</update>");
		return true;
	}

	/**
	 * write the delete statement. There are two sets of delete statements, the one for
	 * the class table and the ones for the mapping tables of its reference slots.
	 * 
	 * @param classResource the class to write the delete statements for
	 * @param outStream the stream to write to
	 * @param packageName the package of the generated DB classes
	 * @return true
	 */
	public boolean writeIBatisClassXMLFileDeleteStmt( Resource classResource, PrintStream outStream, String packageName ) {
		// Create a delete query for the class table
		outStream.println();

	    outStream.println("<delete id=\"delete" + classResource.getLocalName()
	    		+ "\" parameterClass=\"int\">");
	    outStream.println("  DELETE FROM " + classResource.getLocalName().toUpperCase()
	    		+ " WHERE id = #value#");
	    outStream.println("</delete>");

	    // Write the delete queries for the mapping tables of the class's slots
	    ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
	    boolean firstSlot = true;

	    for ( Slot slot : slots ) {

	    	// The delete test differs from the other writers: inverse functional slots are
	    	// excluded before the reference test, so their mapping files receive no delete
	    	// statements.
	    	if ( !slot.isFunctional()  && !slot.isInverseFunctional() && !slot.isFlattenedNonFunctional() ) {

	    		if (slot.isRefSlot() ) {

	    			// Write the query into the mapping cell table output stream
	    			String mapTableName = slot.mapTableName( classResource );
	    			PrintStream mapTableStream = mapTableStreamCache.get( mapTableName );

	    			mapTableStream.println();
	    			mapTableStream.println("<delete id=\"delete" + slot.mapJavaClassName(classResource)
	    					+ "\" parameterClass=\"" + packageName + ".DB"
	    					+ slot.mapJavaClassName(classResource) + "\">");
	    			mapTableStream.println("  DELETE FROM " + slot.mapTableName( classResource )
	    					+ " WHERE " + classResource.getLocalName() + " = #" + classResource.getLocalName()
	    					+ "# AND " + ((Resource)slot.getRange()).getLocalName() + " = #"
	    					+ ((Resource)slot.getRange()).getLocalName() + "#");
	    			mapTableStream.println("</delete>");
	    			// Three deletes are written: one row by both keys, all rows for an owning
	    			// object passed as a bean, and all rows for an owning id passed as a plain
	    			// string.
	    			mapTableStream.println("<delete id=\"deleteAllForCol1" + slot.mapJavaClassName(classResource)
	    					+ "\" parameterClass=\"" + packageName + ".DB"
	    					+ slot.mapJavaClassName(classResource) + "\">");
	    			mapTableStream.println("  DELETE FROM " + slot.mapTableName( classResource )
	    					+ " WHERE " + classResource.getLocalName() + " = #" + classResource.getLocalName()
	    					+ "#");
	    			mapTableStream.println("</delete>");
	    			mapTableStream.println("<delete id=\"deleteAllForCol1Id" + slot.mapJavaClassName(classResource)
	    					+ "\" parameterClass=\"String\">");
	    			mapTableStream.println("  DELETE FROM " + slot.mapTableName( classResource )
	    					+ " WHERE " + classResource.getLocalName() + " = #value#");
	    			mapTableStream.println("</delete>");

	    		} else {
	    			System.out.println("stub");
	    		}
	    	} 
	    }
	    // firstSlot is never changed in this method, so it always returns true.
	    return firstSlot;
	}

	/**
	 * Build a query to pull all the records for a class. This will be used to pull a list of all the
	 * class data from the DB to populate the main view form for that class.
	 * 
	 * @param classResource the class to write the query for
	 * @param outStream the stream to write to
	 * @param packageName the package of the generated DB classes
	 * @return boolean
	 */
	public boolean writeIBatisClassXMLFileIterateStmt( Resource classResource, PrintStream outStream, String packageName ) {
		// Create a select-all query for the class table
		outStream.println();

	    outStream.println("<select id=\"getAll" + classResource.getLocalName()
	    		+ "s\" parameterClass=\"String\"" + " resultClass=\"" + packageName + ".DB"
	    		+ classResource.getLocalName() + "\">");
	    // The id column is written explicitly, so it ends with a comma; if no other column
	    // follows, the SQL is left with a dangling comma before FROM.
	    outStream.println("  SELECT id as id, ");

	    // Get a list of slot names for the class and add them
	    // as fields as columns of the main table
	    ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
	    boolean firstSlot = true;
	    // Unlike the single select, non-stored slots are not skipped here, so both selects can
	    // list different columns.
	    for ( Slot slot : slots ) {

	    	if ( !slot.isFunctional() && slot.isRefSlot() && !slot.isFlattenedNonFunctional() ) {

	    		// Multi-valued reference slots are kept in mapping tables, not in the main table
	    	} else {
	    		if ( !firstSlot ) {
	    			outStream.println(",");
	    		} else {
	    			firstSlot = false;
	    		}
	    		// Put a column in the main table with the name of this JSF field in it
	    		outStream.print("    " + slot.getDBName() + "  as " + slot.getJavaName());
	    	}
	    }
	    outStream.println("");
	    outStream.println("  FROM " + classResource.getLocalName().toUpperCase());
	    outStream.println("</select>");
	    return true;
	}

	/**
	 * Write the trailer </sqlMap> to the class mapping file and to the mapping
	 * table files, and close the mapping table files.
	 * @param classResource the class to write the trailer for
	 * @param outStream the stream of the class mapping file
	 * @param packageName the package of the generated DB classes
	 * @return boolean
	 */
	public boolean writeIBatisClassXMLFileTrailer( Resource classResource, PrintStream outStream, String packageName ) {

		// Add an XML trailer for the main class mapping file
		outStream.println("</sqlMap>");

		// Add the XML trailers for all the mapping files;
		ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
		// This uses the same slot test as the header, without the flattened check, so every
		// mapping stream the header opened gets its trailer and is closed here; a slot whose
		// stream could not be opened yields null from the cache.
		for ( Slot slot : slots ) {
			if (!slot.isFunctional() && slot.isRefSlot() ) {
				// Write the trailer into the mapping cell table output streams
				String mapTableName = slot.mapTableName( classResource );
				PrintStream mapTableStream = mapTableStreamCache.get( mapTableName );
				mapTableStream.println("</sqlMap>");
				// Mapping table streams are closed here and nowhere else, so the trailer must be
				// the last writer for a class; writing to these streams after this call is
				// silently lost by PrintStream.
				mapTableStream.close();
			}
		}
		return true;
	}
}
