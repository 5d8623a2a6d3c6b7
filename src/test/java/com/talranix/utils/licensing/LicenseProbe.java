/*
 * Prints one "name=value" line per answer so the parent test can read the results from standard
 * output. The first argument picks one of three branches; each initializes localization before any
 * other call and returns at its end, so one run prints exactly one group of lines.
 */
package com.talranix.utils.licensing;

import com.talranix.localization.LocalizationUtilities;

/**
 * Run in a child JVM by LicenseAccessTest, with MGR_DIST and JBOSS4_DIST pointing at a test
 * install: prints what the licence gates answer. With the argument "factory" it asks the check
 * that LicenseCheckFactory picks for this install instead; with "branding" it prints a string
 * localized with the vendor key of the licensed branding.
 */
public class LicenseProbe {

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("branding")) {
			// Null here, unlike the fixed key the other two branches pass, so no vendor key is
			// forced and the string comes out under whatever the licence selects.
			LocalizationUtilities.initialize(false, null);
			print("text", LocalizationUtilities.localize("Security", "TheLicenseisInvalid"));
			return;
		}
		LocalizationUtilities.initialize(false, "TalraNix");
		if (args.length > 0 && args[0].equals("factory")) {
			LicenseCheck check = LicenseCheckFactory.getLicenseCheck();
			print("check", check.getClass().getSimpleName());
			print("standard", check.licenseHasStandard());
			print("monitoring", check.licenseHasMonitoring());
			return;
		}
		LicenseAccess access = new LicenseAccess();
		print("allProviders", access.licenseHasAllProviders());
		print("provider.TALRANIX_HdsProvider", access.licenseHasProviderEnabled("TALRANIX_HdsProvider"));
		print("cli", access.licenseHasCli());
		print("measureMaps", access.measureMaps());
		print("databaseMaps", access.licenseGetDatabaseMaps());
		LicenseAccessHonor honor = new LicenseAccessHonor();
		print("honor.enterpriseReporting", honor.licenseHasEnterpriseReporting());
		print("honor.protectionExplorer", honor.licenseHasProtectionExplorer());
	}

	/**
	 * String concatenation turns booleans into true or false and a null value into the text null,
	 * so every line keeps the name=value form.
	 */
	private static void print(String name, Object value) {
		System.out.println(name + "=" + value);
	}
}
