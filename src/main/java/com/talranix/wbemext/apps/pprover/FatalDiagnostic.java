/*
 * An unchecked Error subclass that only forwards its message string to Error's constructor.
 */
package com.talranix.wbemext.apps.pprover;

public class FatalDiagnostic extends Error {
    public FatalDiagnostic(String s) {
	super(s);
    }
}
