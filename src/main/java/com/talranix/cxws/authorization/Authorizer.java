/*
 * Decides whether a user may run a named CIM operation, and holds the shared lists that sort
 * operation names into read and write calls.
 */
package com.talranix.cxws.authorization;

public interface Authorizer
{
	public boolean isUserAuthorized(String userName, String methodCall);
	public void setUserGroups();
	static String [] readOperations = { "GetClass", "GetInstance", "EnumerateClassNames",
			"References", "ReferenceNames", "AssociatorNames", "Associators",
			"EnumerateInstanceNames", "GetQualifier", "EnumerateQualifiers",
			"EnumerateClasses", "EnumerateInstances", "ExecQuery", "GetProperty"
	};
	/**
	 * The Windows authorizer treats names found in neither list the same as these writes.
	 */
	static String [] writeOperations = { "CreateClass", "CreateInstance", "DeleteQualifier",
			"SetQualifier", "ModifyClass", "ModifyInstance", "DeleteClass", "DeleteInstance",
			"SetProperty", "InvokeMethod"
	};
}
