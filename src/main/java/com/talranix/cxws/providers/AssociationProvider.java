/*
 * An abstract provider that enumerates association instances by walking one of its two references.
 * It enumerates the class that reference points to, follows the relation from each instance to the
 * other end, and passes each built association to the caller's receiver. enumerateDirectInstances
 * chooses whether to walk forward from fromProperty or backward from toProperty through the
 * relation's inverse. The builders keep the argument order fixed, so the subclass's makeInstance
 * always receives the fromProperty end first. fromProperty, relation and toProperty must be set,
 * by the constructor or the setters, before enumeration starts.
 */
package com.talranix.cxws.providers;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.InstanceReceiver;
import com.talranix.cxws.Provider;
import com.talranix.cxws.exceptions.PartialFailureException;
import com.talranix.log.TalraNixLogger;
import com.talranix.log.TalraNixPriority;

public abstract class AssociationProvider implements Provider {
    /**
     * classForName turns a missing class into an unchecked error, so this static initializer needs
     * no try block.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(classForName("com.talranix.cxws.providers.AssociationProvider").getName());

    /**
     * The reference whose instances are enumerated on a forward walk; relation maps one of them to
     * the toProperty end.
     */
    protected CxProperty fromProperty;
    protected Relation relation;
    protected CxProperty toProperty;

    public AssociationProvider() {
    }
    
    public AssociationProvider(CxProperty fromProperty, Relation relation, CxProperty toProperty) {
        this.fromProperty = fromProperty;
        this.relation = relation;
        this.toProperty = toProperty;
    }

    public void setRelation(Relation relation) { this.relation = relation; }
    public void setFromProperty(CxProperty fromProperty) { this.fromProperty = fromProperty; }
    public void setToProperty(CxProperty toProperty) { this.toProperty = toProperty; }

    public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception {
        // Note that we ignore any domain restriction when choosing the
        // direction.  The full condition is still passed on, so it is checked
        // once we have actual values.
        CxCondition fromCond = cond.forReference(fromProperty);
        CxCondition toCond = cond.forReference(toProperty);
        // A domain restriction is unwrapped, so only its inner condition decides whether a side
        // counts as restricted. For example, a domain restriction around ALWAYS counts as no
        // restriction at all.
        fromCond = fromCond instanceof CxCondition.DomainRestriction ?
            ((CxCondition.DomainRestriction)fromCond).getInnerCondition() : fromCond;
        // Worked case: the condition restricts only toProperty and the relation has an inverse, so
        // the walk starts from toProperty's class and follows the inverse. reverseBuilder then
        // puts the ends back in forward order.
        toCond = toCond instanceof CxCondition.DomainRestriction ?
            ((CxCondition.DomainRestriction)toCond).getInnerCondition() : toCond;
            
        // We always use the forward reference, UNLESS there's no restriction
        // for it, the reverse reference has a restriction, and the relation
        // has an inverse.
        if (relation.getInverse() != null && fromCond == CxCondition.ALWAYS && toCond != CxCondition.ALWAYS)
            enumerate(toProperty, relation.getInverse(), fromProperty, cond, reverseBuilder, r);
        else enumerate(fromProperty, relation, toProperty, cond, forwardBuilder, r);
    }
    
    /**
     * Lets one enumerate body serve both directions, because the builder decides how the two ends
     * are passed on to makeInstance.
     */
    private interface Builder {
        public CxInstance makeInstance(CxInstance fr, CxInstance t);
    }

    /**
     * Subclasses build one association instance from the instance at the fromProperty end (fr) and
     * the instance at the toProperty end (t).
     */
    protected abstract CxInstance makeInstance(CxInstance fr, CxInstance t);
    
    protected final Builder forwardBuilder = 
        new Builder() {
                public CxInstance makeInstance(CxInstance fr, CxInstance t) { return AssociationProvider.this.makeInstance(fr, t); }
            };
    
    /**
     * On a reverse walk, fr is the instance at the toProperty end, so the arguments are swapped.
     */
    protected final Builder reverseBuilder = 
        new Builder() {
                public CxInstance makeInstance(CxInstance fr, CxInstance t) { return AssociationProvider.this.makeInstance(t, fr); }
            };

    /**
     * Enumerates the referenced class's instances that match the condition on from. It maps each
     * through relation.value, keeps a result that is non-null and passes the condition on to, and
     * offers the built instance to r through test.
     */
    protected void enumerate(CxProperty from, SingleValuedRelation relation, CxProperty to, CxCondition acond, Builder b, InstanceReceiver r) {
        if (logger.isEnabledFor(TalraNixPriority.TRACE2))
            logger.trace2("AssociationProvider.enumerate(from=" + from.getDomain().getName() + "." + from.getName() + ", to=" + to.getDomain().getName() + "." + to.getName() + ")");

        CxCondition fromcond = acond.forReference(from);
        CxCondition tocond = acond.forReference(to);
        
        if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
            logger.trace3("  from.getType() = " + from.getType().getName());
            logger.trace3("  from.getType().getReferenceClass() = " + from.getType().getReferenceClass().getName());
            Provider provider = from.getType().getReferenceClass().getProvider();
            logger.trace3("  from.getType().getReferenceClass().provider = " + (provider == null ? "null" : provider.getClass().getName()));
            logger.trace3("    fromcond = " + fromcond);
            logger.trace3("    tocond = " + tocond);
        }
        
        final CxClass cc = from.getType().getReferenceClass();
        cc.getAllInstances(fromcond,
                        new InstanceReceiverForReferences(fromcond, r, cc) {
                            public void accept(CxInstance fr) {
                                if (logger.isEnabledFor(TalraNixPriority.TRACE3)) {
                                    logger.trace3("    AssociationProvider accepting fr=" + fr.shortForm());
                                }
                                
                                // The relation receives the whole association condition, not only
                                // the part for one reference.
                                CxInstance t = relation.value(fr, acond);
                                
                                // A null result means the instance has no partner, so no
                                // association is produced for it.
                                if (t != null && tocond.test(t)) {
                                    r.test(b.makeInstance(fr, t));
                                }
                            }
                        });
    }
    
    /**
     * Here the relation streams any number of partners into a receiver built with tocond, so
     * filtering on the to end is left to that receiver. fr is final because the inner receiver
     * captures it.
     */
    protected void enumerate(CxProperty from, MultiValuedRelation relation, CxProperty to, CxCondition acond, Builder b, InstanceReceiver r) {
        // Multi-valued counterpart of the above method
        CxCondition fromcond = acond.forReference(from);
        CxCondition tocond = acond.forReference(to);
        
        final CxClass cc = from.getType().getReferenceClass();
        cc.getAllInstances(fromcond,
                        new InstanceReceiverForReferences(fromcond, r, cc) {
                            public void accept(final CxInstance fr) {
                                relation.values(fr, acond, new InstanceReceiver(tocond) {
                                        protected void accept(CxInstance t) {
                                            r.test(b.makeInstance(fr, t));
                                        }
                                    });
                            }
                        });
    }
    
    /**
     * Receives instances of the referenced class under the from condition, and sends partial
     * failures to the association's receiver along with that class.
     */
    private abstract class InstanceReceiverForReferences extends InstanceReceiver {
        private InstanceReceiver assocReceiver;
        private CxClass cc;
        
        public InstanceReceiverForReferences(CxCondition from, InstanceReceiver r, CxClass cc) {
            super(from);
            this.assocReceiver = r;
            this.cc = cc;
        }

        /**
         * Passes a partial failure on to the association's receiver,
         * together with the referenced class being enumerated.
         * @param pfe The partial failure that is being thrown up the line.
         */
        protected void partialFailure(PartialFailureException pfe) throws PartialFailureException {
            assocReceiver.partialFailure(pfe, cc);
        }
    }
    
    /**
     * Any relation that is not a SingleValuedRelation is cast to MultiValuedRelation.
     */
    protected void enumerate(CxProperty from, Relation relation, CxProperty to, CxCondition cond, Builder b, InstanceReceiver r) {
        if (relation instanceof SingleValuedRelation) {
            enumerate(from, (SingleValuedRelation)relation, to, cond, b, r);
        } else {
            enumerate(from, (MultiValuedRelation)relation, to, cond, b, r);
        }
    }
    
    /**
     * Wraps ClassNotFoundException in a NoClassDefFoundError with the original as its cause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
        }
    }
    
}
