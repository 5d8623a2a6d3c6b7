/*
 * A thrown checker result that Verifier reports as a warning.
 */
package com.talranix.wbemext.apps.pprover;

public class WarningDiagnostic extends Error{
	public WarningDiagnostic(String message){
		super(message);
	}
}
