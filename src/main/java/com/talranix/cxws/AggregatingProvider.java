package com.talranix.cxws;

/** 
 *  Interface implemented by Providers which aggregate the functionality of one or more
 *  subordinate providers.
 *
 */

public interface AggregatingProvider extends Provider {
    /**
     * Registers a provider whose functionality this one aggregates.
     */
    public void addSubordinateProvider(Provider p);
    public Provider[] getSubordinateProviders();
}
