/*
 * Checks LicenseCommon directly, without a child process. readFileAndCheckSignature must return
 * the key-value pairs of a correctly signed licence, plus the file name and an import date taken
 * from that name. It must refuse altered, foreign, unsigned and empty files with their own
 * messages. getBoolean must accept only a fixed set of enabling words.
 */
package com.talranix.utils.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.localization.LocalizationUtilities;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SignatureException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseCommonTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void vendorKeyWithoutLicensing() {
		// keeps the error messages' localisation off the installed-licence path
		LocalizationUtilities.initialize(false, "TalraNix");
	}

	@Test
	public void readsASignedLicenceAndItsImportDateFromTheFileName() throws Exception {
		KeyPair keys = TestLicences.newKeyPair();
		// The digits after "LicenseFile__" become the import date, reformatted with dashes, a
		// space and colons. The free-text comment line is signed with the rest and does not stop
		// the read.
		File f = TestLicences.write(new File(tmp.getRoot(), "LicenseFile__20070215_093000.txt"), keys.getPrivate(),
				"LICENSE_ALL_PROVIDERS = true", "LICENSE_MAL_ORACLE = 12", "A comment line");

		LicenseMap m = LicenseCommon.readFileAndCheckSignature(keys.getPublic(), f.getPath());

		assertEquals("true", m.get("LICENSE_ALL_PROVIDERS"));
		assertEquals("12", m.get("LICENSE_MAL_ORACLE"));
		assertEquals("LicenseFile__20070215_093000.txt", m.get("LICENSE_FILE_NAME"));
		assertEquals("2007-02-15 09:30:00", m.get("LICENSE_IMPORT_DATE"));
	}

	@Test
	public void refusesAnAlteredOrForeignOrUnsignedOrEmptyLicence() throws Exception {
		KeyPair keys = TestLicences.newKeyPair();
		File altered = TestLicences.write(tmp.newFile("altered.txt"), keys.getPrivate(), "LICENSE_MAL_ORACLE = 1");
		// The value is changed after signing, so the text no longer matches its signature.
		TestLicences.alter(altered, "= 1", "= 9");
		File foreign = TestLicences.write(tmp.newFile("foreign.txt"), TestLicences.newKeyPair().getPrivate(),
				"LICENSE_MAL_ORACLE = 1");
		for (File f : new File[] { altered, foreign }) {
			try {
				LicenseCommon.readFileAndCheckSignature(keys.getPublic(), f.getPath());
				fail("accepted " + f);
			} catch (SignatureException e) {
				// Altered and foreign files fail the same way, with a SignatureException whose
				// message names the file's path.
				assertEquals("The signature of the license file " + f.getPath() + " cannot be verified.", e.getMessage());
			}
		}

		File unsigned = tmp.newFile("unsigned.txt");
		Files.write(unsigned.toPath(), "LICENSE_MAL_ORACLE = 1\r\nLICENSE_ALL_PROVIDERS = true\r\n".getBytes());
		try {
			LicenseCommon.readFileAndCheckSignature(keys.getPublic(), unsigned.getPath());
			fail("accepted an unsigned licence");
		} catch (Exception e) {
			// the last line is no signature
		}

		try {
			// An empty file fails earlier than the signature check, with the load message instead.
			LicenseCommon.readFileAndCheckSignature(keys.getPublic(), tmp.newFile("empty.txt").getPath());
			fail("accepted an empty licence");
		} catch (Exception e) {
			assertEquals("The license file could not be loaded.", e.getMessage());
		}
	}

	@Test
	public void getBooleanTakesOnlyTheEnablingWords() {
		// Case is ignored and surrounding spaces are trimmed for the listed words. "yes", "1",
		// "false", null and a Boolean object that is not a string all give false.
		for (String s : new String[] { "on", "TRUE", " enable ", "Enabled", "active" }) {
			assertTrue(s, LicenseCommon.getBoolean(s));
		}
		for (Object o : new Object[] { null, "yes", "1", "false", Boolean.TRUE }) {
			assertEquals(String.valueOf(o), false, LicenseCommon.getBoolean(o));
		}
	}
}
