/*
 * Runs the properties creator in a separate JVM over a resource folder and checks the
 * pseudo-localized bundle it writes beside each base bundle, including bundles in subfolders. Text
 * values get accented vowels and are framed by a leading and a trailing marker chosen by the
 * language. Numbers and WindowSize values stay as they are, and bundles that already carry a
 * locale suffix are skipped. The child JVM also leaves locale.xml and currency.xml in its working
 * directory.
 */
package com.talranix.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talranix.utils.ChildJvm;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizationFakePropertiesCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesPseudoLocalizedBundlesForEveryBaseBundle() throws Exception {
		File res = tmp.newFolder("res");
		File sub = new File(res, "sub");
		sub.mkdir();
		Files.write(new File(res, "Web.properties").toPath(), "save=Save\ncount=42\nperl=\"Line\\\\n\" . $more\n".getBytes());
		Files.write(new File(res, "Web_fr.properties").toPath(), "save=Enregistrer\n".getBytes());
		Files.write(new File(sub, "Help.properties").toPath(), "title=Open $name\n".getBytes());
		Files.write(new File(res, "WindowSize.properties").toPath(), "width=640\n".getBytes());
		File work = tmp.newFolder("work");

		// The creator runs in its own JVM with "work" as its working directory. Its exit code,
		// stdout and stderr are captured in r.
		ChildJvm r = ChildJvm.run(work, null, null, LocalizationFakePropertiesCreator.class.getName(), res.getPath());

		// Stderr serves as the failure message, so a crash in the child shows its trace.
		assertEquals(r.err, 0, r.exitCode);
		assertTrue(r.out, r.out.trim().endsWith("Succeed!"));
		Properties web = load(new File(res, "Web_zh_CN.properties"));
		// With no language or country given, the output is named Web_zh_CN. "Save" gets accented
		// vowels between the two markers.
		assertEquals("智Sävë能", web.getProperty("save"));
		assertEquals("42", web.getProperty("count"));
		// The file holds a quoted string with an escaped backslash-n, followed by a $reference. It
		// keeps its quotes, escape and reference, its inner text stays unaccented, and the first
		// marker sits just inside the opening quote.
		assertEquals("\"智Line\\n\" . $more能", web.getProperty("perl"));
		assertEquals("智Öpën $name能", load(new File(sub, "Help_zh_CN.properties")).getProperty("title"));
		// WindowSize bundles keep their values, just as the numeric "42" above stays as it is.
		assertEquals("640", load(new File(res, "WindowSize_zh_CN.properties")).getProperty("width"));
		// Web_fr is itself a localized bundle, so nothing is derived from it.
		assertFalse(new File(res, "Web_fr_zh_CN.properties").exists());
		assertTrue(new File(work, "locale.xml").isFile());
		assertTrue(new File(work, "currency.xml").isFile());
	}

	@Test
	public void languageAndCountryPickTheirMarkers() throws Exception {
		File res = tmp.newFolder("res");
		File bundle = new File(res, "Web.properties");
		Files.write(bundle.toPath(), "save=Save\n".getBytes());

		// A single bundle file can be given in place of a folder. "ja" and "JP" set both the
		// output suffix Web_ja_JP and the pair of markers.
		ChildJvm r = ChildJvm.run(tmp.newFolder("work"), null, null, LocalizationFakePropertiesCreator.class.getName(),
				bundle.getPath(), "ja", "JP");

		assertEquals(r.err, 0, r.exitCode);
		assertEquals("あSävëぜ", load(new File(res, "Web_ja_JP.properties")).getProperty("save"));
	}

	/**
	 * Properties.load(InputStream) reads ISO-8859-1, so the non-Latin markers compared above must
	 * be stored as unicode escapes in the written files.
	 */
	private static Properties load(File f) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.load(in);
		}
		return p;
	}
}
