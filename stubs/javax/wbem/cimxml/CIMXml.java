/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cimxml;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMFlavor;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethod;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMParameter;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * CIM-XML (DMTF DSP0201) of the client-side objects: JDOM elements written from CIMObjectPath,
 * CIMInstance, CIMClass, CIMValue..., and read back. Used by CIMClient for requests and replies
 * and by the command-line tools for their XML output.
 */
public class CIMXml {

    // ---------------------------------------------------------------- writing

    /** The element of a CIMObjectPath, CIMInstance, CIMClass, CIMValue or CIMQualifierType. */
    public Element toElement(Object o) {
        if (o instanceof CIMObjectPath) {
            return objectPath((CIMObjectPath) o);
        } else if (o instanceof CIMInstance) {
            return instance((CIMInstance) o);
        } else if (o instanceof CIMClass) {
            return classElement((CIMClass) o);
        } else if (o instanceof CIMValue) {
            return value((CIMValue) o);
        } else if (o instanceof CIMQualifierType) {
            return qualifierDeclaration((CIMQualifierType) o);
        }
        return null;
    }

    /** A path as it stands: (LOCAL)INSTANCEPATH / INSTANCENAME with keys, (LOCAL)CLASSPATH / CLASSNAME without. */
    private Element objectPath(CIMObjectPath op) {
        boolean inst = !op.getKeys().isEmpty();
        Element name = inst ? instanceName(op) : className(op.getObjectName());
        if (op.getNameSpace().length() == 0) {
            return name;
        }
        Element path = new Element(inst ? "LOCALINSTANCEPATH" : "LOCALCLASSPATH");
        path.addContent(localNameSpacePath(op.getNameSpace()));
        return path.addContent(name);
    }

    public Element className(String name) {
        return new Element("CLASSNAME").setAttribute("NAME", name == null ? "" : name);
    }

    /** LOCALNAMESPACEPATH with one NAMESPACE per part of "root/cimv2" (or "\root\cimv2"). */
    public Element localNameSpacePath(String ns) {
        Element e = new Element("LOCALNAMESPACEPATH");
        String[] parts = ns.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                e.addContent(new Element("NAMESPACE").setAttribute("NAME", parts[i]));
            }
        }
        return e;
    }

    /** INSTANCENAME with a KEYBINDING per key (KEYVALUE, or VALUE.REFERENCE for references). */
    public Element instanceName(CIMObjectPath op) {
        Element e = new Element("INSTANCENAME").setAttribute("CLASSNAME",
                op.getObjectName() == null ? "" : op.getObjectName());
        Vector keys = op.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            Element kb = new Element("KEYBINDING").setAttribute("NAME", key.getName());
            Object v = key.getValue() == null ? null : key.getValue().getValue();
            if (v instanceof CIMObjectPath) {
                kb.addContent(valueReference((CIMObjectPath) v));
            } else {
                Element kv = new Element("KEYVALUE");
                kv.setAttribute("VALUETYPE", v instanceof Boolean ? "boolean"
                        : v instanceof Number ? "numeric" : "string");
                kv.setText(v == null ? "" : String.valueOf(v));
                kb.addContent(kv);
            }
            e.addContent(kb);
        }
        return e;
    }

    /** VALUE.REFERENCE of a path: LOCALINSTANCEPATH when it has a namespace, else INSTANCENAME. */
    private Element valueReference(CIMObjectPath op) {
        return new Element("VALUE.REFERENCE").addContent(objectPath(op));
    }

    /** VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY; null for a null value. */
    public Element value(CIMValue cv) {
        if (cv == null || cv.getValue() == null) {
            return null;
        }
        Object v = cv.getValue();
        if (v instanceof Vector) {
            Vector vec = (Vector) v;
            boolean refs = cv.getType() != null && cv.getType().isReferenceType()
                    || (!vec.isEmpty() && vec.firstElement() instanceof CIMObjectPath);
            Element a = new Element(refs ? "VALUE.REFARRAY" : "VALUE.ARRAY");
            for (int i = 0; i < vec.size(); i++) {
                Object o = vec.elementAt(i);
                if (o == null) {
                    a.addContent(new Element("VALUE.NULL"));
                } else {
                    a.addContent(refs ? valueReference((CIMObjectPath) o) : scalar(o));
                }
            }
            return a;
        }
        if (v instanceof CIMObjectPath) {
            return valueReference((CIMObjectPath) v);
        }
        return scalar(v);
    }

    private Element scalar(Object o) {
        if (o instanceof CIMInstance || o instanceof CIMClass) {
            // an embedded object: its CIM-XML as the string value
            return new Element("VALUE").setText(new XMLOutputter().outputString(toElement(o)));
        }
        return new Element("VALUE").setText(String.valueOf(o));
    }

    /** The TYPE attribute text of a data type ("uint16", "string"...). */
    public String typeName(CIMDataType t) {
        return t == null ? "string" : t.getXmlName();
    }

    private static CIMDataType typeOf(CIMDataType declared, CIMValue v) {
        if (declared != null) {
            return declared;
        }
        return v == null ? null : v.getType();
    }

    public Element instance(CIMInstance ci) {
        Element e = new Element("INSTANCE").setAttribute("CLASSNAME",
                ci.getClassName() == null ? "" : ci.getClassName());
        qualifiers(e, ci.getQualifiers());
        Vector props = ci.getProperties();
        for (int i = 0; i < props.size(); i++) {
            e.addContent(property((CIMProperty) props.elementAt(i)));
        }
        return e;
    }

    /** PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE with qualifiers and value. */
    private Element property(CIMProperty p) {
        CIMDataType t = typeOf(p.getType(), p.getValue());
        Element e;
        if (t != null && t.isReferenceType() && !t.isArrayType()) {
            e = new Element("PROPERTY.REFERENCE").setAttribute("NAME", p.getName());
            if (t.getRefClassName() != null) {
                e.setAttribute("REFERENCECLASS", t.getRefClassName());
            }
        } else {
            e = new Element(t != null && t.isArrayType() ? "PROPERTY.ARRAY" : "PROPERTY");
            e.setAttribute("NAME", p.getName()).setAttribute("TYPE", typeName(t));
        }
        if (p.getOriginClass() != null) {
            e.setAttribute("CLASSORIGIN", p.getOriginClass());
        }
        if (p.isPropagated()) {
            e.setAttribute("PROPAGATED", "true");
        }
        qualifiers(e, p.getQualifiers());
        Element v = value(p.getValue());
        if (v != null) {
            e.addContent(v);
        }
        return e;
    }

    private void qualifiers(Element e, Vector qualifiers) {
        for (int i = 0; qualifiers != null && i < qualifiers.size(); i++) {
            e.addContent(qualifier((CIMQualifier) qualifiers.elementAt(i)));
        }
    }

    private Element qualifier(CIMQualifier q) {
        Element e = new Element("QUALIFIER").setAttribute("NAME", q.getName());
        e.setAttribute("TYPE", typeName(q.getValue() == null ? null : q.getValue().getType()));
        if (q.isPropagated()) {
            e.setAttribute("PROPAGATED", "true");
        }
        if (q.hasFlavor(new CIMFlavor(CIMFlavor.DISABLEOVERRIDE))) {
            e.setAttribute("OVERRIDABLE", "false");
        }
        if (q.hasFlavor(new CIMFlavor(CIMFlavor.RESTRICTED))) {
            e.setAttribute("TOSUBCLASS", "false");
        }
        if (q.hasFlavor(new CIMFlavor(CIMFlavor.TRANSLATE))) {
            e.setAttribute("TRANSLATABLE", "true");
        }
        Element v = value(q.getValue());
        if (v != null) {
            e.addContent(v);
        }
        return e;
    }

    public Element qualifierDeclaration(CIMQualifierType qt) {
        CIMDataType t = qt.getType();
        Element e = new Element("QUALIFIER.DECLARATION").setAttribute("NAME", qt.getName());
        e.setAttribute("TYPE", typeName(t));
        if (t != null && t.isArrayType()) {
            e.setAttribute("ISARRAY", "true");
        }
        Element v = value(qt.getDefaultValue());
        if (v != null) {
            e.addContent(v);
        }
        return e;
    }

    public Element classElement(CIMClass cc) {
        Element e = new Element("CLASS").setAttribute("NAME", cc.getName());
        if (cc.getSuperClass().length() > 0) {
            e.setAttribute("SUPERCLASS", cc.getSuperClass());
        }
        qualifiers(e, cc.getQualifiers());
        Vector props = cc.getProperties();
        for (int i = 0; i < props.size(); i++) {
            e.addContent(property((CIMProperty) props.elementAt(i)));
        }
        Vector methods = cc.getMethods();
        for (int i = 0; i < methods.size(); i++) {
            e.addContent(method((CIMMethod) methods.elementAt(i)));
        }
        return e;
    }

    private Element method(CIMMethod m) {
        Element e = new Element("METHOD").setAttribute("NAME", m.getName());
        if (m.getType() != null) {
            e.setAttribute("TYPE", typeName(m.getType()));
        }
        if (m.getOriginClass() != null) {
            e.setAttribute("CLASSORIGIN", m.getOriginClass());
        }
        if (m.isPropagated()) {
            e.setAttribute("PROPAGATED", "true");
        }
        qualifiers(e, m.getQualifiers());
        Vector params = m.getParameters();
        for (int i = 0; i < params.size(); i++) {
            CIMParameter p = (CIMParameter) params.elementAt(i);
            CIMDataType t = p.getType();
            Element pe;
            if (t != null && t.isReferenceType()) {
                pe = new Element(t.isArrayType() ? "PARAMETER.REFARRAY" : "PARAMETER.REFERENCE");
                if (t.getRefClassName() != null) {
                    pe.setAttribute("REFERENCECLASS", t.getRefClassName());
                }
                pe.setAttribute("NAME", p.getName());
            } else {
                pe = new Element(t != null && t.isArrayType() ? "PARAMETER.ARRAY" : "PARAMETER");
                pe.setAttribute("NAME", p.getName()).setAttribute("TYPE", typeName(t));
            }
            qualifiers(pe, p.getQualifiers());
            e.addContent(pe);
        }
        return e;
    }

    // ---------------------------------------------------------------- reading

    /**
     * A path from INSTANCENAME, CLASSNAME, (LOCAL)INSTANCEPATH, (LOCAL)CLASSPATH, OBJECTPATH or
     * VALUE.REFERENCE; the namespace of the element, or the given one when the element has none.
     */
    public CIMObjectPath readPath(Element e, String defaultNameSpace) throws CIMException {
        String n = e.getName();
        if (n.equals("OBJECTPATH") || n.equals("VALUE.REFERENCE")) {
            return readPath(firstChild(e), defaultNameSpace);
        }
        if (n.equals("INSTANCEPATH") || n.equals("CLASSPATH") || n.equals("LOCALINSTANCEPATH")
                || n.equals("LOCALCLASSPATH")) {
            String ns = defaultNameSpace;
            Element nsp = e.getChild("NAMESPACEPATH");
            Element local = nsp != null ? nsp.getChild("LOCALNAMESPACEPATH") : e.getChild("LOCALNAMESPACEPATH");
            if (local != null) {
                ns = readNameSpace(local);
            }
            Element name = e.getChild("INSTANCENAME");
            if (name == null) {
                name = e.getChild("CLASSNAME");
            }
            return readPath(name, ns);
        }
        if (n.equals("CLASSNAME")) {
            return new CIMObjectPath(e.getAttributeValue("NAME"), defaultNameSpace);
        }
        if (n.equals("INSTANCENAME")) {
            CIMObjectPath op = new CIMObjectPath(e.getAttributeValue("CLASSNAME"), defaultNameSpace);
            for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
                Element c = (Element) it.next();
                if (c.getName().equals("KEYBINDING")) {
                    Element v = firstChild(c);
                    op.addKey(c.getAttributeValue("NAME"), v.getName().equals("KEYVALUE")
                            ? new CIMValue(keyValue(v)) : new CIMValue(readPath(v, defaultNameSpace)));
                } else if (c.getName().equals("KEYVALUE")) {
                    op.addKey("", new CIMValue(keyValue(c)));
                } else if (c.getName().equals("VALUE.REFERENCE")) {
                    op.addKey("", new CIMValue(readPath(c, defaultNameSpace)));
                }
            }
            return op;
        }
        throw new CIMException("XMLERROR", "Unexpected element " + n + " for an object path");
    }

    /** "root/cimv2" from a LOCALNAMESPACEPATH. */
    private String readNameSpace(Element local) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = local.getChildren("NAMESPACE").iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(((Element) it.next()).getAttributeValue("NAME"));
        }
        return sb.toString();
    }

    private static Element firstChild(Element e) throws CIMException {
        List c = e.getChildren();
        if (c.isEmpty()) {
            throw new CIMException("XMLERROR", "Empty element " + e.getName());
        }
        return (Element) c.get(0);
    }

    /** A KEYVALUE: typed when TYPE is given, else by VALUETYPE (numbers as for unquoted path keys). */
    private Object keyValue(Element kv) {
        String text = kv.getText();
        CIMDataType t = CIMDataType.getType(kv.getAttributeValue("TYPE"), false);
        if (t != null) {
            return scalarValue(text, t);
        }
        String vt = kv.getAttributeValue("VALUETYPE", "string");
        if (vt.equalsIgnoreCase("boolean")) {
            return Boolean.valueOf(text.trim());
        }
        if (vt.equalsIgnoreCase("numeric")) {
            String s = text.trim();
            if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                return Double.valueOf(s);
            }
            return number(s);
        }
        return text;
    }

    /** A numeric key without a type: the smallest of uint16, uint32, uint64 that holds it, or sint64. */
    private static Object number(String s) {
        try {
            return new UnsignedInt16(s);
        } catch (NumberFormatException e) {
        }
        try {
            return new UnsignedInt32(s);
        } catch (NumberFormatException e) {
        }
        try {
            return new UnsignedInt64(s);
        } catch (NumberFormatException e) {
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** The Java value of VALUE text for a scalar type. */
    private Object scalarValue(String text, CIMDataType type) {
        int t = CIMDataType.findScalarType(type.getType());
        String s = text.trim();
        try {
            switch (t) {
            case CIMDataType.UINT8: return new UnsignedInt8(s);
            case CIMDataType.SINT8: return Byte.valueOf(s);
            case CIMDataType.UINT16: return new UnsignedInt16(s);
            case CIMDataType.SINT16: return Short.valueOf(s);
            case CIMDataType.UINT32: return new UnsignedInt32(s);
            case CIMDataType.SINT32: return Integer.valueOf(s);
            case CIMDataType.UINT64: return new UnsignedInt64(s);
            case CIMDataType.SINT64: return Long.valueOf(s);
            case CIMDataType.BOOLEAN: return Boolean.valueOf(s);
            case CIMDataType.REAL32: return Float.valueOf(s);
            case CIMDataType.REAL64: return Double.valueOf(s);
            case CIMDataType.DATETIME: return new CIMDateTime(s);
            case CIMDataType.CHAR16: return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
            default: return text;
            }
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /**
     * The value of a VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY element (null element:
     * null value) of the given type; the type "string" when not given.
     */
    public CIMValue readValue(Element e, CIMDataType type, String defaultNameSpace) throws CIMException {
        if (type == null) {
            type = CIMDataType.getPredefinedType(CIMDataType.STRING);
        }
        if (e == null) {
            return new CIMValue(null, type);
        }
        String n = e.getName();
        if (n.equals("VALUE")) {
            return new CIMValue(scalarValue(e.getText(), type), type);
        }
        if (n.equals("VALUE.REFERENCE")) {
            CIMObjectPath op = readPath(e, defaultNameSpace);
            return new CIMValue(op, type.isReferenceType() ? type : new CIMDataType(op.getObjectName()));
        }
        if (n.equals("VALUE.ARRAY") || n.equals("VALUE.REFARRAY")) {
            Vector v = new Vector();
            for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
                Element c = (Element) it.next();
                if (c.getName().equals("VALUE")) {
                    v.addElement(scalarValue(c.getText(), type));
                } else if (c.getName().equals("VALUE.REFERENCE")) {
                    v.addElement(readPath(c, defaultNameSpace));
                } else {
                    v.addElement(null);
                }
            }
            if (!type.isArrayType()) {
                type = type.isReferenceType() ? new CIMDataType(type.getRefClassName(), CIMDataType.SIZE_REFERENCE_ARRAY)
                        : CIMDataType.getPredefinedType(CIMDataType.findArrayType(type.getType()));
            }
            return new CIMValue(v, type);
        }
        throw new CIMException("XMLERROR", "Unexpected element " + n + " for a value");
    }

    /** The value element (VALUE...) among the children of e, or null. */
    public Element valueChild(Element e) {
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
            Element c = (Element) it.next();
            if (c.getName().startsWith("VALUE")) {
                return c;
            }
        }
        return null;
    }

    private Vector readQualifiers(Element e) throws CIMException {
        Vector v = new Vector();
        for (Iterator it = e.getChildren("QUALIFIER").iterator(); it.hasNext();) {
            v.addElement(readQualifier((Element) it.next()));
        }
        return v;
    }

    private CIMQualifier readQualifier(Element e) throws CIMException {
        CIMQualifier q = new CIMQualifier(e.getAttributeValue("NAME"));
        CIMDataType t = CIMDataType.getType(e.getAttributeValue("TYPE"), false);
        Element v = valueChild(e);
        if (v != null) {
            q.setValue(readValue(v, t, ""));
        }
        q.setPropagated("true".equalsIgnoreCase(e.getAttributeValue("PROPAGATED")));
        q.addFlavor(new CIMFlavor("false".equalsIgnoreCase(e.getAttributeValue("OVERRIDABLE"))
                ? CIMFlavor.DISABLEOVERRIDE : CIMFlavor.ENABLEOVERRIDE));
        q.addFlavor(new CIMFlavor("false".equalsIgnoreCase(e.getAttributeValue("TOSUBCLASS"))
                ? CIMFlavor.RESTRICTED : CIMFlavor.TOSUBCLASS));
        if ("true".equalsIgnoreCase(e.getAttributeValue("TRANSLATABLE"))) {
            q.addFlavor(new CIMFlavor(CIMFlavor.TRANSLATE));
        }
        return q;
    }

    public CIMQualifierType readQualifierDeclaration(Element e) throws CIMException {
        CIMQualifierType qt = new CIMQualifierType(e.getAttributeValue("NAME"));
        CIMDataType t = CIMDataType.getType(e.getAttributeValue("TYPE"),
                "true".equalsIgnoreCase(e.getAttributeValue("ISARRAY")));
        qt.setType(t);
        Element v = valueChild(e);
        if (v != null) {
            qt.setDefaultValue(readValue(v, t, ""));
        }
        return qt;
    }

    /** A PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE. */
    private CIMProperty readProperty(Element e, String defaultNameSpace) throws CIMException {
        CIMProperty p = new CIMProperty(e.getAttributeValue("NAME"));
        CIMDataType t;
        if (e.getName().equals("PROPERTY.REFERENCE")) {
            t = new CIMDataType(e.getAttributeValue("REFERENCECLASS"));
        } else {
            t = CIMDataType.getType(e.getAttributeValue("TYPE"), e.getName().equals("PROPERTY.ARRAY"));
        }
        p.setType(t);
        p.setOriginClass(e.getAttributeValue("CLASSORIGIN"));
        p.setPropagated("true".equalsIgnoreCase(e.getAttributeValue("PROPAGATED")));
        p.setQualifiers(readQualifiers(e));
        Element v = valueChild(e);
        p.setValue(v == null ? null : readValue(v, t, defaultNameSpace));
        return p;
    }

    private Vector readProperties(Element e, String defaultNameSpace) throws CIMException {
        Vector v = new Vector();
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
            Element c = (Element) it.next();
            if (c.getName().startsWith("PROPERTY")) {
                v.addElement(readProperty(c, defaultNameSpace));
            }
        }
        return v;
    }

    public CIMInstance readInstance(Element e, String defaultNameSpace) throws CIMException {
        CIMInstance ci = new CIMInstance(e.getAttributeValue("CLASSNAME"));
        ci.setQualifiers(readQualifiers(e));
        ci.setProperties(readProperties(e, defaultNameSpace));
        return ci;
    }

    public CIMClass readClass(Element e) throws CIMException {
        CIMClass cc = new CIMClass(e.getAttributeValue("NAME"));
        cc.setSuperClass(e.getAttributeValue("SUPERCLASS"));
        cc.setQualifiers(readQualifiers(e));
        cc.setProperties(readProperties(e, ""));
        Vector methods = new Vector();
        for (Iterator it = e.getChildren("METHOD").iterator(); it.hasNext();) {
            Element me = (Element) it.next();
            CIMMethod m = new CIMMethod(me.getAttributeValue("NAME"));
            m.setType(CIMDataType.getType(me.getAttributeValue("TYPE"), false));
            m.setOriginClass(me.getAttributeValue("CLASSORIGIN"));
            m.setPropagated("true".equalsIgnoreCase(me.getAttributeValue("PROPAGATED")));
            m.setQualifiers(readQualifiers(me));
            Vector params = new Vector();
            for (Iterator pit = me.getChildren().iterator(); pit.hasNext();) {
                Element pe = (Element) pit.next();
                String pn = pe.getName();
                if (!pn.startsWith("PARAMETER")) {
                    continue;
                }
                CIMParameter p = new CIMParameter(pe.getAttributeValue("NAME"));
                if (pn.equals("PARAMETER.REFERENCE")) {
                    p.setType(new CIMDataType(pe.getAttributeValue("REFERENCECLASS")));
                } else if (pn.equals("PARAMETER.REFARRAY")) {
                    p.setType(new CIMDataType(pe.getAttributeValue("REFERENCECLASS"), CIMDataType.SIZE_REFERENCE_ARRAY));
                } else {
                    p.setType(CIMDataType.getType(pe.getAttributeValue("TYPE"), pn.equals("PARAMETER.ARRAY")));
                }
                p.setQualifiers(readQualifiers(pe));
                params.addElement(p);
            }
            m.setParameters(params);
            methods.addElement(m);
        }
        cc.setMethods(methods);
        return cc;
    }

    /**
     * One result object of a reply: CLASSNAME/INSTANCENAME/OBJECTPATH... give a CIMObjectPath,
     * CLASS a CIMClass, INSTANCE a CIMInstance, VALUE.NAMEDINSTANCE / VALUE.OBJECTWITHPATH an
     * instance with its path (or a class), QUALIFIER.DECLARATION a CIMQualifierType.
     */
    public Object readObject(Element e, String defaultNameSpace) throws CIMException {
        String n = e.getName();
        if (n.equals("CLASS")) {
            return readClass(e);
        }
        if (n.equals("INSTANCE")) {
            return readInstance(e, defaultNameSpace);
        }
        if (n.equals("QUALIFIER.DECLARATION")) {
            return readQualifierDeclaration(e);
        }
        if (n.equals("VALUE.OBJECT")) {
            return readObject(firstChild(e), defaultNameSpace);
        }
        if (n.equals("VALUE.NAMEDINSTANCE") || n.equals("VALUE.OBJECTWITHPATH")
                || n.equals("VALUE.OBJECTWITHLOCALPATH") || n.equals("VALUE.INSTANCEWITHPATH")) {
            Element ie = e.getChild("INSTANCE");
            if (ie == null) {
                return readClass(e.getChild("CLASS"));
            }
            CIMInstance ci = readInstance(ie, defaultNameSpace);
            ci.setObjectPath(readPath(firstChild(e), defaultNameSpace));
            return ci;
        }
        return readPath(e, defaultNameSpace);
    }
}
