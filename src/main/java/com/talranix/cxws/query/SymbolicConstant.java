/*
 * Resolves a symbolic value name against its property's Values and ValueMap qualifiers once,
 * during inferTypes, and from then on acts as a constant. It binds no variable, so it never
 * restricts a FROM variable and yields no CxCondition of its own.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.cxws.CxType;
import com.talranix.cxws.exceptions.TypeException;

/**
 * path#'name': the value that the Values/ValueMap qualifiers of the path's property give the
 * symbolic name (its position in Values when there is no ValueMap).
 */
public class SymbolicConstant extends Expr {

    private Expr path;
    private String name;
    /**
     * Set by inferTypes, already converted to the property's scalar type; null before that.
     */
    private Object value;

    public SymbolicConstant(Expr path, String name) {
        this.path = path;
        this.name = name;
    }

    public Object evaluate() {
        return value;
    }

    public boolean usesFreely(Variable v) {
        return false;
    }

    public boolean sameAs(Expr e) {
        return (e instanceof SymbolicConstant) && path.sameAs(((SymbolicConstant) e).path)
            && name.equalsIgnoreCase(((SymbolicConstant) e).name);
    }

    public Expr inferTypes(AssumingClause assumptions) throws TypeException {
        path = path.inferTypes(assumptions);
        CxProperty p = (path instanceof PropertyPath) ? ((PropertyPath) path).getProperty() : null;
        // Only a path whose property was found statically qualifies; a path whose base class is
        // known only at run time is rejected.
        if (p == null)
            throw new TypeException("No Values qualifier known for " + path);
        CxQualifierDefinition valuesDef = p.getDomain().getQualifierDefinition("Values");
        CxQualifierDefinition valueMapDef = p.getDomain().getQualifierDefinition("ValueMap");
        Object[] values = valuesDef.isPresent(p) ? (Object[]) valuesDef.get(p) : null;
        Object[] valueMap = valueMapDef.isPresent(p) ? (Object[]) valueMapDef.get(p) : null;
        CxType t = p.getType().getScalarType();
        for (int i = 0; values != null && i < values.length; i++) {
            // Names match ignoring case and the first match wins. With Values {Unknown, Other,
            // Running} and no ValueMap, #'Running' gives 2 as a Long, which is then converted.
            if (name.equalsIgnoreCase((String) values[i])) {
                Object v = (valueMap == null) ? (Object) Long.valueOf(i) : valueMap[i];
                try {
                    value = t.convertValue(v);
                } catch (RuntimeException e) {
                    throw new TypeException("ValueMap entry " + v + " of " + path + " is not a " + t.getName() + " value");
                }
                setType(t);
                return this;
            }
        }
        throw new TypeException(path + " has no value named " + name);
    }

    public CxCondition makeCondition(CxCondition continuation) {
        return null;
    }

    public String toString() {
        return path + "#\"" + name + "\"";
    }
}
