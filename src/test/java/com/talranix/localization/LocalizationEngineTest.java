/*
 * Checks that the engine swaps each "$$Bundle.Key$$" or "$$Bundle.Key(args)$$" reference in a
 * template for the text from that bundle and writes the result to a "localized" folder beside the
 * input. It also checks that a reference without a bundle name makes it throw. The class setup has
 * to run before either test looks up a bundle.
 */
package com.talranix.localization;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizationEngineTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void vendorKeyWithoutLicensing() {
		// Runs once for the class before any lookup. Both tests rely on it to find the Security
		// bundle.
		LocalizationUtilities.initialize(false, "TalraNix");
	}

	@Test
	public void translateFileReplacesEveryReferenceIntoTheLocalizedFolder() throws Exception {
		File template = tmp.newFile("Mail.vm");
		Files.write(template.toPath(), ("<p>$$Security.TheLicenseisInvalid$$ $user</p>\n"
				+ "<p>$$Security.SignatureCannotBeVerified(lic.txt)$$</p>\n" + "plain line\n")
				.getBytes(StandardCharsets.UTF_8));

		// The one-argument form picks its output folder itself. The assertion below pins it to
		// "localized" under the template's own folder.
		String out = new LocalizationEngine().translateFile(template.getPath());

		assertEquals(new File(tmp.getRoot(), "localized/Mail.vm").getPath(), new File(out).getPath());
		// Line separators are turned back into "\n" so the comparison holds on every platform.
		// "$user" and the plain line pass through as they are, and "(lic.txt)" becomes the format
		// argument of the second message.
		assertEquals("<p>The license is invalid. $user</p>\n"
				+ "<p>The signature of the license file lic.txt cannot be verified.</p>\n" + "plain line\n",
				new String(Files.readAllBytes(new File(out).toPath()), StandardCharsets.UTF_8)
						.replace(System.lineSeparator(), "\n"));
	}

	@Test(expected = RuntimeException.class)
	public void aReferenceWithoutBundleNameFails() throws Exception {
		File template = tmp.newFile("Bad.vm");
		Files.write(template.toPath(), "$$NoBundle$$\n".getBytes(StandardCharsets.UTF_8));
		// "$$NoBundle$$" has no dot separating a bundle from a key, so translateFile must end in a
		// RuntimeException. This two-argument form is given the output folder directly.
		new LocalizationEngine("$$", "$$").translateFile(template.getPath(), tmp.newFolder("out").getPath());
	}
}
