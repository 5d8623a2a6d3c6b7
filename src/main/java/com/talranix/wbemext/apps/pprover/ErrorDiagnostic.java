/*
 * An unchecked Error subclass whose only state is the message string handed to Error.
 */
package com.talranix.wbemext.apps.pprover;

public class ErrorDiagnostic extends Error {
    public ErrorDiagnostic(String s) {
	super(s);
    }
}
