/*
 * Declares the validation entry points: one whole-run validate and three validateFunction
 * overloads that pick a check by method name, optionally with parameters and a checker.
 */
package com.talranix.wbemext.apps.pprover;

import javax.wbem.cim.CIMException;

public interface ProviderValidate {
	public void validate() throws CIMException;
	public void validateFunction(String methodName) throws CIMException;
	public void validateFunction(String methodName, String param,
			ProviderChecker pChecker) throws CIMException;
	public void validateFunction(Object [] params, String methodName, ProviderChecker pChecker)
			throws CIMException;
}
