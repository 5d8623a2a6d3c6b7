/*
 * Collects the reference-typed properties of an association class and returns the first one a
 * condition restricts, in the order getProperties gives. For a class that is not an association
 * the array stays null, and findAnchoredReference always returns null.
 */
package com.talranix.cxws.providers;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxCondition;
import com.talranix.cxws.CxProperty;

import java.util.ArrayList;
import java.util.Iterator;

public class AssociationRefs {
    private CxProperty[] references;
    
    public AssociationRefs(CxClass cc) {
        if (cc.isAssociation()) {
            ArrayList refs = new ArrayList();
            Iterator props = cc.getProperties();
            while (props.hasNext()) {
                CxProperty prop = (CxProperty)props.next();
                if (prop.getType().isReferenceType()) {
                    refs.add(prop);
                }
            }
            references = (CxProperty[]) refs.toArray(new CxProperty[refs.size()]);
        }
    }
    
    /**
     * Also returns null when the condition restricts none of the references.
     */
    public CxProperty findAnchoredReference(CxCondition cond) {
        if (references == null) {
            return null;
        }
        
        for (int i = 0; i < references.length; i++) {
            if (cond.hasRestriction(references[i])) {
                return references[i];
            }
        }
        
        return null;
    }
}
