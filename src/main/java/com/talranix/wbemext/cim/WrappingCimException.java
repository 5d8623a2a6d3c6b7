/*
 * Wraps a Throwable as a TalranixCimException. The one-argument form reuses the id of a
 * CIMException cause, or else "DEFAULT". The parent appends the first Throwable argument's stack
 * trace to the description.
 */
package com.talranix.wbemext.cim;

import javax.wbem.cim.CIMException;

public class WrappingCimException extends TalranixCimException {
    
    public WrappingCimException(Throwable cause) {
        super(cause instanceof CIMException ? ((CIMException)cause).getID() : "DEFAULT", cause);
    }
    
    public WrappingCimException(String s, Throwable cause) {
        super(s, cause);
    }
    
    public WrappingCimException(String id, Object obj, Exception cause) {
        super(id, obj, cause);
    }
}
