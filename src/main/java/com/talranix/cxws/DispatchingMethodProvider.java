/*
 * Declares the one call through which a provider runs a method itself, given the method and a
 * target-first argument array.
 */
package com.talranix.cxws;

/**
 * A provider that handles extrinsic methods itself. args[0] is the target CxInstance, or the CxClass
 * for a static call; args[1..] follow CxMethod.getParameters(), out parameters as CxOutParameter.
 * A NoSuchMethodException means the method is not provided.
 */
public interface DispatchingMethodProvider extends Provider {
	public Object invoke(CxMethod m, Object[] args) throws Exception;
}
