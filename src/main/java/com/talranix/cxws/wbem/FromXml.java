/*
 * Parses XML into CxInstance objects, property assignments, key conditions and namespaces. The
 * InputStream and Reader entry points build a JDOM tree with a builder from newBuilder and pass
 * the root element to the Element overloads. Those overloads look up the class, then send each
 * PROPERTY, PROPERTY.ARRAY and PROPERTY.REFERENCE child to value, valueArray or valueReference.
 * References are resolved through objectPath, which turns key bindings into a CxCondition, and
 * extractNamespace, which finds the namespace inside a path element. Every method is static; the
 * logger is the only shared state and nothing is kept between calls.
 */
package com.talranix.cxws.wbem;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.log.TalraNixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * These methods take DOM elements and convert them into values.
 */
public class FromXml implements XmlConstants {
    
    /**
     * Used only by instances(Element, ...) to report wrapper children that are skipped.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(FromXml.class.getName());

    /**
     * Each parse gets a fresh non-validating builder. Both external entity features are off, and
     * any entity the parser still requests is answered with empty input, so no outside file or URL
     * is read while parsing.
     */
    private static SAXBuilder newBuilder() {
        SAXBuilder builder = new SAXBuilder(false);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }
    
    public static void instances(InputStream s, CxNamespace ns, InstanceReceiver rcvr) throws NotFoundException,
            JDOMException, IOException {
        // Parse errors surface as JDOMException or IOException before any instance reaches the
        // receiver.
        instances(newBuilder().build(s).getRootElement(), ns, rcvr);
    }
    
    public static void instances(Reader reader, CxNamespace ns, InstanceReceiver rcvr)
            throws NotFoundException, JDOMException, IOException {
        instances(newBuilder().build(reader).getRootElement(), ns, rcvr);
    }
    
    /**
     * Accepts either one INSTANCE root or a wrapper element. Only direct INSTANCE children of the
     * wrapper are read, in document order, and its other children are ignored; a child that names
     * something not found, such as a deleted instance, is logged and skipped.
     */
    public static void instances(Element xml, CxNamespace ns, InstanceReceiver rcvr)
            throws NotFoundException {
        // A lone INSTANCE root is outside the try below, so its NotFoundException reaches the
        // caller instead of being logged.
        if (xml.getName().equals(INSTANCE)) {
            rcvr.test(instance(xml, ns));
        } else {
            // getChildren with a name returns only direct children of that name, so INSTANCE
            // elements nested deeper are not reached.
            List insts = xml.getChildren(INSTANCE);
            for (Iterator it = insts.iterator(); it.hasNext();) {
                try {
                    rcvr.test(instance((Element) it.next(), ns));
                } catch (NotFoundException e) {
                    logger.errorMessage("Skipping an instance that cannot be read", e);
                }
            }
        }
    }

    public static CxInstance instance(InputStream s, CxNamespace ns) throws NotFoundException,
            JDOMException, IOException {
        return instance(newBuilder().build(s).getRootElement(), ns);
    }

    public static CxInstance instance(Reader reader, CxNamespace ns) throws NotFoundException,
            JDOMException, IOException {
        return instance(newBuilder().build(reader).getRootElement(), ns);
    }
    
    public static CxInstance instance(Element inst, CxNamespace ns)
            throws NotFoundException {
        assert inst.getName().equals(INSTANCE);
        // Values start as the class defaults, so a property absent from the XML keeps its default,
        // and a property listed twice ends with the later value.
        CxClass cc = ns.getClass(inst.getAttributeValue(CLASSNAME));
        Object[] values = cc.getDefaultValues();
        
        // Children other than the three property kinds, such as QUALIFIER, are ignored. The
        // asserts compare the XML type with the class only when assertions are enabled; otherwise
        // the class's declared type alone decides how the text is parsed.
        for (Iterator children = inst.getChildren().iterator(); children.hasNext();) {
            Element child = (Element)children.next();
            if (child.getName().equals(PROPERTY)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                assert CxType.getType(child.getAttributeValue(TYPE)) == prop.getType(); 
                prop.set(values, value(child.getChild(VALUE), prop.getType()));
            } else if (child.getName().equals(PROPERTY_ARRAY)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                assert CxType.getType(child.getAttributeValue(TYPE)) == prop.getType().getScalarType(); 
                // Each array member is parsed with the scalar type, not the array type.
                prop.set(values, valueArray(child.getChild("VALUE.ARRAY"), prop.getType().getScalarType()));
            } else if (child.getName().equals(PROPERTY_REFERENCE)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                assert ns.getClass(child.getAttributeValue(REFERENCECLASS)) == prop.getType().getReferenceClass(); 
                // A PROPERTY.REFERENCE without a VALUE.REFERENCE child sets the property to null,
                // because valueReference returns null for a missing element.
                prop.set(values, valueReference(child.getChild("VALUE.REFERENCE"), prop.getType().getReferenceClass()));
            }
        }
        
        return new CxInstance(cc, values);
    }
    
    /** 
     * Reads XML for properties into an array of Assignment objects.  Any properties
     * not set remain unset (null or default).  All instance properties are set if
     * <tt>properties</tt> is null.  Otherweise, only thoses properties named in that
     * list are set.
     * @throws NotFoundException 
     */
    public static CxProperty.Assignment[] assignments(Element inst, CxClass cc, String[] properties) throws NotFoundException {
        assert inst.getName().equals(INSTANCE);
        // binarySearch below needs the names sorted, and the sort reorders the caller's array in
        // place.
        if (properties != null)
            Arrays.sort(properties);
        // Unlike instance, no defaults are filled in: the result holds one assignment per matching
        // property element, in document order.
        ArrayList result = new ArrayList();
        
        for (Iterator children = inst.getChildren().iterator(); children.hasNext();) {
            Element child = (Element)children.next();
            if (child.getName().equalsIgnoreCase("QUALIFIER")) {
                System.out.println(" ************ "+child.getAttributeValue("NAME"));
            } else if (child.getName().equals(PROPERTY)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                // Matching uses the class's own property name, exactly and case-sensitively; with
                // properties {"Name"}, an element for "Size" is skipped.
                if (properties != null && Arrays.binarySearch(properties, prop.getName()) < 0)
                    continue;
                assert CxType.getType(child.getAttributeValue(TYPE)) == prop.getType(); 
                result.add(new CxProperty.Assignment(prop, 
                        value(child.getChild(VALUE), prop.getType())));
            } else if (child.getName().equals(PROPERTY_ARRAY)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                if (properties != null && Arrays.binarySearch(properties, prop.getName()) < 0)
                    continue;
                assert CxType.getType(child.getAttributeValue(TYPE)) == prop.getType().getScalarType(); 
                result.add(new CxProperty.Assignment(prop,
                    valueArray(child.getChild("VALUE.ARRAY"), prop.getType().getScalarType())));
            } else if (child.getName().equals(PROPERTY_REFERENCE)) {
                CxProperty prop = cc.getProperty(child.getAttributeValue(NAME));
                if (properties != null && Arrays.binarySearch(properties, prop.getName()) < 0)
                    continue;
                assert cc.getNamespace().getClass(child.getAttributeValue(REFERENCECLASS)) == prop.getType().getReferenceClass(); 
                result.add(new CxProperty.Assignment(prop,
                        valueReference(child.getChild("VALUE.REFERENCE"), prop.getType().getReferenceClass())));
            }
        }
        
        return (CxProperty.Assignment[])result.toArray(new CxProperty.Assignment[result.size()]);
    }
    
    /** 
     * Reads XML for properties into an array of Assignment objects.  Any properties
     * not set remain unset (null or default).  All properties are set.
     * @throws NotFoundException 
     */
    public static CxProperty.Assignment[] assignments(Element inst, CxClass cc) throws NotFoundException {
        return assignments(inst, cc, null);
    }
        
    
    /**
     * Instance names that carry no path are resolved in the namespace of the target class.
     */
    public static CxInstance valueReference(Element ref, CxClass refClass) throws NotFoundException {
        return valueReference(ref, refClass.getNamespace());
    }
    
    public static CxInstance valueReference(Element ref, CxNamespace ns) throws NotFoundException {
        if (ref == null)
            return null;
        
        // Only the first child is examined; a VALUE.REFERENCE with no children makes get(0) throw
        // IndexOutOfBoundsException.
        Element c1 = (Element)ref.getChildren().get(0);
        if (c1.getName().equals(INSTANCEPATH) || c1.getName().equals(LOCALINSTANCEPATH)) {
            // Full and local instance paths carry their own namespace, which takes the place of
            // the ns argument.
            return CxInstance.getInstance(objectPath(c1.getChild(INSTANCENAME), extractNamespace(c1)));
        } else if (c1.getName().equals("INSTANCENAME")) {
            return CxInstance.getInstance(objectPath(c1, ns));
        } else {
            // Other forms, such as class paths, raise an unchecked exception rather than
            // NotFoundException.
            throw new RuntimeException("Not implemented: "+c1.getName()+" within VALUE.REFERENCE");
        }
    }
    
    public static CxCondition objectPath(Element name, CxNamespace ns) throws NotFoundException {
        if (name == null)
            return null;
        
        assert name.getName().equals(INSTANCENAME);
        CxClass cc = ns.getClass(name.getAttributeValue(CLASSNAME));
        // The condition is built by AND-ing one equality per key binding onto ALWAYS. For bindings
        // Name=a and Id=3 it becomes and(and(ALWAYS, Name=a), Id=3), and domain then limits it to
        // the class. An INSTANCENAME with no KEYBINDING children yields ALWAYS over the whole
        // class.
        CxCondition cond = CxCondition.ALWAYS; 

        for (Iterator bindings = name.getChildren().iterator(); bindings.hasNext();) {
            Element kb = (Element)bindings.next();
            if (kb.getName().equals(KEYBINDING)) {
                CxProperty prop = cc.getProperty(kb.getAttributeValue(NAME));
                assert cc.getQualifierDefinition("Key").getBoolean(prop);
                // Reference-typed keys read a nested VALUE.REFERENCE and resolve it recursively;
                // all other keys read KEYVALUE text.
                Object kv = prop.getType().isReferenceType() ?
                        valueReference(kb.getChild(VALUE_REFERENCE), prop.getType().getReferenceClass()) 
                        : value(kb.getChild(KEYVALUE), prop.getType());
                cond = CxCondition.and(cond, CxCondition.equals(prop, kv));
            }
        }
        
        return CxCondition.domain(cc, cond);
    }
    
    public static Object[] valueArray(Element array, CxType scalarType) throws NotFoundException {
        
        // A missing element gives null, but an element with no matching children gives an empty
        // array, so callers can tell absent from empty.
        if (array == null)
            return null;
        
        // Children with any other name are skipped, so a VALUE child inside a reference array is
        // dropped.
        String childElement = scalarType.isReferenceType() ? VALUE_REFERENCE : VALUE; 
        ArrayList values = new ArrayList();

        for (Iterator children = array.getChildren().iterator(); children.hasNext();) {
            Element child = (Element)children.next();
            if (child.getName().equals(childElement))
                values.add(scalarType.isReferenceType() ?
                        valueReference(child, scalarType.getReferenceClass()) :
                        value(child, scalarType));
        }
        
        return values.toArray();
    }
    
    public static Object value(Element value, CxType type) {
        if (value == null)
            return null;
        
        assert value.getName().equals(VALUE) || value.getName().equals(KEYVALUE); 

        // getText returns the raw text without trimming, so surrounding whitespace reaches the
        // parsers below.
        String vstr = value.getText();
        
        if (type == CxType.BOOLEAN) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text,
            // including "1", becomes false.
            return Boolean.valueOf(vstr);
        } else if (type == CxType.CHAR16) {
            assert vstr.length() == 1;
            // charAt(0) needs at least one character; when assertions are off, characters after
            // the first are dropped.
            return new Character(vstr.charAt(0));
        } else if (type == CxType.DATETIME || type == CxType.STRING) {
            return vstr;
        } else if (type == CxType.REAL32 || type == CxType.REAL64) {
            return type.convertValue(new Double(vstr));
        } else if (type.isReferenceType()) {
            return type.convertValue(vstr);
        } else {
            // Integer types go through Long.decode, which also accepts hex and octal, so "0x1F"
            // gives 31 and "010" gives 8, before convertValue narrows the result to the declared
            // type.
            return type.convertValue(Long.decode(vstr));
        }
    }
    
    public static CxNamespace namespace(Element namespaceElement) throws NamespaceNotFoundException {
        if (namespaceElement.getName().equals(LOCALNAMESPACEPATH)) {
            List elements = namespaceElement.getChildren(NAMESPACE);
            // Segment names are joined with '/': NAMESPACE children named root and cimv2 give
            // "root/cimv2", and that namespace must already exist.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < elements.size(); i++) {
                Element child = (Element)elements.get(i);
                if (sb.length() > 0)
                    sb.append('/');
                sb.append(child.getAttributeValue(NAME));
            }
            
            return CxNamespace.getExistingNamespace(sb.toString());
        } else {
            throw new NamespaceNotFoundException("<unspecified>");
        }
    }
    
    /** Returns CxInstance if LOCALINSTANCEPATH, CxClass if LOCALCLASSPATH; 
     * @throws NotFoundException */
    public static Object localPath(Element elt) throws NotFoundException {
        assert elt.getName().equals(LOCALINSTANCEPATH) || elt.getName().equals(LOCALCLASSPATH);
        
        // Both path kinds carry their namespace, so it is resolved before branching.
        CxNamespace ns = extractNamespace(elt);
        
        if (elt.getName().equals(LOCALINSTANCEPATH)) {
            return CxInstance.getInstance(objectPath(elt.getChild(INSTANCENAME), ns));
        } else {
            // For LOCALCLASSPATH the class name comes from the NAME attribute of the CLASSNAME
            // child.
            return ns.getClass(elt.getChild(CLASSNAME).getAttributeValue(NAME));
        }
    }
    
    public static CxNamespace extractNamespace(Element e) throws NamespaceNotFoundException {
        // A NAMESPACEPATH takes priority and is searched recursively for its LOCALNAMESPACEPATH; a
        // HOST inside it is not read.
        Element nspath = e.getChild(NAMESPACEPATH);
        
        if (nspath != null)
            return extractNamespace(nspath);
        
        Element local = e.getChild(LOCALNAMESPACEPATH);
        if (local != null) {
            return namespace(local);
        }
        
        throw new NamespaceNotFoundException("<unspecified>");
    }
}
