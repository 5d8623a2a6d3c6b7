package com.talranix.cxws.utils;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifiable;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.Provider;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** The class that puts classes in a namespace out as MOF. */
public class MofDistiller {

    private CxNamespace namespace;
    private PrintStream s;
    private boolean noDescriptions;

    public MofDistiller(CxNamespace namespace, PrintStream s, boolean noDescriptions) {
	this.namespace = namespace;
	this.s = s;
        this.noDescriptions = noDescriptions;
    }

    public void distill() {
        s.println();
        s.println("#pragma namespace(\"" + namespace.getName() + "\")");
        s.println();
        dumpQualifierDefinitions(namespace);
        Set gone = new HashSet();
        // null is seeded into gone so that a reference type whose getReferenceClass is null counts
        // as already written.
        gone.add(null);
        // Each pass adds the class just written, so the loop ends when selectNextClass finds
        // nothing left; if the remaining classes cannot be ordered, selectNextClass throws instead
        // of looping forever.
        for (;;) {
            CxClass cc = selectNextClass(gone);
            if (cc == null) {
                break;
            }
            dumpMof(cc);
            gone.add(cc);
        }

        s.println("#pragma namespace(\"root/reflection\")");
        s.println();

        CxNamespace reflection = CxNamespace.getExistingNamespaceOrNull("root/reflection");

        // These classes are written in a fixed order and not through selectNextClass, so
        // Cxws_Class and Cxws_Provider, which the instances below name, come before the
        // association classes.
        dumpQualifierDefinitions(reflection);
        dumpMof(reflection.getClassOrNull("Cxws_Class"));
        dumpMof(reflection.getClassOrNull("Cxws_Provider"));

        dumpMof(reflection.getClassOrNull("Cxws_ClassToProvider"));
        dumpMof(reflection.getClassOrNull("Cxws_ProviderToProvider"));

        for (Iterator classes = namespace.getClasses(); classes.hasNext( ); ) {
            CxClass exported = (CxClass)classes.next( );
            Provider prov = exported.getProvider( );

            if (prov != null) {

                s.println("instance of CXWS_ClassToProvider");
                s.println("{");
                s.println("    Antecedent = \"root/reflection:Cxws_Provider.\"");
                // The Java escapes produce adjacent MOF string literals; for a provider class
                // x.Prov the two lines read "root/reflection:Cxws_Provider." and
                // "JavaName=\"x.Prov\"", which MOF joins into one object path.
                s.print("        \"JavaName=\\\"");
                s.print(prov.getClass().getName());
                s.println("\\\"\";");
                s.println("    Dependent = \"root/reflection:Cxws_Class.\"");
                s.print("        \"NamespaceName=\\\"");
                s.print(exported.getNamespace().getName());
                s.println("\\\",\"");
                s.print("        \"Name=\\\"");
                s.print(exported.getName());
                s.println("\\\"\";");
                s.println("};");
                s.println();
            }
        }

    }

    private void dumpQualifierDefinitions(CxNamespace namespace) {
        Iterator qualdefs = namespace.getQualifierDefinitions();
        while (qualdefs.hasNext()) {
            CxQualifierDefinition qd = (CxQualifierDefinition) qualdefs.next();
            s.print("qualifier ");
            s.print(qd.getName());
            s.print(" : ");
            s.print(qd.getType().getName());
            s.print(" = ");
            value(qd.getDefaultValue(), s);
            s.println(",");
            s.print("    ");
            s.print(qd.getScope().toString());
            // A default flavor of 0 writes no flavor clause; any other value is appended after the
            // scope.
            if (qd.getDefaultFlavor() != 0) {
                s.println(",");
                s.print("    ");
                s.print(CxFlavor.toString(qd.getDefaultFlavor()));
            }
            s.println(";");
            s.println();
        }

    }

    // choose a class that has all its prerequisites already dumped
    private CxClass selectNextClass(Set gone) {
        // candidate remembers the last unwritten class seen, so after the loop it is non-null
        // exactly when some class remains but none is ready.
        CxClass candidate = null;
        for (Iterator classes = namespace.getClasses(); classes.hasNext(); ) {
            CxClass cc = (CxClass) classes.next();
            if (gone.contains(cc)) {
                continue;
            }
            candidate = cc;
            if (readyToDump(cc, gone, false)) {
                return cc;
            }
        }
		        
        if (candidate != null) {
            // The second pass only prints each remaining class's blocking reason to standard error
            // before the exception, so a dependency cycle, or a dependency that never enters gone,
            // can be diagnosed.
            for (Iterator classes = namespace.getClasses(); classes.hasNext(); ) {
                CxClass cc = (CxClass) classes.next();
                if (gone.contains(cc)) {
                    continue;
                }
                readyToDump(cc, gone, true);
            }
            throw new RuntimeException("Can't dump class " + candidate.getName());
        }

        return null;
    }

    /**
     * A class is ready when its superclass and the classes named by every reference-typed
     * property, method return type and method parameter are all in gone. The check stops at the
     * first blocker, which sayWhy prints.
     */
    private static boolean readyToDump(CxClass cc, Set gone, boolean sayWhy) {
        if (cc.getSuperclass() != null) {
            if (!gone.contains(cc.getSuperclass())) {
                if (sayWhy) {
                    System.err.println(cc.getName() + " has superclass " + cc.getSuperclass().getName());
                }
                return false;
            }
        }
	Iterator props = cc.getProperties();
	while (props.hasNext()) {
	    CxProperty prop = (CxProperty) props.next();
	    if (prop.getType().isReferenceType() &&
		!gone.contains(prop.getType().getReferenceClass())) {
                if (sayWhy) {
                    System.err.println(cc.getName() + "." + prop.getName() + " has type " + prop.getType().getName());
                }
                return false;
	    }
	}
	Iterator meths = cc.getMethods();
	while (meths.hasNext()) {
	    CxMethod method = (CxMethod) meths.next();
	    if (method.getReturnType().isReferenceType() &&
		!gone.contains(method.getReturnType().getReferenceClass())) {
                if (sayWhy) {
                    System.err.println(cc.getName() + "." + method.getName() + "() returns " + method.getReturnType().getName());
                }
                return false;
	    }

            CxParameter[] params = method.getParameters();
            for (int i = 0; i < params.length; ++i) {
                if (params[i].getType().isReferenceType() &&
                    !gone.contains(params[i].getType().getReferenceClass())) {

                    CxClass refClass = params[i].getType().getReferenceClass();

                    CxNamespace namespace = refClass.getNamespace();
                    
                    // A parameter whose reference class has no namespace, or is not the object
                    // registered under its name there, is reported but not treated as a blocker.
                    // break skips that method's remaining parameters, and checking continues with
                    // the next method.
                    if (namespace == null || namespace.getClassOrNull(refClass.getName()) != refClass) {
                        System.err.println("// Method " + cc.getName() + "." + method.getName() + "()'s parameter " 
                                           + params[i].getName() + " refers to a purged class.");
                        break;
                    }

                    if (sayWhy) {
                        System.err.println(cc.getName() + "." + method.getName() + "(" + params[i].getName() + ") has type " + params[i].getType().getName());
                        System.err.println("  reference class = " + params[i].getType().getReferenceClass());
                    }
                    return false;
                }
            }
	}
	return true;
    }

    // dump a class in MOF syntax
    private void dumpMof(CxClass cc) {
	dumpQualifiers(cc);
	s.print("class ");
	s.print(cc.getName());
	CxClass sup = cc.getSuperclass();
	if (sup != null) {
	    s.print(" : ");
	    s.print(sup.getName());
	}
	s.println();
	s.println("{");

	// for each property
	Iterator props = cc.getProperties();
	while (props.hasNext()) {
	    CxProperty prop = (CxProperty) props.next();
	    // Only properties whose domain is this class are written, so a property that getProperties
	    // also yields for another domain is not repeated here.
	    if (prop.getDomain() == cc) {
		dumpQualifiers(prop);
		s.print("    ");
		CxType type = prop.getType();
                // Embedded types are written as the string type; an array property Names is
                // written as its scalar type name, a space, and Names[].
                if (type.isEmbeddedType()) {
                    type = CxType.STRING;
                }
		s.print(type.getScalarType().getName());
		s.print(" ");
		s.print(prop.getName());
		if (prop.getType().isArrayType()) {
		    s.print("[]");
		}
		if (prop.getDefaultValue() != null) {
		    s.print(" = ");
		    value(prop.getDefaultValue(), s);
		}
	        s.println(";");
	    }
	}

	// for each method
	Iterator meths = cc.getMethods();
	while (meths.hasNext()) {
	    CxMethod method = (CxMethod) meths.next();
	    dumpQualifiers(method);
	    s.print("    ");
            CxType returnType = method.getReturnType();
            // Return types are printed with getName and not the scalar name, so they rely on never
            // being arrays, which the assert checks only when assertions are enabled.
            assert !returnType.isArrayType();
            if (returnType.isEmbeddedType()) {
                returnType = CxType.STRING;
            }
	    s.print(returnType.getName());
	    s.print(" ");
	    s.print(method.getName());
	    s.print("(");

            CxParameter[] params = method.getParameters();
            for (int i = 0; i < params.length; ++i) {
                if (i > 0) {
                    s.print(", ");
                }
                
                dumpQualifiers(params[i]);
                
                CxType type = params[i].getType();
                if (type.isEmbeddedType()) {
                    type = CxType.STRING;
                }
                s.print(type.getScalarType().getName());
                s.print(" ");
                s.print(params[i].getName());
                if (params[i].getType().isArrayType()) {
                    s.print("[]");
                }
            }
	    s.println(");");
	}

	s.println("};");
	s.println();
    }

    // dump qualifiers of a class, property, method or parameter
    private void dumpQualifiers(CxQualifiable q) {
        // Qualifiers form one bracketed block per element; two qualifiers print "    [Key," on one
        // line and "     Description(...)]" on the next. first tracks whether the opening bracket
        // is written, so the closing bracket appears only if at least one qualifier was printed.
        CxQualifier[] quals = q.getQualifiers();
        boolean first = true;

        for (int i = 0; i < quals.length; ++i) {

            if (noDescriptions && quals[i].getName().equalsIgnoreCase(DESCRIPTION)) {
                continue;
            }
            
            if (first) {
                s.print("    [");
            } else {
                s.println(",");
                s.print("     ");
            }

            s.print(quals[i].getName());
            
            Object o = quals[i].getValue();
            // The value is left out when it is null or equals the default value of the qualifier
            // definition's type; array values print as {a, b} without parentheses, and other
            // values print inside parentheses.
            if (o != null && !o.equals(quals[i].getDefinition().getType().getDefaultValue())) {
                if (o instanceof Object[]) {
                    value((Object[]) o, s);
                } else {
                    s.print('(');
                    value(o, s);
                    s.print(')');
                }
            }
            first = false;
        }
        if (!first) {
            s.println("]");
        }
    }

    private static void value(Object o, PrintStream s) {

        // Arrays recurse through the Object[] overload, so nested arrays print as nested braces.
        if (o instanceof Object[]) {
            value((Object[]) o, s);
        } else if (o instanceof String) {
            String so = (String) o;
            s.print('"');
            // Strings are quoted; newline, tab, form feed and carriage return become backslash
            // escapes, and backslash and double quote get a leading backslash, so a"b followed by
            // a newline prints as "a\"b\n".
            for (int i=0; i<so.length(); i++) {
                char c = so.charAt(i);
                if (c=='\n') {
                    s.print("\\n");
                } else if (c=='\t') {
                    s.print("\\t");
                } else if (c=='\f') {
                    s.print("\\f");
                } else if (c=='\r') {
                    s.print("\\r");
                } else {
                    if (c=='\\' || c=='"') {
                        s.print('\\');
                    }
                    s.print(c);
                }
            }
            s.print('"');
        } else {
            // Any other value, such as a number or boolean, prints through its toString.
            s.print(o);
        }
    }

    private static void value(Object[] oo, PrintStream s) {
        s.print('{');
        for (int j = 0; j < oo.length; ++j) {
            if (j > 0) {
                s.print(", ");
            }
            value(oo[j], s);
        }
        s.print('}');
    }

    private static final String DESCRIPTION = "Description";
}
