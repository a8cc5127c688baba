/*
 * Describes a derived slot and prints Java source for its accessors to a PrintStream. The
 * constructor fixes two strings once: the Value subtype the generated code handles, and a literal
 * default. Both depend on whether the slot is functional and whether its range is one of the
 * workspace's Java classes. writeDeclaration, writeGetter and writeSetter splice these, with
 * rangeAsJavaType and the slot's local name, into the emitted text. When isCached is set, the
 * emitted code keeps results in a queryCache map keyed by that local name.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.io.PrintStream;

//TODO: Implement this properly to work with Java and iBatis
public class Query extends Slot {
  
  String rangeAsQueryType;
  String rangeDefaultValue;
  
  Query(Workspace aWorkspace,
	Resource aDomain,
	Resource aSlot,
	RDFNode aRange) {
    
    super(aWorkspace, aDomain, aSlot, aRange);
    // These calls read isFunctional, range and workspace, which Query does not declare, so they
    // must stay after the super call.
    rangeAsQueryType = getRangeAsQueryType();
    rangeDefaultValue = getRangeDefaultValue();
  }
  
  public String getRangeAsQueryType() {
    // Class ranges map to DomainConceptValue, or an ArrayList of it when the slot is not
    // functional; other ranges go to the transform helpers.
    if (isFunctional) {
      if (workspace.getJavaClasses().contains(range))
	return "DomainConceptValue";
      else
	return transformPrimRangeToQuery(range);
    } else {
      if (workspace.getJavaClasses().contains(range))     
	return "ArrayList<DomainConceptValue>";
      else {
	return transformPrimArrayRangeToQuery(range);
      }
    }
  }

  public String getRangeDefaultValue() {
    if (isFunctional) {
      if (workspace.getJavaClasses().contains(range))
	return "null";
      else
	return transformPrimRangeToDefaultValue(range);
    } else {
      if (workspace.getJavaClasses().contains(range))     
	return "new ArrayList<DomainConceptValue>()";
      else {
	// A non-functional primitive range defaults to null, as a functional class range does.
	return "null";
      }
    }
  }

  @Override
  public void writeDeclaration(PrintStream out) {
    // Only cached slots get a field; otherwise nothing is printed.
    if (isCached)
      out.println("  "
		  + rangeAsJavaType
		  +" "
		  +slot.getLocalName()
		  +";");
  }
    
  public void writeGetter (PrintStream out) {
    // Capitalizes the first letter, so a local name of age yields getAge; an empty local name
    // makes substring throw.
    String slotNameLeadingUCase =   slot.getLocalName().substring(0,1).toUpperCase()
      +slot.getLocalName().substring(1);
  
    out.println("  public "
		+rangeAsJavaType
		+" get"
		+slotNameLeadingUCase
		+"() {");
    if (isCached) { // store the result
      out.println("    if (queryCache == null) {queryCache = new HashMap<String, Value>();}");
      // The cache map holds Value objects, so the lookup is cast down to the query type before the
      // matching unbox method is called.
      out.println("    "+ rangeAsQueryType + " cachedValue = ("+rangeAsQueryType+")queryCache.get(\""+slot.getLocalName()+"\");");
      out.println("    if ( cachedValue == null) {");
      out.println("      cachedValue = ("+rangeAsQueryType+")execQuery(\""+slot.getLocalName()+"\");");
      out.println("      //TODO: remove the following when execQuery is implemented!");
      out.println("      cachedValue = "+rangeDefaultValue+";");
      out.println("      queryCache.put(\""+slot.getLocalName()+"\", cachedValue);");
      out.println("    }");
      out.println("    return ("
		  +rangeAsJavaType
		  +")cachedValue.unbox"
		  +rangeAsQueryType
		  +"();");
    } else {
      out.println("    "+ rangeAsQueryType + " cachedValue = ("+rangeAsQueryType+")execQuery(\""+slot.getLocalName()+"\");");
      out.println("    return ("
		  +rangeAsJavaType
		  +")cachedValue.unbox"
		  +rangeAsQueryType
		  +"();");
    }
    out.println("  }");
  }

  public void writeSetter(PrintStream out) {
    // For a range of int this yields Int, giving a parameter named aInt and a call to
    // Value.boxAsInt.
    String javaRangeUCase =   rangeAsJavaType.substring(0,1).toUpperCase()
                            + rangeAsJavaType.substring(1);
    String slotNameLeadingUCase =   slot.getLocalName().substring(0,1).toUpperCase()
                                  + slot.getLocalName().substring(1);	
    out.println("  public void set"
		+slotNameLeadingUCase
		+" ("
		+rangeAsJavaType
		+" a"
		+javaRangeUCase
		+") {");
    if (isCached) { // store the result
      out.println("    if (queryCache == null) {queryCache = new HashMap<String, Value>();}");
      out.println("    "+ rangeAsQueryType +" boxed = Value.boxAs"+javaRangeUCase+"(a"+javaRangeUCase+");");
      out.println("    queryCache.put(\""+slot.getLocalName()+"\", boxed);");
    }
    out.println("  }");
  }
}
