/*
 * Tests whether a value is an instance of a class or of its subclasses, in three-valued form. When
 * only a necessary condition is wanted, it can narrow the search to the class's domain.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.exceptions.TypeException;

/** operand ISA Class: the value is an instance of the class or of a subclass. */
public class Isa extends Predicate {

    private Expr operand;
    private CxClass cc;

    public Isa(Expr operand, CxClass cc) {
        this.operand = operand;
        this.cc = cc;
    }

    public Object evaluate() {
        Object v = operand.evaluate();
        if (v == null)
            return null;
        // Null is unknown, but any other non-instance value is FALSE.
        return Boolean.valueOf((v instanceof CxInstance) && ((CxInstance) v).instanceOf(cc));
    }

    public boolean usesFreely(Variable v) {
        return operand.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        // Classes are compared by identity.
        return (e instanceof Isa) && ((Isa) e).cc == cc && operand.sameAs(((Isa) e).operand);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        operand = operand.inferTypes(assumptions);
        return this;
    }

    public CxCondition makeCondition(CxCondition unknown) {
        // A domain restriction does not test the class: it makes a necessary condition only.
        CxCondition c = (unknown == CxCondition.ALWAYS) ? operand.makeCondition(CxCondition.domain(cc)) : null;
        // When the operand gives no condition, or a sufficient condition is wanted, the predicate
        // stays inexpressible.
        return c == null ? unknown : c;
    }

    public String toString() {
        return operand + " ISA " + cc.getName();
    }
}
