/*
 * Keeps a multi-valued string slot in two forms, an in-memory list and raw JSON array text, and
 * emits the Java source that generated domain classes use for such slots. The instance methods
 * convert between the forms: getItemsFromRaw parses the raw text, and getRawValue rebuilds the
 * text from the list. The static write methods print code to a PrintStream and branch on whether
 * the slot is stored. A stored slot gets a wrapper field that starts as a stub, is parsed on its
 * first get and is serialized back to raw text when it is persisted. The emitted code relies on
 * names such as fromDB, castInstance, jsonObj, rawValue and logWriter being in scope where it is
 * placed.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/** this class wraps any property whose type is a "String []".
 The values are kept in raw form as a JSON array string. */
public class NonFunctionalStringArrayWrapper<T extends DomainConcept> extends RefSlotWrapper {
    
    private static final Logger logWriter = 
        Logger.getLogger(FunctionalRefSlotWrapper.class.getName());

  /**
   * In-memory items. This stays null until getValue creates an empty list or setValue supplies
   * one.
   */
  private List<T> value;
  /**
   * Raw JSON array text, as loaded from the database or JSON. getRawValue overwrites it each time
   * it is called.
   */
  private String rawValue;

  /**
   * Rebuilds rawValue from the list before returning it. If the list is null or empty, the text
   * stored by setRawValue is dropped and null is returned. Callers holding only raw text must load
   * the list first, which is why the generated persistence code calls the getter before it reads
   * the raw value.
   */
  public String getRawValue(){
    updateRawValue();
    return rawValue;
  }
  
  public void setRawValue(String newRawValue){
   rawValue = newRawValue;
  }
  
  
  public static void writeTrailer(PrintStream out, Slot slot) {
    out.println();
  }

  /**
   * Stores the new empty list in the field and returns that same list, so items added through the
   * returned list are kept and are seen by a later getRawValue.
   */
  public List<T> getValue() {
    if (value == null) {
      value = new ArrayList<T>(0);
    }
    return value;
  }

  public void setValue(List<T> newValue) {
    value = newValue;
  }

  /**
   * Parses rawValue into strings without changing the field. For example, text ["a","b"] gives the
   * list [a, b], while null or empty text gives an empty list without parsing.
   */
  public List<String> getItemsFromRaw() {
    if(rawValue== null || rawValue.equals("")){
          return new ArrayList<String>(0);        
    }
    
    try{
    JSONArray array = new JSONArray(rawValue);
    List<String> result = new ArrayList<String>(array.length());

    for (int i = 0; i < array.length(); i++) {
      // getString is called twice, once for the check and once for the add, and both calls read
      // the same array entry.
      if (array.getString(i) != null) result.add(array.getString(i));
    }

    return result;
    }
    catch (JSONException e){
      // Malformed text is logged rather than thrown, so callers treat it as a slot with no items.
      logWriter.error("rawValue not a valid JSON array or JSON array error: " + rawValue , e);
      return new ArrayList<String>(0);        
    }
  }

  /**
   * Serializes the list into rawValue, and sets rawValue to null when there is nothing to write.
   */
  private void updateRawValue() {
    if (value == null || value.isEmpty()) rawValue = null;
    else {
      JSONArray array = new JSONArray();

      //just in case a null item got into the array - we can't handle it
      while (value.remove(null));

      for (T item : value) {
        array.put(item);
      }

      // escapeSql doubles single quotes, so an item it's is stored as ["it''s"]. getItemsFromRaw
      // does not undo the doubling.
      rawValue = StringEscapeUtils.escapeSql(array.toString());
    }
  }

  /**
   * Emits a per-slot getItemsFromRaw method into the generated class; like the instance method
   * above, null or empty raw text gives an empty list.
   */
  public void writeGetItemsFromRaw(PrintStream out, Slot slot) {
    out.println("  public List<" + slot.getRangeAsJavaType() + ">"
    + " getItemsFromRaw" + slot.slotNameLeadingCap() + "() {");
    // The emitted method reads rawValue and logWriter unqualified, so the class receiving it must
    // declare both.
    out.println("      if (rawValue == null || rawValue.equals(\"\")) {");
    out.println("        return new ArrayList<String>(0);");
    out.println("      }");
    out.println("      try {");
    out.println("        JSONArray array = new JSONArray(rawValue);");
    out.println("        List<String> result = new ArrayList<String>(array.length());");
    out.println("        for (int i = 0; i < array.length(); i++) {");
    out.println("          if (array.getString(i) != null) {");
    out.println("            result.add(array.getString(i));");
    out.println("          }");
    out.println("        }");
    out.println("        return result;");
    out.println("      } catch (JSONException e){");
    out.println("        logWriter.error(\"rawValue not a valid JSON array or JSON array error: \" + rawValue, e);");
    out.println("        return new ArrayList<String>(0);");
    out.println("      }");
    out.println("    }");
  }

  private void writeGetRawValue() {
    if (value == null || value.isEmpty()) rawValue = null;
    else {
      JSONArray array = new JSONArray();

      //just in case a null item got into the array - we can't handle it
      while (value.remove(null));

      for (T item : value) {
        array.put(item);
      }

      rawValue = StringEscapeUtils.escapeSql(array.toString());
    }
  }

  /**
   * Stored slots get a wrapper field plus a raw-value setter that forwards to the wrapper.
   * Unstored slots get a plain list and a setter with an empty body. Both branches rely on the
   * closing brace printed after the if.
   */
  public static void writeDeclaration(PrintStream out, Slot slot) {
    if (slot.isStored()) {
      out.println("  protected NonFunctionalRefArrayWrapper<" + slot.getRangeAsJavaType() + "> "
        + slot.getJavaName()
        + " = new NonFunctionalRefArrayWrapper<"  + slot.getRangeAsJavaType() + ">();");
      out.println();
      out.println("  public void set" + slot.slotNameLeadingCap() + "RawValueInternal(String rawVal) {");
      out.println("    " + slot.getJavaName() + ".setRawValue(rawVal);");
    }
    else {
      out.println("  protected ArrayList<" + slot.getRangeAsJavaType() + "> "
      + slot.getJavaName() + " = new ArrayList<" + slot.getRangeAsJavaType() + ">(0);");
      out.println();
      out.println("  public void set" + slot.slotNameLeadingCap() + "RawValueInternal(String rawVal) {");
    }
    out.println("  }");
    out.println();
  }

   /**
    * Only stored slots need setup. The wrapper is marked as a stub when the generated
    * constructor's fromDB flag is true, so its first get parses the loaded raw text.
    */
   public static void writeConstructor(PrintStream out, Slot slot) {
    if (slot.isStored()) {
      out.println("  " + slot.getJavaName() + ".setStub(fromDB);");
      out.println("  " + slot.getJavaName() + ".setValue(new String[0]);");
    }
  }

  /**
   * Emits a call that copies the database column, named by the slot's DB name, into the instance's
   * raw value without parsing it.
   */
  public static void writeDBJavaConverter(PrintStream out, Slot slot) {
    if (slot.isStored()) {
        out.println("      castInstance.set" + slot.slotNameLeadingCap() + "RawValueInternal(" + slot.getDBName() + ");");
    }
  }

  /**
   * The emitted getter call comes first on purpose. It turns a stub's raw text into the list,
   * because otherwise get...InternalRawValue would rebuild the text from an empty list and persist
   * null. A RuntimeException is logged together with the instance id instead of being thrown.
   */
  public static void writeJavaDBConverter(PrintStream out, Slot slot, Resource classResource) {
    if (slot.isStored()) {
      out.println("    try {");
      out.println("      a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "();");
      out.println("      set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "InternalRawValue());");
      out.println("    } catch (RuntimeException e) {");
      out.println("      logWriter.error(\"Error updating item for persistence: \" + a" + classResource.getLocalName() + ".getId(), e);");
      out.println("    }");
    }
  }

  public static void writeUpdateJavaDBConverter(PrintStream out, Slot slot, Resource classResource) {
      // the getter parses a stub first, as in writeJavaDBConverter
      out.println("  a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "();");
      out.println("  set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "InternalRawValue());");
  }

  /**
   * Stored slots export the raw JSON text. Unstored slots export a comma-joined string whose
   * trailing comma is stripped after the loop.
   */
  public static void writeJavaJSONConverter(PrintStream out, Slot slot, Resource classResource) {
  out.println("       if (get" + slot.slotNameLeadingCap() + "() != null) {");
  if(slot.isStored() ){
        out.println("         jsonObj.put(\"" + slot.getJavaName() + "\", " + slot.getJavaName() + ".getRawValue());");
  }
  else{
      // The local variable name is the capitalized slot name followed by AsString.
      out.println("         String " + slot.slotNameLeadingCap() + "AsString = \"\";");
      out.println("         for (" + slot.getRangeAsJavaType() + " " + slot.slotNameLeadingCap() + "item: get" + slot.slotNameLeadingCap() + "()) {");
      out.println("           " + slot.slotNameLeadingCap() + "AsString += " + slot.slotNameLeadingCap() + "item + \",\";");
      out.println("         }");
      // Removes only the final comma. For example, items a and b give "a,b," during the loop and
      // "a,b" after this line.
      out.println("         " + slot.slotNameLeadingCap() + "AsString = " + slot.slotNameLeadingCap() + "AsString.replaceFirst(\",$\", \"\");");
      out.println("         jsonObj.put(\"" + slot.getJavaName() + "\", " + slot.slotNameLeadingCap() + "AsString);");
      
  }
  out.println("       }");
  }

  /**
   * A missing or null JSON key skips the whole block, so the existing field keeps its value.
   */
  public static void writeJavaFromJSONUpdater(PrintStream out, Slot slot, Resource classResource) {
   out.println("      if (!jsonObj.isNull(\"" + slot.getJavaName() + "\")) {");
   if(slot.isStored()){
       out.println("        " + slot.getJavaName() + ".setRawValue(jsonObj.optString(\"" + slot.getJavaName() + "\"));");
       // an in-memory list is parsed again from the new raw text
       out.println("        " + slot.getJavaName() + ".setStub(true);");
   }
   else{
      // Unstored slots reverse the comma join. For example, "a,b" is split into two strings and
      // each one is resolved through the range type's Manager before it replaces the field.
      out.println("      String [] " + slot.getJavaName() + "AsStrings = jsonObj.optString(\"" + slot.getJavaName() + "\").split(\",\");");
      out.println("      ArrayList<" + slot.getRangeAsJavaType() + "> " + slot.getJavaName() + "Values = new ArrayList<" + slot.getRangeAsJavaType() + ">(" + slot.getJavaName() + "AsStrings.length);" );
      out.println("      for (String " + slot.getJavaName() + "Item: " + slot.getJavaName() + "AsStrings) {");
      out.println("        " + slot.getJavaName() + "Values.add(" + slot.getRangeAsJavaType() + "Manager.getInstance().get(" + slot.getJavaName() + "Item));");
      out.println("      }");
      out.println("      " + slot.getJavaName() + " = " + slot.getJavaName() + "Values;"); 
   }
   out.println("      }");
  }
  
  
  /**
   * The stored getter parses the raw text only while the wrapper is a stub, then clears the flag
   * so later calls reuse the list. It returns an unmodifiable view, so changes must go through the
   * generated set, add and remove methods.
   */
  public static void writeGetter(PrintStream out, Slot slot) {
    if (slot.isStored()) {
      out.println("  public List<" + slot.getRangeAsJavaType() + ">"
      + " get" + slot.slotNameLeadingCap() + "() {");
      out.println("    if (" + slot.getJavaName() + ".isStub()) { ");
      out.println("      List<String> raw = " + slot.getJavaName() + ".getItemsFromRaw();");
      out.println("      List<" + slot.getRangeAsJavaType() + "> value = new ArrayList<" + slot.getRangeAsJavaType() + ">(raw.size());");
      out.println();
      out.println("      for (String item : raw) {");
      out.println("          value.add(item);");
      out.println("      }");
      out.println("      " + slot.getJavaName() + ".setValue(value);");
      out.println("      " + slot.getJavaName() + ".setStub(false);");
      out.println("    }");
      out.println("    List<" + slot.getRangeAsJavaType() + "> result = Collections.unmodifiableList("
      + slot.getJavaName() + ".getValue());");
      out.println("    return result;");
      out.println("  }");

      out.println();
      out.println("  public String get" + slot.slotNameLeadingCap() + "InternalRawValue() {");
      // Guards a field that was never assigned and returns null instead of throwing.
      out.println("    if (" + slot.getJavaName() + " == null) {");
      out.println("      return null;");
      out.println("    } else { ");
      out.println("      return " + slot.getJavaName() + ".getRawValue();");
      out.println("    }");
      out.println("  }");
    }
    else{
      // The unstored getter returns the live list, so callers can change it directly.
      out.println("  public ArrayList<" + slot.getRangeAsJavaType() + ">"
        + " get" + slot.slotNameLeadingCap() + "() {");
      out.println("      return " + slot.getJavaName() + ";");
      out.println("  }");
    }
  }


  /**
   * Every slot handled here reports all of its items as resident.
   */
  public static void writeResidentPredicate(PrintStream out, Slot slot) {
    out.println("  public boolean " + slot.getJavaName() + "AllResident() {");
    out.println("      return true;");
    out.println("  }");
    out.println();
  }

  /**
   * Stored setters copy the collection into a new list and clear the stub flag, so a later get
   * does not parse old raw text over the new items. They then ask the domain type's Manager to
   * update the instance.
   */
  public static void writeSetter(PrintStream out, Slot slot, Resource classResource) {
    out.println();
    out.println("  /** note that this method does not check for duplicates, which may cause a DB error */");
    out.println("  public void set" + slot.slotNameLeadingCap() + "("
    + "Collection<" + slot.getRangeAsJavaType() + "> "
    + "new" + slot.slotNameLeadingCap() + ") {");

    if (slot.isStored()) {
      out.println("    " + slot.getJavaName() + ".setValue(" + "new ArrayList<"
      + slot.getRangeAsJavaType() + ">(" + "new" + slot.slotNameLeadingCap() + "));");
      out.println("    " + slot.getJavaName() + ".setStub(false);");
      out.println("    " + slot.getDomainAsJavaType(classResource) +
        "Manager.getInstance().update(this);");
    }
    else{
      out.println("    " + slot.getJavaName() + "=new ArrayList<"
      + slot.getRangeAsJavaType() + ">(" + "new" + slot.slotNameLeadingCap() + ");");
    }
    out.println("  }");
    out.println();

    out.println("  public void add1" + slot.slotNameLeadingCap() + "("
    + slot.getRangeAsJavaType() + " " + "new" + slot.slotNameLeadingCap() + ") {");

    if (slot.isStored()) {
      // Loads a stub's items first; otherwise the next get would replace the list, added item
      // included, with the parsed raw text.
      out.println("    get" + slot.slotNameLeadingCap() + "();");
      out.println("    " + slot.getJavaName() + ".getValue().add("
      + "new" + slot.slotNameLeadingCap() + ");");
      out.println("    " + slot.getDomainAsJavaType(classResource)
        + "Manager.getInstance().update(this);");
    }
    else{
      out.println("    " + slot.getJavaName() + ".add("
      + "new" + slot.slotNameLeadingCap() + ");");
    }
    
    out.println("  }");
    out.println();
    out.println("  /** note that this method does not check for duplicates, which may cause a DB error */");    
    out.println("  public void addAll" + slot.slotNameLeadingCap() + "(" +
    "Collection<" + slot.getRangeAsJavaType() + "> " + "new" + slot.slotNameLeadingCap() + ") {");

    if (slot.isStored()) {
      // Same loading step as in add1, so the new items are appended to the items already held.
      out.println("    get" + slot.slotNameLeadingCap() + "();");
      out.println("    " + slot.getJavaName() + ".getValue().addAll("
      + "new" + slot.slotNameLeadingCap() + ");");
      out.println("    " + slot.getDomainAsJavaType(classResource)
        + "Manager.getInstance().update(this);");
    }
    else{
      out.println("    " + slot.getJavaName() + ".addAll("
      + "new" + slot.slotNameLeadingCap() + ");");
    }
    
    out.println("  }");
    out.println();
    out.println("  public boolean remove1" + slot.slotNameLeadingCap() + "("
    + slot.getRangeAsJavaType() + " " + "new" + slot.slotNameLeadingCap() + ") {");

    if (slot.isStored()) {
      // Loads the items before removing, so the removal works on the parsed list and not on the
      // empty placeholder.
      out.println("    get" + slot.slotNameLeadingCap() + "();");
      out.println("    " + slot.getDomainAsJavaType(classResource)
        + "Manager.getInstance().update(this);");
      out.println("    return " + slot.getJavaName() + ".getValue().remove("
      + "new" + slot.slotNameLeadingCap() + ");");
    }
    else{
      out.println("    return " + slot.getJavaName() + ".remove("
      + "new" + slot.slotNameLeadingCap() + ");");
    }
    
    out.println("  }");
  }
}
