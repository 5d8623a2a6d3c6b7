/*
 * Base of the truth-valued nodes, typed BOOLEAN at construction, with helpers that the logical
 * operators share.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxType;

/**
 * A truth-valued expression. evaluate gives Boolean.TRUE, Boolean.FALSE or null (unknown).
 * makeCondition(unknown) gives a condition on the instance of the one variable the predicate
 * uses: parts that no condition can express become the argument. ALWAYS gives a condition that
 * every match satisfies (necessary), NEVER one that only matches satisfy (sufficient).
 */
public abstract class Predicate extends Expr {

    public Predicate() {
        setType(CxType.BOOLEAN);
    }

    /** The condition of a WHERE operand; a plain value (a boolean property) expresses nothing. */
    static CxCondition condition(Expr e, CxCondition unknown) {
        return (e instanceof Predicate) ? e.makeCondition(unknown) : unknown;
    }

    static Boolean truth(Object v) {
        // Anything other than a Boolean, including null and NO_VALUE, becomes unknown.
        return (v instanceof Boolean) ? (Boolean) v : null;
    }
}
