/*
 * Decodes agent wire data into namespace objects: instances, conditions and property assignments.
 * Class and property names read from the buffer are resolved through the namespace given at
 * construction. readInstance can register a Template holding the property names it saw under
 * number tno, and readSimilarInstance then reads only the values, in that same order, for a later
 * instance of the same shape. readCondition is recursive: each condition is one tag byte followed
 * by its operands.
 */
package com.talranix.cxws.agency.agent;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.agency.ValueReader;

public class AgentValueReader extends ValueReader {
    CxNamespace namespace;
    public AgentValueReader(CxNamespace namespace) {
	this.namespace = namespace;
    }
    protected Object readInstance(java.nio.ByteBuffer buff, boolean keysOnly, boolean makeTemplate, 
				  int tno)
	throws Exception
    {
	String cname = readString(buff);
	int c = readCount(buff);
	CxClass cc = namespace.getClass(cname);
	CxCondition cond = CxCondition.ALWAYS;
	// A key-only instance becomes an AND of property equalities starting from ALWAYS and is looked
	// up with getInstance. A full instance starts from the class defaults and overwrites each
	// property that is read.
	Object[] values = keysOnly ? null : cc.getDefaultValues();
	String[] pnames = makeTemplate ? new String[c] : null;
	for(int i=0;i<c;i++) {
	    String pname = readString(buff);
	    Object value = readValue(buff);
	    CxProperty prop = cc.getProperty(pname);
	    if(keysOnly) {
		cond = CxCondition.and(cond, CxCondition.equals(prop, value));
	    } else {
		prop.set(values, value);
	    }
	    if(makeTemplate) {
		pnames[i] = pname;
	    }
	}

	if(makeTemplate) {
	    addCache(new Template(tno, keysOnly, cname, pnames));
	}
	return keysOnly ? (Object)CxInstance.getInstance(cc, cond) : new CxInstance(cc, values);
    }
    protected Object readSimilarInstance(java.nio.ByteBuffer buff, Template template) 
	throws Exception
    {
	String[] pnames = template.propnames;
	int c = readCount(buff);
	// Values are matched to names only by position, so a count that differs from the template
	// means the stream is out of step.
	if(c != pnames.length) {
	    throw new RuntimeException(new StringBuffer().append("Stream corruption: similar instance has ").
				       append(c).append(" value(s) instead of ").append(pnames.length).
				       toString());
	}
	CxClass cc = namespace.getClass(template.classname);
	CxCondition cond = CxCondition.ALWAYS;
	if(cc!=null) {
	    Object[] values = template.keysonly ? null : cc.getDefaultValues();
	    for(int i=0;i<c;i++) {
		CxProperty prop = cc.getProperty(pnames[i]);
		Object v = readValue(buff);
		if(template.keysonly) {
		    cond = CxCondition.and(cond, CxCondition.equals(prop, v));
		} else {
		    prop.set(values, v);
		}
	    }
	    return template.keysonly ? (Object)CxInstance.getInstance(cc, cond) : new CxInstance(cc, values);
	} else {
	    return null;
	}
    }
    public CxCondition readCondition(java.nio.ByteBuffer buff)
	throws Exception
    {
	// Tags are as follows: 64 is a constant; 65 is property equals value; 66 and 67 are a domain
	// over an inner condition, with the flag true for 67; 68 is and, 69 is or, 71 is precondition,
	// each reading the left operand first; 70 is not; 72 is a condition on a property; 73 is
	// equals an instance. Any other byte throws, and because toHexString sign-extends, -1 appears
	// as ffffffff.
	byte b = buff.get();
	switch(b) {
	case 64:
	    // constant condition: -1 means always true
	    b = buff.get();
	    return b==-1 ? CxCondition.ALWAYS : CxCondition.NEVER;
	case 65: {
	    CxClass cc = namespace.getClass(readString(buff));
	    CxProperty prop = cc.getProperty(readString(buff));
	    return CxCondition.equals(prop, readValue(buff));
	}
	case 66:
	case 67: {
	    CxClass cc = namespace.getClass(readString(buff));
	    CxCondition inner = readCondition(buff);
	    return CxCondition.domain(cc, inner, b==67);
	}
	case 68:
	case 69:
	case 71: {
	    CxCondition left = readCondition(buff);
	    CxCondition right = readCondition(buff);
	    return (b==68 ? CxCondition.and(left, right) : 
		    (b==71 ? CxCondition.precondition(left, right) : 
		     CxCondition.or(left, right)));
	}
	case 70:
	    return CxCondition.not(readCondition(buff));
	case 72: {
	    CxClass cc = namespace.getClass(readString(buff));
	    CxProperty prop = cc.getProperty(readString(buff));
	    return new CxCondition.Property(prop, readCondition(buff));
	}
	case 73: {
	    return new CxCondition.Equals((CxInstance)readValue(buff));
	}
	}
	throw new RuntimeException(new StringBuffer().append("Expecting a condition, not code ").
				   append(Integer.toHexString(b)).toString());
    }
    public CxProperty.Assignment[] readAssignments(CxClass cc, java.nio.ByteBuffer buff)
	throws Exception
    {
	// Pairs are kept in stream order, and a count of zero gives an empty array.
	int c = readCount(buff);
	CxProperty.Assignment[] assignments = new CxProperty.Assignment[c];
	for(int i=0;i<c;i++) {
	    String pname = readString(buff);
	    Object value = readValue(buff);
	    assignments[i] = new CxProperty.Assignment(cc.getProperty(pname), value);
	}
	return assignments;
    }
}
