/*
 * Caches, for each association class, the handles of its Subordinate and Superordinate properties.
 * It uses the same identity-keyed linked list as ProviderProperties.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

public class ProviderToProviderProperties implements ProviderToProvider {
    /**
     * A miss builds the handles and prepends them. A later call with the same class object returns
     * that cached entry instead of fetching the properties again.
     */
    public static ProviderToProviderProperties getProperties(CxClass cc) {
        if (head != null) {
            ProviderToProviderProperties props = head.getPropertiesFor(cc);
            if (props != null)
                return props;
        }
        return head = new ProviderToProviderProperties(cc);
    }

    private static ProviderToProviderProperties head = null;

    public CxClass cc;
    public CxProperty subordinate;
    public CxProperty superordinate;

    private ProviderToProviderProperties next;

    private ProviderToProviderProperties(CxClass cc) {
        this.cc = cc;
        this.subordinate = cc.getExpectedProperty(SUBORDINATE);
        this.superordinate = cc.getExpectedProperty(SUPERORDINATE);
        next = head;
    }

    private ProviderToProviderProperties getPropertiesFor(CxClass cc) {
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
}
