/*
 * Abstracts how an Authorizer is built, so the implementation can be chosen at run time.
 */
package com.talranix.cxws.authorization;

public interface AuthorizationFactoryInterface {
    
    public Authorizer makeAuthorizer();
}
