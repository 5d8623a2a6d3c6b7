/*
 * Holds a parsed query and runs it. Callers first set the namespace, since addVariable and assume
 * look classes up in it; then they add variables, selections, WHERE and assumptions, and call
 * resolve before test, execute or getNecessaryCondition. resolve types every expression and
 * derives, per variable, a condition that lets the instance source drop non-matching instances
 * early. execute enumerates each variable's candidates, running sub-queries fully, then walks
 * their cross product, binding the Variable objects that WHERE and SELECT read. Both entry points
 * are synchronized because those bindings are shared state.
 */
package com.talranix.cxws.query;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxQualifier;
import com.talranix.cxws.CxType;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.exceptions.CimClassNotFoundException;
import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.cxws.exceptions.TypeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed query: the FROM variables (each over a class or a sub-query), the SELECT list (null for
 * *), the WHERE predicate and the ASSUMING clause. QueryParser builds it and resolves it once the
 * whole text is read.
 */
public class Query {

    /** Receives one row per match: the selected values, or for * the instances bound to the variables. */
    public interface Receiver {
        void accept(Object[] row);
    }

    CxNamespace namespace;
    /**
     * variables and sources are parallel: index i of each describes the same FROM item.
     */
    private List variables = new ArrayList();   // Variable
    private List sources = new ArrayList();     // per variable: its CxClass, or the sub-query
    private List selected;                      // Expr, null for *
    /**
     * Parallel to selected; an entry is null where no alias was given.
     */
    private List selectedNames = new ArrayList();
    private Expr where;
    private AssumingClause assumptions = new AssumingClause();
    /**
     * Filled by resolve; conditions[i] restricts variables[i] to its class and to the WHERE
     * conjuncts that mention it alone.
     */
    private CxCondition[] conditions;           // per variable, necessary for a match

    public Query() {
    }

    public void defineNamespace(String ns) throws NamespaceNotFoundException {
        namespace = CxNamespace.getExistingNamespace(ns);
    }

    CxClass getClass(String name) throws CimClassNotFoundException {
        return namespace.getClass(name);
    }

    void addVariable(String name, String className) throws CimClassNotFoundException {
        CxClass cc = getClass(className);
        variables.add(new Variable(name, cc));
        sources.add(cc);
    }

    void addVariable(String name, Query sub) {
        variables.add(new Variable(name, sub));
        sources.add(sub);
    }

    void addSelected(Expr e, String alias) {
        if (selected == null)
            selected = new ArrayList();
        selected.add(e);
        selectedNames.add(alias);
    }

    void setWhere(Expr e) {
        where = e;
    }

    void assume(Expr path, String className) throws CimClassNotFoundException {
        assumptions.add(path, getClass(className));
    }

    Variable getVariable(String name) {
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            // Names match ignoring case; the first declared wins.
            if (v.getName().equalsIgnoreCase(name))
                return v;
        }
        return null;
    }

    /** The variable that a property name written alone belongs to: the only one. */
    Variable getImplicitVariable(String propertyName) throws TypeException {
        if (variables.size() != 1)
            throw new TypeException("Unknown name " + propertyName);
        return (Variable) variables.get(0);
    }

    /** Resolves names and types and works out each variable's necessary condition. */
    void resolve() throws TypeException {
        // Assumptions are typed first so that paths in WHERE and SELECT can consult them. Each
        // result is stored back because inferTypes may return a different node.
        assumptions.inferTypes();
        if (where != null)
            where = where.inferTypes(assumptions);
        for (int i = 0; selected != null && i < selected.size(); i++)
            selected.set(i, ((Expr) selected.get(i)).inferTypes(assumptions));

        // Each WHERE conjunct that uses one variable alone restricts that variable.
        List conjuncts = new ArrayList();
        if (where != null)
            conjuncts(where, conjuncts);
        conditions = new CxCondition[variables.size()];
        for (int i = 0; i < variables.size(); i++) {
            Variable v = (Variable) variables.get(i);
            CxCondition cond = CxCondition.ALWAYS;
            for (int j = 0; j < conjuncts.size(); j++) {
                Expr c = (Expr) conjuncts.get(j);
                // In WHERE x.A = 1 AND y.B = 2 AND x.C = y.D, x gets A = 1, y gets B = 2, and the
                // join conjunct restricts neither. A conjunct that uses no variable restricts
                // none.
                if (c.usesFreely(v) && usesOnly(c, v))
                    cond = CxCondition.and(cond, Predicate.condition(c, CxCondition.ALWAYS));
            }
            conditions[i] = CxCondition.domain(v.getType().getReferenceClass(), cond);
        }
    }

    private static void conjuncts(Expr e, List into) {
        if (e instanceof And) {
            conjuncts(((And) e).getLeft(), into);
            conjuncts(((And) e).getRight(), into);
        } else {
            into.add(e);
        }
    }

    private boolean usesOnly(Expr e, Variable v) {
        for (int i = 0; i < variables.size(); i++) {
            if (variables.get(i) != v && e.usesFreely((Variable) variables.get(i)))
                return false;
        }
        return true;
    }

    public boolean isForSingleVariable() {
        return variables.size() == 1;
    }

    /** The class of the (first) variable. */
    public CxClass getDomain() {
        // For a variable over a sub-query this is the class that enumerate wraps its rows in.
        return ((Variable) variables.get(0)).getType().getReferenceClass();
    }

    /** A condition on the (first) variable's instance that every match satisfies. */
    public CxCondition getNecessaryCondition() {
        return conditions[0];
    }

    /** Whether inst, bound to the only variable, satisfies WHERE. */
    public synchronized boolean test(CxInstance inst) {
        Variable v = (Variable) variables.get(0);
        // An instance outside the domain fails before binding, so WHERE never sees it.
        if (!inst.instanceOf(getDomain()))
            return false;
        v.setValue(inst);
        try {
            // A null or non-Boolean result counts as no match; unbinding in finally leaves the
            // variable clear even if evaluation throws.
            return where == null || Boolean.TRUE.equals(where.evaluate());
        } finally {
            v.unbind();
        }
    }

    public synchronized void execute(Receiver r) {
        List[] candidates = new List[variables.size()];
        for (int i = 0; i < candidates.length; i++)
            candidates[i] = enumerate(i);
        bind(0, candidates, r);
    }

    private List enumerate(int i) {
        final List result = new ArrayList();
        Object source = sources.get(i);
        if (source instanceof Query) {
            final CxClass ersatz = ((Variable) variables.get(i)).getType().getReferenceClass();
            ((Query) source).execute(new Receiver() {
                public void accept(Object[] row) {
                    // Each row becomes an instance of the ersatz class with its values in column
                    // order; the copy keeps the stored instance from sharing the receiver's array.
                    result.add(new CxInstance(ersatz, (Object[]) row.clone()));
                }
            });
        } else {
            ((CxClass) source).getAllInstances(conditions[i], InstanceReceiver.collector(conditions[i], result));
        }
        return result;
    }

    private void bind(int i, List[] candidates, Receiver r) {
        if (i == candidates.length) {
            // All variables are bound here. With 3 and 4 candidates WHERE runs 12 times, and an
            // empty list for any variable yields no rows.
            if (where == null || Boolean.TRUE.equals(where.evaluate()))
                r.accept(makeRow());
            return;
        }
        Variable v = (Variable) variables.get(i);
        try {
            for (int j = 0; j < candidates[i].size(); j++) {
                v.setValue(candidates[i].get(j));
                bind(i + 1, candidates, r);
            }
        } finally {
            // Unbinding after the loop suffices because each iteration rebinds v; finally also
            // covers a throwing WHERE or receiver.
            v.unbind();
        }
    }

    private Object[] makeRow() {
        // For * each item is a Variable, which evaluates to its bound instance.
        List items = (selected != null) ? selected : variables;
        Object[] row = new Object[items.size()];
        for (int i = 0; i < row.length; i++)
            row[i] = ((Expr) items.get(i)).evaluate();
        return row;
    }

    /**
     * A class whose instances are this query's rows, to type a FROM variable over it: one
     * property per selected item (for *, one reference per variable). It is not registered in
     * any namespace.
     */
    public CxClass makeErsatzClass(String name) {
        List items = (selected != null) ? selected : variables;
        try {
            CxClass cc = CxClass.makeErsatzClass(namespace, name);
            for (int i = 0; i < items.size(); i++) {
                Expr e = (Expr) items.get(i);
                // Column names come from the alias, else the variable name, else the property
                // name, else the position: SELECT x.Name, 1 + 2 gives Name and Column2.
                String n = (selected != null) ? (String) selectedNames.get(i) : null;
                if (n == null && e instanceof Variable)
                    n = ((Variable) e).getName();
                if (n == null)
                    n = (e instanceof PropertyPath) ? ((PropertyPath) e).getName() : "Column" + (i + 1);
                // A column whose type could not be inferred is declared as STRING.
                CxType t = (e.getType() != null) ? e.getType() : CxType.STRING;
                cc.declareProperty(n, t, new CxQualifier[0], null);
            }
            return cc;
        } catch (Exception e) {
            // Any failure while declaring the class is rethrown unchecked, with this query's text
            // in the message.
            throw new IllegalStateException("Can't type the rows of " + this + ": " + e);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("SELECT ");
        if (selected == null)
            sb.append('*');
        for (int i = 0; selected != null && i < selected.size(); i++) {
            if (i > 0)
                sb.append(", ");
            sb.append(selected.get(i));
            if (selectedNames.get(i) != null)
                sb.append(" AS ").append(selectedNames.get(i));
        }
        sb.append(" FROM ");
        for (int i = 0; i < variables.size(); i++) {
            if (i > 0)
                sb.append(", ");
            Object source = sources.get(i);
            if (source instanceof Query)
                sb.append('(').append(source).append(')');
            else
                sb.append(((CxClass) source).getName());
            sb.append(" AS ").append(variables.get(i));
        }
        if (where != null)
            sb.append(" WHERE ").append(where);
        if (assumptions.toString().length() > 0)
            sb.append(' ').append(assumptions);
        return sb.toString();
    }
}
