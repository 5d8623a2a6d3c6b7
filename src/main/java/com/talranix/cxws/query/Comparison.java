/*
 * Compares two operands using the type of the left one, or of the right one when the left type is
 * unknown, and optionally ignores case. inferTypes must run first, because it converts a literal
 * to the other side's type and decides case sensitivity. makeCondition turns a
 * property-against-constant equality into an exact condition, and negates it for <>.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxComparison;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/** left = right, or left <> right. A null operand makes the result unknown. */
public class Comparison extends Predicate {

    private Expr left;
    private Expr right;
    private boolean equal;
    /**
     * Set by inferTypes; false until it runs.
     */
    private boolean caseInsensitive;

    public Comparison(Expr left, Expr right, boolean equal) {
        this.left = left;
        this.right = right;
        this.equal = equal;
    }

    public Object evaluate() {
        Object l = left.evaluate();
        Object r = right.evaluate();
        if (l == null || r == null)
            return null;
        CxType t = (left.getType() != null) ? left.getType() : right.getType();
        boolean eq = caseInsensitive ? CxComparison.equalIgnoreCase(t, l, r) : CxComparison.equal(t, l, r);
        // eq == equal inverts the result for <>: "a" <> "A" under case insensitivity gives eq true
        // and equal false, so FALSE.
        return Boolean.valueOf(eq == equal);
    }

    public boolean usesFreely(Variable v) {
        return left.usesFreely(v) || right.usesFreely(v);
    }

    public boolean sameAs(Expr e) {
        if (!(e instanceof Comparison) || ((Comparison) e).equal != equal)
            return false;
        Comparison c = (Comparison) e;
        // Operand order does not matter, so a = b matches b = a.
        return (left.sameAs(c.left) && right.sameAs(c.right)) || (left.sameAs(c.right) && right.sameAs(c.left));
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        left = left.inferTypes(assumptions);
        right = right.inferTypes(assumptions);
        // A literal takes the type of the other side.
        if (right instanceof Literal && left.getType() != null)
            right = ((Literal) right).convertTo(left.getType());
        else if (left instanceof Literal && right.getType() != null)
            left = ((Literal) left).convertTo(right.getType());
        // Decided after the conversion: either side being __CLASS, or a property carrying the
        // CaseInsensitive qualifier, makes the comparison ignore case.
        caseInsensitive = isCaseInsensitive(left) || isCaseInsensitive(right);
        return this;
    }

    private static boolean isCaseInsensitive(Expr e) {
        if (e instanceof ClassPseudoProp)
            return true;
        CxProperty p = (e instanceof PropertyPath) ? ((PropertyPath) e).getProperty() : null;
        return p != null && p.getDomain().getQualifierDefinition("CaseInsensitive").getBoolean(p);
    }

    public CxCondition makeCondition(CxCondition unknown) {
        // A condition necessary for a <> b is the negation of one sufficient for a = b, and the
        // other way round, so the unknown is negated on the way in and the result on the way out.
        if (!equal)
            return CxCondition.not(equality(CxCondition.not(unknown)));
        return equality(unknown);
    }

    private CxCondition equality(CxCondition unknown) {
        CxCondition c = null;
        // Only a property path against a non-null constant gives an exact condition; anything
        // else, or a null from makeEquals, falls back to the unknown.
        if (left instanceof PropertyPath && isConstant(right))
            c = ((PropertyPath) left).makeEquals(right.evaluate());
        else if (right instanceof PropertyPath && isConstant(left))
            c = ((PropertyPath) right).makeEquals(left.evaluate());
        return c == null ? unknown : c;
    }

    private static boolean isConstant(Expr e) {
        // A NULL literal is excluded, since a comparison with null is unknown and never equal.
        return (e instanceof Literal || e instanceof SymbolicConstant) && e.evaluate() != null;
    }

    public String toString() {
        return left + (equal ? " = " : " <> ") + right;
    }
}
