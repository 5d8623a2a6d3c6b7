/*
 * Parses CIM object path text of the form namespace:Class.key=value,key=value into a
 * CIMObjectPath. A Parser holds the text and a cursor index. Its constructor first peels off
 * surrounding quotes, and makeObjectPath then splits off the namespace at the last colon outside
 * double quotes. It reads the class name, then calls parseKeyValuePair repeatedly until the text
 * is used up. Quoted values of known reference keys are parsed again by a fresh Parser as nested
 * object paths.
 */
package com.talranix.wbemext.client;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt64;

public final class ObjectPathUtils {
    // Parses CIM object path strings, including reference keys whose
    // values are themselves quoted object paths.

    public static class Parser {
	/**
	 * Replaced by stripOuterQuotes and again by makeObjectPath, so index always refers to the
	 * current string.
	 */
	private String string;
	private int index;

	public Parser(String string) throws ParseException {
	    this.string = string;
	    index = 0;
	    stripOuterQuotes();
	}

	/**
	 * Loops to remove nested quoting, unescaping each layer; for example "\"a:B.k=1\"" becomes
	 * a:B.k=1. Text after a closing quote is a parse error.
	 */
	private void stripOuterQuotes() throws ParseException {
	    while (!eof()) {
		char ch = getc();
		if (ch == '"' || ch == '\'') {
		    String s = parseToStopWithEscapes(ch);
		    if (!eof())
			throw new ParseException(string, index);
		    string = s;
		    index = 0;
		} else {
		    ungetc();
		    break;
		}
	    }
	}

	/**
	 * Reading past the end throws IndexOutOfBoundsException, which makeObjectPath turns into a
	 * ParseException.
	 */
	private char getc() {
	    return string.charAt(index++);
	}

	private void ungetc() {
	    index--;
	}

	private boolean eof() {
	    return index >= string.length();
	}

	/**
	 * Holds lower-case names; key names are lower-cased before lookup, so matching ignores case.
	 */
	private static final Set referenceKeys = new HashSet(6);

	static {
	    referenceKeys.add("managedelement");
	    referenceKeys.add("targetelement");
	    referenceKeys.add("settingdata");
	    referenceKeys.add("partcomponent");
	    referenceKeys.add("groupcomponent");
	    referenceKeys.add("antecedent");
	    referenceKeys.add("dependent");
	}

	/**
	 * Shared by every parseToStop call; each result is copied out by toString before the buffer is
	 * reused.
	 */
	private StringBuffer buf = new StringBuffer("");

	/**
	 * Consumes the stop character without returning it. With escapes on, a backslash takes the
	 * next character literally; with earlyStopOK, reaching the end ends the value instead of
	 * throwing.
	 */
	private String parseToStop(char stopChar, boolean allowEscapes, boolean earlyStopOK) {
	    buf.setLength(0);
	    while (true) {
		if (eof() && earlyStopOK)
		    break;
		char ch = getc();
		if (ch == stopChar)
		    break;
		else if (ch == '\\' && allowEscapes)
		    buf.append(getc());
		else
		    buf.append(ch);
	    }
	    return buf.toString();
	}

	/**
	 * Scans right to left for the last colon outside double quotes. A quote preceded by an odd
	 * number of backslashes is escaped and skipped; for a:B.k="x:y" the colon inside the quotes is
	 * ignored and 1 is returned.
	 */
	private int backscan(char colon) {
	    boolean inquotes = false;
	    for (int i=string.length()-1; i>=0; --i) {
		char c = string.charAt(i);
		if (c == '"') {
		    int j = i - 1;
		    while (j >= 0 && string.charAt(j) == '\\')
			--j;
		    if ((i - j) % 2 == 0)
			i = j;
		    else
			inquotes = !inquotes;
		} else if (c == colon && !inquotes)
		    return i;
	    }
	    return -1;
	}

	public String parseToStop(char stopChar) {
	    return parseToStop(stopChar, false, false);
	}

	public String parseToStopWithEscapes(char stopChar) {
	    return parseToStop(stopChar, true, false);
	}

	public String parseToStopOrEnd(char stopChar) {
	    return parseToStop(stopChar, false, true);
	}

	public void parseKeyValuePair(CIMObjectPath path) throws ParseException {
	    String propname = parseToStop('=');
	    char ch = getc();
	    if (ch == '"' || ch == '\'') {
		String value = parseToStopWithEscapes(ch);
		boolean isRef = referenceKeys.contains(propname.toLowerCase());
		if (isRef) {
		    CIMObjectPath parsedValue = (new Parser(value)).makeObjectPath();
		    path.addKey(propname, new CIMValue(parsedValue));
		} else
		    path.addKey(propname, new CIMValue(value));
	    } else {
		ungetc();
		// Unquoted values are tried as UnsignedInt16, then 32, then 64; for example 70000 is
		// rejected by the first and stored as UnsignedInt32, and text that none accepts stays a
		// string.
		String value = parseToStopOrEnd(',');
		try {
		    // Steps back over the comma that parseToStopOrEnd consumed, so the separator check
		    // below sees it.
		    if (!eof())
			ungetc();
		    path.addKey(propname, new CIMValue(new UnsignedInt16(value)));
		} catch (NumberFormatException nfe) {
		    try {
		        path.addKey(propname, new CIMValue(new UnsignedInt32(value)));
		    } catch (NumberFormatException nfe2) {
		        try {
			    path.addKey(propname, new CIMValue(new UnsignedInt64(value)));
		        } catch (NumberFormatException nfe3) {
			    path.addKey(propname, new CIMValue(value));
		        }
		    }
		}
	    }
	    if (!eof()) {
		ch = getc();
		if (ch != ',')
		    throw new ParseException(string, index - 1);
	    }
	}

	public CIMObjectPath makeObjectPath() throws ParseException {
            CIMObjectPath path = null;
            try {
                int colon = backscan(':');
    
                // Without an unquoted colon the namespace is empty; the string is cut so index 0
                // is the start of the class name.
                String namespace = colon >= 0 ? string.substring(0, colon) : "";
                string = string.substring(colon+1);
    
                String classname = parseToStopOrEnd('.');
                path = new CIMObjectPath(classname, namespace);
    
                // A class name alone is valid, but a trailing dot with no keys, as in ns:B., is
                // rejected.
                if (eof()) {
                    if (string.length() > 0 && string.charAt(index - 1) == '.')
                        throw new ParseException(string, index - 1);
                    return path;
                }
    
                while (true) {
                    parseKeyValuePair(path);
                    if (eof())
                        break;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                throw new ParseException(string, index);
            }
	    return path;
	}
    }

    public static CIMObjectPath makeObjectPath(String objectStr) throws ParseException {
	return (new Parser(objectStr)).makeObjectPath();
    }
}
