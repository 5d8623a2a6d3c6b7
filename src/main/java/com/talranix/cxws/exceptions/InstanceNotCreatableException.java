/*
 * Builds its message from the class name, the assignments tried and an optional reason, and passes
 * it on to NotAllowedException.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxProperty;

public class InstanceNotCreatableException extends NotAllowedException {
    public InstanceNotCreatableException(CxClass cc, CxProperty.Assignment[] propValues) {
        super(message(cc, propValues, null));
    }
    public InstanceNotCreatableException(CxClass cc, CxProperty.Assignment[] propValues, String reason) {
        super(message(cc, propValues, reason));
    }
    public InstanceNotCreatableException(CxClass cc, CxProperty.Assignment[] propValues, Throwable cause) {
        // cause must not be null, because its toString() becomes the reason.
        super(message(cc, propValues, cause.toString()), cause);
    }

    private static String message(CxClass cc, CxProperty.Assignment[] propValues, String reason) {
        // Example: class CIM_Disk with Size=10 and Name=d1 and reason "read only" gives "Can't
        // create a(n) CIM_Disk instance from Size=10, Name=d1: read only". Null or empty
        // assignments drop the from part, and a null reason drops the colon part.
        StringBuffer sb = new StringBuffer("Can't create a(n) " + cc.getName() + " instance");
        if (propValues != null && propValues.length > 0) {
            sb.append(" from ");
            for (int i = 0; i < propValues.length; i++) {
                if (i > 0) sb.append(", ");
                sb.append(propValues[i].getProperty().getName()).append('=').append(propValues[i].getValue());
            }
        }
        if (reason != null) sb.append(": ").append(reason);
        return sb.toString();
    }
}
