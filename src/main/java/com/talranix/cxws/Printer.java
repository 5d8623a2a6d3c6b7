/*
 * Appends a readable form of any value to a buffer, recursing into arrays.
 */
package com.talranix.cxws;

/**
 * Writes values for log and condition texts: strings quoted, arrays as {a, b}, instances as
 * their object path, null as null.
 */
public class Printer {
	public static void print(Object value, StringBuffer sb) {
		if (value == null) sb.append("null");
		else if (value instanceof String) {
			sb.append('"');
			String s = (String) value;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				// Quotes and backslashes get a backslash before them, so the text a"b prints as
				// "a\"b".
				if (c == '"' || c == '\\') sb.append('\\');
				sb.append(c);
			}
			sb.append('"');
		}
		else if (value instanceof Character) sb.append('\'').append(value).append('\'');
		else if (value instanceof Object[]) {
			Object[] a = (Object[]) value;
			sb.append('{');
			for (int i = 0; i < a.length; i++) {
				if (i > 0) sb.append(", ");
				// Elements go through print again, so nested arrays print as {{1, 2}, {"x"}}.
				print(a[i], sb);
			}
			sb.append('}');
		}
		else if (value instanceof CxInstance) sb.append(((CxInstance) value).getObjectPathString());
		else sb.append(value);
	}
}
