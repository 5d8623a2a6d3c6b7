/*
 * Picks the authorization factory from system properties: if cxws.noAuthorization is true it
 * returns an inline factory whose authorizers allow every user every method; otherwise it
 * instantiates the class named by cxws.authorizationFactory, which defaults to the Windows
 * factory.
 */
package com.talranix.cxws.authorization;

import com.talranix.log.TalraNixLogger;

/**
 * Factory used to create a new instance of an authorizer
 * 
 */

public class AuthorizationFactory
{
    protected static TalraNixLogger logger = TalraNixLogger.getLogger( AuthorizationFactory.class.getName());
	
	
    public static AuthorizationFactoryInterface createFactory()
    {
    	boolean noAuthorization = Boolean.getBoolean("cxws.noAuthorization");
    	if (noAuthorization)
    	{
    		logger.trace2("No Authorization set. Allow any user to access all functionality.");
			return new AuthorizationFactoryInterface()
			{
				public Authorizer makeAuthorizer()
				{
					return new Authorizer()
					{
						public boolean isUserAuthorized(String userName, String methodCall) { return true; }
						public void setUserGroups() {}
					};
				}
			};
    	}
    	else
    	{
    		String defaultFactory = "com.talranix.cxws.authorization.windows.WindowsAuthorizerFactory";
			String factoryName = System.getProperty("cxws.authorizationFactory",
							        defaultFactory);			
					
			try
			{
				// The class needs a public no-argument constructor and must implement
				// AuthorizationFactoryInterface; any failure to load, instantiate or cast it is
				// only logged, so callers get null and must check for it.
				Class factoryClass = Class.forName(factoryName);
				AuthorizationFactoryInterface AuthorizeFactory = 
				        (AuthorizationFactoryInterface)factoryClass.newInstance();
				return AuthorizeFactory;
			}
			catch(Exception e)
			{
				logger.warnMessage("Failed to create authorization factory: " + factoryName, e);
			}
			return null;
		}

    }
}
