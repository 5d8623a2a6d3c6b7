/*
 * Builds a fresh install for each test. It has an mgr folder with Data/Licenses and a server
 * folder holding the public key of a key pair the test makes itself. LicenseProbe then runs in a
 * child JVM with MGR_DIST and the server folder in its environment, and its stdout is parsed as
 * properties. Each probe is a separate process, so it sees the licence files as they are at that
 * moment. The honor-trial and branding tests run through a private /etc, because the uid file
 * lives there.
 */
package com.talranix.utils.licensing;

import static org.junit.Assert.assertEquals;

import com.talranix.utils.ChildJvm;
import com.talranix.utils.LicenseClientUniqueId;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence gates of an install (MGR_DIST, JBOSS4_DIST) whose public key is the test's own.
 */
public class LicenseAccessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File mgrDist;
	private File jbossDist;
	private File licenses;
	private KeyPair keys;

	@Before
	public void install() throws Exception {
		mgrDist = tmp.newFolder("mgr");
		jbossDist = tmp.newFolder("jboss");
		licenses = new File(mgrDist, "Data/Licenses");
		licenses.mkdirs();
		// A new key pair for each test. Only licences signed with its private key can verify
		// against the installed public key.
		keys = TestLicences.newKeyPair();
		TestLicences.writePublicKey(new File(jbossDist, "server/talranix/License/TalraNixPublicKey"), keys.getPublic());
	}

	@Test
	public void withNoLicenceEveryGateRefuses() throws Exception {
		Properties p = probe();
		assertEquals("false", p.get("allProviders"));
		assertEquals("false", p.get("provider.TALRANIX_HdsProvider"));
		assertEquals("false", p.get("measureMaps"));
		// The database map count is "0", not "false".
		assertEquals("0", p.get("databaseMaps"));
		assertEquals("false", p.get("honor.enterpriseReporting"));
	}

	@Test
	public void onlyTheSignedLicenceGrants() throws Exception {
		// Four licences: one correctly signed, one altered after signing, one signed with another
		// key and one unsigned. Only the first counts. cli stays false although the altered and
		// foreign files enable it, databaseMaps is 5 rather than 7 or 3, and protectionExplorer
		// stays false although two rejected files set it.
		TestLicences.write(new File(licenses, "LicenseFile__20070101_120000.txt"), keys.getPrivate(),
				"LICENSE_ALL_PROVIDERS = true", "LICENSE_MAL_ORACLE = 5", "HONOR_GLOBAL_REPORTING = true");
		File altered = TestLicences.write(new File(licenses, "altered.txt"), keys.getPrivate(),
				"LICENSE_HIDDEN_CLI_API = false", "LICENSE_MAL_DATABASE = 7");
		// Turns "false" into "true" after signing, so the signature no longer matches the text.
		TestLicences.alter(altered, "= false", "= true");
		TestLicences.write(new File(licenses, "foreign.txt"), TestLicences.newKeyPair().getPrivate(),
				"LICENSE_HIDDEN_CLI_API = true", "HONOR_PROTECTION_BACKUP = true");
		Files.write(new File(licenses, "unsigned.txt").toPath(),
				"LICENSE_MAL_DATABASE = 3\r\nHONOR_PROTECTION_BACKUP = true\r\n".getBytes());

		Properties p = probe();

		assertEquals("true", p.get("allProviders"));
		assertEquals("true", p.get("provider.TALRANIX_HdsProvider"));
		assertEquals("true", p.get("measureMaps"));
		assertEquals("true", p.get("honor.enterpriseReporting"));
		assertEquals("false", p.get("cli"));
		assertEquals("5", p.get("databaseMaps"));
		assertEquals("false", p.get("honor.protectionExplorer"));
	}

	@Test
	public void anHonorInstallRefusesOnceItsTrialHasExpired() throws Exception {
		TestLicences.write(new File(licenses, "honor.txt"), keys.getPrivate(), "HONOR_STORAGE_AUTHORITY = true");
		File kit = new File(mgrDist, "KitInstallDate_doNotModify");
		kit.createNewFile();
		File etc = tmp.newFolder("etc");
		// The uid program runs first, through the same etc folder that later runs share, so the
		// uid file with trial days 30 exists for the probes that follow.
		ChildJvm r = ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), env(), null, LicenseClientUniqueId.class.getName(), "SUN", "30");
		assertEquals(r.err, 0, r.exitCode);

		Properties inTrial = properties(ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), env(), null, LicenseProbe.class.getName(), "factory"));
		// Backdates the kit marker by 31 days, past the 30-day trial. The 31L keeps the product in
		// long arithmetic, since 31 × 24 × 3600 × 1000 = 2,678,400,000 would overflow an int,
		// whose maximum is 2,147,483,647.
		kit.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		Properties expired = properties(ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), env(), null, LicenseProbe.class.getName(), "factory"));

		// In both runs the factory picks LicenseAccessHonor. Only the trial age decides whether
		// standard and monitoring are granted.
		assertEquals("LicenseAccessHonor", inTrial.get("check"));
		assertEquals("true", inTrial.get("standard"));
		assertEquals("true", inTrial.get("monitoring"));
		assertEquals("false", expired.get("standard"));
		assertEquals("false", expired.get("monitoring"));
	}

	@Test
	public void theBrandingOfASignedLicenceCobrandsTheStrings() throws Exception {
		// The branded licence names a branding file in the server's conf folder. The altered
		// licence is there to show that a rejected file grants nothing alongside it.
		File branded = TestLicences.write(new File(licenses, "branded.txt"), keys.getPrivate(),
				"LICENSE_BRANDING_INFO = acme_branding.properties");
		File altered = TestLicences.write(new File(licenses, "altered.txt"), keys.getPrivate(), "LICENSE_ALL_PROVIDERS = false");
		TestLicences.alter(altered, "false", "true");
		File conf = new File(jbossDist, "server/talranix/conf");
		conf.mkdirs();
		Files.write(new File(conf, "acme_branding.properties").toPath(), "internalVendorKey=Acme\n".getBytes());
		File bundles = tmp.newFolder("bundles");
		// bundles goes ahead of the class path, and its vendor folder holds cobrand.properties
		// with the vendor's wording of the invalid-licence text.
		new File(bundles, "Acme").mkdir();
		Files.write(new File(bundles, "Acme/cobrand.properties").toPath(),
				"Security.TheLicenseisInvalid=The Acme license is invalid.\n".getBytes());
		File etc = tmp.newFolder("etc");

		Properties signedRun = properties(ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), env(), bundles.getPath(),
				LicenseProbe.class.getName(), "branding"));
		// Changing the branding name breaks the signature. Copying the branding file under the new
		// name shows that the plain text afterwards comes from the failed signature, not from a
		// missing file.
		TestLicences.alter(branded, "acme", "acme2");
		Files.copy(new File(conf, "acme_branding.properties").toPath(), new File(conf, "acme2_branding.properties").toPath());
		Properties alteredRun = properties(ChildJvm.runWithPrivateEtc(etc, tmp.getRoot(), env(), bundles.getPath(),
				LicenseProbe.class.getName(), "branding"));

		assertEquals("The Acme license is invalid.", signedRun.get("text"));
		assertEquals("The license is invalid.", alteredRun.get("text"));
	}

	private Properties probe() throws Exception {
		return properties(ChildJvm.run(tmp.getRoot(), env(), null, LicenseProbe.class.getName()));
	}

	private Map<String, String> env() {
		Map<String, String> env = new HashMap<>();
		env.put("MGR_DIST", mgrDist.getPath());
		env.put("JBOSS4_DIST", jbossDist.getPath());
		return env;
	}

	/**
	 * A non-zero exit fails with the child's stderr as the message. Otherwise stdout is parsed as
	 * properties.
	 */
	private static Properties properties(ChildJvm r) throws Exception {
		assertEquals(r.err, 0, r.exitCode);
		Properties p = new Properties();
		p.load(new StringReader(r.out));
		return p;
	}
}
