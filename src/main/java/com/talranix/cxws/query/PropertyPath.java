/*
 * Resolves one step of a property path and reads it at run time. inferTypes must run first: it
 * binds a bare name to a query variable or to the only variable, and finds the property statically
 * when the base's class is known. It may also return a Variable in place of this node. evaluate
 * reads the property from the base's current instance. makeCondition and makeEquals turn an exact
 * path into a CxCondition built from the innermost step outwards.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/**
 * base.name. Written without a base, the name is a variable of the query or a property of its
 * only variable; with a scope class (Class::name) it is that class's property of the only
 * variable, null on instances of other classes. The property is found statically in the class of
 * the base's type (or the class an ASSUMING clause gives an embedded object); where that class is
 * unknown it is looked up by name on each instance.
 */
public class PropertyPath extends Expr {

    private Query query;
    private Expr base;
    private CxClass scope;
    private String name;
    /**
     * Null while the base's class is unknown; evaluate then looks the name up on each instance.
     */
    private CxProperty property;
    private boolean exact;      // property applies to every value of base

    /** A name written first in a path, or Class::name (scope not null). */
    public PropertyPath(Query query, CxClass scope, String name) {
        this.query = query;
        this.scope = scope;
        this.name = name;
    }

    public PropertyPath(Expr base, String name) {
        this.base = base;
        this.name = name;
    }

    public Object evaluate() {
        Object b = base.evaluate();
        if (!(b instanceof CxInstance))
            return null;
        CxInstance inst = (CxInstance) b;
        CxClass cc = inst.getCimClass();
        CxProperty p = property;
        // For Class::name on an instance whose class does not expose the scope's property, the
        // result is null, not a same-named property.
        if (p == null || !cc.exposes(p))
            p = (scope != null) ? null : cc.getPropertyOrNull(name);
        return p == null ? null : p.get(inst);
    }

    public boolean usesFreely(Variable v) {
        // Before inferTypes a name written first has no base and uses no variable, so
        // Query.resolve types paths before asking this.
        return base != null && base.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        if (!(e instanceof PropertyPath))
            return false;
        PropertyPath pp = (PropertyPath) e;
        return name.equalsIgnoreCase(pp.name) && scope == pp.scope && sameAs(base, pp.base);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        if (base == null) {
            if (scope == null) {
                Variable v = query.getVariable(name);
                if (v != null)
                    return v;
            }
            // Throws unless the query has exactly one variable; in SELECT Name FROM C AS x, Name
            // becomes x.Name.
            base = query.getImplicitVariable(name);
        } else {
            base = base.inferTypes(assumptions);
        }
        CxType bt = base.getType();
        if (bt == null)
            return this;    // base known only at run time
        if (!bt.isReferenceType() && !bt.isEmbeddedType())
            throw new TypeException(base + " has no property " + name);
        CxClass cc = scope != null ? scope : bt.getReferenceClass();
        if (cc == CxClass.TOP) {
            cc = assumptions.getAssumedClass(base);
            if (cc == null)
                return this;
        }
        property = cc.getPropertyOrNull(name);
        if (property == null)
            throw new TypeException("Class " + cc.getName() + " has no property " + name);
        // False for a scoped path, which is null on other classes, and for an embedded base. It
        // also stays false after the early returns, so makeCondition never reads an unset type.
        exact = scope == null && !bt.isEmbeddedType();
        setType(property.getType());
        return this;
    }

    /** The value is an instance that satisfies cont. */
    public CxCondition makeCondition(CxCondition cont) {
        if (!exact || !(type.isReferenceType() || type.isEmbeddedType()))
            return null;
        return base.makeCondition(new CxCondition.Property(property, cont));
    }

    /** The value equals v (already of this path's type). */
    CxCondition makeEquals(Object v) {
        // For x.Owner.Name = v each base wraps the inner step, so x is finally asked for the
        // condition Property(Owner, equals(Name, v)).
        return exact ? base.makeCondition(CxCondition.equals(property, v)) : null;
    }

    CxProperty getProperty() {
        return property;
    }

    String getName() {
        return name;
    }

    public String toString() {
        String s = (scope != null) ? scope.getName() + "::" + name : name;
        return (base == null || query != null) ? s : base + "." + s;
    }
}
