/*
 * Property and class names shared by the provider-description classes, used as lookup keys for
 * their property handles.
 */
package com.talranix.cxws.providers.reflection;

public interface ProviderStrings {
    public static final String CXWS_PROVIDER = "Cxws_Provider";

    public static final String JAVA_NAME = "JavaName";
    public static final String CLASS_NAME = "ClassName";
    public static final String NAMESPACE_NAME = "NamespaceName";
    public static final String INSTANCE_ID = "InstanceID";
    public static final String INITIALIZATION_ARGUMENT = "InitializationArgument";
}
