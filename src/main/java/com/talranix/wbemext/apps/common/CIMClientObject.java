/*
 * Keeps one CIMOMHandle in a static field, so every caller of getClient gets the handle setClient
 * last stored, or null before the first set.
 */
package com.talranix.wbemext.apps.common;

import javax.wbem.client.CIMOMHandle;

/**
 * Holds the CIM connection that the GUI's panes and dialogs share.
 */
public class CIMClientObject {

    private static CIMOMHandle client;

    public static CIMOMHandle getClient() {
        return client;
    }

    public static void setClient(CIMOMHandle c) {
        client = c;
    }
}
