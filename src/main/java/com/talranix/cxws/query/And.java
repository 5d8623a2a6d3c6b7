/*
 * Three-valued conjunction: evaluate lets FALSE win over unknown, and makeCondition conjoins the
 * conditions of both operands.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.exceptions.TypeException;

public class And extends Predicate {

    private Expr left;
    private Expr right;

    public And(Expr left, Expr right) {
        this.left = left;
        this.right = right;
    }

    public Object evaluate() {
        // truth turns any non-Boolean value into unknown; a FALSE left operand returns before the
        // right one is evaluated.
        Boolean l = truth(left.evaluate());
        if (Boolean.FALSE.equals(l))
            return Boolean.FALSE;
        Boolean r = truth(right.evaluate());
        if (Boolean.FALSE.equals(r))
            return Boolean.FALSE;
        // For example, TRUE and null gives null, null and FALSE gives FALSE, and TRUE and TRUE
        // gives TRUE.
        return (l == null || r == null) ? null : Boolean.TRUE;
    }

    public boolean usesFreely(Variable v) {
        return left.usesFreely(v) || right.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        // Order-sensitive: here a AND b does not count as the same as b AND a.
        return (e instanceof And) && left.sameAs(((And) e).left) && right.sameAs(((And) e).right);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        left = left.inferTypes(assumptions);
        right = right.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition unknown) {
        return CxCondition.and(condition(left, unknown), condition(right, unknown));
    }

    Expr getLeft() {
        return left;
    }

    Expr getRight() {
        return right;
    }

    public String toString() {
        return "(" + left + " AND " + right + ")";
    }
}
