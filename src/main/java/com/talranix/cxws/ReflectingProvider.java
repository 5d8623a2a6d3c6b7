/*
 * Provider that also exposes a CxClass and a string-array initialization argument.
 */
package com.talranix.cxws;

public interface ReflectingProvider extends Provider {
	public CxClass getCimClass();
	public String[] getInitializationArgument();
}
