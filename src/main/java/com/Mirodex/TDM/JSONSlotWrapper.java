/*
 * Emits Java source text for a slot that holds a JSONObject, printing each generated fragment to
 * the given PrintStream. Each static method writes one piece of a generated class: the field with
 * its raw-text setter and getter, conversions between the database column and the field, JSON
 * export and import, and the public getter and setter. Slot supplies the field name, the
 * capitalised name used in accessor names, and the column name, while the class Resource's local
 * name forms the a<Name> variable the converters read. The emitted text refers to JSONObject,
 * JSONException, logWriter, castInstance and jsonObj, so these names have to be in scope where
 * each fragment is placed.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.PrintStream;

public class JSONSlotWrapper {
  
  /**
   * Prints only a blank line, separating this slot's generated members from whatever is written
   * next.
   */
  public static void writeTrailer(PrintStream fileStream, Slot curSlot) {
    fileStream.println();
  }
  
  public static void writeDeclaration(PrintStream fileStream, Slot curSlot) {
    fileStream.println("  protected JSONObject " + curSlot.getJavaName() + ";");
    fileStream.println();
    // The generated raw setter maps null or empty text to an empty JSONObject and otherwise parses
    // rawVal; for example, {"a":1} gives an object with key a, while bad text is logged and the
    // JSONException is rethrown.
    fileStream.println("  public void set" + curSlot.slotNameLeadingCap() + "RawValueInternal(String rawVal) throws JSONException {");
    fileStream.println("    if (rawVal == null || rawVal.equals(\"\")) {");
    fileStream.println("      " + curSlot.getJavaName() + " = new JSONObject();");
    fileStream.println("    } else try {");
    fileStream.println("      " + curSlot.getJavaName() + " = new JSONObject(rawVal);");
    fileStream.println("    } catch (JSONException e) {");
    fileStream.println("      logWriter.error(\"Error creating JSONObject from raw value \" + rawVal + \" in \" + this);");
    fileStream.println("      throw e;");
    fileStream.println("    }");
    fileStream.println("  }");
    fileStream.println();
    // The generated raw getter returns {} for a null field, or else the object's JSON text run
    // through commons-lang escapeSql, which doubles single quotes.
    fileStream.println("  public String get" + curSlot.slotNameLeadingCap() + "InternalRawValue() {");
    fileStream.println("    if (" + curSlot.getJavaName() + " == null) {");
    fileStream.println("      return \"{}\";");
    fileStream.println("    } else { ");
    fileStream.println("      return org.apache.commons.lang.StringEscapeUtils.escapeSql(" + curSlot.getJavaName() + ".toString());");
    fileStream.println("    }");
    fileStream.println("  }");
  }
  
  /**
   * On load, a column value that fails to parse makes the field be reset through a null raw value,
   * which gives an empty object, and is logged, so the load goes on.
   */
  public static void writeDBJavaConverter(PrintStream fileStream, Slot curSlot) {
    fileStream.println("      try {");
    fileStream.println("        castInstance.set" +  curSlot.slotNameLeadingCap() + "RawValueInternal(" + curSlot.getDBName() + ");");
    fileStream.println("      } catch (JSONException e) {");
    fileStream.println("        try { castInstance.set" + curSlot.slotNameLeadingCap() + "RawValueInternal(null); } catch (JSONException ex) {}");
    fileStream.println("        logWriter.error(\"Error creating JSONObject for \" + castInstance, e);");
    fileStream.println("      }");
  }

  /**
   * Any RuntimeException thrown while reading the raw text from a<Name> is logged with that
   * object's id instead of being propagated.
   */
  public static void writeJavaDBConverter(PrintStream fileStream, Slot curSlot, Resource curClassResource) {
    fileStream.println("    try {");
    fileStream.println("      a" + curClassResource.getLocalName() + ".get" + curSlot.slotNameLeadingCap() + "();");
    fileStream.println("      set" + curSlot.slotNameLeadingCap() + "(a" + curClassResource.getLocalName() + ".get" + curSlot.slotNameLeadingCap() + "InternalRawValue());");
    fileStream.println("    } catch (RuntimeException e) {");
    fileStream.println("      logWriter.error(\"Error updating item for persistence: \" + a" + curClassResource.getLocalName() + ".getId(), e);");
    fileStream.println("    }");
  }

  /**
   * Emits the same raw-text copy as writeJavaDBConverter, but without a try/catch around it.
   */
  public static void writeUpdateJavaDBConverter(PrintStream javaStream, Slot curSlot, Resource curClassResource) {
    javaStream.println("  set" + curSlot.slotNameLeadingCap() + "(a" + curClassResource.getLocalName() + ".get" + curSlot.slotNameLeadingCap() + "InternalRawValue());");
  }
  
  public static void writeJavaJSONConverter(PrintStream fileStream, Slot curSlot, Resource curClassResource) {
    // The key is left out of jsonObj when the getter returns null.
    fileStream.println("      if (get" + curSlot.slotNameLeadingCap() + "() != null) {");
    fileStream.println("        jsonObj.put(\"" + curSlot.getJavaName() + "\", get" + curSlot.slotNameLeadingCap() + "());");
    fileStream.println("      }");
  }
  
  public static void writeJavaFromJSONUpdater(PrintStream fileStream, Slot curSlot, Resource curClassResource) {
    // The field is read only if the key is present and not null; a value that is not a JSON object
    // is logged and the field is left unchanged.
    fileStream.println("      if (!jsonObj.isNull(\"" + curSlot.getJavaName() + "\")) {");
    fileStream.println("        try {");
    fileStream.println("          " + curSlot.getJavaName() + " = jsonObj.getJSONObject(\"" + curSlot.getJavaName() + "\");");
    fileStream.println("        } catch (JSONException je) {");
    fileStream.println("          logWriter.error(\"Error updating JSONObject slot from JSON object in \" + this + \", jsondump: \" + jsonObj, je);");
    fileStream.println("        }");
    fileStream.println("      }");
  }
  public static void writeGetter(PrintStream fileStream, Slot curSlot) {
    fileStream.println("  public JSONObject get" + curSlot.slotNameLeadingCap() + "() {");
    fileStream.println("    return " + curSlot.getJavaName() + ";");
    fileStream.println("  }");
  }
  
  public static void writeResidentPredicate(PrintStream fileStream, Slot curSlot) {

  }
  
  /**
   * The generated setter stores an empty JSONObject in place of null, so the field is never null
   * after a set, and then calls update(this) on the manager named after the slot's domain type, so
   * each set is persisted.
   */
  public static void writeSetter(PrintStream fileStream, Slot curSlot, Resource domainClassResource) {
    fileStream.println();
    fileStream.println("  public void set" + curSlot.slotNameLeadingCap() + "(" + "JSONObject new" + curSlot.slotNameLeadingCap() + ") {");
    fileStream.println("    if (new" + curSlot.slotNameLeadingCap() + " == null) {");
    fileStream.println("      " + curSlot.getJavaName() + " = new JSONObject();");
    fileStream.println("    } else { ");
    fileStream.println("      " + curSlot.getJavaName() + " = new" + curSlot.slotNameLeadingCap() + ";");
    fileStream.println("    }");
    fileStream.println("    " + curSlot.getDomainAsJavaType(domainClassResource) + "Manager.getInstance().update(this);");
    fileStream.println("  }");
  }
 

}
