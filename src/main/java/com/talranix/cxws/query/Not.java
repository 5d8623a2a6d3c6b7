/*
 * Three-valued negation: unknown stays unknown, and TRUE and FALSE swap. makeCondition negates the
 * inner condition built against the negated unknown.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.exceptions.TypeException;

public class Not extends Predicate {

    private Expr inner;

    public Not(Expr inner) {
        this.inner = inner;
    }

    public Object evaluate() {
        // A non-Boolean inner value counts as unknown through truth, so it also yields null.
        Boolean v = truth(inner.evaluate());
        return v == null ? null : Boolean.valueOf(!v.booleanValue());
    }

    public boolean usesFreely(Variable v) {
        return inner.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        return (e instanceof Not) && inner.sameAs(((Not) e).inner);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        inner = inner.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition unknown) {
        // The inexpressible parts flip with the negation, as in CxCondition.Not.forReference1.
        return CxCondition.not(condition(inner, CxCondition.not(unknown)));
    }

    public String toString() {
        return "NOT " + inner;
    }
}
