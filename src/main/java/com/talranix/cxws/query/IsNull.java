/*
 * Tests the operand's value against null and never yields unknown.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.exceptions.TypeException;

/** operand IS [NOT] NULL. */
public class IsNull extends Predicate {

    private Expr operand;
    private boolean negated;

    public IsNull(Expr operand, boolean negated) {
        this.operand = operand;
        this.negated = negated;
    }

    public Object evaluate() {
        // The test is two-valued: a null operand gives TRUE for IS NULL and FALSE for IS NOT NULL,
        // because != negated flips the result.
        return Boolean.valueOf((operand.evaluate() == null) != negated);
    }

    public boolean usesFreely(Variable v) {
        return operand.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        return (e instanceof IsNull) && ((IsNull) e).negated == negated && operand.sameAs(((IsNull) e).operand);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        operand = operand.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition unknown) {
        // No condition expresses a null test, so the unknown stands in for it.
        return unknown;
    }

    public String toString() {
        return operand + (negated ? " IS NOT NULL" : " IS NULL");
    }
}
