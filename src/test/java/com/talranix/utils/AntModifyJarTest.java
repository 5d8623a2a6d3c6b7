/*
 * Checks AntModifyJar.main, given three arguments: folders joined by ";", space-separated
 * name:value manifest attributes, and an exclusions file. The given attributes must be written
 * into every jar and war under those folders, while existing attributes and entries are kept. An
 * archive listed in the exclusions file is left unchanged, and an archive that has no manifest
 * gets one.
 */
package com.talranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AntModifyJarTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheAttributesIntoEveryJarButTheExcludedOnes() throws Exception {
		File dir1 = tmp.newFolder("dist1");
		// The nested dist2/lib folder shows two things. Archives in subfolders are found, and the
		// exclusion line "lib/skip.jar" is a path relative to the listed folder dist2.
		File dir2 = tmp.newFolder("dist2", "lib");
		File a = jar(new File(dir1, "a.jar"));
		File b = jar(new File(dir2, "b.war"));
		File skipped = jar(new File(dir2, "skip.jar"));
		File exclusions = tmp.newFile("exclusions.properties");
		Files.write(exclusions.toPath(), "# jars left as they are\nlib/skip.jar\n".getBytes());

		AntModifyJar.main(new String[] { dir1.getPath() + ";" + new File(tmp.getRoot(), "dist2").getPath(),
				"ManagementServer-Version:5.1.0.179 Built-By:ci", exclusions.getPath() });

		// Besides the new attributes, the old Implementation-Title and the content of x/y.txt must
		// come through the rewrite unchanged.
		for (File f : new File[] { a, b }) {
			try (JarFile j = new JarFile(f)) {
				Attributes main = j.getManifest().getMainAttributes();
				assertEquals("5.1.0.179", main.getValue("ManagementServer-Version"));
				assertEquals("ci", main.getValue("Built-By"));
				assertEquals("old", main.getValue("Implementation-Title"));
				assertEquals("hello", new String(j.getInputStream(j.getEntry("x/y.txt")).readAllBytes()));
			}
		}
		try (JarFile j = new JarFile(skipped)) {
			assertNull(j.getManifest().getMainAttributes().getValue("ManagementServer-Version"));
		}
	}

	@Test
	public void anArchiveWithoutAManifestGetsTheAttributes() throws Exception {
		File dir = tmp.newFolder("plain");
		File plain = new File(dir, "plain.jar");
		// An archive with no entries and no manifest at all.
		new JarOutputStream(new FileOutputStream(plain)).close();

		// An empty exclusions file excludes nothing.
		AntModifyJar.main(new String[] { dir.getPath(), "Built-By:ci", tmp.newFile("none.properties").getPath() });

		try (JarFile j = new JarFile(plain)) {
			assertEquals("ci", j.getManifest().getMainAttributes().getValue("Built-By"));
		}
	}

	/**
	 * Writes an archive with a manifest holding Implementation-Title "old" and one entry x/y.txt
	 * holding "hello". The tests check that both survive the rewrite.
	 */
	private static File jar(File f) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		m.getMainAttributes().putValue("Implementation-Title", "old");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m)) {
			out.putNextEntry(new JarEntry("x/y.txt"));
			out.write("hello".getBytes());
			out.closeEntry();
		}
		return f;
	}
}
