/*
 * Subclass with its own singleton: its static getInstance hides the parent's, so it returns a
 * separate object that loads and caches the licences apart from LicensesInfo's instance.
 */
package com.talranix.utils.licensing;

/**
 * The licences of an honor-system install (see LicenseAccessHonor). They are the same signed
 * licence files, checked the same way; the honor grants are their HONOR_* properties.
 */
public class LicensesInfoHonor extends LicensesInfo
{
	private static LicensesInfo instance = null;

	protected LicensesInfoHonor()
	{
	}

	public static synchronized LicensesInfo getInstance()
	{
		if (instance == null)
		{
			instance = new LicensesInfoHonor();
		}
		return instance;
	}
}
