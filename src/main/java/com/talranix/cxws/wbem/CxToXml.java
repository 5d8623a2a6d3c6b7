/*
 * Turns the CIM model objects (classes, instances, qualifier declarations, values and object
 * paths) into CIM-XML text, including the message envelopes around responses and errors. Every
 * element goes through begin(), attribute() and end(). These keep a stack of open names in open
 * and use startTagOpen to track whether the last start tag still lacks its '>'. The envelope
 * methods leave their elements open for the caller to fill and for close() to end. The filters set
 * at construction, plus setAtOrAbove(), apply to every class and instance written. An embedded
 * object is rendered by a second writer into a string and then written as escaped text.
 */
package com.talranix.cxws.wbem;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxFlavor;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Writes CIM-XML (DSP0201) to a PrintWriter. Elements are opened with begin() and closed with
 * end(); a start tag stays open until content follows, so attribute() can come after begin().
 * close() ends every open element and closes the writer.
 */
public class CxToXml implements XmlConstants {

	/**
	 * The target of all output; the XML declaration is already in it once construction ends.
	 */
	private PrintWriter out;
	private boolean includeQualifiers;
	private boolean includeClassOrigin;
	/**
	 * When non-null, instance() keeps only properties whose domain derives from this class, and
	 * classElement(cc) switches to local-only.
	 */
	private CxClass localOnlyClass;
	private String[] propertyList;
	/**
	 * Set only through setAtOrAbove() and read only by instance(), which tests it against each
	 * property's original domain.
	 */
	private CxClass atOrAbove;
	/**
	 * Decides between INSTANCEPATH with HOST and LOCALINSTANCEPATH inside VALUE.REFERENCE.
	 */
	private String host;

	/**
	 * A stack of the element names still open; end() pops the last, so elements close in the
	 * reverse order of begin().
	 */
	private ArrayList open = new ArrayList();
	/**
	 * True from begin() until the next begin(), text(), end() or flush(); attribute() may add to
	 * the tag only while it is set.
	 */
	private boolean startTagOpen = false;

	public CxToXml(PrintWriter w, String host) {
		this(w, true, false, null, null, host);
	}

	public CxToXml(PrintWriter w, boolean includeQualifiers, boolean includeClassOrigin, String host) {
		this(w, includeQualifiers, includeClassOrigin, null, null, host);
	}

	/**
	 * @param localOnlyClass non-null: only properties (and methods) declared or overridden in that
	 * class, or for instances in that class or below it
	 * @param propertyList null: all properties; else only those named (ignoring case)
	 * @param host the HTTP host, for NAMESPACEPATH; null writes local paths
	 */
	public CxToXml(PrintWriter w, boolean includeQualifiers, boolean includeClassOrigin,
				   CxClass localOnlyClass, String[] propertyList, String host) {
		this(w, includeQualifiers, includeClassOrigin, localOnlyClass, propertyList, host, true);
	}

	private CxToXml(PrintWriter w, boolean includeQualifiers, boolean includeClassOrigin,
					CxClass localOnlyClass, String[] propertyList, String host, boolean declaration) {
		this.out = w;
		this.includeQualifiers = includeQualifiers;
		this.includeClassOrigin = includeClassOrigin;
		this.localOnlyClass = localOnlyClass;
		this.propertyList = propertyList;
		this.host = host;
		// False only for embedded objects, whose text sits inside a VALUE and must not carry a
		// second declaration.
		if (declaration)
			out.print("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
	}

	/** Instances are written without the properties declared below cc (DeepInheritance false). */
	public void setAtOrAbove(CxClass cc) {
		atOrAbove = cc;
	}

	// ---------------------------------------------------------------- element primitives

	public void begin(String name) {
		// A child is starting, so the parent's start tag is finished first, giving "<parent
		// ...><child".
		closeStartTag();
		out.print('<');
		out.print(name);
		open.add(name);
		startTagOpen = true;
	}

	public void attribute(String name, String value) {
		// A null value writes nothing, so optional attributes such as a null type name or
		// description drop out without checks at the call site.
		if (value == null)
			return;
		if (!startTagOpen)
			throw new IllegalStateException("attribute " + name + " outside a start tag");
		out.print(' ');
		out.print(name);
		out.print("=\"");
		out.print(escape(value, true));
		out.print('"');
	}

	private void text(String s) {
		closeStartTag();
		out.print(escape(s, false));
	}

	public void end() {
		// Popped before anything is printed; end() with nothing open makes ArrayList.remove(-1)
		// throw IndexOutOfBoundsException.
		String name = (String) open.remove(open.size() - 1);
		// never <X/>: sblim wbemcli's parser does not take empty-element tags for PROPERTY etc.
		closeStartTag();
		out.print("</");
		out.print(name);
		out.print('>');
	}

	public void flush() {
		closeStartTag();
		out.flush();
	}

	public void close() {
		while (!open.isEmpty())
			end();
		out.println();
		out.close();
	}

	private void closeStartTag() {
		if (startTagOpen) {
			out.print('>');
			startTagOpen = false;
		}
	}

	private static String escape(String s, boolean attribute) {
		StringBuffer sb = null;
		// One pass that allocates a buffer only at the first character needing replacement, then
		// copies the prefix unchanged. For example, "a<b" copies "a" at index 1, then appends
		// "&lt;" and "b", giving "a&lt;b". A string needing no escapes comes back as the same
		// object.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String rep = null;
			switch (c) {
			case '&': rep = "&amp;"; break;
			case '<': rep = "&lt;"; break;
			case '>': rep = "&gt;"; break;
			case '"': if (attribute) rep = "&quot;"; break;
			case '\'': if (attribute) rep = "&apos;"; break;
			// A literal CR would be turned into a line feed by an XML parser, so it is escaped in
			// text and attributes alike.
			case '\r': rep = "&#13;"; break;
			// XML parsers normalize literal line feeds and tabs in attribute values to spaces, so
			// they are kept there as character references.
			case '\n': if (attribute) rep = "&#10;"; break;
			case '\t': if (attribute) rep = "&#9;"; break;
			}
			if (rep != null && sb == null) {
				sb = new StringBuffer(s.length() + 16);
				sb.append(s, 0, i);
			}
			if (sb != null) {
				if (rep != null)
					sb.append(rep);
				else
					sb.append(c);
			}
		}
		return sb == null ? s : sb.toString();
	}

	private void element(String name, String attr, String value) {
		begin(name);
		attribute(attr, value);
		end();
	}

	// ---------------------------------------------------------------- envelopes

	private void message(String msgId) {
		// Leaves CIM, MESSAGE and SIMPLERSP open; the caller adds the response element, and all
		// three are ended later, normally by close().
		begin(CIM);
		attribute(CIMVERSION, "2.0");
		attribute(DTDVERSION, "2.0");
		begin(MESSAGE);
		attribute(ID, msgId);
		attribute(PROTOCOLVERSION, "1.0");
		begin(SIMPLERSP);
	}

	/** Opens CIM/MESSAGE/SIMPLERSP/IMETHODRESPONSE/IRETURNVALUE. */
	public void iReturnValue(String msgId, String op) {
		iMethodResponse(msgId, op);
		begin(IRETURNVALUE);
	}

	/** Opens CIM/MESSAGE/SIMPLERSP/IMETHODRESPONSE. */
	public void iMethodResponse(String msgId, String op) {
		message(msgId);
		begin(IMETHODRESPONSE);
		attribute(NAME, op);
	}

	/** Opens CIM/MESSAGE/SIMPLERSP/METHODRESPONSE/RETURNVALUE; the caller ends RETURNVALUE. */
	public void returnValue(String msgId, String meth) {
		message(msgId);
		begin(METHODRESPONSE);
		attribute(NAME, meth);
		begin(RETURNVALUE);
	}

	public void error(int code, String desc, String msgId, String op) {
		iMethodResponse(msgId, op);
		errorElement(code, desc);
	}

	public void error_MethodCall(int code, String desc, String msgId, String meth) {
		message(msgId);
		begin(METHODRESPONSE);
		attribute(NAME, meth);
		errorElement(code, desc);
	}

	private void errorElement(int code, String desc) {
		begin(ERROR);
		attribute(CODE, String.valueOf(code));
		attribute(DESCRIPTION, desc);
		end();
	}

	// ---------------------------------------------------------------- values

	/** The CIM-XML TYPE of t: "reference" for references, the scalar name for arrays. */
	public String typeName(CxType t) {
		if (t == null)
			return null;
		CxType s = t.getScalarType();
		// An array type reports its scalar's name, so arrayness must come from ISARRAY or the
		// element kind.
		if (s.isReferenceType())
			return "reference";
		if (s.isEmbeddedType())
			return "string";
		return s.getName();
	}

	/** VALUE, VALUE.ARRAY, VALUE.REFERENCE or VALUE.REFARRAY; nothing for null. */
	public void value(Object v, CxType t) {
		if (v == null)
			return;
		// Each array entry goes back through value() with the scalar type, giving VALUE or
		// VALUE.REFERENCE children, or VALUE.NULL for a null entry.
		if (t.isArrayType()) {
			CxType s = t.getScalarType();
			begin(s.isReferenceType() ? VALUE_REFARRAY : VALUE_ARRAY);
			arrayElements(v, s);
			end();
		} else if (t.isReferenceType()) {
			valueReference((CxInstance) v);
		} else {
			begin(VALUE);
			text(valueText(v, t));
			end();
		}
	}

	private void arrayElements(Object v, CxType s) {
		// Any value that is not an Object[] is written as a one-element array.
		Object[] a = v instanceof Object[] ? (Object[]) v : new Object[] { v };
		for (int i = 0; i < a.length; i++) {
			if (a[i] == null)
				element("VALUE.NULL", null, null);
			else
				value(a[i], s);
		}
	}

	private String valueText(Object v, CxType t) {
		if (v instanceof CxInstance) {
			// embedded object: the INSTANCE element as text
			StringWriter sw = new StringWriter();
			// Keeps the qualifier and origin settings but drops the local-only class, the property
			// list and atOrAbove, so the embedded instance has all its properties.
			CxToXml inner = new CxToXml(new PrintWriter(sw), includeQualifiers, includeClassOrigin,
										null, null, host, false);
			inner.instance((CxInstance) v);
			// Pushes everything written through the PrintWriter into sw before sw is read.
			inner.flush();
			return sw.toString();
		}
		return String.valueOf(v);
	}

	private void valueReference(CxInstance inst) {
		begin(VALUE_REFERENCE);
		if (host != null) {
			instancePath(inst);
		} else {
			begin(LOCALINSTANCEPATH);
			localNamespacePath(inst.getCimClass().getNamespace());
			instanceName(inst);
			end();
		}
		end();
	}

	// ---------------------------------------------------------------- paths

	public void className(CxClass cc) {
		element(CLASSNAME, NAME, cc.getName());
	}

	public void instanceName(CxInstance inst) {
		CxClass cc = inst.getCimClass();
		begin(INSTANCENAME);
		attribute(CLASSNAME, cc.getName());
		for (Iterator keys = cc.getKeyProperties(); keys.hasNext();) {
			CxProperty key = (CxProperty) keys.next();
			Object v = key.get(inst);
			begin(KEYBINDING);
			attribute(NAME, key.getName());
			CxType t = key.getType();
			if (t.isReferenceType()) {
				if (v != null)
					valueReference((CxInstance) v);
			} else {
				begin(KEYVALUE);
				// For example, a DATETIME key gives "string", while any type not listed, such as
				// an integer type, gives "numeric".
				attribute(VALUETYPE, t == CxType.BOOLEAN ? "boolean"
						  : t == CxType.STRING || t == CxType.CHAR16 || t == CxType.DATETIME
						    || t.isEmbeddedType() ? "string" : "numeric");
				// A null key value still writes an empty KEYVALUE; a null reference key above
				// leaves its KEYBINDING empty.
				if (v != null)
					text(valueText(v, t));
				end();
			}
			end();
		}
		end();
	}

	private void localNamespacePath(CxNamespace ns) {
		begin(LOCALNAMESPACEPATH);
		// Each segment becomes one NAMESPACE element; for example, "root/cimv2" gives NAMESPACE
		// "root" and then NAMESPACE "cimv2".
		String[] parts = ns.getName().split("/");
		for (int i = 0; i < parts.length; i++)
			element(NAMESPACE, NAME, parts[i]);
		end();
	}

	private void instancePath(CxInstance inst) {
		begin(INSTANCEPATH);
		begin(NAMESPACEPATH);
		begin(HOST);
		// objectPath and objectWithPath reach this even when host is null, and then write
		// "localhost".
		text(host == null ? "localhost" : host);
		end();
		localNamespacePath(inst.getCimClass().getNamespace());
		end();
		instanceName(inst);
		end();
	}

	public void objectPath(CxInstance inst) {
		begin(OBJECTPATH);
		instancePath(inst);
		end();
	}

	public void objectWithPath(CxInstance inst) {
		begin(VALUE_OBJECTWITHPATH);
		instancePath(inst);
		instance(inst);
		end();
	}

	public void value_namedInstance(CxInstance inst) {
		begin(VALUE_NAMEDINSTANCE);
		instanceName(inst);
		instance(inst);
		end();
	}

	// ---------------------------------------------------------------- qualifiers

	private void qualifiers(CxQualifier[] qs) {
		if (!includeQualifiers || qs == null)
			return;
		for (int i = 0; i < qs.length; i++) {
			CxQualifier q = qs[i];
			CxType t = q.getDefinition().getType();
			begin(QUALIFIER);
			attribute(NAME, q.getName());
			attribute(TYPE, typeName(t));
			// Flavors are written only when false; a permissive qualifier leaves both attributes
			// out.
			if (!q.allowOverride())
				attribute(OVERRIDABLE, "false");
			if (!q.allowInheritance())
				attribute(TOSUBCLASS, "false");
			value(q.getValue(), t);
			end();
		}
	}

	public void qualifierDefinition(CxQualifierDefinition qd) {
		CxType t = qd.getType();
		int flavor = qd.getDefaultFlavor();
		begin(QUALIFIER_DECLARATION);
		attribute(NAME, qd.getName());
		attribute(TYPE, typeName(t));
		attribute(ISARRAY, String.valueOf(t.isArrayType()));
		// Flavor is a bit mask: with RESTRICTED set and DISABLE_OVERRIDE clear, this writes
		// OVERRIDABLE="true" and TOSUBCLASS="false".
		attribute(OVERRIDABLE, String.valueOf((flavor & CxFlavor.DISABLE_OVERRIDE) == 0));
		attribute(TOSUBCLASS, String.valueOf((flavor & CxFlavor.RESTRICTED) == 0));
		attribute(TRANSLATABLE, String.valueOf((flavor & CxFlavor.TRANSLATABLE) != 0));
		begin("SCOPE");
		String[] scopes = { "class", "association", "reference", "property", "method", "parameter", "indication" };
		for (int i = 0; i < scopes.length; i++)
			attribute(scopes[i].toUpperCase(), String.valueOf(qd.getScope().hasScope(scopes[i])));
		end();
		value(qd.getDefaultValue(), t);
		end();
	}

	// ---------------------------------------------------------------- classes

	public void classElement(CxClass cc) {
		classElement(cc, localOnlyClass != null);
	}

	public void classElement(CxClass cc, boolean localOnly) {
		begin(CLASS);
		attribute(NAME, cc.getName());
		if (cc.getSuperclass() != null)
			attribute(SUPERCLASS, cc.getSuperclass().getName());
		qualifiers(cc.getQualifiers());
		for (Iterator props = cc.getProperties(); props.hasNext();) {
			CxProperty p = (CxProperty) props.next();
			// Local-only compares each member's domain with the class being written. The property
			// list filters properties only, never methods.
			if ((localOnly && p.getDomain() != cc) || !listed(p))
				continue;
			// A class shows its default values, while instance() shows the instance's own values.
			property(p, cc, p.getDefaultValue());
		}
		for (Iterator meths = cc.getMethods(); meths.hasNext();) {
			CxMethod m = (CxMethod) meths.next();
			if (localOnly && m.getDomain() != cc)
				continue;
			method(m, cc);
		}
		end();
	}

	private void method(CxMethod m, CxClass cc) {
		begin(METHOD);
		attribute(NAME, m.getName());
		attribute(TYPE, typeName(m.getReturnType()));
		origin(m.getDomain(), cc);
		qualifiers(m.getQualifiers());
		CxParameter[] params = m.getParameters();
		for (int i = 0; i < params.length; i++) {
			CxType t = params[i].getType();
			CxType s = t.getScalarType();
			if (s.isReferenceType()) {
				begin(t.isArrayType() ? PARAMETER_REFARRAY : PARAMETER_REFERENCE);
				attribute(NAME, params[i].getName());
				attribute(REFERENCECLASS, s.getReferenceClass().getName());
			} else {
				begin(t.isArrayType() ? PARAMETER_ARRAY : PARAMETER);
				attribute(NAME, params[i].getName());
				attribute(TYPE, typeName(t));
			}
			qualifiers(params[i].getQualifiers());
			end();
		}
		end();
	}

	/** CLASSORIGIN if asked for; PROPAGATED for inherited members of a class (cc null: an instance). */
	private void origin(CxClass domain, CxClass cc) {
		if (includeClassOrigin)
			attribute(CLASSORIGIN, domain.getName());
		// instance() passes null here, so instance properties never carry PROPAGATED.
		if (cc != null && domain != cc)
			attribute(PROPAGATED, "true");
	}

	private boolean listed(CxProperty p) {
		if (propertyList == null)
			return true;
		// A linear scan ignoring case; an empty list excludes every property.
		for (int i = 0; i < propertyList.length; i++)
			if (p.getName().equalsIgnoreCase(propertyList[i]))
				return true;
		return false;
	}

	/** PROPERTY, PROPERTY.ARRAY or PROPERTY.REFERENCE with value v, as FromXml.instance reads them. */
	private void property(CxProperty p, CxClass cc, Object v) {
		CxType t = p.getType();
		CxType s = t.getScalarType();
		if (t.isArrayType()) {
			begin(PROPERTY_ARRAY);
			attribute(NAME, p.getName());
			attribute(TYPE, typeName(t));
			origin(p.getDomain(), cc);
			qualifiers(p.getQualifiers());
			if (v != null) {
				// reference arrays too go in VALUE.ARRAY, the one form FromXml reads back
				begin(VALUE_ARRAY);
				arrayElements(v, s);
				end();
			}
		} else if (t.isReferenceType()) {
			begin(PROPERTY_REFERENCE);
			attribute(NAME, p.getName());
			attribute(REFERENCECLASS, t.getReferenceClass().getName());
			origin(p.getDomain(), cc);
			qualifiers(p.getQualifiers());
			value(v, t);
		} else {
			begin(PROPERTY);
			attribute(NAME, p.getName());
			attribute(TYPE, typeName(t));
			origin(p.getDomain(), cc);
			qualifiers(p.getQualifiers());
			value(v, t);
		}
		end();
	}

	// ---------------------------------------------------------------- instances

	public void instance(CxInstance inst) {
		CxClass cc = inst.getCimClass();
		begin(INSTANCE);
		attribute(CLASSNAME, cc.getName());
		qualifiers(cc.getQualifiers());
		for (Iterator props = cc.getProperties(); props.hasNext();) {
			CxProperty p = (CxProperty) props.next();
			// The filters run in turn: the local-only class first, then atOrAbove against the
			// domain of the original property, then the property list.
			if (localOnlyClass != null && !p.getDomain().derivesFrom(localOnlyClass))
				continue;
			if (atOrAbove != null && !atOrAbove.derivesFrom(p.getOriginalProperty().getDomain()))
				continue;
			if (!listed(p))
				continue;
			// With a null class there is no PROPAGATED, and a null value gives the property
			// element with no VALUE.
			property(p, null, p.get(inst));
		}
		end();
	}
}
