/*
 * Compares CIM values for equality, optionally ignoring case in strings. It tests identity and
 * null first, then arrays elementwise with the scalar type, then Strings directly, then equals,
 * and as a last resort both values converted to the given type.
 */
package com.talranix.cxws;

/**
 * Equality of CIM values of one type: null-safe, arrays elementwise, numbers after conversion to
 * the type, instances by object path (CxInstance.equals).
 */
public class CxComparison {
	public static boolean equal(CxType type, Object a, Object b) {
		return compare(type, a, b, false);
	}

	public static boolean equalIgnoreCase(CxType type, Object a, Object b) {
		return compare(type, a, b, true);
	}

	private static boolean compare(CxType type, Object a, Object b, boolean ignoreCase) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		// An array is never equal to a non-array.
		if (a instanceof Object[] || b instanceof Object[]) {
			if (!(a instanceof Object[] && b instanceof Object[])) return false;
			Object[] x = (Object[]) a, y = (Object[]) b;
			if (x.length != y.length) return false;
			CxType st = type == null ? null : type.getScalarType();
			for (int i = 0; i < x.length; i++)
				if (!compare(st, x[i], y[i], ignoreCase)) return false;
			return true;
		}
		if (a instanceof String && b instanceof String)
			return ignoreCase ? ((String) a).equalsIgnoreCase((String) b) : a.equals(b);
		// Strings never reach this point as a pair, so case is handled only above or after
		// conversion.
		if (a.equals(b)) return true;
		// Conversion is tried only for values of different classes under a known type that is not
		// a reference type, so references compare by equals alone.
		if (type != null && a.getClass() != b.getClass() && !type.isReferenceType()) {
			try {
				Object ca = type.convertValue(a), cb = type.convertValue(b);
				if (ca instanceof String && cb instanceof String && ignoreCase)
					return ((String) ca).equalsIgnoreCase((String) cb);
				return ca != null && ca.equals(cb);
			} catch (RuntimeException e) {
				return false;
			}
		}
		return false;
	}
}
