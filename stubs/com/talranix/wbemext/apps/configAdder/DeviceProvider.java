/*
 * Stand-in for a larger build's device providers, which are not here: serves TALRANIX_Provider of
 * stubs/mof/device-providers.mof, whose methods ConfigAdder calls.
 */
package com.talranix.wbemext.apps.configAdder;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.CxProperty;
import com.talranix.cxws.providers.StaticProvider;

import javax.wbem.cim.UnsignedInt32;

/**
 * TALRANIX_Provider of device-providers.mof, the way a device provider answers: provider "disk" knows
 * devices whose user is "admin" and creates a TALRANIX_Config for each address it is given;
 * "switch" knows none.
 */
public class DeviceProvider extends StaticProvider {

    private final CxClass cc;

    public DeviceProvider(CxClass cc) {
        super(cc);
        this.cc = cc;
    }

    private static boolean knows(Object self, Object user) {
        return "disk".equals(((CxInstance) self).getExpected("Name")) && "admin".equals(user);
    }

    public Object createConfigInstance(Object self, Object address, Object user, Object password,
            CxOutParameter configs) throws Exception {
        if (!knows(self, user))
            return Boolean.FALSE;
        CxClass config = cc.getNamespace().getExpectedClass("TALRANIX_Config");
        CxInstance inst = config.createInstance(new CxProperty.Assignment[] {
                new CxProperty.Assignment(config.getExpectedProperty("Name"), "disk:" + address),
                new CxProperty.Assignment(config.getExpectedProperty("HostAddress"), address),
                new CxProperty.Assignment(config.getExpectedProperty("Username"), user),
                new CxProperty.Assignment(config.getExpectedProperty("Enable"), Boolean.FALSE) });
        configs.setValue(new String[] { inst.getObjectPathString() });
        return Boolean.TRUE;
    }

    public Object testConnection(Object self, Object address, Object user, Object password,
            CxOutParameter summary, CxOutParameter detail) {
        boolean ok = knows(self, user);
        summary.setValue(ok ? "reached " + address : "unknown device");
        detail.setValue(ok ? new String[] { "login ok", "firmware 2" } : new String[0]);
        return new UnsignedInt32(ok ? 1 : 0);
    }
}
