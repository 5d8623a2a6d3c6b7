/*
 * Maps qualifier flavor bit flags to and from their MOF names.
 */
package com.talranix.cxws;

/**
 * Qualifier flavors as int bit flags.
 */
public class CxFlavor {
	public static final int ENABLE_OVERRIDE = 1;
	public static final int DISABLE_OVERRIDE = 2;
	public static final int TO_SUBCLASS = 4;
	public static final int RESTRICTED = 8;
	public static final int TRANSLATABLE = 16;

	/**
	 * BITS and NAMES are parallel arrays; their order fixes the order of names in toString.
	 */
	private static final int[] BITS = { ENABLE_OVERRIDE, DISABLE_OVERRIDE, TO_SUBCLASS, RESTRICTED, TRANSLATABLE };
	private static final String[] NAMES = { "EnableOverride", "DisableOverride", "ToSubclass", "Restricted", "Translatable" };

	/** MOF form, e.g. "Flavor(EnableOverride, ToSubclass)". */
	public static String toString(int flavors) {
		// Bits not in BITS are ignored, and 0 gives "Flavor()".
		StringBuffer sb = new StringBuffer("Flavor(");
		boolean first = true;
		for (int i = 0; i < BITS.length; i++) {
			if ((flavors & BITS[i]) != 0) {
				if (!first) sb.append(", ");
				sb.append(NAMES[i]);
				first = false;
			}
		}
		return sb.append(')').toString();
	}

	/** The bit of a MOF flavor name, ignoring case; 0 if unknown. */
	public static int valueOf(String mofFlavorName) {
		// A null name matches nothing and gives 0.
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equalsIgnoreCase(mofFlavorName)) return BITS[i];
		return 0;
	}
}
