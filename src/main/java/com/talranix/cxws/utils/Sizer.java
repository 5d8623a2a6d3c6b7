/*
 * Estimates the memory footprint in bytes of CIM class metadata from fixed costs: object headers
 * with 4-byte reference slots, strings, arrays and hash maps, each rounded up to a multiple of 8.
 * cxclass adds the class's own overhead and its collections, then the full size of each property
 * and method whose domain is that class. property, method, parameter and qualifier recurse the
 * same way down to value, which sizes a value by its runtime type.
 */
package com.talranix.cxws.utils;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifier;

import java.util.HashMap;
import java.util.Iterator;

import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;
import javax.wbem.cim.UnsignedInt8;

/**
 * 
 * class Sizer estimates the approximate memory size of CIM class metadata and values.
 */
public class Sizer {
	public final static int LONG = 16;

	public final static int INTEGER = 16;

	public final static int UINT64 = 64;

	public final static int UINT32 = 16;

	public final static int UINT16 = 16;

	public final static int UINT8 = 16;

	public final static int BOOLEAN = 16;

	private static int adjust8(int a) {
		// Rounds up to the next multiple of 8: 13 becomes 16, and 16 stays 16.
		return 8 * ((a + 7) / 8);
	}

	private static int slots(int n) {
		// An 8-byte header plus 4 bytes per reference, so slots(13) is adjust8(60) = 64.
		return adjust8(8 + 4 * n);
	}

	private static int string(String s) {
		return string(s.length());
	}

	private static int string(int n) {
		// A fixed 36 bytes plus 2 bytes per character, so a 4-character name costs adjust8(44) =
		// 48.
		return adjust8(36 + 2 * n);
	}

	/**
	 * Counting consumes the iterator, so the caller cannot reuse it.
	 */
	private static int array(Iterator iter) {
		int n = 0;
		while (iter.hasNext()) {
			n++;
			iter.next();
		}
		return array(n);
	}

	private static int array(Object[] a) {
		return array(a.length);
	}

	private static int array(int n) {
		return adjust8(8 + 4 * n);
	}

	public static int hashmap(HashMap map) {
		return hashmap(map.size());
	}

	public static int hashmap(int n) {
		// 100 bytes for the map itself plus 45 per entry, so 3 entries cost 235.
		return 100 + 45 * n;
	}

	/**
	 * cxclass
	 * 
	 * @param cxClass
	 *            CxClass
	 * @return int
	 */
	public static int cxclass(CxClass cxClass) {
		int nProps = cxClass.getPropertyCount();
		int nMeths = 0;
		// Methods are counted by walking an iterator; a second getMethods call further down
		// supplies a fresh iterator for sizing.
		Iterator iter = cxClass.getMethods();
		while (iter.hasNext()) {
			nMeths++;
			iter.next();
		}
		int sum = slots(13) + qualifiers(cxClass.getQualifiers())
				+ string(cxClass.getName()) + string(cxClass.getMofWhere())
				+ array(cxClass.getDirectReferences()) + array(nProps)
				+ hashmap(nProps) + array(nMeths) + hashmap(nMeths);

		iter = cxClass.getProperties();
		while (iter.hasNext()) {
			CxProperty prop = (CxProperty) iter.next();
			// The identity test adds full sizes only for properties whose domain is this very
			// class object. The array and map charged above count every property.
			if (prop.getDomain() == cxClass)
				sum += property(prop);
		}

		iter = cxClass.getMethods();
		while (iter.hasNext()) {
			CxMethod meth = (CxMethod) iter.next();
			if (meth.getDomain() == cxClass)
				sum += method(meth);
		}

		return sum;
	}

	/**
	 * property
	 * 
	 * @param prop
	 *            CxProperty
	 * @return int
	 */
	public static int property(CxProperty prop) {
		int sum = slots(7) + qualifiers(prop.getQualifiers())
				+ string(prop.getName()) + value(prop.getDefaultValue());
		return sum;
	}

	/**
	 * method
	 * 
	 * @param meth
	 *            CxMethod
	 * @return int
	 */
	public static int method(CxMethod meth) {
		int sum = slots(7) + qualifiers(meth.getQualifiers())
				+ string(meth.getName()) + array(meth.getParameterCount());
		CxParameter[] params = meth.getParameters();
		for (int i = 0; i < params.length; i++) {
			sum += parameter(params[i]);
		}
		return sum;
	}

	/**
	 * parameter
	 * 
	 * @param param
	 *            CxParameter
	 * @return int
	 */
	public static int parameter(CxParameter param) {
		return slots(3) + qualifiers(param.getQualifiers())
				+ string(param.getName());
	}

	private static int qualifiers(CxQualifier[] qual) {
		int sum = array(qual);
		for (int i = 0; i < qual.length; i++)
			sum += qualifier(qual[i]);
		return sum;
	}

	/**
	 * qualifier
	 * 
	 * @param q
	 *            CxQualifier
	 * @return int
	 */
	public static int qualifier(CxQualifier q) {
		return slots(3) + value(q.getValue()) + slots(1);
	}

	/**
	 * value
	 * 
	 * @param v
	 *            Object
	 * @return int
	 */
	public static int value(Object v) {
		// Null costs nothing, and an array costs its slot array plus each element, sized
		// recursively. Any other type is printed to standard output and charged as INTEGER.
		if (v == null)
			return 0;
		if (v instanceof String)
			return string((String) v);
		if (v instanceof Long)
			return LONG;
		if (v instanceof Integer)
			return INTEGER;
		if (v instanceof UnsignedInt64)
			return UINT64;
		if (v instanceof UnsignedInt32)
			return UINT32;
		if (v instanceof UnsignedInt16)
			return UINT16;
		if (v instanceof UnsignedInt8)
			return UINT8;
		if (v instanceof Boolean)
			return BOOLEAN;
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			int sum = array(a);
			for (int i = 0; i < a.length; i++)
				sum += value(a[i]);
			return sum;
		}
		System.out.println("Unknown value object " + v.getClass().getName());
		return INTEGER;
	}
}
