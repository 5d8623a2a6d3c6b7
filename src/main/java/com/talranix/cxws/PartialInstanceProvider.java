package com.talranix.cxws;

/**
 * A provider that can report object paths (InstanceReceiver.test(CxCondition)) and fill in the
 * other values of one instance on request.
 */
public interface PartialInstanceProvider extends Provider {
	/** values come pre-filled with defaults and the key values of path; missing ones stay as they are. */
	public void retrieveValues(CxCondition path, Object[] values) throws Exception;
}
