/*
 * Evaluates to the class name of the instance its base yields, or to null for any other value. A
 * missing base is filled in from the query by inferTypes, so inferTypes must run before evaluate.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/** base.__CLASS, or __CLASS of the only variable: the name of the instance's class. */
public class ClassPseudoProp extends Expr {

    private Query query;
    private Expr base;

    public ClassPseudoProp(Query query, Expr base) {
        this.query = query;
        this.base = base;
        setType(CxType.STRING);
    }

    public Object evaluate() {
        Object b = base.evaluate();
        return (b instanceof CxInstance) ? ((CxInstance) b).getCimClass().getName() : null;
    }

    public boolean usesFreely(Variable v) {
        return base != null && base.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        // Uses the null-safe Expr.sameAs, because base may still be null before inferTypes.
        return (e instanceof ClassPseudoProp) && sameAs(base, ((ClassPseudoProp) e).base);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        base = (base == null) ? query.getImplicitVariable("__CLASS") : base.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition continuation) {
        // No instance condition expresses a class-name value.
        return null;
    }

    public String toString() {
        return base + ".__CLASS";
    }
}
