/*
 * Pairs paths with assumed classes in two parallel lists, where index i of one list matches index
 * i of the other. The paths are resolved together by inferTypes and then looked up by structural
 * sameAs.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.exceptions.TypeException;

import java.util.ArrayList;
import java.util.List;

/**
 * ASSUMING path ISA Class, ...: the classes taken for embedded objects whose class the schema
 * does not give, so that properties of them can be typed.
 */
public class AssumingClause {

    private List paths = new ArrayList();
    private List classes = new ArrayList();

    public AssumingClause() {
    }

    public void add(Expr path, CxClass cc) {
        paths.add(path);
        classes.add(cc);
    }

    /** The class assumed for the value of path, or null. */
    public CxClass getAssumedClass(Expr path) {
        // A linear scan, so if a path was added twice, the first pairing wins.
        for (int i = 0; i < paths.size(); i++) {
            if (((Expr) paths.get(i)).sameAs(path))
                return (CxClass) classes.get(i);
        }
        return null;
    }

    /** Resolves the paths in order, so that each may rest on the ones before it. */
    void inferTypes() throws TypeException {
        // Each path is replaced in place, so a lookup made while path i resolves sees the resolved
        // paths before it and the unresolved ones after it.
        for (int i = 0; i < paths.size(); i++)
            paths.set(i, ((Expr) paths.get(i)).inferTypes(this));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < paths.size(); i++) {
            // An empty clause prints as an empty string.
            sb.append(i == 0 ? "ASSUMING " : ", ");
            sb.append(paths.get(i)).append(" ISA ").append(((CxClass) classes.get(i)).getName());
        }
        return sb.toString();
    }
}
