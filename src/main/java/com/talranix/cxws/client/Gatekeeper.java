package com.talranix.cxws.client;

/**
 * The agent-side gatekeeper bound in the RMI registry.
 */
public interface Gatekeeper extends com.talranix.cxws.transport.Gatekeeper {
}
