/*
 * Declares the provider calls that create an instance from property assignments, change the
 * properties of an existing instance, and delete the instance a condition names.
 */
package com.talranix.cxws;

import com.talranix.cxws.exceptions.AlreadyExistsException;
import com.talranix.cxws.exceptions.InstanceNotFoundException;
import com.talranix.cxws.exceptions.WrongTypeException;

public interface LifecycleProvider extends Provider {
	public CxInstance createInstance(CxProperty.Assignment[] propValues) throws AlreadyExistsException, Exception;
	public void setProperties(CxInstance inst, CxProperty.Assignment[] propValues) throws WrongTypeException, Exception;
	public void deleteInstance(CxCondition path) throws InstanceNotFoundException, Exception;
}
