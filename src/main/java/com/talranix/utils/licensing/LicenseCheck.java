/*
 * The questions every licence implementation answers: a branding value looked up by key, and
 * whether two features are licensed.
 */
package com.talranix.utils.licensing;

/**
 * Licence gates and branding of the installed licences; LicenseCheckFactory hands out the
 * implementation (LicenseAccess, or LicenseAccessHonor for honor-system installs).
 */
public interface LicenseCheck
{
	String licenseGetBrandingProperty(String key, String def);

	boolean licenseHasMonitoring();

	boolean licenseHasStandard();
}
