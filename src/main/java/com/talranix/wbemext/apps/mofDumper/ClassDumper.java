/*
 * Writes CIM class definitions taken from a CIM object manager to a PrintStream as MOF text. In
 * genealogy mode, dumpClass first recurses into the superclass and into every class reached
 * through reference properties, method return types or parameters, so those definitions are
 * printed before the class that needs them. It then prints the class after dropping qualifiers
 * that match its parent's and adding override to properties the parent also has. A static set of
 * names keeps any class from being printed twice, and getClass caches fetched classes by
 * lowercased path through weak references. The two-argument constructor selects a flat listing
 * that records each member's origin class.
 */
package com.talranix.wbemext.apps.mofDumper;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMFlavor;
import javax.wbem.cim.CIMMethod;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMParameter;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.CIMOMHandle;

public class ClassDumper
{
    private PrintStream out;
    /**
     * When set, each class is printed as a single "// class Name : Parent" comment line instead of
     * full MOF.
     */
    private boolean terse;
    private boolean dumpParents = true;
    /**
     * When set, recursion stops at superclasses and reference-property classes whose names start
     * with "cim_", ignoring case.
     */
    private boolean stopAtCim = false;
    private boolean removeProviderProperty;
    private boolean withoutGenealogy = false;
    private CIMOMHandle cimom;
    /**
     * Static, so it is shared by every ClassDumper for the life of the JVM; a class printed by one
     * instance is skipped by all later ones.
     */
    private static HashSet dumped = new HashSet();
    private boolean suppressDescriptions = false;
    /**
     * Maps a lowercased object path string to a WeakReference of the fetched class.
     */
    private HashMap classStash = new HashMap();

    /**
     * With dumpParents set, only the elements a class defines itself are printed and the
     * superclass is printed separately first.
     */
    public ClassDumper(PrintStream out, boolean includeQualifiers, boolean terse, boolean dumpParents, CIMOMHandle cimom, boolean stopAtCim)
    {
	this.out = out;
	this.terse = terse;
	this.dumpParents = dumpParents;
	this.stopAtCim = stopAtCim;
	this.cimom = cimom;
    }

    public ClassDumper(PrintStream out, CIMOMHandle cimom)
    {
	// The flag is set after the delegated call, so dumpClass always goes to
	// dumpClassWithoutGenealogy for dumpers built this way.
	this(out, true, false, false, cimom, false);
	withoutGenealogy = true;
    }

    public void dumpClass(CIMClass cc, String ns)
	throws CIMException
    {
	if (withoutGenealogy)
	{
	    dumpClassWithoutGenealogy(cc);
	    return;
	}

	// The name is recorded before any recursion, so classes that refer to each other stop instead
	// of looping.
	if (dumped.contains(cc.getName()))
	    return;
	dumped.add(cc.getName());

	String parent = cc.getSuperClass();
	// An empty superclass name marks a root class, which has no parent to fetch.
	CIMClass parentClass = (parent.equalsIgnoreCase("") ? null : getClass(new CIMObjectPath(parent, ns)));
	dumpParentClass(parentClass, parent, ns);

	// localElements drops inherited members because the parent prints them; without dumpParents
	// the full class, inherited members included, is printed.
	CIMClass localClass = dumpParents ? cc.localElements(): cc;
	HashMap localClassQualifiers = getLocalClassQualifiers(localClass);
	// Keys were lowercased in getLocalClassQualifiers, so these lowercase names match any
	// spelling.
	if (removeProviderProperty)
	    localClassQualifiers.remove("provider");

	if (suppressDescriptions)
	{
	    localClassQualifiers.remove("description");
	    localClassQualifiers.remove("modelcorrespondence");
	    localClassQualifiers.remove("mappingstrings");
	    localClassQualifiers.remove("deprecated");
	    localClassQualifiers.remove("version");
	}

	Vector properties = localClass.getProperties();

	if (dumpParents && parentClass != null)
	{
	    removeParentClassQualifiers(parentClass, localClassQualifiers, localClass);

	    if (removeProviderProperty)
	    {
		CIMQualifier provider = new CIMQualifier("provider");
		for (int i = 0; i < properties.size(); i++)
		{
		    CIMProperty property = (CIMProperty)properties.elementAt(i);
		    property.getQualifiers().remove(provider);
		}
	    }

	    for (int i = 0; i < properties.size(); i++)
	    {
		CIMProperty property = (CIMProperty)properties.elementAt(i);
		// A property whose name also exists in the parent gets an override qualifier carrying that
		// name unless it already has one; a local "Name" also found in the parent gets
		// override("Name").
		CIMProperty parentProperty = (CIMProperty)parentClass.getProperty(property.getName());
		if (parentProperty != null
		    && property.getQualifier("override") == null)
		{
		    CIMQualifier override = new CIMQualifier("override");
		    override.setValue(new CIMValue(parentProperty.getName()));
		    property.addQualifier(override);
		}
	    }
	}

	if (suppressDescriptions)
	{
	    for (int i = 0; i < properties.size(); i++)
	    {
		CIMProperty property = (CIMProperty)properties.elementAt(i);
		property.removeQualifier("description");
		property.removeQualifier("modelcorrespondence");
		property.removeQualifier("mappingstrings");
		property.removeQualifier("deprecated");
		property.removeQualifier("version");
	    }
	}

	// These three are put back at the front. Inserting each at index 0 in turn gives the order
	// indication, association, aggregation, followed by the remaining qualifiers in HashMap order.
	CIMQualifier associationQualifier =
	    (CIMQualifier)localClassQualifiers.remove("association");
	CIMQualifier aggregationQualifier =
	    (CIMQualifier)localClassQualifiers.remove("aggregation");
	CIMQualifier indicationQualifier =
	    (CIMQualifier)localClassQualifiers.remove("indication");
	Vector newQualifiers = new Vector(localClassQualifiers.values());
	if (aggregationQualifier != null)
	    newQualifiers.add(0, aggregationQualifier);
	if (associationQualifier != null)
	    newQualifiers.add(0, associationQualifier);
	if (indicationQualifier != null)
	    newQualifiers.add(0, indicationQualifier);

	// Without dumpParents, localClass is cc itself, so the qualifier changes are made on the
	// caller's object.
	localClass.setQualifiers(newQualifiers);
		
        // Works on the full cc, so classes referenced by inherited properties are printed too,
        // before this class.
        dumpReferencedClasses(cc, ns);

	if (terse)
	{
	    String derivation = (parent.equalsIgnoreCase("") ? "": " : " + parent);
	    out.println("// class " + localClass.getName() + derivation);
	}
	else
	{
	    String classString = localClass.toMOF();
	    out.println(classString);
	}
	out.println();
    }

    public void dumpClassWithoutGenealogy(CIMClass cc)
    {
	// Qualifier lists end with "]" and no newline, so the class line and each member line follow
	// on the same line as their qualifiers. Methods appear as "type name;" without parameters, and
	// each member ends with a comment naming its origin class.
	dumpQualifiers(cc.getQualifiers());
	out.println("class " + cc.getName());
	out.println("{");

	boolean firstProp = true;
	for(Iterator properties = cc.getProperties().iterator(); properties.hasNext(); )
	{
	    CIMProperty property = (CIMProperty)properties.next();

	    if (!firstProp)
		out.println();
	    firstProp = false;

	    dumpQualifiers(property.getQualifiers());
	    out.println("    " + property.getType().toString() + " " + property.getName() + ";" + "    // " + property.getOriginClass());
	}

	boolean firstMethod = true;
	for(Iterator methods = cc.getMethods().iterator(); methods.hasNext(); )
	{
	    CIMMethod method = (CIMMethod)methods.next();

	    if (!firstMethod)
		out.println();
	    firstMethod = false;

	    dumpQualifiers(method.getQualifiers());
	    out.println("    " + method.getType().toString() + " " + method.getName() + ";" + "    // " + method.getOriginClass());
	}

	out.println("};");
    }

    private void dumpQualifiers(Vector qualifierVector)
    {
	boolean firstQual = true;
	for (Iterator qualifiers = qualifierVector.iterator(); qualifiers.hasNext(); )
	{
	    CIMQualifier qualifier = (CIMQualifier)qualifiers.next();
	    // Only Description is dropped here; the other qualifiers that dumpClass suppresses are
	    // still printed.
	    if (suppressDescriptions && qualifier.getName().equalsIgnoreCase("Description"))
		continue;

	    // Example output: "   [Key,    Description(...)]"; nothing is printed when no qualifier
	    // remains.
	    if (firstQual)
		out.print("   [");
	    else
	    {
		out.print(",");
		out.print("    ");
	    }
	    out.print(qualifier.toString());
	    firstQual = false;
	}

	if (!firstQual)
	    out.print("]");
    }

    private HashMap getLocalClassQualifiers(CIMClass localClass)
    {
	HashMap localClassQualifiers = new HashMap();
	Vector qualifiers = localClass.getQualifiers();

	for (int i = 0; i < qualifiers.size(); i++)
	{
	    CIMQualifier qualifier = (CIMQualifier)qualifiers.elementAt(i);
	    // Names are lowercased, so when two qualifiers differ only in case the later one wins.
	    localClassQualifiers.put(qualifier.getName().toLowerCase(), qualifier);
	}
	return localClassQualifiers;
    }

    private void dumpParentClass(CIMClass parentClass, String parent, String namespace)
	throws CIMException
    {
	if (dumpParents && parentClass != null
	    && !(stopAtCim && parent.toLowerCase().startsWith("cim_")))
	{
	    dumpClass(parentClass, namespace);
	}
    }

    private void dumpReferencedClasses(CIMClass cc, String ns)
	throws CIMException
    {
	Vector properties = cc.getProperties();
	for (int i = 0; i < properties.size(); i++)
	{
	    CIMProperty property = (CIMProperty)properties.elementAt(i);
	    if (property.isReference())
	    {
		String refClass = property.getType().getRefClassName();
		// Only reference properties check stopAtCim; the method return and parameter references
		// below are followed whatever their names.
		if (!stopAtCim ||
		    !refClass.toLowerCase().startsWith("cim_"))
		{
		    CIMClass refCc = getClass(new CIMObjectPath(refClass, ns));
		    dumpClass(refCc, ns);
		}
	    }
	}

	Vector methods = cc.getMethods();
	for (int i = 0; i < methods.size(); i++)
	{
	    CIMMethod method = (CIMMethod)methods.elementAt(i);
	    CIMDataType returnType = method.getType();
	    CIMClass refCc;

	    if (returnType.isReferenceType())
	    {
		String className = returnType.getRefClassName();
		refCc = getClass(new CIMObjectPath(className, ns));
		dumpClass(refCc, ns);
	    }

	    Vector params = method.getParameters();
	    for (int j = 0; j < params.size(); j++)
	    {
		CIMParameter parameter = (CIMParameter)params.elementAt(j);
		CIMDataType type = parameter.getType();
		if (type.isReferenceType())
		{
		    String className = type.getRefClassName();
		    refCc = getClass(new CIMObjectPath(className, ns));
		    dumpClass(refCc, ns);
		}
	    }
	}
    }

    private void removeParentClassQualifiers(CIMClass parentClass, HashMap myQualifiersHash, CIMClass local)
    {
	Vector parentQualifiers = parentClass.getQualifiers();
	// Parent qualifiers with this flavor are skipped in the loop below, so they are never removed
	// from the child.
	CIMFlavor restricted = new CIMFlavor(2);

	for (int i = 0; i < parentQualifiers.size(); i++)
	{
	    CIMQualifier parentQualifier = (CIMQualifier) parentQualifiers.elementAt(i);
	    String name = parentQualifier.getName().toLowerCase();
	    if (parentQualifier.hasFlavor(restricted))
		continue;

	    // abstract is never removed, so a child keeps its own abstract qualifier even when it
	    // matches the parent's.
	    if (parentQualifier.getName().equalsIgnoreCase("abstract"))
		continue;

	    CIMQualifier myQualifier = (CIMQualifier)myQualifiersHash.get(name);

	    // A child qualifier is removed only when the parent has one of the same name with an equal
	    // value, or both values are null; a child Description("x") under a parent Description("x")
	    // is removed, while Description("y") stays.
	    if (myQualifier == null
		&& parentQualifier != null)
		continue;

	    if (myQualifier != null
		&& parentQualifier == null)
		continue;

	    if (myQualifier != null
		&& parentQualifier != null)
	    {
		CIMValue v1 = myQualifier.getValue();
		CIMValue v2 = parentQualifier.getValue();
		if ((v1 != null && v2 == null)
		    || (v1 == null && v2 != null)
		    || (v1 != null && v2 != null && !v1.equals(v2)))
		    continue;
	    }

	    myQualifiersHash.remove(name);
	}
    }

    public void setRemoveProviderQualifier(boolean removeProviderProperty)
    {
	this.removeProviderProperty = removeProviderProperty;
    }

    public void setRemoveDescriptionQualifier(boolean suppressDescriptions)
    {
	this.suppressDescriptions = suppressDescriptions;
    }

    CIMClass getClass(CIMObjectPath cop)
	throws CIMException
    {
	// Paths differing only in case share one entry; if the weak referent has been collected, the
	// class is fetched again and the entry replaced.
	String key = cop.toString().toLowerCase();
	WeakReference ref = (WeakReference)classStash.get(key);
	if (ref == null || ref.get() == null)
	{
	    CIMClass cc = cimom.getClass(cop, false, true, true, null);
	    ref = new WeakReference(cc);
	    classStash.put(key, ref);
	}
	return (CIMClass)ref.get();
    }
}
