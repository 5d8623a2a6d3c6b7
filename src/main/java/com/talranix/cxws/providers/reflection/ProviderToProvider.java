/*
 * Names the provider-to-provider association class and its two reference properties.
 */
package com.talranix.cxws.providers.reflection;

public interface ProviderToProvider {
    public static final String CXWS_PROVIDER_TO_PROVIDER =
        "Cxws_ProviderToProvider";

    public static final String SUBORDINATE = "Subordinate";
    public static final String SUPERORDINATE = "Superordinate";
}
