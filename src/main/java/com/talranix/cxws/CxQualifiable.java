/*
 * Lets qualifier definitions look up qualifiers on classes, properties, methods and parameters
 * alike.
 */
package com.talranix.cxws;

public interface CxQualifiable {
	public CxQualifier[] getQualifiers();
	public CxQualifier getQualifier(CxQualifierDefinition qd);
	/** The MOF scope name: class, association, indication, property, reference, method or parameter. */
	public String getScopeName();
}
