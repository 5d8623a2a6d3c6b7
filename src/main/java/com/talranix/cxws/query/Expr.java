/*
 * Root of the query expression tree: every node evaluates to a value, reports whether it uses a
 * variable freely, compares structurally through sameAs, resolves through inferTypes and yields an
 * instance condition.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/**
 * A query expression. Names are resolved by inferTypes, which returns the resolved expression.
 * For a value expression, makeCondition(c) is the condition on the instance of the variable it
 * starts from saying that its value satisfies c, or null if no condition can say so. For a
 * predicate, see Predicate.
 */
public abstract class Expr {

    /** The value of a variable that is not bound. */
    public static final Object NO_VALUE = new Object();

    protected CxType type;

    public Expr() {
    }

    /**
     * Subclasses fix the type in their constructors or while resolving, as Literal.convertTo does.
     */
    protected void setType(CxType type) {
        this.type = type;
    }

    /** The CIM type of the value, or null when it is known only at run time. */
    public CxType getType() {
        return type;
    }

    public abstract Object evaluate();

    public abstract boolean usesFreely(Variable v);

    public abstract boolean sameAs(Expr e);

    public abstract Expr inferTypes(AssumingClause assumptions) throws TypeException;

    public abstract CxCondition makeCondition(CxCondition continuation);

    static boolean sameAs(Expr a, Expr b) {
        // Null-safe: two nulls are the same, while a null and a non-null are not.
        return a == null ? b == null : (b != null && a.sameAs(b));
    }
}
