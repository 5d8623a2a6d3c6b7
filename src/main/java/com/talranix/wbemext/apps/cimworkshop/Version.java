package com.talranix.wbemext.apps.cimworkshop;

/**
 * Holds only constants; the private constructor prevents instances.
 */
final class Version {

	final static int major = 1;

	final static int minor = 0;

	final static int revision = 0;

	final static String copyright = "Copyright (c) 2002 Examplesoft, Inc. "
			+ "All rights reserved.\n\nPortions copyright (c) 2002 "
			+ "Samplesys. All rights reserved.";

	final static String productName = "Examplesoft CIMExplorer";

	final static String buildID = "";

	private Version() {
	}
}
