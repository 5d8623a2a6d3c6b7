/*
 * Builds an Authorizer that sorts a CIM method name into read or write using the shared operation
 * lists, then asks WindowsAuthenticator about user or admin group membership. makeAuthorizer calls
 * setUserGroups once before returning, so property overrides of the group names are in place from
 * the start.
 */
package com.talranix.cxws.authorization.windows;

import com.talranix.cxws.authenticator.windows.WindowsAuthenticator;
import com.talranix.cxws.authorization.AuthorizationFactoryInterface;
import com.talranix.cxws.authorization.Authorizer;

public class WindowsAuthorizerFactory implements AuthorizationFactoryInterface {
	

	public Authorizer makeAuthorizer() 
	{
		Authorizer authorizerInstance = new Authorizer()
		{
			String writeGroup = "HP Storage Admins";//always has read for both groups
			String readGroup = "HP Storage Users";

            // Group names may be overridden by system properties
            public void setUserGroups()
			{
				// Each property replaces its group name only when it is set; an unset property
				// keeps the built-in default.
				String userGroup = System.getProperty("authorizedUserGroup", null);
				String adminGroup = System.getProperty("authorizedAdminGroup", null);
				
				if(userGroup != null) readGroup = userGroup;
				if(adminGroup != null) writeGroup = adminGroup;
			}
			
			public boolean isUserAuthorized(String userName, String methodCall) 
			{
				// Matching ignores case, so "getinstance" counts as the read call GetInstance;
				// methodCall must not be null, or compareToIgnoreCase throws NullPointerException.
				boolean readCall = false, writeCall = false;
				
				for(int i = 0; i < readOperations.length; i++)
				{
					if( methodCall.compareToIgnoreCase(readOperations[i]) == 0 )
					{
						readCall = true;
						break;
					}
				}
				if (readCall == false)
				{
					for(int i = 0; i < writeOperations.length; i++)
					{
						if (methodCall.compareToIgnoreCase(writeOperations[i]) == 0)
						{
							writeCall = true;
							break;
						}
					}
				}
				
				// Read-only methods are allowed for members of either group;
				// everything else requires membership in the admin group.
				if (readCall) {
					return WindowsAuthenticator.isUserMemberOfusrGroup()
							|| WindowsAuthenticator.isUserMemberOfadminGroup();
				}

				// Write operations and any unrecognised name, for example "Foo", reach this line
				// and need admin membership.
				return WindowsAuthenticator.isUserMemberOfadminGroup();

				
			}
		};
		// Applied here so every authorizer handed out already carries the overridden group names.
		authorizerInstance.setUserGroups();
		return authorizerInstance;
	}

}
