/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.util.Vector;

/**
 * The name of a class or instance: namespace, class name and keys (CIMProperty elements).
 * Text form: {@code namespace:Class.key="string",key2=3,ref="ns:Other.k=\"v\""}; the namespace
 * part is left out when empty. Equal when namespaces (case and separators aside), class names
 * (case aside) and the keys (in any order) match.
 */
public class CIMObjectPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private String objectName;
    private String nameSpace = "";
    private Vector keys = new Vector();

    public CIMObjectPath() {
    }

    /** A class name, or the text form of a whole path. */
    public CIMObjectPath(String text) {
        if (text != null && (text.indexOf('.') >= 0 || text.indexOf(':') >= 0 || text.indexOf('=') >= 0)) {
            try {
                new Parser(text).parse(this);
                return;
            } catch (RuntimeException e) {
                keys = new Vector();
                nameSpace = "";
            }
        }
        objectName = text;
    }

    public CIMObjectPath(String objectName, String nameSpace) {
        this.objectName = objectName;
        setNameSpace(nameSpace);
    }

    public CIMObjectPath(String objectName, Vector keys) {
        this.objectName = objectName;
        setKeys(keys);
    }

    public String getObjectName() {
        return objectName;
    }

    /** The namespace as given; "" when none. */
    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace == null ? "" : nameSpace;
    }

    /** The keys (CIMProperty), never null. */
    public Vector getKeys() {
        return keys;
    }

    public void setKeys(Vector keys) {
        this.keys = keys == null ? new Vector() : keys;
    }

    public void addKey(String name, CIMValue value) {
        keys.addElement(new CIMProperty(name, value));
    }

    public CIMProperty getKey(String name) {
        return (CIMProperty) CIMElement.find(keys, name);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (nameSpace.length() > 0) {
            sb.append(nameSpace).append(':');
        }
        if (objectName != null) {
            sb.append(objectName);
        }
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty key = (CIMProperty) keys.elementAt(i);
            sb.append(i == 0 ? '.' : ',').append(key.getName()).append('=');
            CIMValue v = key.getValue();
            Object o = v == null ? null : v.getValue();
            if (o instanceof String || o instanceof CIMObjectPath || o instanceof CIMDateTime
                    || o instanceof Character) {
                sb.append(CIMValue.quote(o.toString()));
            } else {
                sb.append(o);
            }
        }
        return sb.toString();
    }

    /** Namespace compared case-insensitively, "\" and "/" alike, outer separators ignored. */
    static String normalNameSpace(String ns) {
        String s = ns == null ? "" : ns.replace('\\', '/').toLowerCase();
        int b = 0, e = s.length();
        while (b < e && s.charAt(b) == '/') b++;
        while (e > b && s.charAt(e - 1) == '/') e--;
        return s.substring(b, e);
    }

    private static String keyText(CIMProperty key) {
        CIMValue v = key.getValue();
        Object o = v == null ? null : v.getValue();
        return o instanceof CIMObjectPath ? null : String.valueOf(o);
    }

    private static boolean sameKey(CIMProperty a, CIMProperty b) {
        Object va = a.getValue() == null ? null : a.getValue().getValue();
        Object vb = b.getValue() == null ? null : b.getValue().getValue();
        if (va instanceof CIMObjectPath || vb instanceof CIMObjectPath) {
            return va != null && va.equals(vb);
        }
        return String.valueOf(va).equals(String.valueOf(vb));
    }

    public boolean equals(Object o) {
        if (!(o instanceof CIMObjectPath)) {
            return false;
        }
        CIMObjectPath p = (CIMObjectPath) o;
        if (!normalNameSpace(nameSpace).equals(normalNameSpace(p.nameSpace))) {
            return false;
        }
        if (objectName == null ? p.objectName != null : !objectName.equalsIgnoreCase(p.objectName)) {
            return false;
        }
        if (keys.size() != p.keys.size()) {
            return false;
        }
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty k = (CIMProperty) keys.elementAt(i);
            CIMProperty pk = p.getKey(k.getName());
            if (pk == null || !sameKey(k, pk)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = normalNameSpace(nameSpace).hashCode() * 31
                + (objectName == null ? 0 : objectName.toLowerCase().hashCode());
        for (int i = 0; i < keys.size(); i++) {
            CIMProperty k = (CIMProperty) keys.elementAt(i);
            String t = keyText(k);
            h += (k.getName() == null ? 0 : k.getName().toLowerCase().hashCode())
                    ^ (t == null ? k.getValue().getValue().hashCode() : t.hashCode());
        }
        return h;
    }

    /** Reads the text form; throws a RuntimeException on bad text. */
    private static class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s.trim();
        }

        void parse(CIMObjectPath p) {
            String rest = s;
            if (rest.startsWith("//")) {
                // the host part of "//host/ns:Class..." is not kept
                rest = rest.substring(rest.indexOf('/', 2));
            }
            int colon = colonOutsideQuotes(rest);
            String ns = colon >= 0 ? rest.substring(0, colon) : "";
            String tail = rest.substring(colon + 1);
            Parser t = new Parser(tail);
            int dot = tail.indexOf('.');
            int eq = tail.indexOf('=');
            if (dot < 0 || (eq >= 0 && eq < dot)) {
                if (eq >= 0) {
                    throw new IllegalArgumentException(tail);
                }
                p.objectName = tail;
                p.setNameSpace(ns);
                return;
            }
            p.objectName = tail.substring(0, dot);
            p.setNameSpace(ns);
            t.i = dot + 1;
            while (true) {
                t.readKey(p);
                if (t.i >= t.s.length()) {
                    break;
                }
                if (t.s.charAt(t.i++) != ',') {
                    throw new IllegalArgumentException(tail);
                }
            }
        }

        private static int colonOutsideQuotes(String s) {
            boolean q = false;
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '\\' && q) {
                    k++;
                } else if (c == '"') {
                    q = !q;
                } else if (c == ':' && !q) {
                    return k;
                } else if ((c == '.' || c == '=') && !q) {
                    return -1;
                }
            }
            return -1;
        }

        private void readKey(CIMObjectPath p) {
            int eq = s.indexOf('=', i);
            String name = s.substring(i, eq).trim();
            if (name.length() == 0) {
                throw new IllegalArgumentException(s);
            }
            i = eq + 1;
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                i++;
                StringBuffer sb = new StringBuffer();
                while (true) {
                    char d = s.charAt(i++);
                    if (d == c) {
                        break;
                    }
                    if (d == '\\') {
                        d = s.charAt(i++);
                        d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d;
                    }
                    sb.append(d);
                }
                p.addKey(name, new CIMValue(quotedValue(sb.toString())));
            } else {
                int end = i;
                while (end < s.length() && s.charAt(end) != ',') end++;
                String v = s.substring(i, end).trim();
                i = end;
                p.addKey(name, new CIMValue(unquotedValue(v)));
            }
        }

        /** A quoted value that reads as a path with keys is a reference, else a string. */
        private static Object quotedValue(String v) {
            int colon = colonOutsideQuotes(v);
            String tail = v.substring(colon + 1);
            int dot = tail.indexOf('.');
            if (dot > 0 && tail.indexOf('=') > dot && isName(tail.substring(0, dot))) {
                try {
                    CIMObjectPath ref = new CIMObjectPath();
                    new Parser(v).parse(ref);
                    return ref;
                } catch (RuntimeException e) {
                    // a string after all
                }
            }
            return v;
        }

        private static boolean isName(String n) {
            for (int k = 0; k < n.length(); k++) {
                char c = n.charAt(k);
                if (!(Character.isLetterOrDigit(c) || c == '_')) {
                    return false;
                }
            }
            return n.length() > 0;
        }

        /** Unsigned numbers as uint16, uint32 or uint64 (the smallest that holds them), negative ones as sint64; true/false as boolean; anything else as a string. */
        static Object unquotedValue(String v) {
            try {
                return new UnsignedInt16(v);
            } catch (NumberFormatException e) {
            }
            try {
                return new UnsignedInt32(v);
            } catch (NumberFormatException e) {
            }
            try {
                return new UnsignedInt64(v);
            } catch (NumberFormatException e) {
            }
            try {
                return Long.valueOf(v);
            } catch (NumberFormatException e) {
            }
            if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
                return Boolean.valueOf(v);
            }
            return v;
        }
    }
}
