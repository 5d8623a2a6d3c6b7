/*
 * Models the CIM data types and converts arbitrary Java values to the form each type uses. The
 * built-in scalar types are constants registered by name. Array, reference and embedded types are
 * made on demand and cached per scalar or per class, so each type has one object and identity
 * comparison works. convertValue is the main entry: it coerces numbers, strings and collections,
 * and for references it parses an object path with parseObjectPath and looks up the instance. kind
 * picks the conversion, and scalarType tells arrays apart, since an array type shares its element
 * type's kind.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

/**
 * A CIM type. Types are interned, so they are compared by identity. Java values: string and
 * datetime String, boolean Boolean, char16 Character, sintN Byte/Short/Integer/Long, uintN
 * javax.wbem.cim.UnsignedIntN, realN Float/Double, arrays Object[], references and embedded
 * objects CxInstance.
 */
public class CxType {
	/**
	 * Internal codes that select the branch of convertValue; an array type carries the same code
	 * as its element type.
	 */
	private static final int K_STRING = 0, K_BOOLEAN = 1, K_CHAR16 = 2, K_DATETIME = 3,
		K_REAL32 = 4, K_REAL64 = 5, K_SINT8 = 6, K_SINT16 = 7, K_SINT32 = 8, K_SINT64 = 9,
		K_UINT8 = 10, K_UINT16 = 11, K_UINT32 = 12, K_UINT64 = 13, K_REF = 14, K_EMBEDDED = 15;

	/**
	 * Only the built-in scalar types are registered here, by the three-argument constructor.
	 * Array, reference and embedded types are not, so getType finds none of them by name except
	 * arrays, through the "[]" suffix.
	 */
	private static final Map byName = new HashMap();

	public static final CxType STRING = new CxType("string", K_STRING, String.class);
	public static final CxType BOOLEAN = new CxType("boolean", K_BOOLEAN, Boolean.class);
	public static final CxType CHAR16 = new CxType("char16", K_CHAR16, Character.class);
	public static final CxType DATETIME = new CxType("datetime", K_DATETIME, String.class);
	public static final CxType REAL32 = new CxType("real32", K_REAL32, Float.class);
	public static final CxType REAL64 = new CxType("real64", K_REAL64, Double.class);
	public static final CxType SINT8 = new CxType("sint8", K_SINT8, Byte.class);
	public static final CxType SINT16 = new CxType("sint16", K_SINT16, Short.class);
	public static final CxType SINT32 = new CxType("sint32", K_SINT32, Integer.class);
	public static final CxType SINT64 = new CxType("sint64", K_SINT64, Long.class);
	public static final CxType UINT8 = new CxType("uint8", K_UINT8, UnsignedInt8.class);
	public static final CxType UINT16 = new CxType("uint16", K_UINT16, UnsignedInt16.class);
	public static final CxType UINT32 = new CxType("uint32", K_UINT32, UnsignedInt32.class);
	public static final CxType UINT64 = new CxType("uint64", K_UINT64, UnsignedInt64.class);

	/** Embedded-object types by class; the key null stands for "any class". */
	private static final Map embeddedTypes = new HashMap();

	private String name;
	private int kind;
	private Class javaClass;
	private CxClass referenceClass;
	private CxType scalarType;    // this, for a scalar
	private CxType arrayType;     // interned array type of a scalar

	private CxType(String name, int kind, Class javaClass) {
		this(name, kind, javaClass, null);
		byName.put(name, this);
	}

	private CxType(String name, int kind, Class javaClass, CxClass referenceClass) {
		this.name = name;
		this.kind = kind;
		this.javaClass = javaClass;
		this.referenceClass = referenceClass;
		// Every type starts as its own scalar; getArrayType then points a new array type's
		// scalarType at the element type.
		this.scalarType = this;
	}

	/** The type of a MOF or CIM-XML type name ("string", "uint16", ...); null if unknown. */
	public static CxType getType(String name) {
		if (name == null) return null;
		// Names are trimmed and lower-cased, so "Uint16[]" resolves to the uint16 scalar and then
		// to its interned array type.
		String n = name.trim().toLowerCase();
		if (n.endsWith("[]")) {
			CxType t = getType(n.substring(0, n.length() - 2));
			return t == null ? null : t.getArrayType();
		}
		return (CxType) byName.get(n);
	}

	/** Types of reference properties; one per class, interned by CxClass.getReferenceType(). */
	static CxType makeReferenceType(CxClass cc) {
		// Nothing is cached here, and a second call makes a different object, so callers go
		// through the per-class interning.
		return new CxType(cc.getName() + " REF", K_REF, CxInstance.class, cc);
	}

	/**
	 * The type of a string property carrying the EmbeddedObject qualifier: its values are
	 * CxInstances. A null class means any class (getReferenceClass() gives CxClass.TOP).
	 */
	public static synchronized CxType getEmbeddedType(CxClass cc) {
		CxType t = (CxType) embeddedTypes.get(cc);
		if (t == null) {
			// The name is "string", so embedded types print and report themselves as strings; the
			// null key stands for any class, whose reference class is CxClass.TOP.
			t = new CxType("string", K_EMBEDDED, CxInstance.class, cc == null ? CxClass.TOP : cc);
			embeddedTypes.put(cc, t);
		}
		return t;
	}

	/** Whether string properties can hold whole instances (EmbeddedObject). */
	public static boolean supportingEmbeddedObject() {
		return true;
	}

	public synchronized CxType getArrayType() {
		// Arrays of arrays are never made: an array type returns itself.
		if (isArrayType()) return this;
		if (arrayType == null) {
			// Synchronized, so two threads can't create two array types for one scalar, which
			// would break identity comparison.
			arrayType = new CxType(name + "[]", kind, javaClass, referenceClass);
			arrayType.scalarType = this;
		}
		return arrayType;
	}

	public String getName() { return name; }
	public String toString() { return name; }
	public boolean isArrayType() { return scalarType != this; }
	public CxType getScalarType() { return scalarType; }
	public boolean isReferenceType() { return kind == K_REF; }
	public boolean isEmbeddedType() { return kind == K_EMBEDDED; }
	/** The referenced class of a reference type, the instance class of an embedded type, else null. */
	public CxClass getReferenceClass() { return referenceClass; }

	/** The value a qualifier of this type gets when it is named without a value. */
	public Object getDefaultValue() {
		// A boolean qualifier named without a value reads as true; other types have no implied
		// value.
		return this == BOOLEAN ? Boolean.TRUE : null;
	}

	/** The CIM type name without the referenced class: "reference" for references, "string[]" etc. */
	public String getPortableTypeName() {
		// uint16[] gives "uint16[]" and a reference type gives "reference". An array of references
		// gives "reference[]" because it shares K_REF, and an embedded type gives "string".
		String n = kind == K_REF ? "reference" : scalarType.kind == K_EMBEDDED ? "string" : scalarType.name;
		return isArrayType() ? n + "[]" : n;
	}

	/** How to read the value: the referenced class name for references, "EmbeddedObject" for embedded objects, else null. */
	public String getPortableTypeInterp() {
		// Array types share kind and referenceClass with their element type, so an array of
		// references also gives the class name.
		if (kind == K_REF) return referenceClass.getName();
		if (kind == K_EMBEDDED) return "EmbeddedObject";
		return null;
	}

	/** Whether v is a legal value of this type as it stands (null is). */
	public boolean isInstance(Object v) {
		if (v == null) return true;
		// An array value must be an Object[] whose every element is valid; a primitive int[] is
		// refused, even though convertValue would accept it.
		if (isArrayType()) {
			if (!(v instanceof Object[])) return false;
			Object[] a = (Object[]) v;
			for (int i = 0; i < a.length; i++)
				if (!scalarType.isInstance(a[i])) return false;
			return true;
		}
		if (kind == K_REF || kind == K_EMBEDDED)
			return v instanceof CxInstance && ((CxInstance) v).getCimClass().derivesFrom(referenceClass);
		return javaClass.isInstance(v);
	}

	/**
	 * Converts v to this type's Java class: numbers, strings, booleans and characters to the
	 * scalar types, any array or Collection to an Object[] of converted elements, and for a
	 * reference an object path (String or CxCondition) to the instance it names.
	 */
	public Object convertValue(Object v) {
		// Null passes through for every type, arrays included.
		if (v == null) return null;
		if (isArrayType()) {
			Object[] a;
			// Collections and Java arrays of any component type, primitive ones too, are copied
			// into a new Object[], and a scalar v becomes a one-element array. For uint8[] and
			// int[]{1, 300}, the element 300 fails the range check.
			if (v instanceof Collection) a = ((Collection) v).toArray();
			else if (v.getClass().isArray()) {
				a = new Object[Array.getLength(v)];
				for (int i = 0; i < a.length; i++) a[i] = Array.get(v, i);
			}
			else a = new Object[] { v };
			for (int i = 0; i < a.length; i++) a[i] = scalarType.convertValue(a[i]);
			return a;
		}
		switch (kind) {
		case K_STRING:
			// Embedded instances are kept as they are; anything else becomes its toString.
			return (v instanceof String || v instanceof CxInstance) ? v : v.toString();
		case K_DATETIME:
			// A Date is turned into a datetime string by CxDatetime from its millisecond time; any
			// other value is taken in its string form without checking.
			if (v instanceof Date) return CxDatetime.valueOf(((Date) v).getTime());
			return v.toString();
		case K_BOOLEAN:
			if (v instanceof Boolean) return v;
			// A non-Boolean is read from its trimmed text: only "true", ignoring case, gives true,
			// and anything else gives false.
			return Boolean.valueOf(v.toString().trim());
		case K_CHAR16:
			if (v instanceof Character) return v;
			// A number is read as a code, cut to 16 bits, so 65 gives 'A'; a string must be
			// exactly one character.
			if (v instanceof Number) return Character.valueOf((char) ((Number) v).intValue());
			String s = v.toString();
			if (s.length() != 1) throw new IllegalArgumentException("Not a char16 value: " + s);
			return Character.valueOf(s.charAt(0));
		case K_REAL32:
			if (v instanceof Float) return v;
			// Numbers are narrowed; strings are parsed after trimming, and a bad one throws
			// NumberFormatException.
			return Float.valueOf(v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim()));
		case K_REAL64:
			if (v instanceof Double) return v;
			return Double.valueOf(v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim()));
		case K_SINT8:
			if (v instanceof Byte) return v;
			// The signed types share integral with their own bounds, so 200 for sint8 is out of
			// range and throws.
			return Byte.valueOf((byte) integral(v, -0x80L, 0x7fL));
		case K_SINT16:
			if (v instanceof Short) return v;
			return Short.valueOf((short) integral(v, -0x8000L, 0x7fffL));
		case K_SINT32:
			if (v instanceof Integer) return v;
			return Integer.valueOf((int) integral(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
		case K_SINT64:
			if (v instanceof Long) return v;
			return Long.valueOf(integral(v, Long.MIN_VALUE, Long.MAX_VALUE));
		case K_UINT8:
			if (v instanceof UnsignedInt8) return v;
			// The unsigned types use the same check with a lower bound of 0, so -1 for uint8
			// throws; uint32 needs a long to hold 0xffffffff.
			return new UnsignedInt8((short) integral(v, 0, 0xffL));
		case K_UINT16:
			if (v instanceof UnsignedInt16) return v;
			return new UnsignedInt16((int) integral(v, 0, 0xffffL));
		case K_UINT32:
			if (v instanceof UnsignedInt32) return v;
			return new UnsignedInt32(integral(v, 0, 0xffffffffL));
		case K_UINT64:
			if (v instanceof UnsignedInt64) return v;
			// uint64 skips integral, whose long range can't hold values above 2^63-1; a BigInteger
			// or a string goes to UnsignedInt64 directly.
			if (v instanceof BigInteger) return new UnsignedInt64((BigInteger) v);
			if (v instanceof Number) {
				// A negative Long is refused here; other numbers are taken through their long
				// value.
				if (((Number) v).longValue() < 0 && v instanceof Long)
					throw new NumberFormatException("Out of range for uint64: " + v);
				return new UnsignedInt64(BigInteger.valueOf(((Number) v).longValue()));
			}
			return new UnsignedInt64(v.toString());
		case K_REF:
			if (v instanceof CxInstance) return v;
			// A CxCondition is used as the path itself, and a string is parsed as an object path
			// in the reference class's namespace. A path that names no instance gives
			// IllegalArgumentException.
			if (v instanceof CxCondition) return lookUp((CxCondition) v);
			return lookUp(parseObjectPath(v.toString(), referenceClass.getNamespace()));
		case K_EMBEDDED:
		default:
			// Embedded values are not converted.
			return v;
		}
	}

	private static long integral(Object v, long min, long max) {
		long l;
		// A big number must fit in 63 bits plus a sign: 2^63 has bitLength 64 and is refused
		// before longValue could wrap it. A BigDecimal loses its fraction first.
		if (v instanceof BigInteger || v instanceof BigDecimal) {
			BigInteger b = v instanceof BigInteger ? (BigInteger) v : ((BigDecimal) v).toBigInteger();
			if (b.bitLength() > 63) throw new NumberFormatException("Out of range: " + v);
			l = b.longValue();
		}
		else if (v instanceof Number) l = ((Number) v).longValue();
		else if (v instanceof Character) l = ((Character) v).charValue();
		else l = Long.parseLong(v.toString().trim());
		// Characters count as their code and text is parsed after trimming; every source ends in
		// this bounds check, so " 42 " for sint8 gives 42.
		if (l < min || l > max) throw new NumberFormatException("Out of range: " + v);
		return l;
	}

	private static CxInstance lookUp(CxCondition path) {
		try {
			// The lookup failure is turned into an unchecked IllegalArgumentException, because
			// convertValue declares no checked exceptions.
			return CxInstance.getInstance(path);
		} catch (InstanceNotFoundException e) {
			throw new IllegalArgumentException("No instance for reference " + path, e);
		}
	}

	/**
	 * Parses an object path in the form CxInstance.getObjectPathString() writes,
	 * ns:Class.Key="v",K2=3 or Class.Key="v", into the condition naming that instance. The
	 * namespace defaults to defaultNs.
	 */
	static CxCondition parseObjectPath(String path, CxNamespace defaultNs) {
		try {
			String s = path.trim();
			// The class part ends at the first dot outside quotes, so dots inside quoted key
			// values don't split it; a path with no dot names the class with no key condition.
			int dot = indexOutsideQuotes(s, '.');
			String head = dot < 0 ? s : s.substring(0, dot);
			CxNamespace ns = defaultNs;
			// The last colon before the dot splits off the namespace, so "root/cimv2:Foo" gives
			// namespace root/cimv2 and class Foo, and both must already exist.
			int colon = head.lastIndexOf(':');
			if (colon >= 0) {
				ns = CxNamespace.getExistingNamespace(head.substring(0, colon));
				head = head.substring(colon + 1);
			}
			CxClass cc = ns.getClass(head.trim());
			// Keys are chained onto ALWAYS with and, so a keyless path matches every instance of
			// the class.
			CxCondition cond = CxCondition.ALWAYS;
			int i = dot + 1;
			while (dot >= 0 && i < s.length()) {
				// A key without '=' makes indexOf give -1 and substring throw, which ends in
				// IllegalArgumentException below.
				int eq = s.indexOf('=', i);
				String key = s.substring(i, eq).trim();
				i = eq + 1;
				Object value;
				// Quoted values drop their quotes and undo backslash escapes: Name="a\"b" gives
				// a"b. An unclosed quote runs off the end and also gives IllegalArgumentException.
				if (i < s.length() && s.charAt(i) == '"') {
					StringBuffer sb = new StringBuffer();
					for (i++; s.charAt(i) != '"'; i++) {
						if (s.charAt(i) == '\\') i++;
						sb.append(s.charAt(i));
					}
					i++;
					value = sb.toString();
				} else {
					// Unquoted values run to the next comma and stay strings, so Id=3 gives "3".
					int comma = s.indexOf(',', i);
					if (comma < 0) comma = s.length();
					value = s.substring(i, comma).trim();
					i = comma;
				}
				CxProperty p = cc.getProperty(key);
				cond = CxCondition.and(cond, CxCondition.equals(p, value));
				while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
			}
			// The key condition is scoped to the parsed class.
			return CxCondition.domain(cc, cond);
		} catch (NotFoundException e) {
			// Checked not-found errors raised while resolving the path are rethrown unchecked,
			// with the path in the message.
			throw new IllegalArgumentException("Bad object path " + path + ": " + e.getMessage(), e);
		} catch (StringIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Bad object path " + path, e);
		}
	}

	private static int indexOutsideQuotes(String s, char c) {
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char x = s.charAt(i);
			// Inside quotes a backslash skips the next character, so an escaped quote doesn't end
			// the quoted part.
			if (x == '\\' && quoted) i++;
			else if (x == '"') quoted = !quoted;
			else if (x == c && !quoted) return i;
		}
		return -1;
	}
}
