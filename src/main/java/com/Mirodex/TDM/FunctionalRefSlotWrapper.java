/*
 * Generates Java source text for a slot whose value refers to another domain object, and also
 * serves at runtime as the holder that the generated code declares for such a slot. Each static
 * writer prints one fragment to a PrintStream and mostly branches on slot.isStored(). Stored slots
 * get a FunctionalRefSlotWrapper field that keeps an integer id and a lazily resolved value. Other
 * slots get a plain field of the range type. The emitted setters, getter and residency check share
 * the wrapper's stub flag: setting an internal id marks the wrapper as a stub, and the getter
 * later resolves that id through the range type's Manager singleton.
 */
package com.Mirodex.TDM;

/**
 * Runtime holder for one reference: an integer id and, once resolved, the object of type T that
 * the id names.
 */
public class FunctionalRefSlotWrapper<T extends DomainConcept> extends RefSlotWrapper {
    public FunctionalRefSlotWrapper() {
    }

    public int getId() {
        return this.id;
    }

    /**
     * Changes only the id and leaves value as it is, so the generated id setter follows this with
     * setStub(true) to make the next getter call reload.
     */
    public void setIdInternal(int newId) {
        this.id = newId;
    }

    /**
     * Null both before resolution and when the reference is empty; generated code tells the two
     * apart by the stub flag, not by this field.
     */
    private T value;
    public T getValue() {
        return this.value;
    }

    public void setValue( T newValue) {
        this.value = newValue;
    }

    /**
     * Stored slots get a wrapper field plus a set<Name>IdInternal(int) helper that the emitted DB
     * converter calls; non-stored slots get a plain field that starts as null.
     */
    public static void writeDeclaration(java.io.PrintStream out, Slot slot) {
        if (slot.isStored()) {
            out.println("  protected FunctionalRefSlotWrapper<" + slot.rangeAsJavaType + "> " + slot.getJavaName() +
                    " = new FunctionalRefSlotWrapper<" + slot.rangeAsJavaType +  ">();");
            out.println();
            out.println("  public void set" + slot.slotNameLeadingCap() + "IdInternal(int refId) {");
            out.println("     " + slot.getJavaName() + ".setIdInternal(refId);");
            out.println("  }");
        }
        else {
            out.println("  protected " + slot.rangeAsJavaType + " " + slot.getJavaName() + " = null;");
        }
        out.println();
    }

    /**
     * The emitted lines expect a boolean named fromDB in scope, so an object loaded from the
     * database starts as a stub and resolves its reference only on first access.
     */
    public static void writeConstructor(java.io.PrintStream out, Slot slot) {
        if (slot.isStored()) {
            out.println("  " + slot.getJavaName() + ".setStub(fromDB);");
            out.println("  " + slot.getJavaName() + ".setValue(null);");
        }
    }

    /**
     * The emitted line copies the raw database value into the wrapper's id through the helper from
     * writeDeclaration, with no lookup and no update notification.
     */
    public static void writeDBJavaConverter(java.io.PrintStream out, Slot slot) {
        if (slot.isStored()) {
            out.println("      castInstance.set" + slot.slotNameLeadingCap() + "IdInternal(" + slot.getDBName() + ");");
        }
    }

    /**
     * The emitted code writes the referenced object's id only when the getter returns non-null, so
     * an empty reference leaves the database-side setter uncalled; that getter call may trigger a
     * lazy load.
     */
    public static void writeJavaDBConverter(java.io.PrintStream out, Slot slot, com.hp.hpl.jena.rdf.model.Resource classResource) {
        if (slot.isStored()) {
            out.println("    if (a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "() != null) {");
            out.println("      set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "().getId());");
            out.println("    }");
        }
    }

    /**
     * Emits the same statements as writeJavaDBConverter; only the indentation of the inner line
     * differs.
     */
    public static void writeUpdateJavaDBConverter(java.io.PrintStream out, Slot slot, com.hp.hpl.jena.rdf.model.Resource classResource) {
        if (slot.isStored()) {
            out.println("    if (a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "() != null) {");
            out.println("        set" + slot.slotNameLeadingCap() + "(a" + classResource.getLocalName() + ".get" + slot.slotNameLeadingCap() + "().getId());");
            out.println("    }");
        }
    }

    public static void writeJavaJSONConverter(java.io.PrintStream out, Slot slot, com.hp.hpl.jena.rdf.model.Resource classResource, boolean recurse) {
        // Non-recursive output writes only the referenced object's id; recursive output embeds its tree
        out.println("      if (get" + slot.slotNameLeadingCap() + "() != null) {");
        if (!recurse) {
            out.println("        jsonObj.put(\"" + slot.getJavaName() + "\", get" + slot.slotNameLeadingCap() + "().getId());");
        }
        else {
            // The emitted call needs a variable named written in scope and passes it on to the
            // referenced object's asJSONTreeAux.
            out.println("        jsonObj.put(\"" + slot.getJavaName() + "\", get" + slot.slotNameLeadingCap() + "().asJSONTreeAux(written));");
        }
        out.println("      }");
    }

    /**
     * The emitted code skips absent or null keys and replaces the reference only when the Manager
     * returns an object, so an unknown id leaves the current value in place.
     */
    public static void writeJavaFromJSONUpdater(java.io.PrintStream out, Slot slot, com.hp.hpl.jena.rdf.model.Resource classResource) {
        out.println("      if (!jsonObj.isNull(\"" + slot.getJavaName() + "\")) {");
        out.println("        int " + slot.getJavaName() + "id = jsonObj.optInt(\"" + slot.getJavaName() + "\");");
        out.println("        " + slot.getRangeAsJavaType() + " value = " + slot.getRangeAsJavaType() + "Manager.getInstance().get(" + slot.getJavaName() + "id);");
        out.println("        if(value != null) {");
        out.println("          " + slot.getJavaName() + ".setValue(value);");
        out.println("          " + slot.getJavaName() + ".setStub(false);");
        out.println("        }");
        out.println("      }");
    }

    /**
     * For stored slots the emitted getter resolves a stub on first call and caches the result in
     * the wrapper; later calls return the cached value directly.
     */
    public static void writeGetter(java.io.PrintStream out, Slot slot) {
        out.println("  public " + slot.getRangeAsJavaType() + " get" + slot.slotNameLeadingCap() + "() {");
        out.println("");
        if (slot.isStored()) {
            out.println("    if (" + slot.getJavaName() + ".isStub()) {");
            out.println("      int id = " + slot.getDBName() + ".getId();");
            // An id of -1 or lower means no reference, so the value becomes null and the stub is
            // cleared without a lookup.
            out.println("      if (id > -1) {");
            out.println("        " + slot.getRangeAsJavaType() + " result = " + slot.getRangeAsJavaType() + "Manager.getInstance().get(id);");
            // A null result while the data source is offline keeps the stub so a later call
            // retries; for example, id 7 with a null result and offline true stays unresolved,
            // while a null result while online is accepted as final.
            out.println("        if (result != null || !" + slot.getRangeAsJavaType() + "Manager.getInstance().dataSourceOffline()) {");
            out.println("          " + slot.getJavaName() + ".setValue(result);");
            out.println("          " + slot.getJavaName() + ".setStub(false);");
            out.println("        }");
            out.println("      }else {");
            out.println("        " + slot.getJavaName() + ".setValue(null);");
            out.println("        " + slot.getJavaName() + ".setStub(false);");
            out.println("      }");
            out.println("    }");
            out.println("    return " + slot.getJavaName() + ".getValue();");
        }
        else {
            out.println("    return " + slot.getJavaName() + ";");
        }
        out.println("  }");
        // The emitted method returns -1 when the field is null and otherwise returns the stored id
        // without loading the referenced object.
        out.println("  public int get" + slot.slotNameLeadingCap() + "InternalId() {");
        out.println("    if (" + slot.getJavaName() + " == null) {");
        out.println("      return -1;");
        out.println("    } else { ");
        out.println("      return " + slot.getDBName() + ".getId();");
        out.println("    }");
        out.println("  }");
    }

    public static void writeResidentPredicate(java.io.PrintStream out, Slot slot) {
        out.println("  public boolean " + slot.slotNameLeadingCap() + "IsResident() {");
        if (!slot.isStored()) {
            out.println("      return true;");
        }
        else {
            out.println("    if (!" + slot.getJavaName() + ".isStub()) {");
            out.println("      return true;");
            out.println("    } else {");
            out.println("      int id = " + slot.getDBName() + ".getId();");
            // peekInCache checks for the object without loading it; on a hit the getter is called
            // so the wrapper fills from the cache and the slot counts as resident.
            out.println("      if (" + slot.getRangeAsJavaType() + "Manager.getInstance().peekInCache(id) != null) {");
            out.println("        get" + slot.slotNameLeadingCap() + "(); ");
            out.println("        return true;");
            out.println("      } else {");
            out.println("        return false;");
            out.println("      }");
            out.println("    }");
        }
        out.println("  }");
    }

    public static void writeSetter(java.io.PrintStream out, Slot slot, com.hp.hpl.jena.rdf.model.Resource classResource) {
        out.println();
        out.println("  public void set" + slot.slotNameLeadingCap() + "(" + slot.getRangeAsJavaType() + " " + "new" + slot.slotNameLeadingCap() + ") {");
        if (slot.isStored()) {
            out.println("    " + slot.getJavaName() + ".setValue(new" + slot.slotNameLeadingCap() + ");");
            out.println("    " + slot.getJavaName() + ".setStub(false);");
            // Reports the change through the owning class's Manager, unlike the id setter below.
            out.println("    " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
            out.println("  }");
            out.println();
            // The emitted id setter marks the wrapper as a stub so the getter resolves the new id
            // lazily, and it does not report the owning object as updated.
            out.println("  public void set" + slot.slotNameLeadingCap() + "InternalId(int new" + slot.slotNameLeadingCap() + "Id) {");
            out.println("    /* Note idSet assumes full, class-qualified, Id! */");
            out.println("    " + slot.getJavaName() + ".setIdInternal(new" + slot.slotNameLeadingCap() + "Id);");
            out.println("    " + slot.getJavaName() + ".setStub(true);");
            out.println("    /* Note idSet does NOT mark obj as updated, presumed use is internal for soft loading */");
            out.println("    // " + slot.getDomainAsJavaType(classResource) + "Manager.getInstance().update(this);");
        }
        else {
            out.println("    " + slot.getJavaName() + " = new" + slot.slotNameLeadingCap() + ";");
        }
        out.println("  }");
    }

    public static void writeTrailer(java.io.PrintStream out, Slot slot) {
        out.println();
    }

    /**
     * Stays 0 until setIdInternal is called.
     */
    private int id;
}
