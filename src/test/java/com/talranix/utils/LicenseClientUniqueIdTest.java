/*
 * Runs LicenseClientUniqueId in a child JVM with "SUN" and "30", with MGR_DIST pointing at an
 * install folder that holds the kit-install marker. The uid file it writes to /etc is then read
 * from the overlay's upper folder, and its properties must match the printed id and the arguments.
 */
package com.talranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On Unix the program writes /etc/talranix.uid and nothing in the code moves that place, so it is
 * run with a private overlay on /etc (see ChildJvm.runWithPrivateEtc).
 */
public class LicenseClientUniqueIdTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheUniqueIdFileWithOemAndTrialDays() throws Exception {
		File etc = tmp.newFolder("etc");
		File mgr = tmp.newFolder("mgr");
		// The marker file is created empty, only so that it exists in the install folder.
		new File(mgr, "KitInstallDate_doNotModify").createNewFile();

		ChildJvm r = ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), Map.of("MGR_DIST", mgr.getPath()), null,
				LicenseClientUniqueId.class.getName(), "SUN", "30");

		assertEquals(r.err, 0, r.exitCode);
		Properties uid = new Properties();
		// Writes to the private /etc land in upper, so the file is read there.
		try (FileInputStream in = new FileInputStream(new File(etc, "upper/talranix.uid"))) {
			uid.load(in);
		}
		// The id printed on stdout must be the UNIQUE_ID written to the file.
		assertEquals(r.out.trim(), uid.getProperty("UNIQUE_ID"));
		assertEquals("SUN", uid.getProperty("HONOR_OEM_NAME"));
		assertEquals("30", uid.getProperty("TRIAL_EXP_DAYS"));
		assertTrue(r.err, r.err.contains("OEM= SUN") && r.err.contains("Expiration days= 30"));
		// The real /etc must not have gained the uid file.
		assertFalse(new File("/etc/talranix.uid").exists());
	}
}
