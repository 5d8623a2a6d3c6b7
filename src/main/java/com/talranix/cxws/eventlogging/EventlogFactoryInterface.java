/*
 * Builds Eventlogger instances, so the logging back end can be chosen at run time.
 */
package com.talranix.cxws.eventlogging;

public interface EventlogFactoryInterface {
    
    public Eventlogger makeEventlogger();
}
