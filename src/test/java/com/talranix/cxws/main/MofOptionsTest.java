/*
 * Drives Main's one-shot MOF jobs through ServerProcess. The first test writes a MOF file that
 * includes the default schema, declares one unused class and one kept class, binds a provider to
 * the kept class and adds an instance of it. It then distills root/cimv2, loads the distilled file
 * to print the bindings, and reloads the original file over the repository that is already stored.
 * The second test feeds two queries on standard input and checks the rows that are printed.
 */
package com.talranix.cxws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The one-shot MOF jobs: MOF files on the command line (-where, -moftrace, -reloading), -distill
 * with -nodescr and the purge, -bindings on the distilled file, and -query.
 */
public class MofOptionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs Main to its end and returns its output; these jobs start no HTTP, so Main ends with 255. */
	private String run(File dir, String... args) throws Exception {
		// A null marker means no waiting for startup: the job runs to its end and the exit code is
		// checked together with the full output.
		server = new ServerProcess(dir).start(null, args);
		assertEquals(server.output(), 255, server.waitForExit());
		return server.output();
	}

	@Test
	public void distilledNamespaceReloadsWithItsBindingsAndReloadingKeepsStoredInstances() throws Exception {
		File dir = tmp.getRoot();
		File mof = new File(dir, "extra.mof");
		// The include points to the schema by its URL on the test class path, so the process can
		// read it whatever its working directory.
		Files.write(mof.toPath(), ("#pragma include(\"" + getClass().getResource("/mof/cxws/cxws-generic.mof") + "\")\n"
				+ "#pragma namespace(\"root/cimv2\")\n"
				+ "[Description(\"Nothing uses this class\")]\n"
				+ "class MofOptionsTest_Unused { string Name; };\n"
				+ "[Description(\"Kept in the repository\")]\n"
				+ "class MofOptionsTest_Setting { [Key] string Name; string Value; };\n"
				+ "#pragma namespace(\"root/reflection\")\n"
				+ "instance of Cxws_Provider { JavaName = \"com.talranix.cxws.providers.repository.ObfuscatingRepositoryProvider\";"
				+ " NamespaceName = \"root/cimv2\"; ClassName = \"MofOptionsTest_Setting\"; };\n"
				+ "#pragma namespace(\"root/cimv2\")\n"
				+ "instance of MofOptionsTest_Setting { Name = \"color\"; Value = \"blue\"; };\n").getBytes(StandardCharsets.UTF_8));

		// -where records source positions, -nodescr drops Description qualifiers, and -distill
		// writes root/cimv2 to out.mof, purging MofOptionsTest_Unused because nothing uses it.
		String out = run(dir, "-where", "-moftrace", "extra.mof", "-nodescr", "-distill", "root/cimv2", "out.mof");
		assertTrue(out, out.contains("class MofOptionsTest_Setting"));
		assertTrue(out, out.contains("root/cimv2:MofOptionsTest_Unused purged."));
		assertTrue(out, out.contains("Class purge complete; 1 classes purged."));
		String distilled = new String(Files.readAllBytes(new File(dir, "out.mof").toPath()), StandardCharsets.UTF_8);
		assertTrue(distilled, distilled.contains("MofWhere(\"" + mof.toURI().toURL() + ":6\")]\nclass MofOptionsTest_Setting"));
		assertFalse(distilled, distilled.contains("MofOptionsTest_Unused") || distilled.contains("Description("));

		// The relative name works because the process runs in dir.
		out = run(dir, "out.mof", "-bindings", "Repository");
		assertTrue(out, out.contains("// ************* " + new File(dir, "out.mof").toURI().toURL() + " *******"));
		// The binding is printed as a Cxws_ClassToProvider instance that pairs the Cxws_Provider
		// path with the Cxws_Class path of the kept class.
		assertTrue(out, out.contains("instance of Cxws_ClassToProvider\n{\n    Antecedent = \"root/reflection:Cxws_Provider.JavaName="
				+ "\\\"com.talranix.cxws.providers.repository.ObfuscatingRepositoryProvider\\\"\";\n"
				+ "    Dependent = \"root/reflection:Cxws_Class.NamespaceName=\\\"root/cimv2\\\",Name=\\\"MofOptionsTest_Setting\\\"\";"));

		// The first run stored the instance; loading the MOF again needs -reloading.
		out = run(dir, "-reloading", "extra.mof", "-bindings", "Repository");
		assertFalse(out, out.contains("already has an instance"));
		assertTrue(out, out.contains("Name=\\\"MofOptionsTest_Setting\\\""));
	}

	@Test
	public void queriesFromStandardInputPrintTheirRows() throws Exception {
		// -noport starts no listener; the test waits for the prompt before it writes any queries.
		server = new ServerProcess(tmp.getRoot()).start("Query (end with blank line):", "-noport", "-query", "root/reflection");
		// Closing the stream ends the input, and that is what ends the second query.
		try (OutputStream in = server.stdin()) {
			// The second query ends at the end of input, with no blank line after it.
			in.write(("SELECT Name FROM Cxws_Class\nWHERE NamespaceName = \"interop\"\n\n"
				+ "SELECT Name FROM Cxws_Class WHERE Name = \"CIM_Namespace\"").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(server.output(), 255, server.waitForExit());
		String out = server.output();
		// The first query returns the classes in interop, and CIM_ManagedElement comes first.
		assertTrue(out, out.contains("Query execution begins\nResult:\n    CIM_ManagedElement\n"));
		assertTrue(out, out.contains("Result:\n    CIM_IndicationSubscription\n"));
		// The first query's text has a line ending in Cxws_Class, and that line must not show up
		// in the output.
		assertFalse(out, out.contains("Cxws_Class\n"));
		// With limit -1, split returns one more piece than there are matches, so 2 means both
		// queries ran to completion.
		assertEquals(out, 2, out.split("Query execution complete.", -1).length - 1);
	}
}
