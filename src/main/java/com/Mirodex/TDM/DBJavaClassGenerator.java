/*
 * Generates Java source files for a database layer from the classes of an ontology.
 * generateDBJavaClasses keeps the classes flagged for Java generation and, for each one, writes a
 * DB<Name>.java file by calling the header, declaration, accessor, body and trailer writers in
 * that order. It then writes extra files for stored, non-flattened, non-functional reference
 * slots: a DB row class, a manager file and a plain stub class. The javaClasses field is set by
 * generateDBJavaClasses and read when the header picks a superclass, so that call must come first.
 * Slot objects emit most of the per-slot code, and this class writes the text around it.
 */
package com.Mirodex.TDM;

import com.hp.hpl.jena.rdf.model.Resource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/** Write out database Java classes **/
public class DBJavaClassGenerator {
    
    /**
     * Shared by all instances; failures while writing one class or slot are logged here instead of
     * being thrown, and generation goes on with the next item.
     */
    private static final Logger logWriter = 
        Logger.getLogger(DBJavaClassGenerator.class.getName());
    
    /** we need a workspace of course **/
    private Workspace workspace;

    /** what package the generated code should have **/
    private String packageName;

    /** File directory to put generated files in **/
    private File destDirectory;

    /** the model we're generating from **/
    private Ontology ontology;

    /** the java classes we're generating **/
    private ArrayList<Resource> javaClasses;

    /**
     * Only stores its arguments. javaClasses stays null until generateDBJavaClasses runs, so
     * calling generateDBJavaClass directly before that would fail once the header writer reads the
     * class list.
     */
    DBJavaClassGenerator(Workspace aWorkspace, String aPackageName, File aDestDirectory)
    {
        workspace = aWorkspace;
        packageName = aPackageName;
        destDirectory = aDestDirectory;
        // The ontology is read from the workspace once, here; every later lookup of parents and
        // generation flags goes through this reference.
        ontology = workspace.getModel();
        javaClasses = null;
    }

    /**
     * ArrayList-based loop generates DBxxx java files for all java classes
     */
    public ArrayList<File> generateDBJavaClasses(ArrayList<Resource> classes)
    {
        // Entry point for one run. It returns the files made for all classes, with each class's
        // slot wrapper and stub files added after its main DB file.
        logWriter.info("generating DB iBatis interface java classes for " 
            + ontology.getName());
        ArrayList<File> generatedFiles = new ArrayList<File>();
        // The full list is stored before filtering, so writeJavaHeader can choose any listed class
        // as a superclass, even one that is not flagged for generation.
        javaClasses = classes;

        for (Resource classResource : classes) {
            // only classes flagged for java generation
            if (ontology.isGenerateJava(classResource)) {
                // Classes that fail isGenerateJava add no files, and a failure in one class is
                // logged inside generateDBJavaClass, so the loop still reaches the classes after
                // it.
                generatedFiles.addAll(generateDBJavaClass(classResource));
            }
        }
        return generatedFiles;
    }

    /**
     * generates DBxxx java file for particular java class
     */
    ArrayList<File> generateDBJavaClass(Resource classResource) {
        // Collects the main DB file and then every file made for this class's non-functional
        // slots.
        ArrayList<File> generatedFiles = new ArrayList<File>();
        try {
            // The file name is "DB" plus the resource's local name; a class named Order becomes
            // DBOrder.java in destDirectory.
            File classFile = new File(destDirectory,
                "DB" + classResource.getLocalName() + ".java");
            generatedFiles.add(classFile);
            // Opening the stream can throw FileNotFoundException, which the IOException handler
            // below catches. In that case no slot wrapper or stub files are made for this class.
            PrintStream outStream = new PrintStream(classFile);
            // The order matters: the header opens the class body, declarations must come before
            // the code that uses them, and the trailer writes the closing brace.
            writeJavaHeader(classResource, outStream);
            writeDeclarations(classResource, outStream);
            writeAccessors(classResource, outStream);
            writeJavaBody(classResource, outStream);
            writeJavaTrailer(classResource, outStream);
            // The stream is closed before the slot files are written, so the main file is complete
            // even if a later slot file fails.
            outStream.close();
            // Makes DB row classes for non-functional reference slots. The stub pass below uses a
            // stricter filter, so an inverse-functional slot gets a DB row class and a manager but
            // no stub.
            ArrayList<File> nonFunctionalDBFiles = generateNonFunctionalSlotDBJavaClasses(classResource);
            generatedFiles.addAll(nonFunctionalDBFiles);
            ArrayList<File> nonFunctionalJavaFiles = generateNonFunctionalSlotStubJavaClasses(classResource);
            generatedFiles.addAll(nonFunctionalJavaFiles);
        }
        catch (IOException e){
            // Logs only the class name; the files list still holds the path added before the
            // stream was opened.
            logWriter.error("Unable to create file for DB" + 
                classResource.getLocalName());
        }
        return generatedFiles;
    }
    
    /** For residue of non functional slots (for which backing tables are needed) **/
    ArrayList<File> generateNonFunctionalSlotDBJavaClasses(Resource classResource)
    {
        // Uses getAllDBSlots, not the getLocalSlots list used for the main file, so this pass may
        // see a different set of slots.
        ArrayList<File> generatedFiles = new ArrayList<File>();
        ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
        for (Slot slot : slots) {
            // only stored, non-flattened, non-functional reference slots
            if ((!slot.isFunctional()) && (slot.isRefSlot()) && (slot.isStored()) && 
                (!slot.isFlattenedNonFunctional())) {
                try {
                    // The name comes from the slot and the owning class, and "DB" is put in front
                    // of it; the stub pass writes the same name without the prefix.
                    File classFile = new File(destDirectory,
                        "DB" + slot.mapJavaClassName(classResource)
                        + ".java");
                    generatedFiles.add(classFile);
                    PrintStream mapClassStream = new PrintStream(classFile);
                    mapClassStream.println("package " + packageName + ";");
                    mapClassStream.println();
                    mapClassStream.println("/** ");
                    mapClassStream.println(" * written by DBJavaClassGenerator");
                    mapClassStream.println(" *   An IBatis java class for a row in the " +
                        slot.mapTableName(classResource) + " database table");
                    mapClassStream.println("**/ ");
                    mapClassStream.println("import " + packageName + ".*;");
                    mapClassStream.println("import com.Mirodex.TDM.*;");
                    mapClassStream.println("import org.apache.log4j.Logger;");
                    mapClassStream.println("import com.hp.hpl.jena.rdf.model.Model;");
                    mapClassStream.println("import java.util.ArrayList;");
                    mapClassStream.println("import java.util.Date;");
                    mapClassStream.println("import java.util.HashMap;");
                    mapClassStream.println();
                    // The row class extends DBDomainConcept, so it inherits the DB-side base
                    // behaviour that the generated asJava calls through super.
                    mapClassStream.println("public class DB" + slot.mapJavaClassName(classResource) + 
                    	" extends DBDomainConcept {");
                    mapClassStream.println();
                    mapClassStream.println("  private static final Logger logWriter = "
                      + "Logger.getLogger(DB" + slot.mapJavaClassName(classResource) + ".class.getName());");
                    mapClassStream.println();
                    // class level slots
                    mapClassStream.println("  private " + slot.getDomainAsDBJavaType() +
                        " "+ classResource.getLocalName() + ";");
                    // getRange is cast to Resource. If the range is not a Resource, the cast
                    // throws and the generic Exception handler logs it as an I/O error for this
                    // slot.
                    mapClassStream.println("  private " + slot.getRangeAsDBJavaType() +
                        " "+ ((Resource) slot.getRange()).getLocalName() +";");
                    // Getter/Setter for class id
                    mapClassStream.println("  public " + slot.getDomainAsDBJavaType() +
                        " get" + classResource.getLocalName() +"() {");
                    mapClassStream.println("    return " + classResource.getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println("  public void set" + classResource.getLocalName() + 
                        "(" + slot.getDomainAsDBJavaType() + " a" + classResource.getLocalName() + ") {");
                    mapClassStream.println("    " + classResource.getLocalName() + " = " +
                        "a" + classResource.getLocalName() + ";");
                    mapClassStream.println("  }");
                    // Getter/Setter for range slot
                    mapClassStream.println("  public " + slot.getRangeAsDBJavaType() +
                        " get" + ((Resource) slot.getRange()).getLocalName() +"() {");
                    mapClassStream.println("    return " + ((Resource) slot.getRange()).getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println("  public void set" + ((Resource) slot.getRange()).getLocalName() + 
                        "(" + slot.getRangeAsDBJavaType() + " a" + ((Resource) slot.getRange()).getLocalName() + ") {");
                    mapClassStream.println("    " + ((Resource) slot.getRange()).getLocalName() + " = " +
                        "a" + ((Resource) slot.getRange()).getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println();
                    mapClassStream.println("  /** For nonFunctional, need to convert from tuple to target object class **/");
                    mapClassStream.println("  /**   since tuple doesn't exist as a java class! **/");
                    // The generated asJava() reads the range value as "<Class>:<id>", takes the
                    // text after the first colon and parses it as an int. For "Item:42" that gives
                    // 42, which is passed to asJavaId to look in the range manager's cache.
                    mapClassStream.println("  public " + ((Resource) slot.getRange()).getLocalName() + " asJava() {");
                    mapClassStream.println("  " + ((Resource) slot.getRange()).getLocalName() + " javaInstance = (" +
                        ((Resource) slot.getRange()).getLocalName() + ")" + ((Resource) slot.getRange()).getLocalName() +
                        "Manager.getInstance().peekInCache(asJavaId(Integer.parseInt(get" + ((Resource) slot.getRange()).getLocalName()
                        + "().substring(get" + ((Resource) slot.getRange()).getLocalName() + "().indexOf(':') + 1))));");
                    mapClassStream.println("  if (javaInstance == null) {");
                    // When nothing is cached, a new range instance is built with true, the same
                    // flag the main asJava uses for objects loaded from the database.
                    mapClassStream.println("     javaInstance = new " + ((Resource) slot.getRange()).getLocalName() + "(true);");
                    mapClassStream.println("    }");
                    mapClassStream.println("    return asJava(javaInstance);");
                    mapClassStream.println("  }");
                    mapClassStream.println();
                    // This overload lets super.asJava fill the given instance. It then returns the
                    // object the range manager gives for the parsed class name and id, not the
                    // passed instance.
                    mapClassStream.println("  public " + ((Resource) slot.getRange()).getLocalName() + " asJava(DomainConcept javaInstance) {");
                    mapClassStream.println("    " + ((Resource) slot.getRange()).getLocalName() +
                         " castInstance = (" + ((Resource) slot.getRange()).getLocalName() + ")javaInstance;");
                    mapClassStream.println("    super.asJava(castInstance);");
                    // look up the target object from the stored range value "<Class>:<id>"
                    mapClassStream.println("    String instClassName = " + 
                       ((Resource) slot.getRange()).getLocalName() + ".substring(0, " + ((Resource) slot.getRange()).getLocalName() + ".indexOf(':'));");
                    mapClassStream.println("    String instIdString = " + 
                       ((Resource) slot.getRange()).getLocalName() + ".substring(" + ((Resource) slot.getRange()).getLocalName() + ".indexOf(':') + 1);");
                    // Integer.parseInt throws NumberFormatException in the generated code if the
                    // text after the colon is not a plain int.
                    mapClassStream.println("    int instId = Integer.parseInt(instIdString);");
                    mapClassStream.println("    " + ((Resource) slot.getRange()).getLocalName() +
                         " target = (" + ((Resource) slot.getRange()).getLocalName() + ")" + ((Resource) slot.getRange()).getLocalName() +
                         "Manager.getInstance().get(instClassName, instId);");
                    mapClassStream.println("    return target;");
                    mapClassStream.println("  }");
                    mapClassStream.println();
                    mapClassStream.println("  /** For Functional, this should never be called, since there is no corresponding caching layer object**/");
                    // The generated row class must declare asDBConcepts to match the abstract
                    // signature; this version prints a message and returns null.
                    mapClassStream.println("  public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept c) {");
                    mapClassStream.println("    System.out.println(\"Why am I being called?\");");
                    mapClassStream.println("    return null;");
                    mapClassStream.println("  }");
                    mapClassStream.println("}");
                    // The row class stream is closed before the manager file is written, so a
                    // failure in the manager step leaves the row class file complete.
                    mapClassStream.close();
                    // The manager file is written by NonFunctionalRefSlotWrapper, and the File it
                    // returns is added after the row class file.
                    File manager = NonFunctionalRefSlotWrapper.generateSlotManagerFile(
                        packageName, destDirectory, slot, classResource);
                    generatedFiles.add(manager);
                }
                catch (FileNotFoundException e){
                    logWriter.error("Unable to create file for DB" + 
                    slot.mapJavaClassName(classResource));
                }
                catch (Exception e) {
                    logWriter.error("I/O error on DB" + 
                        slot.mapJavaClassName(classResource));
                }
            }
        }
        return generatedFiles;
    }

    /** For residue of non functional slots (for which backing class file are needed) **/
    ArrayList<File> generateNonFunctionalSlotStubJavaClasses(Resource classResource)
    {
        // This pass writes plain Java stub classes that pair with the DB row classes written by
        // the previous method.
        ArrayList<File> generatedFiles = new ArrayList<File>();
        ArrayList<Slot> slots = workspace.getAllDBSlots(classResource);
        for (Slot slot : slots) {
            // only stored, non-flattened, non-functional reference slots that aren't inverse functional
            if ((!slot.isFunctional()) && (!slot.isInverseFunctional()) && (slot.isRefSlot()) && (slot.isStored()) && 
                (!slot.isFlattenedNonFunctional())) {
                try {
                    // No "DB" prefix is used here, so each slot yields the pair DB<Name>.java and
                    // <Name>.java.
                    File classFile = new File(destDirectory,
                        slot.mapJavaClassName(classResource) + ".java");
                    generatedFiles.add(classFile);
                    PrintStream mapClassStream = new PrintStream(classFile);
                    mapClassStream.println("package " + packageName + ";");
                    mapClassStream.println();
                    mapClassStream.println("/** ");
                    mapClassStream.println(" * written by DBJavaClassGenerator");
                    mapClassStream.println(" *   A stub java class for a row in the " +
                        slot.mapTableName(classResource) + " database table");
                    mapClassStream.println("**/ ");
                    mapClassStream.println("import " + packageName + ".*;");
                    mapClassStream.println("import com.Mirodex.TDM.*;");
                    mapClassStream.println("import org.apache.log4j.Logger;");
                    mapClassStream.println("import com.hp.hpl.jena.rdf.model.Model;");
                    mapClassStream.println("import java.util.ArrayList;");
                    mapClassStream.println("import java.util.Date;");
                    mapClassStream.println("import java.util.HashMap;");
                    mapClassStream.println();
                    // Stubs extend DomainConcept, the Java-side base, while their DB counterparts
                    // extend DBDomainConcept.
                    mapClassStream.println("public class " + slot.mapJavaClassName(classResource) + 
                    	" extends DomainConcept {");
                    mapClassStream.println();
                    mapClassStream.println("  private static final Logger logWriter = "
                      + "Logger.getLogger(" + slot.mapJavaClassName(classResource) + ".class.getName());");
                    // class level slots
                    mapClassStream.println("  private " + slot.getDomainAsJavaType(classResource) +
                        " "+ classResource.getLocalName() + ";");
                    mapClassStream.println("  private " + slot.getRangeAsJavaType() +
                        " "+ ((Resource) slot.getRange()).getLocalName() +";");
                    // Constructor
                    mapClassStream.println("  public " + slot.mapJavaClassName(classResource) + 
                        "(boolean fromDB) {super(Workspace.getCurrentWorkspace(), fromDB);}");
                    mapClassStream.println("  public " + slot.mapJavaClassName(classResource) + 
                        "(Workspace workspace, boolean fromDB) {super(workspace, fromDB);}");
                    // Getter/Setter for class id
                    mapClassStream.println("  public " + slot.getDomainAsJavaType(classResource) +
                        " get" + classResource.getLocalName() +"() {");
                    mapClassStream.println("    return " + classResource.getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println("  public void set" + classResource.getLocalName() + 
                        "(" + slot.getDomainAsJavaType(classResource) + " a" + classResource.getLocalName() + ") {");
                    mapClassStream.println("    " + classResource.getLocalName() + " = " +
                        "a" + classResource.getLocalName() + ";");
                    mapClassStream.println("  }");
                    // Getter/Setter for range slot
                    mapClassStream.println("  public " + slot.getRangeAsJavaType() +
                        " get" + ((Resource) slot.getRange()).getLocalName() +"() {");
                    mapClassStream.println("    return " + ((Resource) slot.getRange()).getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println("  public void set" + ((Resource) slot.getRange()).getLocalName() + 
                        "(" + slot.getRangeAsJavaType() + " a" + ((Resource) slot.getRange()).getLocalName() + ") {");
                    mapClassStream.println("    " + ((Resource) slot.getRange()).getLocalName() + " = " +
                        "a" + ((Resource) slot.getRange()).getLocalName() + ";");
                    mapClassStream.println("  }");
                    mapClassStream.println("}");
                    mapClassStream.close();
                }
                catch (FileNotFoundException e){
                    // Handled as in the row class pass: the failure is logged for this slot and
                    // the loop goes on.
                    logWriter.error("Unable to create file for " + 
                        slot.mapJavaClassName(classResource));
                }
                catch (Exception e) {
                    logWriter.error("I/O error on " + 
                        slot.mapJavaClassName(classResource));
                }
            }
        }
        return generatedFiles;
    }
    
    /** write header, what the import are and class declaration  */
    private boolean writeJavaHeader(Resource classResource, PrintStream outStream) {
        // The generated file gets a fixed import list whether or not the class body uses every
        // import.
        outStream.println("package " + packageName + ";");
        outStream.println();
        outStream.println("  /** written by DBJavaClassGenerator  **/ ");
        outStream.println("import " + packageName + ".*;");
        outStream.println("import com.Mirodex.TDM.*;");
        outStream.println("import org.apache.log4j.Logger;");
        outStream.println("import com.hp.hpl.jena.rdf.model.Model;");
        outStream.println("import java.util.ArrayList;");
        outStream.println("import java.util.Date;");
        outStream.println("import java.util.HashMap;");
        outStream.println("import java.lang.InstantiationException;");
        outStream.println("import java.lang.IllegalAccessException;");
        outStream.println("import java.io.ByteArrayInputStream;");	
        outStream.println("import java.io.ByteArrayOutputStream;");
        outStream.println("import java.io.IOException;");
        outStream.println("import java.lang.ClassCastException;");
        outStream.println("import java.io.ObjectInputStream;");
        outStream.println("import java.io.ObjectOutputStream;");
        outStream.println("import java.lang.reflect.Method;");
        outStream.println("import org.json.JSONException;");
        // Starts empty; the code below fills it with the local name of the chosen parent, or with
        // DomainConcept.
        String extendedClasses = "";
        int extendedClassCount = 0;
        ArrayList<Resource> superClasses = ontology.getParents(classResource);
        for (Resource superClass : superClasses) {
          // Only the first parent that is in javaClasses is taken, in the order getParents returns
          // them, because the count stops further matches. With parents [Thing, Vehicle] and only
          // Vehicle listed, the class extends DBVehicle.
          if (javaClasses.contains(superClass) && (extendedClassCount < 1)) {
            extendedClasses = superClass.getLocalName();
            extendedClassCount++;
          }
        }
        // With no listed parent, the generated class extends DBDomainConcept, the same base the
        // slot row classes use.
        if (extendedClassCount == 0) {
          extendedClasses = "DomainConcept";
        } else if (extendedClassCount > 1) {
          logWriter.error("java doesn't support multiple inheritance: " + classResource.getLocalName() + 
            "{" + extendedClasses + "}");
        }
        // Narrows the parent list that getParents returned to classes in javaClasses.
        superClasses.retainAll(javaClasses); // only has as many entries as are java classes
        outStream.println();
        // Writes, for example, "public class DBOrder extends DBVehicle {". This brace is closed
        // only by writeJavaTrailer.
        outStream.println("public class DB" + classResource.getLocalName() + " extends DB" + extendedClasses + " {");
        outStream.println();
        outStream.println("  private static final Logger logWriter = "
          + "Logger.getLogger(DB" + classResource.getLocalName() + ".class.getName());");
        outStream.println();
        return true;
    }

    /** For locally defined Declarations ie; functional and nonFunctional slots in class */
    private boolean writeDeclarations(Resource classResource, PrintStream outStream) {
        outStream.println();
        // Every generated DB class gets a queryCache field that starts as null.
        outStream.println("  HashMap<String, Value> queryCache = null;");
        // Only local slots are declared, because inherited slots are already declared in the
        // generated DB superclass.
        ArrayList<Slot> slots = workspace.getLocalSlots(classResource);
        for (Slot slot : slots) {
           slot.writeDBDeclaration(outStream);
        }
        return true;
    }

    /** Locally defined getter and setters: functional and nonFunctional slots in class */
    private boolean writeAccessors(Resource classResource, PrintStream outStream) {
        // The generated file holds all getters first and then all setters, in the order
        // getLocalSlots returns the slots.
        ArrayList<Slot> slots = workspace.getLocalSlots(classResource);
        for (Slot slot : slots) {
           slot.writeDBGetter(outStream);
        }
        for (Slot slot : slots) {
           slot.writeDBSetter(outStream);
        }
        return true;
    }

    /** generate the body of the Java class; the marshalling code  */
    private boolean writeJavaBody(Resource classResource, PrintStream outStream) {
        outStream.println();
        outStream.println("/** method to marshall data into caching layer object **/");
        // The generated asJava() first looks in the manager's cache using asJavaId(getId()). A
        // cache hit reuses that instance, and a miss makes a new one with true. Either way it then
        // fills the instance through asJava(DomainConcept).
        outStream.println("  public " + classResource.getLocalName() + " asJava() {");
        outStream.println("  " + classResource.getLocalName() + " javaInstance = (" +
            classResource.getLocalName() + ")" + classResource.getLocalName() +
            "Manager.getInstance().peekInCache(asJavaId(getId()));");
        outStream.println("  if (javaInstance == null) {");
        outStream.println("    javaInstance = new " + classResource.getLocalName() + "(true);");
        outStream.println("    }");
        outStream.println("    return asJava(javaInstance);");
        outStream.println("  }");
        outStream.println();
        // The filling overload calls super.asJava first, so inherited fields are set by the parent
        // DB class before the local ones.
        outStream.println("  public " + classResource.getLocalName() + " asJava(DomainConcept javaInstance) {");
        outStream.println("  " + classResource.getLocalName()
            + " castInstance = (" + classResource.getLocalName() + ")javaInstance;");
        outStream.println("    super.asJava(castInstance);");
        // maps id out of DB space into Java space

        outStream.println("    castInstance.setId(javaInstance.stripIdClassPrefix(id));");

        ArrayList<Slot> slots = workspace.getLocalSlots(classResource);
        for (Slot slot : slots) {
          // The id slot is skipped because the line written above already converted it; every
          // other local slot writes its own converter.
          if (!slot.getJavaName().equals("id")) { // already mapped above
            slot.writeDBJavaConverter(outStream);
          } 
        }
        outStream.println("    return castInstance;");
        outStream.println("  }");
        outStream.println();
        outStream.println();
        // mapper takes caching layer object and returns database layer objects for persistance
        outStream.println("/** method to marshall data from  caching layer object **/");
        // The generated asDBConcepts starts from the result of the parent's asDBConcepts, so the
        // list holds the inherited rows before any rows added here.
        outStream.println("  public ArrayList<DBDomainConcept> asDBConcepts(DomainConcept aDomainConcept) {");
        outStream.println("    /* below cast needed so we can match signature of abstract method */");
        outStream.println("    " + classResource.getLocalName() + " a" 
            + classResource.getLocalName() + " = (" + classResource.getLocalName() + ")aDomainConcept;");
        outStream.println("    ArrayList<DBDomainConcept> result = super.asDBConcepts(a" 
            + classResource.getLocalName() + ");");
        // The id is mapped back to its database form before the slot converters run, so their code
        // can use it.
        outStream.println("    setId(mapId(a" + classResource.getLocalName() + "));");
        for (Slot slot : slots) {
            if (!slot.getJavaName().equals("id")) { // already mapped above
              // Plain values, functional references and flattened non-functional references map
              // one-to-one onto fields of this row, so each slot writes its own converter.
              if ((!slot.isRefSlot()) || // pass to java var
                  (slot.isFunctional()) || // pass to java var
                  (slot.isFlattenedNonFunctional)) { // flatten version has one to one mapping
                slot.writeJavaDBConverter(classResource, outStream);
              } 
            }
        }
        // non-flattened non-functional reference slots go through wrapper classes
        for (Slot slot : slots) {
       		// The remaining non-functional references must also not be inverse-functional to get
       		// wrapper conversion code. A non-flattened, non-functional, inverse-functional
       		// reference slot matches neither loop, so it adds nothing to asDBConcepts.
       		if ((slot.isRefSlot()) && (!slot.isFunctional()) && (!slot.isInverseFunctional()) &&
       		    (!slot.isFlattenedNonFunctional)) {
       		  NonFunctionalRefSlotWrapper.writeJavaDBConverter(outStream, slot, classResource);
       		}
       	}
        outStream.println("    return result;");
        outStream.println("  }");
        outStream.println();
        outStream.println();
        outStream.println("/** method to marshall update data from  caching layer object **/");
        // Unlike asDBConcepts, the generated update method starts with an empty list and does not
        // call the superclass.
        outStream.println("  public ArrayList<DBDomainConcept> mapDBConceptsForUpdate(DomainConcept aDomainConcept) {");
        outStream.println("    /* below cast needed so we can match signature of abstract method */");
        outStream.println("    " + classResource.getLocalName() + " a" 
            + classResource.getLocalName() + " = (" + classResource.getLocalName() + ")aDomainConcept;");
        outStream.println("    ArrayList<DBDomainConcept> result = new ArrayList<DBDomainConcept>();");
        outStream.println("    setId(mapId(a" + classResource.getLocalName() + "));");
        // Every local slot, id included, is given to writeUpdateJavaDBConverter; there is no id
        // filter here as in the loops above.
        for (Slot slot : slots) {
          slot.writeUpdateJavaDBConverter(classResource, outStream);
        }
        outStream.println("    return result;");
        outStream.println("  }");
        outStream.println();
        return true;
    }    

    /** generate trailer for DBClassFile */
    private boolean writeJavaTrailer(Resource classResource, PrintStream outStream) {
        // Closes the class body opened by the declaration line in writeJavaHeader.
        outStream.println("}");
        return true;
    }
}
