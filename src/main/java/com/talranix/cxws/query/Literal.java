/*
 * Holds a constant and types it by its Java class at construction; NULL, and any class not listed,
 * leave the type null. convertTo builds a retyped copy for Comparison.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/** INTEGER (Long), REAL (Double), CHAR (Character), STRING, TRUE, FALSE or NULL. */
public class Literal extends Expr {

    private Object value;

    public Literal(Object value) {
        this.value = value;
        if (value instanceof Long)
            setType(CxType.SINT64);
        else if (value instanceof Double)
            setType(CxType.REAL64);
        else if (value instanceof Character)
            setType(CxType.CHAR16);
        else if (value instanceof String)
            setType(CxType.STRING);
        else if (value instanceof Boolean)
            setType(CxType.BOOLEAN);
    }

    /** This literal as a value of type t, for comparison with an expression of that type. */
    Literal convertTo(CxType t) throws TypeException {
        // A NULL literal, or one already of type t, is returned as is.
        if (value == null || t == type)
            return this;
        try {
            Literal l = new Literal(t.convertValue(value));
            // The constructor typed the copy by the converted value's Java class, which need not
            // be t, so the type is set explicitly.
            l.setType(t);
            return l;
        } catch (RuntimeException e) {
            throw new TypeException(this + " is not a " + t.getName() + " value");
        }
    }

    public Object evaluate() {
        return value;
    }

    public boolean usesFreely(Variable v) {
        return false;
    }

    public boolean sameAs(Expr e) {
        // Compares values with equals and ignores types, so two literals with equal values count
        // as the same.
        return (e instanceof Literal) && (value == null ? ((Literal) e).value == null : value.equals(((Literal) e).value));
    }

    public Expr inferTypes(AssumingClause assumptions) {
        return this;
    }

    public CxCondition makeCondition(CxCondition continuation) {
        return null;
    }

    public String toString() {
        if (value == null)
            return "NULL";
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue() ? "TRUE" : "FALSE";
        // Characters print in single quotes and strings in double quotes, for example "ab" with
        // its quotes.
        if (value instanceof Character)
            return "'" + value + "'";
        if (value instanceof String)
            return "\"" + value + "\"";
        return value.toString();
    }
}
