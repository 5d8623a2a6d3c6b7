/*
 * Serves the javax.wbem CIMOMHandle operations from the CX model. Each call turns its
 * CIMObjectPath into a namespace, class or key condition, runs the matching CX operation, converts
 * the results back with ToJws, and maps any failure through ToJws.exception. Instance enumerations
 * and association calls share the Collector, which gathers instances or paths as the model
 * delivers them and rethrows the first conversion error when the results are read. Handles hold no
 * state of their own, so any instance serves any call; unsupported operations throw
 * CIM_ERR_NOT_SUPPORTED.
 */
package com.talranix.cxws.jws;

import com.talranix.cxws.AssociatorReceiver;
import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxMethod;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.NotFoundException;
import com.talranix.cxws.wbem.http.WbemHttp;
import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMProperty;
import javax.wbem.cim.CIMQualifierType;
import javax.wbem.cim.CIMValue;
import javax.wbem.client.BatchHandle;
import javax.wbem.client.BatchResult;
import javax.wbem.client.CIMListener;
import javax.wbem.client.CIMOMHandle;

/**
 * A CIMOMHandle over the CX model of this server: what JWS providers call back into and what the
 * JWS-compatible RMI interface serves. Paths must name their namespace. The operations behave as
 * the CIM-XML service does (WbemHttp); those it does not support throw CIM_ERR_NOT_SUPPORTED.
 */
public class CxwsCimomHandle implements CIMOMHandle {

    /**
     * Shared by all handles and given to every Collector.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(CxwsCimomHandle.class.getName());

    public CxwsCimomHandle() {
    }

    // ---------------------------------------------------------------- conversions

    /** The condition selecting the instance a path names (only the class when it has no keys). */
    public static CxCondition objectPath(CIMObjectPath op) throws NotFoundException {
        return objectPath(op, null);
    }

    /**
     * Starts from ALWAYS and adds one equality per key, then restricts it to the class domain. For
     * example, a path to a class with keys Name="a" and Id=3 yields the class domain with Name =
     * "a" and Id = 3. Key values are converted to each property's type, and reference keys resolve
     * to instances in the path's namespace, else defaultNs.
     */
    private static CxCondition objectPath(CIMObjectPath op, CxNamespace defaultNs) throws NotFoundException {
        CxNamespace ns = namespace(op, defaultNs);
        CxClass cc = ns.getClass(op.getObjectName());
        CxCondition cond = CxCondition.ALWAYS;
        for (Iterator keys = op.getKeys().iterator(); keys.hasNext();) {
            CIMProperty key = (CIMProperty) keys.next();
            CxProperty prop = cc.getProperty(key.getName());
            cond = CxCondition.and(cond, CxCondition.equals(prop, value(key.getValue(), prop.getType(), ns)));
        }
        return CxCondition.domain(cc, cond);
    }

    private static CxNamespace namespace(CIMObjectPath op, CxNamespace defaultNs) throws NotFoundException {
        // An empty or missing namespace falls back to defaultNs when one is given; otherwise the
        // name, null read as empty, must name an existing namespace.
        String name = op.getNameSpace();
        if ((name == null || name.length() == 0) && defaultNs != null)
            return defaultNs;
        return CxNamespace.getExistingNamespace(name == null ? "" : name);
    }

    private static CxNamespace namespace(CIMObjectPath op) throws NotFoundException {
        return namespace(op, null);
    }

    /** The model value of v for a property or parameter of type t; references are looked up. */
    private static Object value(CIMValue v, CxType t, CxNamespace ns) throws NotFoundException {
        Object o = FromJws.value(v);
        // Null stays null whatever the target type.
        if (o == null)
            return null;
        if (t.isReferenceType()) {
            // Array of references: each element is resolved in place against the scalar type, so
            // the array from FromJws.value is reused and returned.
            if (o instanceof Object[]) {
                Object[] a = (Object[]) o;
                for (int i = 0; i < a.length; i++)
                    a[i] = reference(a[i], t.getScalarType(), ns);
                return a;
            }
            return reference(o, t, ns);
        }
        // Non-reference values are converted by the target type itself.
        return t.convertValue(o);
    }

    /**
     * A path is resolved to the instance it names, using ns when the path gives no namespace;
     * anything else goes through the type's own conversion.
     */
    private static Object reference(Object o, CxType t, CxNamespace ns) throws NotFoundException {
        if (o instanceof CIMObjectPath)
            return CxInstance.getInstance(objectPath((CIMObjectPath) o, ns));
        return t.convertValue(o);
    }

    /**
     * Uses the one-argument objectPath, so the path must carry its namespace.
     */
    private static CxInstance instanceOf(CIMObjectPath op) throws NotFoundException {
        return CxInstance.getInstance(objectPath(op));
    }

    /** Null for a missing or empty class name. */
    public static CxClass classOrNull(CxNamespace ns, String className) throws NotFoundException {
        return className == null || className.length() == 0 ? null : ns.getClass(className);
    }

    /**
     * Lets optional filter strings such as roles arrive as null or empty with the same meaning.
     */
    public static String nullIfEmpty(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    /**
     * The names of the properties of inst to return: those of propertyList declared (or
     * overridden) at or below localOnlyClass and, with atOrAbove, at or above that class; null
     * when nothing is filtered.
     */
    public static String[] propertyNames(CxInstance inst, CxClass localOnlyClass, CxClass atOrAbove,
            String[] propertyList) {
        // With no class filter the caller's list passes through unchanged, null included.
        if (localOnlyClass == null && atOrAbove == null)
            return propertyList;
        List names = new ArrayList();
        // Walks every property of the instance's class, keeping those that pass all three filters.
        for (Iterator props = inst.getCimClass().getProperties(); props.hasNext();) {
            CxProperty p = (CxProperty) props.next();
            // localOnly: the property's domain must derive from localOnlyClass.
            if (localOnlyClass != null && !p.getDomain().derivesFrom(localOnlyClass))
                continue;
            // Non-deep: atOrAbove must derive from the class that first declared the property, so
            // properties introduced only in subclasses are dropped.
            if (atOrAbove != null && !atOrAbove.derivesFrom(p.getOriginalProperty().getDomain()))
                continue;
            if (!ToJws.listed(p.getName(), propertyList))
                continue;
            names.add(p.getName());
        }
        // A filtered result is never null, even when it is empty, unlike the unfiltered case.
        return (String[]) names.toArray(new String[names.size()]);
    }

    /**
     * Builds one assignment per property of ci, looked up on cc and skipped when left out of
     * propertyList. Values are converted in cc's namespace, so reference values resolve there.
     */
    private static CxProperty.Assignment[] assignments(CIMInstance ci, CxClass cc, String[] propertyList)
            throws NotFoundException {
        List result = new ArrayList();
        for (Iterator props = ci.getProperties().iterator(); props.hasNext();) {
            CIMProperty cp = (CIMProperty) props.next();
            CxProperty prop = cc.getProperty(cp.getName());
            if (!ToJws.listed(prop.getName(), propertyList))
                continue;
            result.add(new CxProperty.Assignment(prop, value(cp.getValue(), prop.getType(), cc.getNamespace())));
        }
        return (CxProperty.Assignment[]) result.toArray(new CxProperty.Assignment[result.size()]);
    }

    /**
     * Returns rather than throws, so callers write throw notSupported(...) and the compiler sees
     * each method end.
     */
    private static CIMException notSupported(String operation) {
        return new CIMException(CIMException.CIM_ERR_NOT_SUPPORTED, "Operation " + operation + " is not supported");
    }

    /** Collects converted instances or paths; a conversion failure is kept for later. */
    private static class Collector extends InstanceReceiver {
        private final boolean pathsOnly;
        private final boolean includeQualifiers;
        private final boolean includeClassOrigin;
        private final String[] propertyList;
        private final CxClass localOnlyClass;
        private final CxClass atOrAbove;
        /**
         * Filled in delivery order and handed out by elements().
         */
        final Vector results = new Vector();
        /**
         * First conversion error only; later errors are dropped, and the remaining instances are
         * still collected.
         */
        CIMException failure;

        Collector(boolean pathsOnly, boolean includeQualifiers, boolean includeClassOrigin,
                CxClass localOnlyClass, CxClass atOrAbove, String[] propertyList) {
            // Passes ALWAYS as its condition, so selection rests on what the caller's query
            // delivers.
            super(CxCondition.ALWAYS, logger);
            this.pathsOnly = pathsOnly;
            this.includeQualifiers = includeQualifiers;
            this.includeClassOrigin = includeClassOrigin;
            this.localOnlyClass = localOnlyClass;
            this.atOrAbove = atOrAbove;
            this.propertyList = propertyList;
        }

        protected void accept(CxInstance inst) {
            // Path-only results skip property filtering and cannot fail conversion.
            if (pathsOnly) {
                results.addElement(ToJws.objectName(inst));
                return;
            }
            try {
                results.addElement(ToJws.instance(inst, includeQualifiers, includeClassOrigin,
                        propertyNames(inst, localOnlyClass, atOrAbove, propertyList)));
            } catch (CIMException e) {
                if (failure == null)
                    failure = e;
            }
        }

        Enumeration elements() throws CIMException {
            // Rethrows the stored error instead of returning a partial list.
            if (failure != null)
                throw failure;
            return results.elements();
        }
    }

    // ---------------------------------------------------------------- operations

    public void close() throws CIMException {
    }

    /**
     * Namespace creation and deletion are not served by this handle.
     */
    public void createNameSpace(CIMNameSpace ns) throws CIMException {
        throw notSupported("CreateNameSpace");
    }

    public void deleteNameSpace(CIMNameSpace ns) throws CIMException {
        throw notSupported("DeleteNameSpace");
    }

    public void deleteClass(CIMObjectPath path) throws CIMException {
        // The class must exist in the path's namespace; its destruction, and any failure, come
        // from the model.
        try {
            namespace(path).getClass(path.getObjectName()).destroy();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public void deleteInstance(CIMObjectPath path) throws CIMException {
        try {
            // The path's keys select the instance to destroy.
            instanceOf(path).destroy();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public void deleteQualifierType(CIMObjectPath path) throws CIMException {
        throw notSupported("DeleteQualifier");
    }

    /**
     * The namespaces below the one named by the path's object name (else its namespace), which
     * must exist: the children, or with deep all descendants, each as a path whose object name is
     * the namespace.
     */
    public Enumeration enumNameSpace(CIMObjectPath path, boolean deep) throws CIMException {
        // A non-empty object name wins, and the namespace is the fallback; the result is
        // normalised.
        String parent = CxNamespace.normalize(path.getObjectName() != null
                && path.getObjectName().length() > 0 ? path.getObjectName() : path.getNameSpace());
        try {
            // Replaced by the stored namespace's own name, so the prefix test below uses its
            // spelling, and a missing namespace fails here.
            parent = CxNamespace.getExistingNamespace(parent).getName();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        Vector v = new Vector();
        for (Iterator nss = CxNamespace.getNamespaces(); nss.hasNext();) {
            String name = ((CxNamespace) nss.next()).getName();
            // Keeps names that begin with the parent plus a slash, ignoring case; without deep, a
            // further slash excludes grandchildren. With parent root: root/a qualifies, root/a/b
            // only with deep, and neither root itself nor roots/x does.
            if (name.length() > parent.length() + 1
                    && name.substring(0, parent.length() + 1).equalsIgnoreCase(parent + "/")
                    && (deep || name.indexOf('/', parent.length() + 1) < 0))
                v.addElement(new CIMObjectPath(name));
        }
        return v.elements();
    }

    private static Iterator classes(CIMObjectPath path, boolean deep) throws NotFoundException {
        CxNamespace ns = namespace(path);
        CxClass top = classOrNull(ns, path.getObjectName());
        // No class name: all classes of the namespace with deep, else only its top classes; with a
        // name: all subclasses with deep, else direct ones.
        return top == null ? deep ? ns.getClasses() : ns.getTopClasses()
                : deep ? top.getAllSubclasses() : top.getDirectSubclasses();
    }

    public Enumeration enumerateClassNames(CIMObjectPath path, boolean deep) throws CIMException {
        try {
            Vector v = new Vector();
            for (Iterator classes = classes(path, deep); classes.hasNext();)
                v.addElement(ToJws.className((CxClass) classes.next()));
            return v.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public Enumeration enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin) throws CIMException {
        try {
            Vector v = new Vector();
            for (Iterator classes = classes(path, deep); classes.hasNext();)
                v.addElement(ToJws.convertClass((CxClass) classes.next(), localOnly,
                        includeQualifiers, includeClassOrigin, null));
            return v.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public Enumeration enumerateInstances(CIMObjectPath path, boolean deep, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        try {
            CxClass cc = namespace(path).getClass(path.getObjectName());
            // localOnly limits properties to those from cc downward; without deep, properties
            // first declared below cc are dropped too, so subclass instances show cc's property
            // set.
            Collector c = new Collector(false, includeQualifiers, includeClassOrigin,
                    localOnly ? cc : null, deep ? null : cc, propertyList);
            // Every instance of cc reaches the Collector, which converts it as it arrives.
            cc.getAllInstances(CxCondition.ALWAYS, c);
            // Throws the first conversion failure if any instance could not be converted.
            return c.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public Enumeration enumerateInstanceNames(CIMObjectPath path) throws CIMException {
        try {
            CxClass cc = namespace(path).getClass(path.getObjectName());
            // Paths only, so no filter arguments are needed.
            Collector c = new Collector(true, false, false, null, null, null);
            cc.getAllInstances(CxCondition.ALWAYS, c);
            return c.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    /**
     * Qualifier types are not served; all their operations throw CIM_ERR_NOT_SUPPORTED.
     */
    public Enumeration enumQualifierTypes(CIMObjectPath path) throws CIMException {
        throw notSupported("EnumerateQualifiers");
    }

    /**
     * Runs an extrinsic method on the instance the path names, or on its class when the path has
     * no keys. Input arguments are matched to the method's input parameters by name; output
     * parameters that are not null fill outArgs: the slot of the same name, else the first empty
     * one.
     */
    public CIMValue invokeMethod(CIMObjectPath path, String methodName, CIMArgument[] inArgs,
            CIMArgument[] outArgs) throws CIMException {
        try {
            CxNamespace ns = namespace(path);
            // A path without keys addresses the class, so the method is invoked statically.
            boolean isStatic = path.getKeys().isEmpty();
            CxInstance rcvr = isStatic ? null : instanceOf(path);
            // For an instance call the class comes from the resolved instance, so that class's
            // method definition is used.
            CxClass cc = isStatic ? ns.getClass(path.getObjectName()) : rcvr.getCimClass();
            CxMethod mm = cc.getMethod(methodName);
            CxParameter[] params = mm.getInputParameters();
            // Arguments follow the order of the method's input parameters; a parameter with no
            // matching argument stays null.
            Object[] args = new Object[params.length];
            for (int i = 0; inArgs != null && i < inArgs.length; i++) {
                if (inArgs[i] == null)
                    continue;
                int p = 0;
                // Names match ignoring case; a repeated argument name overwrites the earlier
                // value.
                while (p < params.length && !params[p].getName().equalsIgnoreCase(inArgs[i].getName()))
                    p++;
                // An argument the method does not declare is rejected rather than ignored.
                if (p == params.length)
                    throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER,
                            "Method " + methodName + " has no parameter " + inArgs[i].getName());
                // Each value is converted to its parameter's type, references resolving in the
                // path's namespace.
                args[p] = value(inArgs[i].getValue(), params[p].getType(), ns);
            }
            // Result layout: x[0] is the return value and x[p + 1] the p-th output parameter.
            Object[] x = isStatic ? mm.invokeStatic(args) : mm.invoke(rcvr, args);
            CxParameter[] oparams = mm.getOutputParameters();
            // With a null outArgs, output values are dropped, but the return value still comes
            // back.
            for (int p = 0; p < oparams.length && outArgs != null; p++) {
                // Null outputs leave outArgs untouched.
                if (x[p + 1] != null)
                    setOutArg(outArgs, oparams[p].getName(), ToJws.value(x[p + 1]));
            }
            return ToJws.value(x[0]);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    /**
     * First overwrites the value of a slot already named like the output, ignoring case; otherwise
     * fills the first null slot. With no match and no free slot, the value is not stored.
     */
    private static void setOutArg(CIMArgument[] outArgs, String name, CIMValue v) {
        for (int i = 0; i < outArgs.length; i++) {
            if (outArgs[i] != null && name.equalsIgnoreCase(outArgs[i].getName())) {
                outArgs[i].setValue(v);
                return;
            }
        }
        for (int i = 0; i < outArgs.length; i++) {
            if (outArgs[i] == null) {
                outArgs[i] = new CIMArgument(name, v);
                return;
            }
        }
    }

    public CIMQualifierType getQualifierType(CIMObjectPath path) throws CIMException {
        throw notSupported("GetQualifier");
    }

    public void setQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        throw notSupported("SetQualifier");
    }

    public void createQualifierType(CIMObjectPath path, CIMQualifierType qt) throws CIMException {
        throw notSupported("SetQualifier");
    }

    public CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        CxClass cc;
        try {
            // A missing class yields null here and is reported below as CIM_ERR_NOT_FOUND with the
            // requested name.
            cc = namespace(path).getClassOrNull(path.getObjectName());
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        if (cc == null)
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, "Class " + path.getObjectName() + " not found");
        return ToJws.convertClass(cc, localOnly, includeQualifiers, includeClassOrigin, propertyList);
    }

    public CIMInstance getInstance(CIMObjectPath path, boolean localOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        CxInstance inst;
        try {
            CxCondition cond = objectPath(path);
            // Looks up the single instance matching the key condition; a null result becomes
            // CIM_ERR_NOT_FOUND below.
            inst = cond.getDomain().getUniqueInstance(cond, true);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
        if (inst == null)
            throw new CIMException(CIMException.CIM_ERR_NOT_FOUND, "Instance: " + path + " not found");
        // localOnly limits properties to those from the instance's own class downward; this call
        // has no deep filter.
        return ToJws.instance(inst, includeQualifiers, includeClassOrigin,
                propertyNames(inst, localOnly ? inst.getCimClass() : null, null, propertyList));
    }

    public void setClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        throw notSupported("ModifyClass");
    }

    public void createClass(CIMObjectPath path, CIMClass cc) throws CIMException {
        throw notSupported("CreateClass");
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        setInstance(path, ci, false, null);
    }

    public void setInstance(CIMObjectPath path, CIMInstance ci, boolean includeQualifiers,
            String[] propertyList) throws CIMException {
        try {
            // Properties are resolved against ci's class, which must exist in the path's
            // namespace, and applied to the instance the path's keys select.
            CxClass cc = namespace(path).getClass(ci.getClassName());
            instanceOf(path).setProperties(assignments(ci, cc, propertyList));
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    /** Creates an instance of the instance's class (else the path's) in the path's namespace. */
    public CIMObjectPath createInstance(CIMObjectPath path, CIMInstance ci) throws CIMException {
        try {
            String className = ci.getClassName() != null && ci.getClassName().length() > 0
                    ? ci.getClassName() : path.getObjectName();
            CxNamespace ns = namespace(path);
            CxClass cc = ns.getClassOrNull(className);
            // A class named __NAMESPACE, ignoring case, is synthesised when the namespace has no
            // stored class of that name.
            if (cc == null && className.equalsIgnoreCase("__NAMESPACE"))
                cc = WbemHttp.synthesizeNamespaceClass(ns);
            if (cc == null)
                cc = ns.getClass(className);
            // All properties of ci are assigned, with no property list, and the new instance's
            // path is returned.
            return ToJws.objectName(cc.createInstance(assignments(ci, cc, null)));
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public CIMValue getProperty(CIMObjectPath path, String propertyName) throws CIMException {
        try {
            CxInstance inst = instanceOf(path);
            CxProperty prop = inst.getCimClass().getProperty(propertyName);
            Object v = prop.get(inst);
            // A null value still carries the property's CIM type, so the client sees which type is
            // empty.
            return v == null ? new CIMValue((Object) null, ToJws.type(prop.getType())) : ToJws.value(v);
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public void setProperty(CIMObjectPath path, String propertyName, CIMValue value)
            throws CIMException {
        try {
            CxInstance inst = instanceOf(path);
            CxProperty prop = inst.getCimClass().getProperty(propertyName);
            // Sends a single assignment through setProperties, as setInstance does; the value is
            // converted in the class's namespace.
            inst.setProperties(new CxProperty.Assignment[] {
                    new CxProperty.Assignment(prop, value(value, prop.getType(), inst.getCimClass().getNamespace())) });
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public void setProperty(CIMObjectPath path, String propertyName) throws CIMException {
        // The null CIMValue goes through value() to FromJws.value before any null check of its
        // own.
        setProperty(path, propertyName, null);
    }

    /**
     * Queries are not served by this handle.
     */
    public Enumeration execQuery(CIMObjectPath path, String query, String queryLanguage)
            throws CIMException {
        throw notSupported("ExecQuery");
    }

    public Enumeration associators(CIMObjectPath objectName) throws CIMException {
        return associators(objectName, null, null, null, null, false, false, null);
    }

    public Enumeration associators(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole, boolean includeQualifiers,
            boolean includeClassOrigin, String[] propertyList) throws CIMException {
        // The public form returns full instances, not paths.
        return associators(objectName, assocClass, resultClass, role, resultRole, false,
                includeQualifiers, includeClassOrigin, propertyList);
    }

    public Enumeration associatorNames(CIMObjectPath objectName) throws CIMException {
        return associatorNames(objectName, null, null, null, null);
    }

    public Enumeration associatorNames(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole) throws CIMException {
        // Names only: no qualifiers, class origin or property list apply.
        return associators(objectName, assocClass, resultClass, role, resultRole, true, false,
                false, null);
    }

    private Enumeration associators(CIMObjectPath objectName, String assocClass,
            String resultClass, String role, String resultRole, boolean pathsOnly,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        // Class-level associator requests, paths without keys, are refused before any lookup.
        if (objectName.getKeys().isEmpty())
            throw new CIMException(CIMException.CIM_ERR_INVALID_PARAMETER, "ObjectName Parameter invalid");
        try {
            CxInstance origin = instanceOf(objectName);
            CxNamespace ns = origin.getCimClass().getNamespace();
            // Filter classes resolve in the origin's namespace; empty names mean no filter.
            CxClass aclass = classOrNull(ns, assocClass);
            CxClass rclass = classOrNull(ns, resultClass);
            role = nullIfEmpty(role);
            resultRole = nullIfEmpty(resultRole);
            Collector c = new Collector(pathsOnly, includeQualifiers, includeClassOrigin, null,
                    null, propertyList);
            // Associations that getReferences finds go to an AssociatorReceiver built with origin,
            // resultRole and rclass and given c as its destination.
            origin.getReferences(role, aclass, resultRole, rclass, true,
                    new AssociatorReceiver(origin, resultRole, rclass, c));
            return c.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    public Enumeration references(CIMObjectPath objectName) throws CIMException {
        return references(objectName, null, null, false, false, null);
    }

    public Enumeration references(CIMObjectPath objectName, String resultClass, String role,
            boolean includeQualifiers, boolean includeClassOrigin, String[] propertyList)
            throws CIMException {
        // The public resultClass argument becomes assocClass, the association-class filter.
        return references(objectName, resultClass, role, false, includeQualifiers,
                includeClassOrigin, propertyList);
    }

    public Enumeration referenceNames(CIMObjectPath objectName) throws CIMException {
        return referenceNames(objectName, null, null);
    }

    public Enumeration referenceNames(CIMObjectPath objectName, String resultClass, String role)
            throws CIMException {
        return references(objectName, resultClass, role, true, false, false, null);
    }

    /**
     * The association instances (or their paths) that refer to the instance the path names; for a
     * path without keys, the association classes (or their names) that can refer to its class.
     */
    private Enumeration references(CIMObjectPath objectName, String assocClass, String role,
            boolean pathsOnly, boolean includeQualifiers, boolean includeClassOrigin,
            String[] propertyList) throws CIMException {
        try {
            role = nullIfEmpty(role);
            // Keyless path: answered from the schema with the association classes that can refer
            // to the class. They are converted with localOnly off, qualifiers on, class origin off
            // and no property list, whatever the caller asked.
            if (objectName.getKeys().isEmpty()) {
                CxClass cc = namespace(objectName).getClass(objectName.getObjectName());
                CxClass aclass = classOrNull(cc.getNamespace(), assocClass);
                Vector v = new Vector();
                for (Iterator classes = cc.getReferenceClasses(role, aclass); classes.hasNext();) {
                    CxClass a = (CxClass) classes.next();
                    // The cast gives both branches of the conditional the type Object, since a
                    // class name and a class differ in type.
                    v.addElement(pathsOnly ? (Object) ToJws.className(a)
                            : ToJws.convertClass(a, false, true, false, null));
                }
                return v.elements();
            }
            CxInstance origin = instanceOf(objectName);
            CxClass aclass = classOrNull(origin.getCimClass().getNamespace(), assocClass);
            Collector c = new Collector(pathsOnly, includeQualifiers, includeClassOrigin, null,
                    null, propertyList);
            // No result role or result class, so every association that refers to origin, filtered
            // only by role and aclass, is collected.
            origin.getReferences(role, aclass, null, null, true, c);
            return c.elements();
        } catch (Exception e) {
            throw ToJws.exception(e);
        }
    }

    /**
     * Listeners, batches and indication handlers are not served by this handle.
     */
    public void addCIMListener(CIMListener l) throws CIMException {
        throw notSupported("AddCIMListener");
    }

    public void removeCIMListener(CIMListener l) throws CIMException {
        throw notSupported("RemoveCIMListener");
    }

    public BatchResult performBatchOperations(BatchHandle bh) throws CIMException {
        throw notSupported("PerformBatchOperations");
    }

    public CIMInstance getIndicationHandler(CIMListener l) throws CIMException {
        throw notSupported("GetIndicationHandler");
    }
}
