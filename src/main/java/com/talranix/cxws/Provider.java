/*
 * Declares the one call every provider answers: report the direct instances of its classes to a
 * receiver.
 */
package com.talranix.cxws;

/**
 * Supplies the instances of the classes it is bound to (CxClass.setProvider). The condition is a
 * hint: a provider may report more instances, the receiver filters them.
 */
public interface Provider {
	public void enumerateDirectInstances(CxCondition cond, InstanceReceiver r) throws Exception;
}
