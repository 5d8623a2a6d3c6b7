/*
 * Three-valued disjunction in which TRUE wins over unknown; makeCondition ors the operand
 * conditions, but only when their domains agree.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.exceptions.TypeException;

public class Or extends Predicate {

    private Expr left;
    private Expr right;

    public Or(Expr left, Expr right) {
        this.left = left;
        this.right = right;
    }

    public Object evaluate() {
        // A TRUE left operand returns without evaluating the right one.
        Boolean l = truth(left.evaluate());
        if (Boolean.TRUE.equals(l))
            return Boolean.TRUE;
        Boolean r = truth(right.evaluate());
        if (Boolean.TRUE.equals(r))
            return Boolean.TRUE;
        // For example, FALSE or null gives null, null or TRUE gives TRUE, and FALSE or FALSE gives
        // FALSE.
        return (l == null || r == null) ? null : Boolean.FALSE;
    }

    public boolean usesFreely(Variable v) {
        return left.usesFreely(v) || right.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        return (e instanceof Or) && left.sameAs(((Or) e).left) && right.sameAs(((Or) e).right);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        left = left.inferTypes(assumptions);
        right = right.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition unknown) {
        CxCondition l = condition(left, unknown);
        CxCondition r = condition(right, unknown);
        // CxCondition.Or takes the meet of the operands' domains, so they must share one.
        if (l.getDomain() != r.getDomain() && l.getDomain() != CxClass.TOP && r.getDomain() != CxClass.TOP)
            return unknown;
        // A TOP domain on either side counts as compatible; otherwise a left condition with domain
        // A and a right one with domain B give the plain unknown instead.
        return CxCondition.or(l, r);
    }

    public String toString() {
        return "(" + left + " OR " + right + ")";
    }
}
