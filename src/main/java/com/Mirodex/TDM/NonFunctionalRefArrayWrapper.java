/*
 * Holds a multi-valued reference slot at run time and also writes the Java source that generated
 * domain classes use for such a slot. At run time the entity list in `value` is the source of
 * truth, and `rawValue` is its serialized form: a JSON array of ids. A raw string enters through
 * setRawValue and is parsed by getIdsFromRaw; the emitted getter resolves those ids into entities
 * through the range type's Manager and stores them with setValue; getRawValue then re-serializes
 * the list for persistence. The static write* methods print code to a PrintStream. Stored slots
 * get a wrapper field with a stub flag that marks ids not yet resolved, while other slots get a
 * plain ArrayList.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.primitives.ArrayIntList;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/** a wrapper for holding a slot value while implementing lazy fetch of referenced entities**/
public class NonFunctionalRefArrayWrapper<T extends DomainConcept> extends RefSlotWrapper{
	/**
	 * Used by getIdsFromRaw to log raw strings that cannot be parsed.
	 */
	private static final Logger logWriter = Logger.getLogger(FunctionalRefSlotWrapper.class.getName());
	/**
	 * JSON array text of entity ids, such as "[3,7]", or null when the list is null or empty after
	 * a rebuild.
	 */
	private String rawValue;
	/**
	 * Resolved entities; this stays null until setValue is called or getValue creates an empty
	 * list.
	 */
	private List<T> value;
	
	/**
	 * Rebuilds the string from the list before returning it, so a string set through setRawValue
	 * is replaced. If the list was never resolved, the result is null.
	 */
	public String getRawValue() {
		updateRawValue();
		return rawValue;
	}

	/** for internal use only **/
	public void setRawValue(String rawVal) {
		// Leaves the list untouched; the emitted JSON updater sets the stub flag after this call
		// so the getter resolves the new ids.
		rawValue = rawVal;
	}

	/**
	 * Prints only a blank line; the slot is not used.
	 */
	public static void writeTrailer(PrintStream out, Slot slot){
	    out.println();
	  }
	public List<T> getValue() {
		// The created list is stored in the field, so items that callers add to the returned list
		// are kept.
		if (value == null) {
			value = new ArrayList<T>(0);
		}
		return value;
	}

	public void setValue(List<T> newValue) {
		// Stores the reference as given; null is allowed, and the next getValue then swaps in an
		// empty list.
		value = newValue;
	}
	/** returns list from serialized rawValue */
	public ArrayIntList getIdsFromRaw() {
		// A null or empty string means no ids and gives an empty list.
		if ((rawValue == null) || (rawValue.equals(""))) {
			return new ArrayIntList(0);
		} else {
			try {
		        // For example, "[3,7]" gives the ints 3 and 7 in that order. A non-numeric element
		        // makes getInt throw, so the whole result falls back to empty.
		        JSONArray array = new JSONArray(rawValue);
		        ArrayIntList result = new ArrayIntList(array.length());
		        for (int i = 0; i < array.length(); i++){
		          result.add(array.getInt(i));
		        }
		        return result;
			} catch (JSONException e){
		        // The error is logged and swallowed, so the slot reads as empty instead of failing
		        // the caller.
		        logWriter.error("rawValue not a valid JSON array or JSON array error: " + rawValue, e);
		        return new ArrayIntList(0);
			}
		}
	}
	
	/** updates serialized rawValue from active value */
	private void updateRawValue() {
		// An empty list gives null, not "[]".
		if (value == null || value.isEmpty()) {
			rawValue = null;
		} else {
			JSONArray array = new JSONArray();
			while (value.remove(null));
			for (T t : value){
				// For entities with ids 3, null and 7, the nulls are first removed, the list
				// becomes [3,7], and the result is "[3,7]".
				array.put(t.getId());
			}
			// escapeSql only doubles single quotes, so an array of numbers passes through
			// unchanged.
			rawValue = StringEscapeUtils.escapeSql(array.toString());
		}
	}
	  
	public void writeGetIdsFromRaw(PrintStream out, Slot slot){
	    // Prints the same parsing logic as getIdsFromRaw into the generated class under a name
	    // specific to the slot; the emitted code refers to rawValue and logWriter, so the
	    // generated class must provide both to compile.
	    out.println("  public List<" + slot.getRangeAsJavaType() + ">" + " getIdsFromRaw" + slot.slotNameLeadingCap() + "() {");
	    out.println("      if (rawValue == null || rawValue.equals(\"\")) {");
	    out.println("        return new ArrayIntList(0);");
	    out.println("      }");
	    out.println("      try {"); 
	    out.println("        JSONArray array = new JSONArray(rawValue);");
	    out.println("        ArrayIntList result = new ArrayIntList(array.length());");
	    out.println("        for (int i = 0; i < array.length(); i++) {");
	    out.println("            result.add(array.getInt(i));");
	    out.println("        }");
	    out.println("        return result;");
	    out.println("      } catch (JSONException e){");
	    out.println("        logWriter.error(\"rawValue not a valid JSON array or JSON array error: \" + rawValue, e);");
	    out.println("        return new ArrayIntList(0);");
	    out.println("      }");
	    out.println("    }");
	  }
	  
	private void writeGetRawValue(){
		// Follows the same steps as updateRawValue: drop nulls from the list, then store the
		// SQL-escaped JSON array of ids.
		if (value == null || value.isEmpty()) {
			rawValue = null;
		} else {
			JSONArray array = new JSONArray();
			while (value.remove(null));
			for (T t : value){
				array.put(t.getId());
			}
			rawValue = StringEscapeUtils.escapeSql(array.toString());
		}
	}
	
	public static void writeDeclaration(PrintStream out, Slot slot){
		// Stored slots get a wrapper field plus a setter that forwards the raw database string to
		// it. Other slots get a plain list and a setter with the same name.
		if (slot.isStored()) {
		    out.println("  protected NonFunctionalRefArrayWrapper<" + slot.getRangeAsJavaType() + "> " + slot.getJavaName() + " = new NonFunctionalRefArrayWrapper<" + slot.getRangeAsJavaType() + ">();");
		    out.println();
		    //for internal use only 
		    out.println("  public void set" + slot.slotNameLeadingCap() + "RawValueInternal(String rawVal) {");
		    out.println("    " + slot.getJavaName() + ".setRawValue(rawVal);");
		} else {
		    out.println("  protected ArrayList<" + slot.getRangeAsJavaType() + "> " + slot.getJavaName() + " = new ArrayList<" + slot.getRangeAsJavaType() + ">(0);");
		    out.println();
		    //for internal use only 
		    out.println("  public void set" + slot.slotNameLeadingCap() + "RawValueInternal(String rawVal) {");
		}	
		// This brace closes the setter from either branch, so for slots that are not stored the
		// setter body is empty and ignores its argument.
		out.println("  }");
		out.println();
	}
	
	public static void writeConstructor(PrintStream out, Slot slot){
	  if (slot.isStored()) {
	    // The emitted constructor must have a `fromDB` flag in scope; instances loaded from the
	    // database start as stubs so their ids are resolved lazily.
	    out.println("  " + slot.getJavaName() + ".setStub(fromDB);");
	    out.println("  " + slot.getJavaName() + ".setValue(null);");
	  }
	}
	
	public static void writeDBJavaConverter(PrintStream out, Slot slot){
		if (slot.isStored()) {
	    // The emitted line passes a local variable named after the database column into the
	    // wrapper's raw string.
	    out.println("      castInstance." + "set" + slot.slotNameLeadingCap() + "RawValueInternal(" + slot.getDBName() + ");");
		}
	}
	  
	public static void writeJavaDBConverter(PrintStream out, Slot slot, Resource classResource){
		if (slot.isStored()) {
	    //call getter to populate raw Values:
	    out.println("    try {");
	    // The emitted getter call resolves a stub first; without it getRawValue would rebuild from
	    // a null list. For example, a slot loaded with "[3,7]" would be written back as null.
	    out.println("      a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "();");
	    out.println("      set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "InternalRawValue());");
	    // A failing slot is logged with the owner's id, and the statements emitted after it still
	    // run.
	    out.println("    } catch (RuntimeException e) {");
	    out.println("      logWriter.error(\"Error updating item for persistence: \" + a" + classResource.getLocalName() + ".getId(), e);");
	    out.println("    }");
		}
	}

	public static void writeUpdateJavaDBConverter(PrintStream out, Slot slot, Resource classResource){
		//call getter to populate raw Values, as in writeJavaDBConverter:
		out.println("  a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "();");
		// Same pair of calls as writeJavaDBConverter but without the try/catch, so exceptions
		// reach the caller of the emitted code.
		out.println("  set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "InternalRawValue());");
	}

	
	public static void writeJavaJSONConverter(PrintStream out, Slot slot, Resource classResource){
		//call getter to populate raw Values:
		out.println("       if (get" + slot.slotNameLeadingCap() + "() != null) {");
		if (slot.isStored()) {
		    // Stored slots export the JSON array string from the wrapper.
		    out.println("         jsonObj.put(\"" + slot.getJavaName() + "\", " + slot.getJavaName() + ".getRawValue());");
	    } else {
	    	out.println("         String " + slot.slotNameLeadingCap() + "AsString = \"\";");
	    	out.println("         for (" + slot.getRangeAsJavaType() + " " + slot.slotNameLeadingCap() + "item: get" + slot.slotNameLeadingCap() + "()) {");
	    	// Builds a comma-separated id list; for ids 3 and 7 this gives "3,7," and the next
	    	// line's regex removes the trailing comma to give "3,7".
	    	out.println("           " + slot.slotNameLeadingCap() + "AsString += " + slot.slotNameLeadingCap() + "item.getId() + \",\";");
	    	out.println("         }");
	    	out.println("         " + slot.slotNameLeadingCap() + "AsString = " + slot.slotNameLeadingCap() + "AsString.replaceFirst(\",$\", \"\");");
		    out.println("         jsonObj.put(\"" + slot.getJavaName() + "\", " + slot.slotNameLeadingCap() + "AsString);");
	    }
		out.println("       }");
	}
	
    public static void writeJavaFromJSONUpdater(PrintStream out, Slot slot, Resource classResource) {
	    // A missing or JSON-null key leaves the slot unchanged.
	    out.println("      if (!jsonObj.isNull(\"" + slot.getJavaName() + "\")) {");
	    if (slot.isStored()) {
	        out.println("        " + slot.getJavaName() + ".setRawValue(jsonObj.optString(\"" + slot.getJavaName() + "\"));");
	        // an in-memory list is resolved again from the new ids
	        out.println("        " + slot.getJavaName() + ".setStub(true);");
	    } else {
	        // Slots that are not stored read the comma-separated form written by
	        // writeJavaJSONConverter; an empty string splits into a single empty id, so the
	        // Manager lookup runs once with "".
	        out.println("      String [] " + slot.getJavaName() + "AsStrings = jsonObj.optString(\"" + slot.getJavaName() + "\").split(\",\");");
	    	out.println("      ArrayList<" + slot.getRangeAsJavaType() + "> " + slot.getJavaName() + "Values = new ArrayList<" + slot.getRangeAsJavaType() + ">(" + slot.getJavaName() + "AsStrings.length);");
    		out.println("      for (String " + slot.getJavaName() + "ItemId: " + slot.getJavaName() + "AsStrings) {");
    		out.println("        " + slot.getJavaName() + "Values.add(" + slot.getRangeAsJavaType() + "Manager.getInstance().get(" + slot.getJavaName() + "ItemId));");
    		out.println("      }");
    		out.println("      " + slot.getJavaName() + " = " + slot.getJavaName() + "Values;");
	    }
	    out.println("      }");
	}
	
	  public static void writeGetter(PrintStream out, Slot slot) {
			if (slot.isStored()) {
		  	  out.println("  public List<" + slot.getRangeAsJavaType() + ">" + " get" + slot.slotNameLeadingCap() + "() {");
			  // On the first call for a stub, the emitted getter parses the ids, fetches each one
			  // through the range Manager, logs and skips ids it cannot find, stores the list and
			  // clears the stub flag.
			  out.println("    if (" + slot.getJavaName() + ".isStub()) { ");
			  out.println("      ArrayIntList rawIds = " + slot.getJavaName() + ".getIdsFromRaw();"); 
			  out.println("      List<" + slot.getRangeAsJavaType() + "> value = new ArrayList<" + slot.getRangeAsJavaType() + ">(rawIds.size());");
			  out.println();
			  out.println("      IntIterator ids = rawIds.iterator();");
			  out.println("      while (ids.hasNext()) {");
			  out.println("        " + slot.getRangeAsJavaType() + " dc = " + slot.getRangeAsJavaType() + "Manager.getInstance().get(ids.next());");
			  out.println("        if (dc != null)");
			  out.println("          value.add(dc);");
			  out.println("        else {");
			  out.println("            logWriter.error(\"the value \" + id + \" for \" + this + \" could not be retrieved\");");
			  out.println("        }");
			  out.println("      }");
			  out.println("      " + slot.getJavaName() + ".setValue(value);");
			  out.println("      " + slot.getJavaName() + ".setStub(false);");
			  out.println("    }");
			  // Returns a read-only view of the live list, so changes must go through the emitted
			  // add and remove methods, which call the Manager's update.
			  out.println("    List<" + slot.getRangeAsJavaType() + "> result = Collections.unmodifiableList(" + slot.getJavaName() + ".getValue());");
			  out.println("    return result;");
			  out.println("  }");
			  out.println();
			  //for use by instances
			  out.println("  public String get" + slot.slotNameLeadingCap() + "InternalRawValue() {");
			  // Guards against a null wrapper field before reading the raw value.
			  out.println("    if (" + slot.getJavaName() + " == null) {");
			  out.println("      return null;");
			  out.println("    } else { ");
			  out.println("      return " + slot.getJavaName() + ".getRawValue();");
			  out.println("    }");
			} else {
				out.println("  public ArrayList<" + slot.getRangeAsJavaType() + ">" + " get" + slot.slotNameLeadingCap() + "() {");
			    // Slots that are not stored return the live list itself, so callers can modify it
			    // directly.
			    out.println("      return " + slot.getJavaName() + ";");
			}
	    out.println("  }");
	  }
	  
	  /** returns true if all objects in the list(s) are resident in objectManager (and the list is in memory) **/
	  public static void writeResidentPredicate(PrintStream out, Slot slot){
		// A resolved list counts as resident. For a stub, peekInCache is asked for each id and the
		// first miss returns false; a stub with no ids returns true.
		out.println("  public boolean " + slot.getJavaName() + "AllResident() {");
		if (slot.isStored()) {
		    out.println("    if (!" + slot.getJavaName() + ".isStub()) {");
		    out.println("      return true;");
		    out.println("    } else {");
		    out.println("      ArrayIntList ids = " + slot.getJavaName() + ".getIdsFromRaw();");
		    out.println("      IntIterator idItr = ids.iterator();");
		    out.println("      while (idItr.hasNext()) {");
		    out.println("        if (" + slot.getRangeAsJavaType() + "Manager.getInstance().peekInCache(idItr.next()) == null) return false;");
		    out.println("      }");
		    out.println("      return true;");
		    out.println("    }");
		} else {
			out.println("      return true;");
		}
	    out.println("  }");
	    String upperCamelCaseRange = "" + slot.getRangeAsJavaType().substring(0,1).toUpperCase() + slot.getRangeAsJavaType().substring(1);
	    out.println();
	    out.println("  /** returns true if this object contains the given object without accessing the database **/");
	    out.println("  public boolean contains" + slot.slotNameLeadingCap() + "(" + slot.getRangeAsJavaType() + " value) {");
		if (slot.isStored()) {
		    out.println("    if (!" + slot.getJavaName() + ".isStub()) {");
		    // A resolved list is searched with List.contains, which relies on the entity's equals.
		    out.println("      return " + slot.getJavaName() + ".getValue().contains(value);");
		    out.println("    } else {");
		    // For a stub, only the id is compared against the parsed ids, so no entity is fetched.
		    out.println("      return " + slot.getJavaName() + ".getIdsFromRaw().contains(value.getId());");
		    out.println("    }");
		    out.println("  }");
		} else {
			out.println("      return " + slot.getJavaName() + ".contains(value);");
			out.println("  }");
		}
	    out.println();
	  }
	  
	  public static void writeSetter(PrintStream out, Slot slot, Resource classResource) {
			out.println();
			out.println("  /** note that this method does not check for duplicates, which may cause a DB error */");
			out.println("  public void set" + slot.slotNameLeadingCap() + "(" + "Collection<" + slot.getRangeAsJavaType() + "> " +  "new" + slot.slotNameLeadingCap() + ") {");
  		if (slot.isStored()) {
			  // Copies the given collection into a new list, so later changes to the argument do
			  // not affect the slot; clearing the stub stops the getter from overwriting it with
			  // the old ids.
			  out.println("    " + slot.getJavaName() + ".setValue(new ArrayList<" + slot.getRangeAsJavaType() + ">(new" + slot.slotNameLeadingCap() + "));");
			  out.println("    " + slot.getJavaName() + ".setStub(false);");
			  out.println("    " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
  		} else {
  			out.println("    " + slot.getJavaName() + "=new ArrayList<" + slot.getRangeAsJavaType() + ">(new" + slot.slotNameLeadingCap() + ");");
  		}
			out.println("  }");
			out.println();
			out.println("  public void add1" + slot.slotNameLeadingCap() + "(" + slot.getRangeAsJavaType() + " new" + slot.slotNameLeadingCap() + ") {");
  		if (slot.isStored()) {
			  // Resolves a stub first; otherwise getValue would create an empty list, the new item
			  // would be its only entry, and the stored ids would be lost at the next save.
			  out.println("    get" + slot.slotNameLeadingCap() + "();");
			  out.println("    " + slot.getJavaName() + ".getValue().add(new" + slot.slotNameLeadingCap() + ");");
			  out.println("    " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
  		} else {
  			out.println("    " + slot.getJavaName() + ".add(new" + slot.slotNameLeadingCap() + ");");
  		}
			out.println("  }");
			out.println();
			out.println("  /** note that this method does not check for duplicates, which may cause a DB error */");
			out.println("  public void addAll" + slot.slotNameLeadingCap() + "(Collection<" + slot.getRangeAsJavaType() + "> new" + slot.slotNameLeadingCap() + ") {");
  		if (slot.isStored()) {
			  // Same reason as add1: the existing ids must be resolved before the new items are
			  // appended.
			  out.println("    get" + slot.slotNameLeadingCap() + "();");
			  out.println("    " + slot.getJavaName() + ".getValue().addAll(new" + slot.slotNameLeadingCap() + ");");
			  out.println("    " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
  		} else {
  			out.println("    " + slot.getJavaName() + ".addAll(new" + slot.slotNameLeadingCap() + ");");
  		}
			out.println("  }");
			out.println();
			out.println("  public boolean remove1" + slot.slotNameLeadingCap() + "(" + slot.getRangeAsJavaType() + " new" + slot.slotNameLeadingCap() + ") {");
  		if (slot.isStored()) {
			  // Resolves the list before the removal so the stored ids are not dropped.
			  out.println("    get" + slot.slotNameLeadingCap() + "();");
			  out.println("    " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
			  // Returns whether the resolved list held the given entity.
			  out.println("    return " + slot.getJavaName() + ".getValue().remove(new" + slot.slotNameLeadingCap() + ");");
  		} else {
  			out.println("    return " + slot.getJavaName() + ".remove(new" + slot.slotNameLeadingCap() + ");");
  		}
			out.println("  }");
	  }

	}
