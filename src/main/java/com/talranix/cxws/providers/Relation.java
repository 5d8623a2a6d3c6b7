/*
 * Base type of the relations that AssociationProvider walks; its only behaviour is getInverse,
 * which returns null unless a subclass overrides it.
 */
package com.talranix.cxws.providers;

/**
 * A relation from instances of one class to instances of another, walked by AssociationProvider.
 * See SingleValuedRelation and MultiValuedRelation.
 */
public abstract class Relation {
    /**
     * The relation walked the other way, or null when there is none; AssociationProvider then
     * always walks forward.
     */
    public Relation getInverse() {
        return null;
    }
}
