/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Where a client connects: scheme (default "http"), host, port (null when not given) and
 * namespace. The host may be given as "h", "h:port" or "scheme://h[:port]"; the one-argument
 * form also takes a full URI whose path is the namespace ("http://h:5988/root/cimv2").
 */
public class CIMNameSpace implements Serializable {

    private static final long serialVersionUID = 1L;

    private String scheme = "http";
    private String host = "localhost";
    private String port;
    private String nameSpace = "";

    /** A host, "host:port" or a URI "scheme://host[:port][/namespace]". */
    public CIMNameSpace(String uriOrHost) {
        String path = parseHost(uriOrHost);
        if (path != null && path.length() > 0 && !path.equals("/")) {
            nameSpace = path;
        }
    }

    public CIMNameSpace(String host, String nameSpace) {
        parseHost(host);
        setNameSpace(nameSpace);
    }

    /** Sets scheme, host and port from the text; returns the path after them (null if none). */
    private String parseHost(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String rest = text;
        int sep = rest.indexOf("://");
        if (sep > 0) {
            scheme = rest.substring(0, sep);
            rest = rest.substring(sep + 3);
        } else if (rest.startsWith("//")) {
            rest = rest.substring(2);
        } else if (rest.indexOf(':') > 0 && rest.indexOf('/') < 0
                && !isNumber(rest.substring(rest.indexOf(':') + 1))) {
            // "cxws:host" and the like: a scheme without "//"
            scheme = rest.substring(0, rest.indexOf(':'));
            rest = rest.substring(rest.indexOf(':') + 1);
        }
        String path = null;
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            path = rest.substring(slash);
            rest = rest.substring(0, slash);
        }
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && rest.indexOf(']') < colon) {
            port = rest.substring(colon + 1);
            rest = rest.substring(0, colon);
        }
        if (rest.length() > 0) {
            host = rest;
        }
        return path;
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The scheme; "http" when none was given. */
    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    /** Sets the host (which may carry scheme and port as in the constructors). */
    public void setHost(String host) {
        port = null;
        parseHost(host);
    }

    /** The port, null when none was given. */
    public String getPort() {
        return port;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace == null ? "" : nameSpace;
    }

    /** scheme://host[:port]/namespace (the namespace with "/" separators). */
    public URI getURI() {
        try {
            return new URI(toString());
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String toString() {
        String ns = nameSpace.replace('\\', '/');
        return scheme + "://" + host + (port == null ? "" : ":" + port)
                + (ns.startsWith("/") || ns.length() == 0 ? "" : "/") + ns;
    }
}
