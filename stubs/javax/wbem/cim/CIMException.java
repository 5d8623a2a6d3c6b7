/*
 * Stand-in for the WBEM Services Java API (javax.wbem), which no registry serves:
 * written from this project's callers, with only the members they use.
 */
package javax.wbem.cim;

/**
 * A CIM error: an ID such as CIM_ERR_NOT_FOUND, its parameters and a description.
 */
public class CIMException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final String CIM_ERR_FAILED = "CIM_ERR_FAILED";
    public static final String CIM_ERR_ACCESS_DENIED = "CIM_ERR_ACCESS_DENIED";
    public static final String CIM_ERR_INVALID_NAMESPACE = "CIM_ERR_INVALID_NAMESPACE";
    public static final String CIM_ERR_INVALID_PARAMETER = "CIM_ERR_INVALID_PARAMETER";
    public static final String CIM_ERR_INVALID_CLASS = "CIM_ERR_INVALID_CLASS";
    public static final String CIM_ERR_NOT_FOUND = "CIM_ERR_NOT_FOUND";
    public static final String CIM_ERR_NOT_SUPPORTED = "CIM_ERR_NOT_SUPPORTED";
    public static final String CIM_ERR_CLASS_HAS_CHILDREN = "CIM_ERR_CLASS_HAS_CHILDREN";
    public static final String CIM_ERR_CLASS_HAS_INSTANCES = "CIM_ERR_CLASS_HAS_INSTANCES";
    public static final String CIM_ERR_INVALID_SUPERCLASS = "CIM_ERR_INVALID_SUPERCLASS";
    public static final String CIM_ERR_ALREADY_EXISTS = "CIM_ERR_ALREADY_EXISTS";
    public static final String CIM_ERR_NO_SUCH_PROPERTY = "CIM_ERR_NO_SUCH_PROPERTY";
    public static final String CIM_ERR_TYPE_MISMATCH = "CIM_ERR_TYPE_MISMATCH";
    public static final String CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED = "CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED";
    public static final String CIM_ERR_INVALID_QUERY = "CIM_ERR_INVALID_QUERY";
    public static final String CIM_ERR_METHOD_NOT_AVAILABLE = "CIM_ERR_METHOD_NOT_AVAILABLE";
    public static final String CIM_ERR_METHOD_NOT_FOUND = "CIM_ERR_METHOD_NOT_FOUND";

    /** The DSP0200 error codes 1 to 17, by index. */
    private static final String[] CODES = { null, CIM_ERR_FAILED, CIM_ERR_ACCESS_DENIED,
            CIM_ERR_INVALID_NAMESPACE, CIM_ERR_INVALID_PARAMETER, CIM_ERR_INVALID_CLASS,
            CIM_ERR_NOT_FOUND, CIM_ERR_NOT_SUPPORTED, CIM_ERR_CLASS_HAS_CHILDREN,
            CIM_ERR_CLASS_HAS_INSTANCES, CIM_ERR_INVALID_SUPERCLASS, CIM_ERR_ALREADY_EXISTS,
            CIM_ERR_NO_SUCH_PROPERTY, CIM_ERR_TYPE_MISMATCH, CIM_ERR_QUERY_LANGUAGE_NOT_SUPPORTED,
            CIM_ERR_INVALID_QUERY, CIM_ERR_METHOD_NOT_AVAILABLE, CIM_ERR_METHOD_NOT_FOUND };

    private String id;
    private Object[] params;
    private String description;

    public CIMException(String id) {
        this(id, new Object[0]);
    }

    public CIMException(String id, Object p1) {
        this(id, new Object[] { p1 });
    }

    public CIMException(String id, Object p1, Object p2) {
        this(id, new Object[] { p1, p2 });
    }

    public CIMException(String id, Object p1, Object p2, Object p3) {
        this(id, new Object[] { p1, p2, p3 });
    }

    private CIMException(String id, Object[] params) {
        super(id);
        this.id = id;
        this.params = params;
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof Throwable && getCause() == null) {
                initCause((Throwable) params[i]);
            }
        }
    }

    /** The ID of a DSP0200 error code, CIM_ERR_FAILED for an unknown one. */
    public static String getIdForCode(int code) {
        return code > 0 && code < CODES.length ? CODES[code] : CIM_ERR_FAILED;
    }

    public String getID() {
        return id;
    }

    public Object[] getParams() {
        return params;
    }

    public String getDescription() {
        if (description != null) {
            return description;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object p = params[i];
            sb.append(p instanceof Throwable && ((Throwable) p).getMessage() != null
                    ? ((Throwable) p).getMessage() : String.valueOf(p));
        }
        return sb.length() == 0 ? id : sb.toString();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMessage() {
        String d = getDescription();
        return d == null || d.equals(id) ? id : id + ": " + d;
    }
}
