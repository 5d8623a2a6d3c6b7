/*
 * A mutable holder: it starts with the in value, the provider replaces it through setValue, and
 * the caller reads it back.
 */
package com.talranix.cxws;

/**
 * Holder through which a provider method returns an out (or in/out) parameter value.
 */
public class CxOutParameter {
	private Object value;

	public CxOutParameter(Object initial) { value = initial; }

	public Object getValue() { return value; }
	public void setValue(Object value) { this.value = value; }
	public String toString() { return "out(" + value + ")"; }
}
