/*
 * Represents a named query variable whose type is the reference type of a class, fixed at
 * construction. Its value starts as the NO_VALUE sentinel, setValue binds it, unbind resets it,
 * and evaluate returns the current binding.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.exceptions.TypeException;

public class Variable extends Expr {

    private String name;
    private Object value = Expr.NO_VALUE;

    private boolean integrating = false;

    public Variable(String name, CxClass cc) {
        super();
        this.name = name;
        setType(cc.getReferenceType());
    }

    /**
     * Types the variable by a class the query makes from the name, and binds the query itself as
     * the initial value.
     */
    public Variable(String name, Query q) {
        this(name, q.makeErsatzClass(name));
        value = q;
    }

    public Object evaluate() {
        return value;
    }

    public void setValue(Object val) {
        assert type.isInstance(val);
        this.value = val;
    }

    public void unbind() {
        value = Expr.NO_VALUE;
    }

    public boolean usesFreely(Variable v) {
        return v == this;
    }

    /**
     * Matches any variable with the same name, ignoring case, unlike usesFreely, which needs this
     * very object.
     */
    public boolean sameAs(Expr e) {
        return (e instanceof Variable) && getName().equalsIgnoreCase(((Variable) e).getName());
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        assert type.getReferenceClass() != null;
        return this;
    }

    /**
     * A variable adds no constraint, so the continuation is returned unchanged.
     */
    public CxCondition makeCondition(CxCondition continuation) {
        return continuation;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public boolean isIntegrating() {
        return integrating;
    }

    public void setIntegrating(boolean integrating) {
        this.integrating = integrating;
    }

    public String toString() {
        return name;
    }

}
