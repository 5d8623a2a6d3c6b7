/*
 * Checked base for lookups that found nothing; the three-argument form builds "No <kind> named
 * <name>", adding the namespace only when one is given.
 */
package com.talranix.cxws.exceptions;

import com.talranix.cxws.CxNamespace;

public class NotFoundException extends Exception {
    public NotFoundException() { super(); }
    public NotFoundException(String message) { super(message); }
    public NotFoundException(CxNamespace ns, String kind, String name) {
        super("No " + kind + " named " + name + (ns == null ? "" : " in namespace " + ns.getName()));
    }
}
