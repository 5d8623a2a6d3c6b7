/*
 * Checks that a bundle key is looked up and its positional arguments are filled in, both directly
 * and through LocalizableString. It also checks that a missing key raises a
 * MissingResourceException naming bundle and key, and that fake localization leaves Velocity
 * references alone.
 */
package com.talranix.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.MissingResourceException;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalizationUtilitiesTest {

	@BeforeClass
	public static void vendorKeyWithoutLicensing() {
		// The same one-time setup as the engine test. It must run before any lookup.
		LocalizationUtilities.initialize(false, "TalraNix");
	}

	@Test
	public void localizeLooksTheKeyUpAndFormatsTheArguments() {
		assertEquals("The license is invalid.", LocalizationUtilities.localize("Security", "TheLicenseisInvalid"));
		assertEquals("The signature of the license file a.txt cannot be verified.",
				LocalizationUtilities.localize("Security", "SignatureCannotBeVerified", "a.txt"));
		// LocalizableString does its lookup in toString, giving the same text as a direct localize
		// call.
		assertEquals("The license is invalid.", new LocalizableString("Security", "TheLicenseisInvalid").toString());
	}

	@Test
	public void aMissingKeyNamesBundleAndKey() {
		try {
			LocalizationUtilities.localize("Security", "noSuchKey");
			fail("no exception");
		} catch (MissingResourceException e) {
			// The message names both the bundle and the key, and getKey returns just the key.
			assertEquals("Can't find resource for bundle Security, key noSuchKey", e.getMessage());
			assertEquals("noSuchKey", e.getKey());
		}
	}

	@Test
	public void fakeLocalizeKeepsVelocityReferences() {
		// The word before the reference is altered, while "$name" is kept exactly as written.
		assertEquals("$?v? $name", LocalizationUtilities.fakeLocalize("Save $name"));
	}
}
