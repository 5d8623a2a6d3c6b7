/*
 * Builds small jars in a temporary folder with the jar helper and runs JarOrganizer.main with an
 * output folder, the development jar first and the other jars after it. It then reads back the
 * copies. A copy must keep its manifest and its non-class entries. It must lose every class the
 * development jar has, along with the inner classes of those classes. The development jar itself
 * is not copied.
 */
package com.talranix.wbemext.apps.jarOrganizer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarOrganizerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainCopiesTheOtherJarsWithoutTheClassesOfTheDevelopmentJar() throws Exception {
		File dev = jar("dev.jar", "a/B.class", "a/B$C.class");
		File other = jar("other.jar", "a/", "a/B.class", "a/B$D.class", "a/E.class", "a/E$1.class", "a/B.txt");
		File out = tmp.newFolder("out");

		JarOrganizer.main(new String[] { "-v", "-o", out.getPath(), dev.getPath(), other.getPath() });

		try (JarFile j = new JarFile(new File(out, "other.jar"))) {
			List<String> names = new ArrayList<>();
			for (JarEntry e : Collections.list(j.entries())) {
				names.add(e.getName());
			}
			// a/B$D.class is dropped although dev.jar lacks it, because its outer class a/B is
			// there. The a/ directory entry is dropped too, and a/B.txt stays since it is not a
			// class.
			assertEquals(List.of("META-INF/MANIFEST.MF", "a/E.class", "a/E$1.class", "a/B.txt"), names);
			assertEquals("other.jar", j.getManifest().getMainAttributes().getValue("Implementation-Title"));
			// The helper writes each entry's name up to its first dot as its data, so "a/E" shows
			// the bytes were copied.
			assertEquals("a/E", new String(j.getInputStream(j.getEntry("a/E.class")).readAllBytes()));
		}
		assertEquals(1, out.list().length);
	}

	@Test
	public void aJarWithoutAManifestIsCopiedWithoutOne() throws Exception {
		File dev = jar("dev.jar", "a/B.class");
		File plain = new File(tmp.getRoot(), "plain.jar");
		// No Manifest is passed, so this jar has no manifest entry, and its one entry is empty.
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(plain))) {
			out.putNextEntry(new JarEntry("a/E.class"));
		}
		File other = jar("other.jar", "a/F.class");
		File out = tmp.newFolder("out");

		JarOrganizer.main(new String[] { "-o", out.getPath(), dev.getPath(), plain.getPath(), other.getPath() });

		try (JarFile j = new JarFile(new File(out, "plain.jar"))) {
			assertEquals(List.of("a/E.class"), Collections.list(j.entries()).stream().map(JarEntry::getName).toList());
		}
		// Two copies, plain.jar and other.jar; dev.jar is not among them.
		assertEquals(2, out.list().length);
	}

	/**
	 * Each file entry holds its name before the first dot, so "a/B$C.class" gets "a/B$C".
	 * Implementation-Title carries the jar name, so a test can tell a copied manifest by it.
	 */
	private File jar(String name, String... entries) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("Implementation-Title", name);
		File f = new File(tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m)) {
			for (String e : entries) {
				out.putNextEntry(new JarEntry(e));
				if (!e.endsWith("/")) {
					out.write(e.substring(0, e.indexOf('.')).getBytes());
				}
				out.closeEntry();
			}
		}
		return f;
	}
}
