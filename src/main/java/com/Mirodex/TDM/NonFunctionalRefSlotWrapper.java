package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Contains a soft reference to a list of some other class.
 * 
 */
public class NonFunctionalRefSlotWrapper<T extends DomainConcept> extends RefSlotWrapper {
  /**
   * A handy local logger for this class.
   */
  private static final Logger logWriter = 
    Logger.getLogger(NonFunctionalRefSlotWrapper.class.getName());
  
  /**
   * Holds the true value of the slot wrapper if it's a stub.
   */
  private List<T> value;
  
  /**
   * Get the value of the slot wrapper.
   * @return the value
   */
  public List<T> getValue() {
    return value;
  }

  /**
   * Force the value of the wrapper to change.
   * @param newValue The new value to set.
   */
  public void setValue(List<T> newValue) {
    value = newValue;
  }
  
  public static File generateSlotManagerFile(String packageName, File destDirectory,
      Slot slot, Resource classResource) {    
    try {
      // The generated file is named after the mapped class with a "Manager.java" suffix in
      // destDirectory; an existing file of that name is overwritten.
      File classFile = new File(destDirectory, slot.mapJavaClassName(classResource) +"Manager.java");
      PrintStream mapClassStream = new PrintStream(classFile);
      mapClassStream.println("package "+packageName+";");
      mapClassStream.println();
      mapClassStream.println("import com.Mirodex.TDM.*;");
      mapClassStream.println("import java.util.Map;");
      mapClassStream.println();
      mapClassStream.println(" /** Written by "+
                             NonFunctionalRefSlotWrapper.class.getSimpleName()+
                             " **/");
      mapClassStream.println();
      mapClassStream.println("public class "+slot.mapJavaClassName(classResource)+"Manager"+
                             " extends DomainConceptManager<"+slot.getRangeAsJavaType()+"> {");
      mapClassStream.println();
      // The generated manager is a singleton held in a static field and reached through
      // getInstance.
      mapClassStream.println("  protected static final "
                              +slot.mapJavaClassName(classResource)+"Manager"+" instance = new "
                              +slot.mapJavaClassName(classResource)+"Manager"+"();");
      mapClassStream.println("  protected final Map<String, "+slot.getRangeAsJavaType()+"> localCache = null;");
      mapClassStream.println();
      mapClassStream.println(
          "  "+slot.mapJavaClassName(classResource)+"Manager"+"() {");
      mapClassStream.println("    super();");
      // managedClass is set after super(), so the parent constructor does not see it.
      mapClassStream.println("    managedClass ="+
                             " "+slot.mapJavaClassName(classResource)+".class;");
      mapClassStream.println("  }");      
      mapClassStream.println();  
      mapClassStream.println("  public static "+slot.mapJavaClassName(classResource)+"Manager"
                             +" getInstance() {");
      mapClassStream.println("    return instance;");
      mapClassStream.println("  }");
      mapClassStream.println();      
      mapClassStream.println("}");
      // The stream is closed only on the success path; println does not throw, so errors while
      // writing show only through the stream's error flag.
      mapClassStream.close();
      return classFile;
    } catch (FileNotFoundException e) {
      // When the file cannot be created, null is returned after logging, so callers must check for
      // null.
      logWriter.error("Unable to create file for DB"+
                      slot.mapJavaClassName(classResource));
      return null;
    }
  }  
  
  /**
   * Writes out the declaration of the slot as a private variable using the
   * internal Java type already specified.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   */
  public static void 
    writeDeclaration(PrintStream out, Slot slot) {
    // Stored slots are wrapped so their contents can be loaded lazily; unstored slots are held as
    // a plain ArrayList.
    if (slot.isStored()) {
      out.println("  private NonFunctionalRefSlotWrapper<"+slot.rangeAsJavaType+
        "> "+slot.getJavaName()+" = " +
        "new NonFunctionalRefSlotWrapper<"+slot.rangeAsJavaType+">();");
    } else {
      out.println("  private ArrayList<"+slot.rangeAsJavaType+"> "+slot.getJavaName()+
        " = new ArrayList<"+slot.rangeAsJavaType+">();");
    }
  }
  
  /**
   * Writes out the construction of the slot. This will be either a new 
   * slot wrapper value (if the entry is stored) or a new ArrayList (if not)
   * @param out The PrintStream to write to
   * @param slot The slot to output
   */
  public static void 
    writeConstructor(PrintStream out, Slot slot) {
    if (slot.isStored()) {
      // In the emitted constructor the wrapper starts as a stub exactly when the object was loaded
      // from the database, so the first get, add1 or remove1 fetches the list; a fresh object is
      // not a stub and starts with an empty list.
      out.println("    "+slot.getJavaName()+".setStub(fromDB);");
      out.println("    "+slot.getJavaName()+
          ".setValue(new ArrayList<"+slot.rangeAsJavaType+">(0));");
    } else {
      out.println("    "+slot.getJavaName()+"= new ArrayList<"+
        slot.rangeAsJavaType+">(0);");
    }
  }

  /**
   * Unused at this point.
   * 
   * @param out The IO stream to write to.
   * @param slot The slot being written.
   */
  public static void writeDBJavaConverter(PrintStream out, Slot slot) {
  }
  
  /**
   * Writes out a conversion from the Java object used to store the slot 
   * in a non-functional slot wrapper to the Hibernate-persisted data.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   */
  public static void 
    writeJavaDBConverter(PrintStream out, Slot slot, 
                         Resource classResource) {
    // Unstored slots have no persisted form, so no conversion code is emitted for them.
    if (!slot.isStored()) {
      return;
    }
    if (slot.isRefSlot()) {
      // For a reference slot each non-null element becomes a DB link row whose two ends are
      // written as "ClassName:id"; null elements are logged and skipped rather than stored.
      out.println("      for ("+slot.getRangeAsJavaType()+
                      " a"+slot.getRangeAsJavaType()+" : "+
                     "a"+classResource.getLocalName()+".get"+slot.slotNameLeadingCap()+"()"+
                     ") {");
      out.println("        if (a"+slot.getRangeAsJavaType()+" != null) {");
      out.println("          DB"+slot.mapJavaClassName(classResource)+" a"+slot.mapJavaClassName(classResource)+
                  " = new DB"+slot.mapJavaClassName(classResource)+"();");
      out.println("          a"+slot.mapJavaClassName(classResource)+".set"+classResource.getLocalName()+
                     "(a"+classResource.getLocalName()+".getJavaClassName()"+"+\":\"+a"+classResource.getLocalName()+".getId());");
      out.println("          a"+slot.mapJavaClassName(classResource)+".set"+slot.getRangeAsJavaType()+
                     "(a"+slot.getRangeAsJavaType()+".getJavaClassName()"+"+\":\"+a"+slot.getRangeAsJavaType()+".getId());");
      out.println("          result.add(a"+slot.mapJavaClassName(classResource)+");");
      out.println("        } else {");
      out.println("          logWriter.error(\"Null set item in "+slot.slotNameLeadingCap()+
                                       " for "+classResource.getLocalName()+" \""+
                                         "+a"+classResource.getLocalName()+
                                       ".getId() );");
      out.println("        }");
      out.println("      }");
    } else {
      // A non-reference slot is written as one value: the Java object is serialized with
      // ObjectOutputStream and hex-encoded into the slot's field, which needs the value to be
      // Serializable.
      String tmpVarname = "a"+slot.slotNameLeadingCap();
      out.println("      try {");
      out.println("        ByteArrayOutputStream "+tmpVarname+"ByteStream = new ByteArrayOutputStream();");
      out.println("        "+slot.getRangeAsJavaType()+" "+
        tmpVarname+" = a"+classResource.getLocalName()+".get"+slot.slotNameLeadingCap()+"();");
      out.println("        ObjectOutputStream "+
        tmpVarname+"ObjStream = new ObjectOutputStream ("+tmpVarname+"ByteStream);");
      out.println("        "+tmpVarname+"ObjStream.writeObject("+tmpVarname+");");
      out.println("        "+tmpVarname+"ObjStream.close();");
      out.println("        "+slot.getJavaName()+" = Hex.encode("+
        tmpVarname+"ByteStream.toByteArray());");
      // A marshalling failure is only logged; the DB field then keeps its previous value.
      out.println("      } catch(IOException ioe) {logWriter.error(\"Failure marshalling array to DB type\", ioe);}");
    }    
  }

  /**
   * Writes out the code used to push changes to the Hibernate persisted form
   * of the object.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   */
  public static void 
    writeUpdateJavaDBConverter(PrintStream out, Slot slot, 
                                     Resource classResource) {
    if (slot.isRefSlot()) {
      out.println("      for ("+slot.getRangeAsJavaType()+
                      " a"+slot.getRangeAsJavaType()+" : "+
                     "a"+classResource.getLocalName()+".get"+slot.slotNameLeadingCap()+"()"+
                     ") {");
      // As in the insert converter both ends are written as "ClassName:id" and null elements are
      // skipped.
      out.println("        if (a"+slot.getRangeAsJavaType()+" == null) continue;");
      out.println("        DB"+slot.mapJavaClassName(classResource)+" a"+slot.mapJavaClassName(classResource)+
                  " = new DB"+slot.mapJavaClassName(classResource)+"();");
      out.println("        a"+slot.mapJavaClassName(classResource)+".set"+classResource.getLocalName()+
                     "(a"+classResource.getLocalName()+".getJavaClassName()"+"+\":\"+a"+classResource.getLocalName()+".getId());");
      out.println("        a"+slot.mapJavaClassName(classResource)+".set"+slot.getRangeAsJavaType()+
                     "(a"+slot.getRangeAsJavaType()+".getJavaClassName()"+"+\":\"+a"+slot.getRangeAsJavaType()+".getId());");
      out.println("        result.add(a"+slot.mapJavaClassName(classResource)+");");
      out.println("      }");
    } else {
      String tmpVarname = "a"+slot.slotNameLeadingCap();
      out.println("      try {");
      out.println("        ByteArrayOutputStream "+tmpVarname+"ByteStream = new ByteArrayOutputStream();");
      out.println("        "+slot.getRangeAsJavaType()+" "+
        tmpVarname+" = a"+classResource.getLocalName()+".get"+slot.slotNameLeadingCap()+"();");
      out.println("        ObjectOutputStream "+
        tmpVarname+"ObjStream = new ObjectOutputStream ("+tmpVarname+"ByteStream);");
      out.println("        "+tmpVarname+"ObjStream.writeObject("+tmpVarname+");");
      out.println("        "+tmpVarname+"ObjStream.close();");
      out.println("        "+slot.getJavaName()+" = Hex.encode("+
        tmpVarname+"ByteStream.toByteArray());");
      out.println("      } catch(IOException ioe) {logWriter.error(\"Failure marshalling array to DB type\", ioe);}");
    }        
  }  
  
  
  /**
   * Writes out a conversion from the Java list stored in the slot 
   * to a JSON array.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   * @param recurse If true, produce recursive read
   */
  public static void 
    writeJavaJSONConverter(PrintStream out, Slot slot, 
                           Resource classResource, boolean recurse) {
    // A null list emits no key at all, which differs from an empty list that emits an empty array.
    out.println("      if (get"+slot.slotNameLeadingCap()+"() != null) {");
    out.println("        JSONArray json"+slot.slotNameLeadingCap()+
                     " = new JSONArray();");
    out.println("        for ("+slot.getRangeAsJavaType()+" row: get"+slot.slotNameLeadingCap()+"()) {");
    if (!recurse) {
    // Without recursion only each element's id is written, so the JSON holds references rather
    // than nested objects.
    out.println("          json"+slot.slotNameLeadingCap()+".put(row.getId());");
    } else {
    // Recursion passes along the emitted code's written variable so each nested object can be
    // written through asJSONTreeAux.
    out.println("          json"+slot.slotNameLeadingCap()+".put(row.asJSONTreeAux(written));");
    }
    out.println("        }");
    out.println("        jsonObj.put(\""+slot.getJavaName()+"\", "+
      "json"+slot.slotNameLeadingCap()+");");
    out.println("      }");
  }
  
  /**
   * Writes out code that rebuilds the slot's list from a JSON array of ids.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   */
  public static void 
    writeJavaFromJSONUpdater(PrintStream out, Slot slot, 
                         Resource classResource) {
    out.println("      JSONArray "+slot.getJavaName()+"Array = jsonObj.optJSONArray(\""+slot.getJavaName()+"\");");
    // A missing or non-array key leaves the current list untouched; only a present array replaces
    // it.
    out.println("      if("+slot.getJavaName()+"Array != null) {");
    out.println("        ArrayList<"+slot.getRangeAsJavaType()+"> "+"aListOf"+
      slot.slotNameLeadingCap()+" = new ArrayList<"+slot.getRangeAsJavaType()+
      ">("+slot.getJavaName()+"Array.length());");
    out.println("        for (int i = 0; i < "+slot.getJavaName()+"Array.length(); i++) {");
    out.println("          int id = "+slot.getJavaName()+"Array.optInt(i);");
    // Entries are kept only when the id is at least zero and the manager lookup passes the check;
    // other entries are dropped without notice, so the new list can be shorter than the array.
    out.println("          if (id > -1 && "+slot.getRangeAsJavaType()+"Manager.getInstance().get(id) != null) {");
    // FIXME What to do if this fails? Throw something? Fall back to some other scheme?
    out.println("            aListOf"+slot.slotNameLeadingCap()+
            ".add("+slot.getRangeAsJavaType()+"Manager.getInstance().get(id));");
    out.println("          }");
    out.println("        }");
    out.println("        set"+slot.slotNameLeadingCap()+"(aListOf"+slot.slotNameLeadingCap()+");");
    out.println("      }");
  }

  
  /**
   * Writes out the getter for the list of other classes held by the slot.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   */
  public static void 
    writeGetter(PrintStream out, Slot slot, Resource classResource) {
    out.println("  public List<"+slot.getRangeAsJavaType()+"> get"+slot.slotNameLeadingCap()+"() {");
    if (slot.isStored()) {
      // A stub is loaded once: the emitted code fills the wrapper through the manager's getAll and
      // clears the stub flag, so later calls reuse the cached list instead of querying again.
      out.println("      if ("+slot.getJavaName()+".isStub()) {");
      out.println("        try {");
      // While the data source is offline the stub flag stays set and the wrapper's current value
      // is returned, so the load is retried on a later call.
      out.println("          if (!" + slot.mapJavaClassName(classResource) + "Manager.getInstance().dataSourceOffline()) {");
      out.println("            Method getter = DB"+slot.mapJavaClassName(classResource)+".class.getMethod(\"get"+
        slot.getRangeAsJavaType()+"\", new Class[0]);");
      out.println("            List<"+slot.getRangeAsJavaType()+"> result = "+slot.mapJavaClassName(classResource)+
        "Manager.getInstance().getAll(getJavaClass(), getter, getId());");
      out.println("            "+slot.getJavaName()+".setValue(result);");
      out.println("            "+slot.getJavaName()+".setStub(false);");
      out.println("          }");
      out.println("        }");
      out.println("        catch (NoSuchMethodException e) {logWriter.error(\"Can't find getter "+
        slot.getRangeAsJavaType()+"\", e);}");
      out.println("      }");
      out.println("      List<"+slot.getRangeAsJavaType()+"> result = "+slot.getJavaName()+".getValue();");
      // A null value is returned as null rather than wrapped, because no view can be made of a
      // missing list.
      out.println("      if (result != null)");
      // The caller receives a read-only view of the cached list; changes must go through the
      // emitted set, add1 and remove1 so the manager update runs.
      out.println("        result = Collections.unmodifiableList(result);");
      out.println("      return result;");
    } else {
      out.println("      return "+slot.getJavaName()+";");
    }
    out.println("  }");
  }

  /**
   * Writes out the setter, which semantically amounts to defining a new list.
   * Hence, its older version is erased. Also writes the add1 and remove1
   * methods for single items.
   * @param out The PrintStream to write to
   * @param slot The slot to output
   * @param classResource the RDF definition of the class being output
   */
  public static void 
    writeSetter(PrintStream out, Slot slot, Resource classResource) {
    out.println("  public void set"+slot.slotNameLeadingCap()+"(List<"+slot.getRangeAsJavaType()+"> "+"new"+
      slot.slotNameLeadingCap()+") {");
    // Setting replaces the whole list and clears the stub flag, so the old stored list is never
    // loaded over the new one.
    out.println("    "+slot.getJavaName()+".setValue(new"+
      slot.slotNameLeadingCap()+");");
    out.println("    "+slot.getJavaName()+".setStub(false);");
    // No update is emitted for inverse-functional slots; the emitted set, add1 and remove1 then
    // change only the in-memory list.
    if (!slot.isInverseFunctional()) {
      out.println("    "+classResource.getLocalName() + "Manager" 
          + ".getInstance().update(this);");
    }
    out.println("  }");
    out.println();
    out.println("  public void add1"+slot.slotNameLeadingCap()+"("+
        slot.getRangeAsJavaType()+
        " new"+slot.slotNameLeadingCap()+") {");
    // The stored list is loaded before adding, or the new item would go into the placeholder list
    // and the persisted members would be lost on the next update.
    out.println("    if ("+slot.getJavaName()+".isStub()) {");
    out.println("        try {");
    out.println("          Method getter = DB"+slot.mapJavaClassName(classResource)+".class.getMethod(\"get"+
                slot.getRangeAsJavaType()+"\", new Class[0]);");
    out.println("          "+slot.getJavaName()+".setValue("+
        slot.mapJavaClassName(classResource)+ "Manager.getInstance().getAll(getJavaClass(), getter, getId()));");
    out.println("        "+slot.getJavaName()+
        ".setStub(false);");
    out.println("       }");
    // If the getter lookup fails the stub flag is left set, and the item is still added to the
    // current value.
    out.println("       catch (NoSuchMethodException e) {logWriter.error(\"Can't find getter "+
        slot.getRangeAsJavaType()+"\", e);}");
    out.println("    }");
    out.println("    "+slot.getJavaName()+".getValue().add(new" +
        slot.slotNameLeadingCap()+
        ");");
    if (!slot.isInverseFunctional()) {
      out.println("    " + classResource.getLocalName() + "Manager" 
          + ".getInstance().update(this);");
    }    
    out.println("  }");
    out.println();    
    out.println("  public void remove1"+slot.slotNameLeadingCap()+"("+
                slot.getRangeAsJavaType()+
                " "+slot.slotNameLeadingCap()+") {");
    // As in add1, the list is loaded first so the removal applies to the persisted members.
    out.println("    if ("+slot.getJavaName()+".isStub()) {");
    out.println("        try {");
    out.println("          Method getter = DB"+slot.mapJavaClassName(classResource)+".class.getMethod(\"get"+
                slot.getRangeAsJavaType()+"\", new Class[0]);");
    out.println("          "+slot.getJavaName()+".setValue("+
        slot.mapJavaClassName(classResource) + "Manager.getInstance().getAll(getJavaClass(), getter, getId()));");
    out.println("          " + slot.getJavaName() + ".setStub(false);");
    out.println("       }");
    out.println("       catch (NoSuchMethodException e) {logWriter.error(\"Can't find getter "+
        slot.getRangeAsJavaType()+"\", e);}");
    out.println("    }");
    out.println("    "+slot.getJavaName()+".getValue().remove("+
                slot.slotNameLeadingCap()+");");
    if (!slot.isInverseFunctional()) {
      out.println("    " + classResource.getLocalName() 
          + "Manager" + ".getInstance().update(this);");      
    }
    out.println("  }");
  }  
}
