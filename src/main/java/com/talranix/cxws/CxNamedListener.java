/*
 * A CxEventListener that also reports a name through getName.
 */
package com.talranix.cxws;

public interface CxNamedListener extends CxEventListener {
	public String getName();
}
