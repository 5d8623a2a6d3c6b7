/*
 * Extends StaticProvider with reboot, which writes its arguments into the out parameter.
 */
package com.talranix.wbemext.apps;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxOutParameter;
import com.talranix.cxws.providers.StaticProvider;

/**
 * APPS_Host of apps.mof: instances kept in memory, Reboot(Reason, Delay, [Out] Result) answers
 * with the arguments it got and returns 0.
 */
public class HostProvider extends StaticProvider {

    public HostProvider(CxClass cc) {
        super(cc);
    }

    public Object reboot(Object self, Object reason, Object delay, CxOutParameter result) {
        // Each argument is concatenated through toString, so a null one prints as null.
        result.setValue("rebooting " + self + " for " + reason + " in " + delay);
        return new Long(0);
    }
}
