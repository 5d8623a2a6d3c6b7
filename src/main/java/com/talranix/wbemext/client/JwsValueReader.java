/*
 * Decodes values from a binary stream into javax.wbem CIM objects, supplying protected reading
 * methods for its PatronValueReader base. Instances arrive either with their property names, which
 * can be recorded as a numbered template, or as bare values matched to such a cached template.
 * Either way they become a CIMObjectPath when only keys are sent, or a CIMInstance otherwise.
 * Class definitions, full instances, qualifiers, properties, methods and parameters are read by
 * nested helpers that consume fields strictly in stream order, and readType turns one-byte type
 * codes into CIMDataType objects, recursing once for arrays.
 */
package com.talranix.wbemext.client;

import com.talranix.cxws.agency.Message;
import com.talranix.cxws.agency.ValueReader;
import com.talranix.cxws.agency.patron.PatronValueReader;
import com.talranix.cxws.jws.ToJws;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMDataType;
import javax.wbem.cim.CIMDateTime;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMMethod;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMParameter;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifier;
import javax.wbem.cim.CIMValue;

public class JwsValueReader
    extends PatronValueReader
{
    public JwsValueReader(String hostName) {
        super(hostName);
    }

    protected Object asDatetime(String datetime) {
        return new CIMDateTime(datetime);
    }

    /**
     * Builds a typed null value; the type argument must be a CIMDataType or the cast fails.
     */
    protected Object asNull(Object type) {
        CIMDataType t = (CIMDataType)type;
        if (t.isArrayType()) {
            // Declaring the null as a Vector makes Java pick the CIMValue(Vector, CIMDataType)
            // constructor for array types, while the Object cast below picks the scalar overload.
            Vector v = null;
            return new CIMValue(v, t);
        }
        return new CIMValue((Object)null, t);
    }

    /**
     * Reads the class name, a count, then that many name/value pairs. When makeTemplate is set,
     * the names are saved under tno so later instances of the same shape can be read by
     * readSimilarInstance with values only.
     */
    protected Object readInstance(ByteBuffer buff, boolean keysOnly, boolean makeTemplate, int tno)
	throws Exception
    {
        String cname = readString(buff);
        int c = readCount(buff);
        Vector props = new Vector(c);
        String[] pnames = makeTemplate ? new String[c] : null;
        for (int i = 0; i < c; ++i) {
            String pname = readString(buff);
            props.add(new CIMProperty(pname, ToJws.value(readValue(buff))));
            if (makeTemplate)
                pnames[i] = pname;
        }
        // The template is cached only after all pairs are read, so its name array is complete.
        if (makeTemplate)
            addCache(new ValueReader.Template(tno, keysOnly, cname, pnames));
        // Key-only data becomes an object path whose keys are the properties; otherwise a plain
        // instance is built.
        if (keysOnly)
            return makeObjectPath(cname, props);
        else
            return makeInstance(cname, props);
    }

    /**
     * Takes the property names and keys-only flag from a template stored by readInstance; the
     * stream holds only a count and the values, in template order.
     */
    protected Object readSimilarInstance(ByteBuffer buff, ValueReader.Template template)
	throws Exception
    {
        String[] pnames = template.propnames;	    
        int c = readCount(buff);
        // For example, a template with 3 names and a stream count of 2 is rejected here instead of
        // pairing values with the wrong names.
        if (c != pnames.length)
            throw new RuntimeException("Stream corruption: similar instance has "+c+
				       " value(s) instead of "+pnames.length);
        Vector props = new Vector(c);
        for (int i = 0; i < c; ++i) {
            String pname = pnames[i];
            Object value = readValue(buff);
            props.add(new CIMProperty(pname, ToJws.value(value)));
        }
        if (template.keysonly)
            return makeObjectPath(template.classname, props);
        else
            return makeInstance(template.classname, props);
    }

    private CIMInstance makeInstance(String cname, Vector props) {
        CIMInstance inst = new CIMInstance();
        inst.setClassName(cname);
        inst.setProperties(props);
        return inst;
    }

    private CIMObjectPath makeObjectPath(String cname, Vector props) {
        CIMObjectPath inst = new CIMObjectPath(cname);
        inst.setKeys(props);
        return inst;
    }

    /**
     * Unlike readInstance, each property here carries its origin class, type and qualifiers as
     * well as its value.
     */
    protected Object readFullInstance(ByteBuffer buff)
        throws Exception
    {
        CIMInstance inst = new CIMInstance();
        inst.setClassName(readString(buff));
        inst.setProperties(readPropertyDefs(buff));
        return inst;
    }

    /**
     * Fields must be read in this order: name, superclass, qualifiers, properties, methods,
     * matching the stream layout.
     */
    protected Object readClassdef(ByteBuffer buff) throws Exception {
        CIMClass cc = new CIMClass(readString(buff));
        cc.setSuperClass(readString(buff));
        cc.setQualifiers(readQualifiers(buff));
        cc.setProperties(readPropertyDefs(buff));
        cc.setMethods(readMethodDefs(buff));
        return cc;
    }

    private Vector readQualifiers(ByteBuffer buff) throws Exception {
        int c = readCount(buff);
        Vector v = new Vector(c);
        for (int i = 0; i < c; ++i) {
            CIMQualifier q = new CIMQualifier(readString(buff));
            q.setValue(ToJws.value(readValue(buff)));
            v.add(q);
        }
        return v;
    }

    /**
     * Each property is laid out as origin class, name, type, qualifiers, value.
     */
    private Vector readPropertyDefs(ByteBuffer buff) throws Exception {
        int c = readCount(buff);
        Vector v = new Vector(c);
        for (int i = 0; i < c; ++i) {
            String cname = readString(buff);
            CIMProperty p = new CIMProperty(readString(buff));
            // An empty origin class name on the stream means none is set.
            if (cname.length() > 0)
                p.setOriginClass(cname);
            CIMDataType t = (CIMDataType)readType(buff);
            p.setType(t);
            p.setQualifiers(readQualifiers(buff));
            p.setValue(ToJws.value(readValue(buff)));
            v.add(p);
        }
        return v;
    }

    /**
     * Each method is laid out like a property definition, but with its parameter list where a
     * property has its value.
     */
    private Vector readMethodDefs(ByteBuffer buff) throws Exception {
        int c = readCount(buff);
        Vector v = new Vector(c);
        for (int i = 0; i < c; ++i) {
            String cname = readString(buff);
            CIMMethod m = new CIMMethod(readString(buff));
            if (cname.length() > 0)
                m.setOriginClass(cname);
            CIMDataType t = (CIMDataType)readType(buff);
            m.setType(t);
            m.setQualifiers(readQualifiers(buff));
            m.setParameters(readParameters(buff));
            v.add(m);
        }
        return v;
    }

    /**
     * Parameters carry no origin class or value: only name, type and qualifiers.
     */
    private Vector readParameters(ByteBuffer buff) throws Exception {
        int c = readCount(buff);
        Vector v = new Vector(c);
        for (int i = 0; i < c; ++i) {
            CIMParameter param = new CIMParameter(readString(buff));
            param.setType((CIMDataType)readType(buff));
            param.setQualifiers(readQualifiers(buff));
            v.add(param);
        }
        return v;
    }

    // Maps wire type codes to the corresponding predefined CIM data types.
    protected Object readType(ByteBuffer buff) {
        byte b = buff.get();
        switch (b) {
        case 17:
            return CIMDataType.getPredefinedType(1);
        case 18:
            return CIMDataType.getPredefinedType(0);
        case 19:
            return CIMDataType.getPredefinedType(3);
        case 20:
            return CIMDataType.getPredefinedType(2);
        case 21:
            return CIMDataType.getPredefinedType(5);
        case 22:
            return CIMDataType.getPredefinedType(4);
        case 23:
            return CIMDataType.getPredefinedType(7);
        case 24:
            return CIMDataType.getPredefinedType(6);
        case 25:
            return CIMDataType.getPredefinedType(10);
        case 26:
            return CIMDataType.getPredefinedType(11);
        case 27:
            return CIMDataType.getPredefinedType(9);
        case 28:
            return CIMDataType.getPredefinedType(13);
        case 29:
            return CIMDataType.getPredefinedType(8);
        case 30:
            // Builds a type from a class name read from the stream; the array case below treats
            // such types as references.
            return new CIMDataType(readString(buff));
        case 32: {
            // The element type follows the array code and is read by a recursive call, so an array
            // code consumes at least two bytes.
            CIMDataType scalarType = (CIMDataType)readType(buff);
            // Reference arrays keep the referenced class name; other arrays are looked up from the
            // element's type number.
            if (scalarType.isReferenceType())
                return new CIMDataType(scalarType.getRefClassName(), -2);
            else
                return new CIMDataType(CIMDataType.findArrayType(scalarType.getType()));
        }
        case 39:
            return CIMDataType.getPredefinedType(12);
        default:
            // Any unlisted code, including a second array code, ends the read with an exception.
            throw new RuntimeException("Code "+Message.getCodeName(b)+" not understood as a type");
        }
    }
}
