/*
 * Wraps another CIM client so that each call made through it writes debug log lines around the
 * delegated call. Each public operation first builds a text form of its arguments and passes it to
 * enter, which assigns a per-instance call number, logs the entry line and returns a short token.
 * After the wrapped client returns, exit logs that token, with the formatted result for operations
 * that return something. If the delegate throws, the matching failed overload logs the token and
 * exception text, and the same exception is rethrown unchanged. All argument and result text comes
 * from asString, which renders CIM types, arrays and enumerations compactly and masks password
 * arguments.
 */
package com.talranix.wbemext.client;

import com.talranix.log.TalraNixLogger;

import java.util.Enumeration;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt16;
import javax.wbem.cim.UnsignedInt32;
import javax.wbem.cim.UnsignedInt8;
import javax.wbem.client.BatchHandle;
import javax.wbem.client.BatchResult;
import javax.wbem.client.CIMClient;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;

/**
 * CIMOMHandle wrapper that logs entry, exit and failure of every call made on the wrapped client.
 */
public class LoggingCimClient implements CIMOMHandle
{

    /**
     * Every CIMOMHandle operation, except getIndicationListener and toString, is forwarded to this
     * handle after the entry line is logged.
     */
    private CIMOMHandle   client;
    /**
     * Receives every entry, exit and failure line at debug level.
     */
    private TalraNixLogger   logger;
    /**
     * Built once in the constructor and put at the start of every log line, so that lines from
     * different wrappers can be told apart.
     */
    private String        prefix;

    /**
     * Shared by all instances, so each wrapper created in this class loader gets a distinct number
     * starting at 0; access goes only through getNextClientNumber.
     */
    private static long clientConter = 0;
    private static final Object clientConterSync = new Object();

    /**
     * Returns the current value and then increments it under a static lock, so two wrappers built
     * at the same time never receive the same number.
     */
    private static long getNextClientNumber()
    {
        synchronized (clientConterSync) {
            return clientConter++;
        }
    }

    /**
     * Per-instance sequence for calls; each logged operation takes the next value, so entry and
     * exit lines of one call share a number even when calls from several threads interleave.
     */
    private long          callConter     = 0;
    private final Object  callConterSync = new Object();

    /**
     * Post-increment under the instance lock: the first call gets 0, the next 1, and so on; after
     * Long.MAX_VALUE the long wraps to a negative value.
     */
    private long getNextCallNumber()
    {
        synchronized (callConterSync) {
            return callConter++;
        }
    }

    /**
     * The description is used only in the log prefix; the wrapped handle and logger are stored as
     * given and used by every later call.
     */
    public LoggingCimClient(CIMOMHandle client, TalraNixLogger logger, String description)
    {
        this.client = client;
        this.logger = logger;
        // Example: description "hostA" for the third wrapper created gives the prefix "Client
        // hostA (2)".
        this.prefix = "Client " + description + " (" + getNextClientNumber() + ")";
    }

    /**
     * Callers pass "name(" followed by p(...) pieces, each ending in ", ". The call number is
     * taken here, so it is consumed even if the delegate later fails. The returned token is what
     * exit and failed print, which ties the exit line to its entry line.
     */
    private Object enter(String message)
    {
        long callNumber = getNextCallNumber();
        // Numbering is added before the trailing-separator check, which only looks at the end of
        // the string, so the prefix does not affect it.
        message = "call " + callNumber + ": " + message;
        // The last p(...) piece leaves a dangling ", ", which is replaced by the closing
        // parenthesis. Example: "call 3: deleteClass(root/cimv2:Foo, " becomes "call 3:
        // deleteClass(root/cimv2:Foo)". A message that already ends with ")" is left as it is.
        if (message.endsWith(", ")) {
            message = message.substring(0, message.length() - 2) + ")";
        }
        // The thread name comes first so that interleaved calls from several threads can be
        // separated in the log.
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " entering " + message);
        // The token is everything before the first '('. Since "call N: " contains no parenthesis,
        // this is the method name plus its number, e.g. "call 3: deleteClass", and it stays short
        // even when the arguments are long. With no '(' the whole message is used.
        int paren = message.indexOf('(');
        String token = (paren == -1) ? message : message.substring(0, paren);
        return token;
    }

    /**
     * Used by void operations, which have no result to show.
     */
    private void exit(Object token)
    {
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " exiting " + token);
    }

    /**
     * The result is formatted with asString, so large objects such as classes or enumerations are
     * shown in summary rather than in full.
     */
    private void exit(Object token, Object retVal)
    {
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " exiting " + token + "; Return Value: " + asString(retVal));
    }

    /**
     * CIM failures are logged by their numeric ID and description; the exception itself is
     * rethrown by the caller of this method.
     */
    private void failed(Object token, CIMException ce)
    {
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " exiting " + token + "; Exception: (" + ce.getID() + ") "
                + ce.getDescription());
    }

    /**
     * Unchecked exceptions are logged by message only; the caller rethrows the same object, so the
     * stack trace stays with whoever catches it.
     */
    private void failed(Object token, RuntimeException rte)
    {
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " exiting " + token + "; Exception: (" + rte.getMessage() + ")");
    }

    /**
     * Errors get the same one-line message format as runtime exceptions before the caller rethrows
     * them.
     */
    private void failed(Object token, Error err)
    {
        logger.debug("[" + Thread.currentThread().getName() + "] " + prefix + " exiting " + token + "; Exception: (" + err.getMessage() + ")");
    }

    /* Formats a parameter followed by a ", " separator. */
    private String p(Object obj)
    {
        // Appends the separator that enter later trims after the last argument; null arguments
        // become "null, ".
        return asString(obj) + ", ";
    }

    private String p(boolean val)
    {
        // Covers primitive boolean flags such as deep or localOnly, giving "true, " or "false, ".
        return String.valueOf(val) + ", ";
    }

    /**
     * Checks run in a fixed order and the first match wins. Arrays and several CIM wrappers call
     * back into this method for their contents, so nested values are formatted by the same rules.
     */
    private String asString(Object param)
    {
        // The whole body is guarded, so a failure while formatting never escapes into the CIM call
        // being logged; the text falls back to a fixed message instead.
        try {
            /* param is null */
            if (param == null) return "null";

            /* param is a CIMObjectPath */
            if (param instanceof CIMObjectPath) return param.toString();

            /* param is a CIMNameSpace */
            if (param instanceof CIMNameSpace) return param.toString();

            /* param is an Array */
            if (param instanceof Object[]) {
                // Any reference array lands here, including String[] property lists and
                // CIMArgument[] parameters, because they are all subtypes of Object[].
                Object[] array = (Object[]) param;
                StringBuffer sb = new StringBuffer();
                sb.append("{");
                // Each element is shown with its index. Example: {"Name","Size"} becomes
                // "{[0]=Name, [1]=Size}"; an empty array becomes "{}", and a null element shows as
                // "null".
                for (int i = 0; i < array.length; i++) {
                    sb.append("[");
                    sb.append(i);
                    sb.append("]=");
                    // Recursion lets CIMArgument elements be masked and nested arrays be expanded.
                    sb.append(asString(array[i]));
                    // No separator after the last element, so the closing brace follows the final
                    // value directly.
                    if (i != array.length - 1) sb.append(", ");
                }
                sb.append("}");
                return sb.toString();
            }

            /* param is a String */
            if (param instanceof String) return (String) param;

            /* param is a Boolean */
            if (param instanceof Boolean) return param.toString();
            /* param is a UnsignedInt8 */
            if (param instanceof UnsignedInt8) return param.toString();
            /* param is a UnsignedInt16 */
            if (param instanceof UnsignedInt16) return param.toString();
            /* param is a UnsignedInt32 */
            if (param instanceof UnsignedInt32) return param.toString();
            /* param is a Byte */
            if (param instanceof Byte) return param.toString();
            /* param is a Short */
            if (param instanceof Short) return param.toString();
            /* param is a Integer */
            if (param instanceof Integer) return param.toString();
            /* param is a Long */
            if (param instanceof Long) return param.toString();

            /* param is a CIMClass */
            if (param instanceof CIMClass) {
                // A class is summarised by name and counts, not by its full definition, which
                // keeps log lines short.
                CIMClass cc = (CIMClass) param;
                // Counts come from the sizes of the two collections; e.g. 12 properties with 2
                // keys gives "class Foo (12 total properties; 2 keys)".
                int numProperties = cc.getAllProperties().size();
                int numKeys = cc.getKeys().size();
                return "class " + cc.getName() + " (" + numProperties + " total properties; " + numKeys + " keys)";
            }

            /* param is a CIMInstance */
            if (param instanceof CIMInstance) {
                CIMInstance ci = (CIMInstance) param;
                // An instance is identified only by its object path, formatted by the
                // CIMObjectPath rule above; its property values are not logged.
                return "instance " + asString(ci.getObjectPath());
            }
            /* param is a CIMValue */
            if (param instanceof CIMValue) {
                CIMValue cv = (CIMValue) param;
                // The wrapped Java value is formatted again, so a CIMValue holding an array is
                // expanded by the array rule.
                return "CIMValue=" + asString(cv.getValue());
            }
            /* param is a CIMArgument; password values are masked */
            if (param instanceof CIMArgument) {
                CIMArgument ca = (CIMArgument) param;
                String name = ca.getName();
                CIMValue cv = ca.getValue();
                String value = null;
                // A missing or empty argument name is replaced so that the output is never just
                // "=value".
                if (name == null || name.length() == 0) {
                    name = "CIMArgument";
                }
                // A null CIMValue and a CIMValue holding null are told apart in the log: "null"
                // versus "getValue()=null".
                if (cv == null) {
                    value = "null";
                } else if (cv.getValue() == null) {
                    value = "getValue()=null";
                } else {
                    value = asString(cv.getValue());
                }

                // The name test ignores case, and it runs after the value has been worked out, so
                // "Password" or "PASSWORD" always shows "***" whatever the value or its nullness.
                if (name.equalsIgnoreCase("password")) {
                    value = "***";
                }
                return name + "=" + value;
            }
            /* param is an Enumeration */
            if (param instanceof Enumeration) {
                // Only hasMoreElements is called, so no element is taken from the enumeration and
                // the caller still gets all of it.
                String isEmpty = (((Enumeration) param).hasMoreElements()) ? "non-empty" : "empty";
                String className = param.getClass().getName();
                // The package is cut off at the last '.'; a class name with no '.' gives -1, and
                // substring(0) keeps the whole name.
                int period = className.lastIndexOf('.');
                return "Enumeration" + " (" + className.substring(period + 1) + "; " + isEmpty + ")";
            }

            /* anything else: short class name plus identity hash code */
            final String className = param.getClass().getName();
            // Fallback for every other type: the short class name plus the identity hash in hex,
            // e.g. "Foo@1b6d3586"; the object's own toString is not called here.
            final int period = className.lastIndexOf('.');
            // The identity hash is taken from System rather than from the object's hashCode, so
            // overridden hashCode methods are not called.
            return className.substring(period + 1) + "@" + Integer.toHexString(System.identityHashCode(param));
        }
        catch (Throwable t) {
            // Any Throwable, including one from a CIM accessor or a toString, ends here, so
            // callers always receive a string.
            return "Unable to display";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getIndicationListener(javax.wbem.client.CIMListener)
     */
    public CIMInstance getIndicationListener(CIMListener cl) throws CIMException
    {
        // This operation is not logged and takes no call number. It is forwarded only when the
        // wrapped handle is a CIMClient; any other handle gives null without any call being made.
        if (this.client instanceof CIMClient) {
            return ((CIMClient) client).getIndicationListener(cl);
        }

        else
            return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#createNameSpace(javax.wbem.cim.CIMNameSpace)
     */
    public void createNameSpace(CIMNameSpace ns) throws CIMException
    {
        // The usual shape starts here: enter is called before the try, so the entry line is
        // written even if the delegate fails at once.
        Object token = enter("createNameSpace(" + p(ns));
        try {
            // Delegation comes between the entry and exit log lines; exit runs only if this
            // returns normally.
            client.createNameSpace(ns);
            // Reached only after a normal return, so a call that throws never gets an exit line
            // without an exception.
            exit(token);
        }
        catch (CIMException e) {
            // The exception is logged with the same token as the entry line and is then rethrown
            // as the same object, so callers see exactly what the wrapped client threw.
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            // The catch blocks together cover the declared CIMException plus every unchecked
            // throwable, so every failure of the delegate leaves a log line before it propagates.
            throw rte;
        }
        catch (Error err) {
            // Errors are logged and rethrown too, so the entry line is followed by a closing line
            // even for Errors such as OutOfMemoryError.
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#close()
     */
    public void close() throws CIMException
    {
        // No arguments, so the message already ends in ")" and the trimming step leaves it as it
        // is; the token is "call N: close".
        Object token = enter("close()");
        try {
            // Closing is delegated; this wrapper holds no connection of its own to release.
            client.close();
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#deleteNameSpace(javax.wbem.cim.CIMNameSpace)
     */
    public void deleteNameSpace(CIMNameSpace ns) throws CIMException
    {
        // The namespace is formatted through its toString by the CIMNameSpace rule in asString.
        Object token = enter("deleteNameSpace(" + p(ns));
        try {
            client.deleteNameSpace(ns);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#deleteClass(javax.wbem.cim.CIMObjectPath)
     */
    public void deleteClass(CIMObjectPath path) throws CIMException
    {
        // The path is shown through CIMObjectPath.toString, so the log shows the full class
        // reference being deleted.
        Object token = enter("deleteClass(" + p(path));
        try {
            client.deleteClass(path);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#deleteInstance(javax.wbem.cim.CIMObjectPath)
     */
    public void deleteInstance(CIMObjectPath path) throws CIMException
    {
        // Same entry, exit and failure logging as the other void operations; only the delegated
        // call differs.
        Object token = enter("deleteInstance(" + p(path));
        try {
            client.deleteInstance(path);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#deleteQualifierType(javax.wbem.cim.CIMObjectPath)
     */
    public void deleteQualifierType(CIMObjectPath path) throws CIMException
    {
        // The qualifier path is the only argument, so the trimmed message has the form
        // "deleteQualifierType(path)".
        Object token = enter("deleteQualifierType(" + p(path));
        try {
            client.deleteQualifierType(path);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumNameSpace(javax.wbem.cim.CIMObjectPath, boolean)
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException
    {
        // The boolean overload of p formats deep, e.g. "enumNameSpace(root, true)" after trimming.
        Object token = enter("enumNameSpace(" + p(path) + p(deep));
        try {
            // The enumeration is returned to the caller unchanged; logging it below only tests
            // whether it has elements.
            Enumeration enumeration = client.enumNameSpace(path, deep);
            // The exit line shows the enumeration's short class name and whether it is empty or
            // non-empty.
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumerateClassNames(javax.wbem.cim.CIMObjectPath, boolean)
     */
    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException
    {
        // Arguments are formatted as in enumNameSpace.
        Object token = enter("enumerateClassNames(" + p(path) + p(deep));
        try {
            Enumeration enumeration = client.enumerateClassNames(path, deep);
            // This exit line carries only the token, so the returned enumeration does not appear
            // in the log for this operation.
            exit(token);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumerateClasses(javax.wbem.cim.CIMObjectPath, boolean, boolean, boolean, boolean)
     */
    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin)
            throws CIMException
    {
        // Four boolean flags follow the path, all formatted by the boolean overload in parameter
        // order.
        Object token = enter("enumerateClasses(" + p(path) + p(deep) + p(localOnly) + p(includeQualifiers) + p(includeClassOrigin));
        try {
            Enumeration enumeration = client.enumerateClasses(path, deep, localOnly, includeQualifiers, includeClassOrigin);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumerateInstances(javax.wbem.cim.CIMObjectPath, boolean, boolean, boolean, boolean,
     * java.lang.String[])
     */
    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException
    {
        // The property list is a String[], so it is logged by the array rule; a null list shows as
        // "null".
        Object token = enter("enumerateInstances(" + p(path) + p(deep) + p(localOnly) + p(includeQualifiers) + p(includeClassOrigin) + p(propertyList));
        try {
            Enumeration enumeration = client.enumerateInstances(path, deep, localOnly, includeQualifiers, includeClassOrigin, propertyList);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumerateInstanceNames(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException
    {
        // The ")" is added after the last separator, so the message ends in ", )" and the trimming
        // step does not fire; for a path x the entry reads "enumerateInstanceNames(x, )". The
        // token is still cut at the first '('.
        Object token = enter("enumerateInstanceNames(" + p(path) + ")");
        try {
            Enumeration enumeration = client.enumerateInstanceNames(path);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#enumQualifierTypes(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException
    {
        // Like the other enumeration operations, the result is checked only for emptiness at exit.
        Object token = enter("enumQualifierTypes(" + p(path));
        try {
            Enumeration enumeration = client.enumQualifierTypes(path);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#invokeMethod(javax.wbem.cim.CIMObjectPath, java.lang.String, javax.wbem.cim.CIMArgument[],
     * javax.wbem.cim.CIMArgument[])
     */
    public CIMValue invokeMethod(CIMObjectPath name, String methodName, CIMArgument[] inArgs, CIMArgument[] outArgs) throws CIMException
    {
        // Both argument arrays are logged element by element by the array rule, with any argument
        // named password shown as "***". The out-argument array is logged as it is before the call
        // runs.
        Object token = enter("invokeMethod(" + p(name) + p(methodName) + p(inArgs) + p(outArgs));
        try {
            CIMValue cimValue = client.invokeMethod(name, methodName, inArgs, outArgs);
            // The returned CIMValue is shown as "CIMValue=" followed by its inner value.
            exit(token, cimValue);
            return cimValue;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getQualifierType(javax.wbem.cim.CIMObjectPath)
     */
    public CIMQualifierType getQualifierType(CIMObjectPath name) throws CIMException
    {
        // The qualifier type result is formatted by the fallback rule, as short class name and
        // identity hash.
        Object token = enter("getQualifierType(" + p(name));
        try {
            CIMQualifierType qualifierType = client.getQualifierType(name);
            exit(token, qualifierType);
            return qualifierType;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setQualifierType(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMQualifierType)
     */
    public void setQualifierType(CIMObjectPath name, CIMQualifierType qt) throws CIMException
    {
        // The qualifier type argument is also formatted by the fallback rule, so its contents are
        // not logged.
        Object token = enter("setQualifierType(" + p(name) + p(qt));
        try {
            client.setQualifierType(name, qt);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#createQualifierType(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMQualifierType)
     */
    public void createQualifierType(CIMObjectPath name, CIMQualifierType qt) throws CIMException
    {
        // Same argument formatting as setQualifierType; only the delegated call differs.
        Object token = enter("createQualifierType(" + p(name) + p(qt));
        try {
            client.createQualifierType(name, qt);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getClass(javax.wbem.cim.CIMObjectPath, boolean, boolean, boolean, java.lang.String[])
     */
    public CIMClass getClass(CIMObjectPath name, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException
    {
        // The returned class is logged in summary form as name, property count and key count; the
        // asString guard covers any failure while counting.
        Object token = enter("getClass(" + p(name) + p(localOnly) + p(includeQualifiers) + p(includeClassOrigin) + p(propertyList));
        try {
            CIMClass aClass = client.getClass(name, localOnly, includeQualifiers, includeClassOrigin, propertyList);
            exit(token, aClass);
            return aClass;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getInstance(javax.wbem.cim.CIMObjectPath, boolean, boolean, boolean, java.lang.String[])
     */
    public CIMInstance getInstance(CIMObjectPath name, boolean localOnly, boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException
    {
        // The returned instance is logged as "instance " followed by its object path.
        Object token = enter("getInstance(" + p(name) + p(localOnly) + p(includeQualifiers) + p(includeClassOrigin) + p(propertyList));
        try {
            CIMInstance instance = client.getInstance(name, localOnly, includeQualifiers, includeClassOrigin, propertyList);
            exit(token, instance);
            return instance;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setClass(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMClass)
     */
    public void setClass(CIMObjectPath name, CIMClass cc) throws CIMException
    {
        // The class argument is summarised by name and counts in the entry line, not in full.
        Object token = enter("setClass(" + p(name) + p(cc));
        try {
            client.setClass(name, cc);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#createClass(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMClass)
     */
    public void createClass(CIMObjectPath name, CIMClass cc) throws CIMException
    {
        // Formatting is the same as in setClass.
        Object token = enter("createClass(" + p(name) + p(cc));
        try {
            client.createClass(name, cc);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setInstance(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMInstance)
     */
    public void setInstance(CIMObjectPath name, CIMInstance ci) throws CIMException
    {
        // The instance argument appears only as its object path, so property values being written
        // are not logged.
        Object token = enter("setInstance(" + p(name) + p(ci));
        try {
            client.setInstance(name, ci);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setInstance(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMInstance, boolean,
     * java.lang.String[])
     */
    public void setInstance(CIMObjectPath name, CIMInstance ci, boolean includeQualifiers, String[] propertyList) throws CIMException
    {
        // This overload adds the qualifier flag and property list, logged by the boolean and array
        // rules.
        Object token = enter("setInstance(" + p(name) + p(ci) + p(includeQualifiers) + p(propertyList));
        try {
            client.setInstance(name, ci, includeQualifiers, propertyList);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#createInstance(javax.wbem.cim.CIMObjectPath, javax.wbem.cim.CIMInstance)
     */
    public CIMObjectPath createInstance(CIMObjectPath name, CIMInstance ci) throws CIMException
    {
        // The path the server returns for the new instance is logged at exit through the
        // CIMObjectPath rule.
        Object token = enter("createInstance(" + p(name) + p(ci));
        try {
            CIMObjectPath instance = client.createInstance(name, ci);
            exit(token, instance);
            return instance;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getProperty(javax.wbem.cim.CIMObjectPath, java.lang.String)
     */
    public CIMValue getProperty(CIMObjectPath name, String propertyName) throws CIMException
    {
        // The property name is logged as plain text and the returned value by the CIMValue rule.
        Object token = enter("getProperty(" + p(name) + p(propertyName));
        try {
            CIMValue property = client.getProperty(name, propertyName);
            exit(token, property);
            return property;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setProperty(javax.wbem.cim.CIMObjectPath, java.lang.String, javax.wbem.cim.CIMValue)
     */
    public void setProperty(CIMObjectPath name, String propertyName, CIMValue newValue) throws CIMException
    {
        // The new value is logged by the CIMValue rule; a property named password here is not
        // masked, because masking applies only to CIMArgument names.
        Object token = enter("setProperty(" + p(name) + p(propertyName) + p(newValue));
        try {
            client.setProperty(name, propertyName, newValue);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#setProperty(javax.wbem.cim.CIMObjectPath, java.lang.String)
     */
    public void setProperty(CIMObjectPath name, String propertyName) throws CIMException
    {
        // Two-argument overload; only the path and property name are logged.
        Object token = enter("setProperty(" + p(name) + p(propertyName));
        try {
            client.setProperty(name, propertyName);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#execQuery(javax.wbem.cim.CIMObjectPath, java.lang.String, java.lang.String)
     */
    public Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage) throws CIMException
    {
        // Query text and language are logged verbatim, because Strings are returned as they are by
        // asString.
        Object token = enter("execQuery(" + p(path) + p(query) + p(queryLanguage));
        try {
            Enumeration enumeration = client.execQuery(path, query, queryLanguage);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#associators(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration associators(CIMObjectPath objectName) throws CIMException
    {
        // Single-argument form; the result enumeration is logged only for emptiness.
        Object token = enter("associators(" + p(objectName));
        try {
            Enumeration enumeration = client.associators(objectName);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#associators(javax.wbem.cim.CIMObjectPath, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String, boolean, boolean, java.lang.String[])
     */
    public Enumeration associators(CIMObjectPath objectName, String assocClass, String resultClass, String role, String resultRole,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList) throws CIMException
    {
        // Filter strings may be null and show as "null"; the property list is expanded as an
        // array.
        Object token = enter("associators(" + p(objectName) + p(assocClass) + p(resultClass) + p(role) + p(resultRole) + p(includeQualifiers)
                + p(includeClassOrigin) + p(propertyList));
        try {
            Enumeration enumeration = client.associators(objectName, assocClass, resultClass, role, resultRole, includeQualifiers, includeClassOrigin,
                    propertyList);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#associatorNames(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration associatorNames(CIMObjectPath objectName) throws CIMException
    {
        // Same pattern as associators, with the names enumeration as the result.
        Object token = enter("associatorNames(" + p(objectName));
        try {
            Enumeration enumeration = client.associatorNames(objectName);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#associatorNames(javax.wbem.cim.CIMObjectPath, java.lang.String, java.lang.String,
     * java.lang.String, java.lang.String)
     */
    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass, String resultClass, String role, String resultRole)
            throws CIMException
    {
        // The four filter strings are logged in parameter order after the object path.
        Object token = enter("associatorNames(" + p(objectName) + p(assocClass) + p(resultClass) + p(role) + p(resultRole));
        try {
            Enumeration enumeration = client.associatorNames(objectName, assocClass, resultClass, role, resultRole);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#references(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration references(CIMObjectPath objectName) throws CIMException
    {
        // Formatting and exit logging are the same as in associators.
        Object token = enter("references(" + p(objectName));
        try {
            Enumeration enumeration = client.references(objectName);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#references(javax.wbem.cim.CIMObjectPath, java.lang.String, java.lang.String, boolean,
     * boolean, java.lang.String[])
     */
    public Enumeration references(CIMObjectPath objectName, String resultClass, String role, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException
    {
        // Boolean flags and the property list are formatted as in the other filtered queries.
        Object token = enter("references(" + p(objectName) + p(resultClass) + p(role) + p(includeQualifiers) + p(includeClassOrigin) + p(propertyList));
        try {
            Enumeration enumeration = client.references(objectName, resultClass, role, includeQualifiers, includeClassOrigin, propertyList);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#referenceNames(javax.wbem.cim.CIMObjectPath)
     */
    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException
    {
        // The reference names enumeration is returned unchanged after its emptiness is logged.
        Object token = enter("referenceNames(" + p(objectName));
        try {
            Enumeration enumeration = client.referenceNames(objectName);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#referenceNames(javax.wbem.cim.CIMObjectPath, java.lang.String, java.lang.String)
     */
    public Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role) throws CIMException
    {
        // The result-class and role filters are logged as plain strings, or "null".
        Object token = enter("referenceNames(" + p(objectName) + p(resultClass) + p(role));
        try {
            Enumeration enumeration = client.referenceNames(objectName, resultClass, role);
            exit(token, enumeration);
            return enumeration;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#addCIMListener(javax.wbem.client.CIMListener)
     */
    public void addCIMListener(CIMListener l) throws CIMException
    {
        // The listener is shown by the fallback rule, so the add and remove lines for one listener
        // carry the same identity hash.
        Object token = enter("addCIMListener(" + p(l));
        try {
            client.addCIMListener(l);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#removeCIMListener(javax.wbem.client.CIMListener)
     */
    public void removeCIMListener(CIMListener l) throws CIMException
    {
        // The identity hash in the entry line can be matched against the one logged by
        // addCIMListener.
        Object token = enter("removeCIMListener(" + p(l));
        try {
            client.removeCIMListener(l);
            exit(token);
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#performBatchOperations(javax.wbem.client.BatchHandle)
     */
    public BatchResult performBatchOperations(BatchHandle bc) throws CIMException
    {
        // The batch handle and the batch result are both formatted by the fallback rule, as class
        // name and identity hash.
        Object token = enter("performBatchOperations(" + p(bc));
        try {
            BatchResult batchResult = client.performBatchOperations(bc);
            exit(token, batchResult);
            return batchResult;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.wbem.client.CIMOMHandle#getIndicationHandler(javax.wbem.client.CIMListener)
     */
    public CIMInstance getIndicationHandler(CIMListener cl) throws CIMException
    {
        // Unlike getIndicationListener, this operation is always forwarded and logged; the
        // returned instance is shown by its object path.
        Object token = enter("getIndicationHandler(" + p(cl));
        try {
            CIMInstance indicationHandler = client.getIndicationHandler(cl);
            exit(token, indicationHandler);
            return indicationHandler;
        }
        catch (CIMException e) {
            failed(token, e);
            throw e;
        }
        catch (RuntimeException rte) {
            failed(token, rte);
            throw rte;
        }
        catch (Error err) {
            failed(token, err);
            throw err;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Returns the wrapped handle's text, so neither the client prefix nor the counters appear
        // in it.
        return client.toString();
    }
}
