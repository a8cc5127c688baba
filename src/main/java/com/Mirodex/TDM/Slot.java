/*
 * Models one RDF property of a generated class, together with its domain class and range, and
 * writes the Java source and SQL schema text that property needs. The constructor reads the slot's
 * flags from the workspace model once and checks the JSON and array-storage options. It then
 * caches three range type strings derived from those flags. Each write method takes a PrintStream
 * and picks a layout from the same flags: reference slots go to the functional, array or
 * non-functional wrapper classes, JSON slots go to the JSON wrapper, and plain values are printed
 * inline. The transform methods map the part of a range's name after '#' to Java, JSON, SQL or
 * query type names.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * Flags such as isStored and isFlattenedNonFunctional depend on the domain passed in, so each Slot
 * describes a property as used by one domain.
 */
public class Slot {
  private static final Logger logWriter = Logger.getLogger(Slot.class.getName());

  /**
   * Supplies the model queried in the constructor and the set of generated Java classes, which
   * decides whether the range is a reference.
   */
  Workspace workspace;
  Resource domain;
  Resource slot;
  /**
   * Held as an RDFNode; it is cast to Resource only after it has been found among the workspace's
   * Java classes.
   */
  RDFNode range;
  protected boolean isCached = false;
  protected boolean isFunctional = false;
  protected boolean isInverseFunctional = false;
  protected boolean isGenerateJava = false;  // defaults to  false
  protected boolean isQuery = false;
  protected boolean isStored = false;
  /**
   * True only for slots that are neither functional nor inverse functional and are marked to be
   * stored as an array for this domain; such slots get a single TEXT column.
   */
  protected boolean isFlattenedNonFunctional = false;
  /**
   * Set by wrapWithJSON; such a slot is a functional string whose reads and writes are delegated
   * to JSONSlotWrapper.
   */
  protected boolean isJSONObjectSlot = false;

  /**
   * Computed once at the end of the constructor; the write methods read these fields, while some
   * other paths call the getters again.
   */
  String rangeAsJavaType;
  String	RangeAsDBSchemaType;
  String rangeAsDBJavaType;
  
  /**
   * Leaves every flag false and workspace, domain, slot and range null, so these must be set
   * before any write or type method is called.
   */
  Slot(){
  }
  
  Slot(Workspace aWorkspace, Resource aDomain, Resource aSlot, RDFNode aRange) {
    workspace = aWorkspace;
    domain = aDomain;
    slot = aSlot;
    range = aRange;
    // Flags are read in this order because wrapWithJSON and storeNonFunctionalAsArray below check
    // isFunctional and isInverseFunctional.
    isQuery = workspace.getModel().hasAnnotation(aSlot, "derived", false);
    isFunctional = workspace.getModel().hasProperty(aSlot, "FunctionalProperty");
    isInverseFunctional = workspace.getModel().hasProperty(aSlot, "InverseFunctionalProperty");
    isGenerateJava = workspace.getModel().hasAnnotation(aSlot, "generateJava", true);
    // A slot is stored only when the slot carries the store annotation and its domain is also
    // marked as a DB table.
    isStored = workspace.getModel().hasAnnotation(aSlot, "store", true) && workspace.getModel().hasAnnotation(aDomain, "isDBTable", true);
    isCached = workspace.getModel().hasAnnotation(aSlot, "cache", true);
    // Runs while isFlattenedNonFunctional is still false, so the range check inside wrapWithJSON
    // uses the plain, non-array type mapping for functional slots.
    isJSONObjectSlot = wrapWithJSON(aSlot, aDomain);
    // Array storage is only considered for slots that are neither functional nor inverse
    // functional, so the exceptions in storeNonFunctionalAsArray cannot fire from this call.
    if (!isFunctional && !isInverseFunctional) {
      isFlattenedNonFunctional = storeNonFunctionalAsArray(aSlot,aDomain);
      if (isFlattenedNonFunctional) logWriter.info("Storing " + aSlot.getLocalName() + " as array for " + aDomain.getLocalName());
    }
    // Must come after all the flags are set, because each of these depends on them; for example, a
    // flattened string slot yields "String []", "TEXT" and "String".
    rangeAsJavaType = getRangeAsJavaType();
    RangeAsDBSchemaType = getRangeAsDBSchemaType();
    rangeAsDBJavaType = getRangeAsDBJavaType();

  }
  /**
   * Scans the slot's property statements and treats the presence of the wrapWithJSON predicate in
   * the NGM namespace as the flag; the statement's object is ignored. A flagged slot must be a
   * functional, non-inverse-functional primitive whose Java type is exactly "String". Otherwise
   * the error is logged and IllegalArgumentException stops construction.
   */
  private boolean wrapWithJSON(Resource aSlot, Resource aDomain) {
    boolean isJSONObjectSlot = false;
    String prefix = workspace.getModel().NGM_NS_URI;
    StmtIterator objPropertyStmts = aSlot.listProperties();
    while (objPropertyStmts.hasNext()) {
        Statement p = objPropertyStmts.nextStatement();
        Resource propertyPredicate = p.getPredicate();
        if (propertyPredicate.getURI().equals(prefix + "wrapWithJSON")) {
        	isJSONObjectSlot = true;
        	break;
        }
    }
    // isFunctional is already set here, so a functional string range maps to "String" and passes
    // this check.
    if (isJSONObjectSlot && (isRefSlot() || !isFunctional() || isInverseFunctional() || !getRangeAsJavaType().equals("String"))) {
                logWriter.error("Incorrect JSON slot parameters.  Must be a functional prim slot with range \"string\".");
      throw new IllegalArgumentException("Bad JSON slot parameters");
    }
	return isJSONObjectSlot;
}
/**
 * Returns true when one of the slot's storeAsArrayFor statements names this exact domain as its
 * object. Statements that name other domains are skipped, so a property can be flattened for one
 * domain and not for another. Throws if a matching slot is functional or inverse functional.
 */
public boolean storeNonFunctionalAsArray(Resource aSlot, Resource aDomain) {
    String prefix = workspace.getModel().NGM_NS_URI;
    StmtIterator objPropertyStmts = aSlot.listProperties();
    while (objPropertyStmts.hasNext()) {
        Statement p = objPropertyStmts.nextStatement();
        RDFNode propertyObject = p.getObject();  
        Resource propertyPredicate = p.getPredicate();
        if (propertyPredicate.getURI().equals(prefix + "storeAsArrayFor")) {
        	if (propertyObject.equals(aDomain)) {	
        		if (isFunctional) throw new IllegalArgumentException("Cannot store functional slots as array");
        		if (isInverseFunctional) throw new IllegalArgumentException("Inverse functional not legal for flattened non functional");
        		return true;
        	}
        }
    }
    return false;
  }
  public Resource getDomain() {
    return domain;
  }
  public Resource getSlot() {
    return slot;
  }
  public RDFNode getRange() {
    return range;
  }
  /**
   * The Java field and the DB column both use the property's local name unchanged, so renaming one
   * renames the other.
   */
  public String getJavaName() {
    return slot.getLocalName();
  }
  public String getDBName() {
    return slot.getLocalName();
  }
  public boolean isCached() {
    return isCached;
  }
  public boolean isFunctional() {
    return isFunctional;
  }
  public boolean isFlattenedNonFunctional() {
    return isFlattenedNonFunctional;
  }
  public boolean isInverseFunctional() {
    return isInverseFunctional;
  }
  public boolean isGenerateJava() {
    return isGenerateJava;
  }
  public boolean isQuery() {
    return isQuery;
  }
  public boolean isStored() {
    return isStored;
  }
  /**
   * A slot is a reference when its range is one of the workspace's generated Java classes; most
   * write methods branch on this.
   */
  public boolean isRefSlot() {
    return workspace.getJavaClasses().contains(range);
  }
  public boolean isJSONObjectSlot() {
	return isJSONObjectSlot;
}
  /**
   * Reference slots choose a wrapper by checking functional, then flattened, and otherwise use the
   * plain non-functional wrapper. JSON slots go to JSONSlotWrapper. Any other slot becomes a field
   * of type rangeAsJavaType, for example "  int age;" for a functional int slot named age.
   */
  public void writeDeclaration(PrintStream out) {
    if (isRefSlot()) {
      if (isFunctional()) {
        FunctionalRefSlotWrapper.writeDeclaration(out, this); 
      } else if (isFlattenedNonFunctional){
        NonFunctionalRefArrayWrapper.writeDeclaration(out, this);      
      } else {
        NonFunctionalRefSlotWrapper.writeDeclaration(out, this); 
      }
    } else if (isJSONObjectSlot()) {
      JSONSlotWrapper.writeDeclaration(out, this);  
    } else {
      out.println("  " + rangeAsJavaType + " " + slot.getLocalName() + ";");    
    }
  }
  
  /**
   * Only reference slots need constructor code; primitive and JSON slots print nothing here.
   */
  public void writeConstructor(PrintStream out) {
    if (isRefSlot()) {
      if (isFunctional()) {
        FunctionalRefSlotWrapper.writeConstructor(out, this); 
      } else  if (isFlattenedNonFunctional){
        NonFunctionalRefArrayWrapper.writeConstructor(out, this);
      } else {
        NonFunctionalRefSlotWrapper.writeConstructor(out, this); 
      }
    }
  }
  
  /**
   * classResource is passed on only for plain non-functional reference slots. Primitive slots get
   * a getter named with slotNameLeadingCap, for example getAge() returning age.
   */
  public void writeGetter(PrintStream out, Resource classResource) {
    if (isRefSlot()) {
      if (isFunctional()) {
        FunctionalRefSlotWrapper.writeGetter(out, this); 
      } else if (isFlattenedNonFunctional){
        NonFunctionalRefArrayWrapper.writeGetter(out, this);
      } else {
        NonFunctionalRefSlotWrapper.writeGetter(out, this, classResource); 
      }
    } else if (isJSONObjectSlot()) {
    	JSONSlotWrapper.writeGetter(out, this);
    } else {
      out.println("  public " + rangeAsJavaType + " get" + slotNameLeadingCap() + "() {");
      out.println("    return " + slot.getLocalName() + ";");
      out.println("  }");
    }
  }
  
  /**
   * Only functional and flattened reference slots emit a resident predicate; plain non-functional
   * references and all primitive slots print nothing.
   */
  public void writeResidentPredicate(PrintStream out, Resource classResource) {
    if (isRefSlot()) {
      if (isFunctional()) {
        FunctionalRefSlotWrapper.writeResidentPredicate(out, this);
      } else if (isFlattenedNonFunctional) {
        NonFunctionalRefArrayWrapper.writeResidentPredicate(out, this);
      }
    }
  }
  
  /**
   * Emits the statements that move this slot's DB-side field into the Java object held as
   * castInstance in the generated code.
   */
  public void writeDBJavaConverter(PrintStream out){
    if (isRefSlot()) {
    	if (isFunctional()) {
    		FunctionalRefSlotWrapper.writeDBJavaConverter(out, this);
    	} else if (isFlattenedNonFunctional) {
    		NonFunctionalRefArrayWrapper.writeDBJavaConverter(out, this);
    	} else {
    		NonFunctionalRefSlotWrapper.writeDBJavaConverter(out, this);
    	}
    } else {
    	// Functional primitives are copied straight across through the setter; JSON slots are
    	// excluded so that they are handled by JSONSlotWrapper instead of this direct copy.
    	if (isFunctional() && !isJSONObjectSlot()) {
    		out.println("      castInstance.set"+ slotNameLeadingCap()+ "(" + slot.getLocalName() + ");");
    	} else if (isJSONObjectSlot()) {
    		JSONSlotWrapper.writeDBJavaConverter(out, this);
    		
    	}	else {
    		if (getDomainAsDBJavaType().equals(String.class)) {
    			NonFunctionalStringArrayWrapper.writeDBJavaConverter(out, this);
    		} else if (isFlattenedNonFunctional && rangeAsJavaType.equalsIgnoreCase("String []")) {
    			out.println("        castInstance.set" + slotNameLeadingCap() +  "(" + slot.getLocalName() + ".split(\",\"));");
			} else{
  			// Any other primitive array is read as a hex string, decoded to bytes and deserialized
  			// with ObjectInputStream into rangeAsJavaType. A null or empty decode leaves the
  			// setter uncalled, and read errors are only logged.
  			out.println("    try {");
    			out.println("      byte [] binary" + slot.getLocalName() + " = Hex.decode(" + slot.getLocalName() + ");");
    			out.println("      if (binary" + slot.getLocalName() + " != null && binary" + slot.getLocalName() + ".length > 0) {");
    			out.println("        ByteArrayInputStream " + slot.getLocalName() + "ByteStream = new ByteArrayInputStream(binary" + slot.getLocalName() + ");");
    			out.println("        ObjectInputStream " + slot.getLocalName() + "ObjStream = new ObjectInputStream(" + slot.getLocalName() + "ByteStream);");
    			out.println("        " + rangeAsJavaType + "  " + slot.getLocalName() + "Array = (" + rangeAsJavaType + " )" + slot.getLocalName() + "ObjStream.readObject();");
    			out.println("        " + slot.getLocalName() + "ObjStream.close();");
    			out.println("        castInstance.set" + slotNameLeadingCap() +  "(" + slot.getLocalName() + "Array);");
    			out.println("      }");
    			out.println("    } catch (IOException ioe) {");
    			out.println("      logWriter.error(\"failure parsing float array from DB\", ioe);");
    			out.println("    } catch (ClassNotFoundException cce) {");
    			out.println("      logWriter.error(\"failure parsing float array from DB\", cce);");
    			out.println("    }");   			
    		}
    	}	 
    }
  }
  
  /**
   * Emits code that fills the DB-side field from the Java object named "a" plus the class's local
   * name, for example aOrder. Functional slots copy through the getter or a wrapper, and flattened
   * slots use the array wrapper or the string join. Other non-functional slots use
   * NonFunctionalRefSlotWrapper even when the range is primitive, and inverse-functional slots
   * that are not flattened emit nothing.
   */
  public void writeJavaDBConverter(Resource classResource, PrintStream out){
    if (isFunctional()) {
      if (isRefSlot()){
        FunctionalRefSlotWrapper.writeJavaDBConverter(out, this, classResource);
      } else if (isJSONObjectSlot()) {
    	  JSONSlotWrapper.writeJavaDBConverter(out, this, classResource);
      } else {
        out.println("    " + getJavaName() +" = a" + classResource.getLocalName() + ".get" + slotNameLeadingCap() + "();");
      }
    } else if (isFlattenedNonFunctional && isRefSlot()) {
      NonFunctionalRefArrayWrapper.writeJavaDBConverter(out, this, classResource);
    } else if (isFlattenedNonFunctional && !isRefSlot() && rangeAsJavaType.equalsIgnoreCase("String []")) {
      writeStringArrayJoin(classResource, out);
    } else if (!isInverseFunctional()) {
      NonFunctionalRefSlotWrapper.writeJavaDBConverter(out, this, classResource);
    } 
  }
  
  
  /**
   * Follows the same routing as writeJavaDBConverter but does nothing for unstored slots. A
   * flattened slot reaches the array wrapper whenever its type is not exactly "String []",
   * including a primitive such as "int"; only flattened string arrays use the join.
   */
  public void writeUpdateJavaDBConverter(Resource classResource, PrintStream out){
	  if (!isStored()) return;
    if (isFunctional()) {
      if (isRefSlot()){    
        FunctionalRefSlotWrapper.writeUpdateJavaDBConverter(out, this, classResource);
      } else if (isJSONObjectSlot()) {
    	  JSONSlotWrapper.writeUpdateJavaDBConverter(out, this, classResource);
      } else {
        out.println("    " + getJavaName() +" = a" + classResource.getLocalName() + ".get" + slotNameLeadingCap() + "();");
      }
    } else if (isFlattenedNonFunctional && ! rangeAsJavaType.equals("String []")) {
      NonFunctionalRefArrayWrapper.writeUpdateJavaDBConverter(out, this, classResource);
    } else {
      if ((isFlattenedNonFunctional &&  !isRefSlot()) && rangeAsJavaType.equalsIgnoreCase("String []")) {
        writeStringArrayJoin(classResource, out);
      } else if (!isInverseFunctional()) {
        NonFunctionalRefSlotWrapper.writeUpdateJavaDBConverter(out, this, classResource);
      } 
    }
  }
  
  /** emits the join of a flattened string array into its DB field, for insert and update alike */
  private void writeStringArrayJoin(Resource classResource, PrintStream out) {
    // The generated loop appends a comma after each item and then drops the last one, so {"a","b"}
    // gives "a,b," and then "a,b"; an empty array leaves the empty string.
    out.println("     String temp = \"\";");
    out.println("     for (String item: a" + classResource.getLocalName() + ".get" + slotNameLeadingCap() + "()) {");
    out.println("        temp+=item+\",\";");
    out.println("     }");
    out.println("     if (temp.length() > 0) {");
    out.println("       temp = temp.substring(0,temp.length()-1); // strip trailing comma");
    out.println("      }");
    out.println("     " + getJavaName() + " = temp;");
  }

  /**
   * recurse is forwarded only to the functional and plain non-functional reference wrappers.
   * Functional primitives are put under their Java name. Non-functional primitive arrays are
   * copied into a JSONArray, and the key is skipped when the getter returns null.
   */
  public void writeJavaJSONConverter(Resource classResource, PrintStream out, boolean recurse){
    if (isFunctional()) {
      if (isRefSlot()){
        FunctionalRefSlotWrapper.writeJavaJSONConverter(out, this, classResource, recurse);
      } else if (isJSONObjectSlot()) {
    	  JSONSlotWrapper.writeJavaJSONConverter(out, this, classResource);
      } else {
        out.println("      jsonObj.put(\"" + getJavaName() + "\", " + "get" + slotNameLeadingCap() + "());");
      }
    } else if (isRefSlot()) {
      if (isFlattenedNonFunctional) {
        NonFunctionalRefArrayWrapper.writeJavaJSONConverter(out, this, classResource);
      } else {
        NonFunctionalRefSlotWrapper.writeJavaJSONConverter(out, this, classResource, recurse);
      }
    } else {
      out.println("      if (get" + slotNameLeadingCap() + "() != null) {");
      out.println("        JSONArray " + getJavaName() + "Array = new JSONArray();");
      // getRangeAsJSONType gives the array type here, for example "int []"; removing "[]" leaves
      // "int " as the loop's element type.
      out.println("        for (" + getRangeAsJSONType().replace("[]", "") + " item : get" + slotNameLeadingCap() + "()) {");
      out.println("          " + getJavaName() + "Array.put(item);");
      out.println("        }");
      out.println("        jsonObj.put(\"" + getJavaName() +"\", "+ getJavaName() + "Array);");
      out.println("      }");
    }   
  }

  /**
   * The id slot is never read back from JSON, and a key that is missing or holds JSON null leaves
   * the field unchanged.
   */
  public void writeJavaFromJSONUpdater(Resource classResource, PrintStream out) {
    if (isFunctional()) {
      if (isRefSlot()){
        FunctionalRefSlotWrapper.writeJavaFromJSONUpdater(out, this, classResource);
      } else if (isJSONObjectSlot()) {    	  
    	  JSONSlotWrapper.writeJavaFromJSONUpdater(out, this, classResource);
      } else if (!getJavaName().equalsIgnoreCase("id")) {
        out.println("      if (!jsonObj.isNull(\"" + getJavaName() + "\")) {");
        // Both date and dateTime map to the Java type Date and the JSON type String, so the
        // generated code calls optString and passes the text to the Date constructor.
        if (getRangeAsJavaType().equalsIgnoreCase("date")) {
          out.println("        set" + slotNameLeadingCap() + "(new Date(jsonObj.opt" + getRangeAsJSONType() + "(\"" + getJavaName() + "\")));");      
        } else {
          // getRangeAsJSONType supplies the capitalised suffix, so an int slot yields optInt and a
          // float or double slot yields optDouble.
          out.println("        set" + slotNameLeadingCap() + "(jsonObj.opt" + getRangeAsJSONType() + "(\"" + getJavaName() + "\"));");
        }
        out.println("      }");
      }
    } else if (isRefSlot()) {
      if (isFlattenedNonFunctional) {
        NonFunctionalRefArrayWrapper.writeJavaFromJSONUpdater(out, this, classResource);
      } else {
        NonFunctionalRefSlotWrapper.writeJavaFromJSONUpdater(out, this, classResource);
      }
    } else {
      // Derives the element type and the JSONArray getter suffix from the Java array type, so
      // "double []" gives "double" and getDouble(i); the array is replaced only when the key holds
      // a JSONArray.
      String range = getRangeAsJavaType().replace("[]", "").trim();
      String upperCaseRange = range.substring(0,1).toUpperCase()+range.substring(1);
        out.println("      JSONArray " + getJavaName() + "Array = jsonObj.optJSONArray(\"" + getJavaName() + "\");");
        out.println("      if (" + getJavaName() + "Array != null) {");
        out.println("        " + range + "[] a" + slotNameLeadingCap() + " = new " + range + "[" + getJavaName() + "Array.length()];");
        out.println("        for (int i = 0; i < " + getJavaName() + "Array.length(); i++) {");
        out.println("          a" + slotNameLeadingCap() + "[i] = " + getJavaName() + "Array.get" + upperCaseRange + "(i);");
        out.println("        }");
        out.println("        set" + slotNameLeadingCap() + "(a" + slotNameLeadingCap() + ");");
        out.println("      }");
      }
  }


  /**
   * Non-functional reference slots use the link-row setter only when they are stored and not
   * flattened; unstored or flattened ones use the array wrapper's setter.
   */
  public void writeSetter(Resource classResource, boolean cachedP, PrintStream out) {
        if (isRefSlot()) {
          if (isFunctional()) {
            FunctionalRefSlotWrapper.writeSetter(out, this, classResource);
          } else {
            if (isStored() && !isFlattenedNonFunctional) { 
              NonFunctionalRefSlotWrapper.writeSetter(out, this, classResource);
            } else {
              NonFunctionalRefArrayWrapper.writeSetter(out, this, classResource);
            }
          }
        } else if (isJSONObjectSlot()) {
        	JSONSlotWrapper.writeSetter(out, this, classResource);
        } else {
            out.println("  public void set"+ slotNameLeadingCap()+ " (" + rangeAsJavaType + " a_" + slot.getLocalName() + ") {");
            // For a primitive slot named id, the generated setter ignores negative values, so -1
            // leaves the id untouched. When cachedP is set, it also registers the instance with
            // its class's Manager cache each time an id is accepted.
            if (slot.getLocalName().equals("id")) {
              out.println("      if (a_" + slot.getLocalName()+" > -1) {");
              out.println("        " + slot.getLocalName() +" = a_" + slot.getLocalName()+";");
              if (cachedP){out.println("        " + classResource.getLocalName() + "Manager.getInstance().putInCache(this);");}
              out.println("      }");  
            } else {
              out.println("    " + slot.getLocalName() +" = a_" + slot.getLocalName()+";");
            }
            out.println("  }");
        }
  }

  /**
   * Always prints the id column without a leading comma and returns true so the next column starts
   * with one; leadWComma is not read.
   */
  public static boolean writeDBSchemaIdDeclaration(PrintStream out, boolean leadWComma) {
    out.print("  id VARCHAR(255)");
    return true;
  }
  /**
   * Non-flattened, non-functional reference slots get no column and return false. Otherwise the
   * column is printed, preceded by a comma when leadWComma is set, and true tells the caller a
   * column was written.
   */
  public boolean writeDBSchemaDeclaration(PrintStream out, boolean leadWComma) {
    if(!isFunctional && isRefSlot() && !isFlattenedNonFunctional) return false;
    if (leadWComma) out.println(",");
    out.print("  "+slot.getLocalName()+" "+ RangeAsDBSchemaType);
    return true;
  }
  
  /**
   * Both branches print the same DB-side field; the result only reports whether the slot is flat,
   * meaning functional or flattened.
   */
  public boolean writeDBDeclaration(PrintStream out) {
    if(!isFunctional && !isFlattenedNonFunctional) {
      out.println("  "+rangeAsDBJavaType+" "+slot.getLocalName()+";"); // database
      return false;
    } else {
      out.println("  "+rangeAsDBJavaType+" "+slot.getLocalName()+";"); // database
      return true;

    }
  }
  
  public void writeDBGetter(PrintStream out) {
    // Only flat slots
      if (isFunctional || isFlattenedNonFunctional) {
          out.println("  public "+rangeAsDBJavaType+" get"+slotNameLeadingCap()+"() {");
          out.println("    return "+slot.getLocalName()+";"); // database getX
          out.println("  }");
      }
  }
  
  public void writeDBSetter(PrintStream out) {
    // Only flat slots
    if (isFunctional || !isRefSlot() || isFlattenedNonFunctional) {
      // The condition also admits every non-reference slot, so a non-functional primitive slot
      // gets this setter even though writeDBGetter prints no getter for it.
      out.println("  public void set"+slotNameLeadingCap()+" ("+rangeAsDBJavaType+" a_"+slot.getLocalName()+") {");
      out.println("    "+slot.getLocalName()+" = a_"+slot.getLocalName()+";");  // database set
      out.println("  }");
    }
  }

  /**
   * Only functional reference slots get an index, on their int key column.
   */
  public boolean writeDBForeignKeyIndecies(PrintStream out, boolean commaLeading) {
    // Returns true only when the index line was printed, so the caller can start the next entry
    // with a comma.
    if (isFunctional && workspace.getJavaClasses().contains(range)) {
      if (commaLeading) out.println(",");
      out.print("   INDEX(" + slot.getLocalName() + ")");
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * The referenced table is the range class name in upper case, so range Customer gives REFERENCES
   * CUSTOMER(id); deleting the referenced row also deletes this row.
   */
  public void writeDBForeignKeys(String tableName, PrintStream out) {
    if (isFunctional && workspace.getJavaClasses().contains(range)) {
      out.println("ALTER TABLE " + tableName + " ADD ");
      out.println("  FOREIGN KEY ("+ slot.getLocalName() + ") REFERENCES " + rangeAsJavaType.toUpperCase() + "(id) ON DELETE CASCADE;");
    }
  }
  
/**
 * This is one place we can beautify.
 */
  public String getRangeAsJavaType() {
    // Reference ranges use the class's local name in both branches. Primitives use the array
    // mapping only when the slot is neither functional nor flattened, so a non-functional int
    // gives "int []" but a flattened int gives "int".
    if (!isFunctional && !isFlattenedNonFunctional) {
      if (workspace.getJavaClasses().contains(range)) {
        return ((Resource) range).getLocalName();
      } else {
        return transformPrimArrayRangeToJava(range);
      }
    } else {
      if (workspace.getJavaClasses().contains(range)) {
        return ((Resource) range).getLocalName();
      } else {
        return transformPrimRangeToJava(range);
      }
    }
  }
  
  /**
   * Mirrors getRangeAsJavaType except that flat primitive slots use capitalised names that the
   * generated opt calls append, for example "Int" instead of "int".
   */
  public String getRangeAsJSONType() {
    if (!isFunctional && !isFlattenedNonFunctional) {
      if (workspace.getJavaClasses().contains(range)) {
        return ((Resource) range).getLocalName();
      } else {
        return transformPrimArrayRangeToJava(range);
      }
    } else {
      if (workspace.getJavaClasses().contains(range)) {
        return ((Resource) range).getLocalName();
      } else {
        return transformPrimRangeToJSON(range);
      }
    }
  }

  public String getRangeAsDBSchemaType() {
    // Checked in this order so that a flattened or JSON slot becomes TEXT before the functional
    // test; a functional reference gets an int column.
    if (isFlattenedNonFunctional || isJSONObjectSlot) {
      return "TEXT";
    } else {
      if (isFunctional) {
        if (isRefSlot()) {
          return "int";
        } else {
          return transformPrimRangeToDBSchemaType(range);
        }
      } else {
        return transformPrimArrayRangeToDBSchemaType(range);
       }
    }
  }
  
  /**
   * On the DB side, functional references are held as an int key, and every non-functional
   * reference or flattened slot is held as a String.
   */
  public String getRangeAsDBJavaType() {
    if (isFunctional) {
    	if (workspace.getJavaClasses().contains(range)) {
    		return "int";
    	} else {
    		return transformPrimRangeToJava(range);
    	}
    } else {
        if (workspace.getJavaClasses().contains(range) && !isFlattenedNonFunctional()) {
          return "String"; // link rows hold "<Class>:<id>"
        } else if (isFlattenedNonFunctional()) {
        	return "String";
        } else {
        	return transformPrimArrayRangeToDBJavaType(range);
        }
    }
  }
  
  
  /**
   * When the domain is a generated class, the caller's classResource supplies the name; otherwise
   * the slot's range, not its domain, is mapped.
   */
  public String getDomainAsJavaType(Resource classResource) {
      if (workspace.getJavaClasses().contains(domain)) {
        return classResource.getLocalName();
      } else {
        return transformPrimRangeToJava(range);
      }
  }
  
  /**
   * Class domains become a required VARCHAR(255) column; other domains go through the primitive
   * schema mapping.
   */
  public String getDomainAsDBSchemaType() {
    if (workspace.getJavaClasses().contains(domain)) {
        return "\tVARCHAR(255)  NOT NULL"; // This could represent a "many side" or functional slot of a null class.
    } else {
        return transformPrimRangeToDBSchemaType(domain);
      }
  }

  public String getDomainAsDBJavaType() {
    if (workspace.getJavaClasses().contains(domain)) {
      return "String";
    } else {
      return transformPrimRangeToJava(domain);
    }
  }  
/**
 * This is one place we can beautify.
 */
  protected String transformPrimRangeToDBSchemaType(RDFNode range) {
    // Takes the text after the first '#' (or the whole string when there is none, since indexOf
    // returns -1) and removes every "Domain", so "#intDomain" gives "int" and then INTEGER. long
    // is not listed, so it is logged and falls back to VARCHAR(255).
    String rangeString = range.toString();
    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
    rangeType = rangeType.replace("Domain", ""); 
    if (rangeType.equalsIgnoreCase("string")) {
      return "TEXT";
    } else if (rangeType.equalsIgnoreCase("int")) {
      return "INTEGER";
    } else if (rangeType.equalsIgnoreCase("float")||rangeType.equalsIgnoreCase("double")) {
      return "FLOAT";
    } else if (rangeType.equalsIgnoreCase("boolean")) {
      return "BOOLEAN";
    } else if (rangeType.equalsIgnoreCase("date")) {
      return "DATE";
    } else if (rangeType.equalsIgnoreCase("dateTime")) {
      return "DATETIME";
    } else {
      logWriter.error("unknown prim type " + rangeType + ", did you mean to generate this as a Java class & DB table? Using " + "VARCHAR(255)");
      return "VARCHAR(255)";
    }
  }
  
  /**
   * Every non-functional primitive except the date types is held as a String on the DB side,
   * matching the TEXT columns from transformPrimArrayRangeToDBSchemaType; double is not listed and
   * takes the logged String fallback.
   */
  protected String transformPrimArrayRangeToDBJavaType(RDFNode range) {
    String rangeString = range.toString();
    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
    rangeType = rangeType.replace("Domain", "");
    if (rangeType.equalsIgnoreCase("string")) {
      return "String";
    } else if (rangeType.equalsIgnoreCase("int")) {
      return "String";
    } else if (rangeType.equalsIgnoreCase("float")) {
      return "String";
    } else if (rangeType.equalsIgnoreCase("boolean")) {
      return "String";
    } else if (rangeType.equalsIgnoreCase("date")) {
      return "Date"; // TODO Is this a BLOB or String?
    } else if (rangeType.equalsIgnoreCase("dateTime")) {
      return "Date"; // TODO Is this a BLOB or String?
    } else {
      logWriter.error("unknown prim type " + rangeType + ", did you mean to generate this as a Java class & DB table? Using String");
      return "String";  // This can be anything
    }
  }

  /**
   * The four scalar types share TEXT, while date and dateTime keep their own column types.
   */
  protected String transformPrimArrayRangeToDBSchemaType(RDFNode range) {
    String rangeString = range.toString();
    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
    rangeType = rangeType.replace("Domain", "");
    if (rangeType.equalsIgnoreCase("string")) {
      return "TEXT";
    } else if (rangeType.equalsIgnoreCase("int")) {
      return "TEXT";
    } else if (rangeType.equalsIgnoreCase("float")) {
      return "TEXT";
    } else if (rangeType.equalsIgnoreCase("boolean")) {
      return "TEXT";
    } else if (rangeType.equalsIgnoreCase("date")) {
      return "DATE"; // TODO Is this a BLOB or String?
    } else if (rangeType.equalsIgnoreCase("dateTime")) {
      return "DATETIME"; // TODO Is this a BLOB or String?
    } else {
      logWriter.error("unknown prim type " + rangeType + ", did you mean to generate this as a Java class & DB table? Using " + "VARCHAR(255)");
      return "VARCHAR(255)";  // This can be anything
    }
  }
  
  /**
   * This is one place we can beautify.
   */
    protected String transformPrimRangeToJava(RDFNode range) {
      // Only string depends on the slot's flags, becoming "String []" for a flattened slot. float
      // and double both become double, and unlisted names such as a class name are returned
      // unchanged.
      String rangeString = range.toString();
      String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
      rangeType = rangeType.replace("Domain", "");
      if (rangeType.equalsIgnoreCase("string")) {
            if (isFlattenedNonFunctional) {
            	return "String []";
            } else {
            	return "String";
            }
        } else if (rangeType.equalsIgnoreCase("int")) {
            return "int";
        }else if (rangeType.equalsIgnoreCase("long")) {
          return "long";
        } else if (rangeType.equalsIgnoreCase("float") || rangeType.equalsIgnoreCase("double")) {
            return "double";
        } else if (rangeType.equalsIgnoreCase("boolean")) {
            return "boolean";
        } else if (rangeType.equalsIgnoreCase("date")) {
            return "Date";
        } else if (rangeType.equalsIgnoreCase("dateTime")) {
            return "Date";		
        } else {
          return rangeType;
        }
    }
    
    /**
     * Yields the suffix used by the generated opt and get calls, for example optInt; dates become
     * String because they are carried as text.
     */
    protected String transformPrimRangeToJSON(RDFNode range) {
        String rangeString = range.toString();
        String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
        rangeType = rangeType.replace("Domain", "");
        if (rangeType.equalsIgnoreCase("string")) {
              return "String";
          } else if (rangeType.equalsIgnoreCase("int")) {
              return "Int";
          }else if (rangeType.equalsIgnoreCase("long")) {
            return "Long";
          } else if (rangeType.equalsIgnoreCase("float")) {
            return "Double";
          } else if (rangeType.equalsIgnoreCase("double")) {
              return "Double";
          } else if (rangeType.equalsIgnoreCase("boolean")) {
              return "Boolean";
          } else if (rangeType.equalsIgnoreCase("date")) {
              return "String";
          } else if (rangeType.equalsIgnoreCase("dateTime")) {
              return "String";		
          } else {
            return rangeType;
          }
      }

    /**
     * Array counterpart of transformPrimRangeToJava, with a space before the brackets that callers
     * remove with replace("[]", "") and trim; long is not listed and passes through unchanged.
     */
    protected String transformPrimArrayRangeToJava(RDFNode range) {
      String rangeString = range.toString();
      String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
      rangeType = rangeType.replace("Domain", "");
      if (rangeType.equalsIgnoreCase("string")) {
            return "String []";
        } else if (rangeType.equalsIgnoreCase("int")) {
            return "int []";
        } else if (rangeType.equalsIgnoreCase("float")) {
            return "double []";
        } else if (rangeType.equalsIgnoreCase("double")) {
          return "double []";
        } else if (rangeType.equalsIgnoreCase("boolean")) {
            return "boolean []";
        } else if (rangeType.equalsIgnoreCase("date")) {
            return "Date []";
        } else if (rangeType.equalsIgnoreCase("dateTime")) {
            return "Date []";		
        } else {
          return rangeType;
        }
    }

  /**
   * Upper-cases only the first character, so "items" gives "Items"; an empty local name would make
   * substring(0,1) throw.
   */
  public String slotNameLeadingCap() {
    String name = slot.getLocalName();
    return name.substring(0,1).toUpperCase()+name.substring(1);
  }
  
  /**
   * Joins the class and slot names and upper-cases the result, so class Order with slot items
   * gives ORDERITEMS; mapJavaClassName keeps the case and gives OrderItems.
   */
  public String mapTableName(Resource classResource) {
    return (classResource.getLocalName()+slotNameLeadingCap()).toUpperCase();
  }
  
  public String mapJavaClassName(Resource classResource) {
    return classResource.getLocalName()+slotNameLeadingCap();
  }

  
  /**
   * Any unlisted range, including a class, becomes ClassValue; "datetime" matches dateTime because
   * the comparison ignores case.
   */
  protected String transformPrimRangeToQuery(RDFNode range) {
    String rangeString = range.toString();
    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
    rangeType = rangeType.replace("Domain", "");
    if (rangeType.equalsIgnoreCase("string")) {
      return "StringValue";
    } else if (rangeType.equalsIgnoreCase("int")) {
      return "IntValue";
    } else if (rangeType.equalsIgnoreCase("float")) {
      return "FloatValue";
    } else if (rangeType.equalsIgnoreCase("boolean")) {
      return "BooleanValue";
    } else if (rangeType.equalsIgnoreCase("date")) {
      return "DateValue";
    } else if (rangeType.equalsIgnoreCase("datetime")) {
      return "DateValue";
    } else {
      return "ClassValue";
    }
  }
  
  
  /**
   * Returns Java source text for a default value; unlisted ranges give the literal text null, and
   * the date defaults take the time at which the generated code runs.
   */
  protected String transformPrimRangeToDefaultValue(RDFNode range) {
	    String rangeString = range.toString();
	    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
	    rangeType = rangeType.replace("Domain", "");
	    if (rangeType.equalsIgnoreCase("string")) {
	      return "StringValue.makeValue(\"\")";
	    } else if (rangeType.equalsIgnoreCase("int")) {
	      return "IntValue.makeValue(0)";
	    } else if (rangeType.equalsIgnoreCase("float")) {
	      return "FloatValue.makeValue(0.0)";
	    } else if (rangeType.equalsIgnoreCase("boolean")) {
	      return "BooleanValue.makeValue(false)";
	    } else if (rangeType.equalsIgnoreCase("date")) {
	      return "DateValue.makeValue(new Date())";
	    } else if (rangeType.equalsIgnoreCase("datetime")) {
	      return "DateValue.makeValue(new Date())";
	    } else {
	      return "null";
	    }
	  }
  
  
  /**
   * Same as transformPrimRangeToQuery except that a float array maps to StringValue.
   */
  protected String transformPrimArrayRangeToQuery(RDFNode range) {
    String rangeString = range.toString();
    String rangeType = rangeString.substring(rangeString.indexOf('#')+1);
    rangeType = rangeType.replace("Domain", "");
    if (rangeType.equalsIgnoreCase("string")) {
      return "StringValue";
    } else if (rangeType.equalsIgnoreCase("int")) {
      return "IntValue";
    } else if (rangeType.equalsIgnoreCase("float")) {
      return "StringValue";
    } else if (rangeType.equalsIgnoreCase("boolean")) {
      return "BooleanValue";
    } else if (rangeType.equalsIgnoreCase("date")) {
      return "DateValue";
    } else if (rangeType.equalsIgnoreCase("datetime")) {
      return "DateValue";
    } else {
      return "ClassValue"; // An array of objects ...?
    }
  }
}
