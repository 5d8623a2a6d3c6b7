/*
 * Caches, for each provider class, the handles of its JavaName, InstanceID, NamespaceName,
 * ClassName and InitializationArgument properties in a singly linked list headed by a static
 * field.
 */
package com.talranix.cxws.providers.reflection;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

public class ProviderProperties implements ProviderStrings {
    /**
     * Lookup compares classes by identity, and a miss builds new handles and pushes them on the
     * front. For example, asking for A then B leaves the list as B then A, and asking for A again
     * walks both entries and returns the cached one.
     */
    public static ProviderProperties getProperties(CxClass cc) {
        if (head != null) {
            ProviderProperties props = head.getPropertiesFor(cc);
            if (props != null)
                return props;
        }
        return head = new ProviderProperties(cc);
    }

    private static ProviderProperties head = null;

    public CxClass cc;
    public CxProperty javaName;
    public CxProperty instanceID;
    public CxProperty namespaceName;
    public CxProperty className;
    public CxProperty initializationArgument;

    private ProviderProperties next;

    /**
     * Links the new entry in front of the current head; getProperties then makes it the new head.
     */
    private ProviderProperties(CxClass cc) {
        this.cc = cc;
        this.javaName = cc.getExpectedProperty(JAVA_NAME);
        this.instanceID = cc.getExpectedProperty(INSTANCE_ID);
        this.namespaceName = cc.getExpectedProperty(NAMESPACE_NAME);
        this.className = cc.getExpectedProperty(CLASS_NAME);
        this.initializationArgument = cc.getExpectedProperty(INITIALIZATION_ARGUMENT);
        next = head;
    }

    private ProviderProperties getPropertiesFor(CxClass cc) {
        return this.cc == cc ? this : next == null ? null : next.getPropertiesFor(cc);
    }
}
