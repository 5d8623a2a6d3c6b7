/*
 * Writes the base JReport bundle and a cobranded bundle for vendor Acme to a temporary folder. It
 * runs JReportProbe in a child JVM with that folder and a vendor key, then reads the probe's
 * name=value output back as Properties.
 */
package jet.formula.javaformula;

import static org.junit.Assert.assertEquals;

import com.talranix.utils.ChildJvm;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JReportLocalizationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File bundles;

	@Before
	public void bundles() throws Exception {
		bundles = tmp.newFolder("bundles");
		// The patterns use {0} and {1} placeholders, which are filled from the formula arguments.
		Files.write(new File(bundles, "JReport.properties").toPath(), ("reportTitle=Storage Report\n"
				+ "hostLabel=Host {0}\n" + "pageOf=Page {0} of {1}\n" + "sizeGB={0} GB\n").getBytes());
		// bundle "Acme.cobrand"
		new File(bundles, "Acme").mkdir();
		// Keys in the cobrand bundle carry the JReport. prefix of the bundle they override.
		Files.write(new File(bundles, "Acme/cobrand.properties").toPath(),
				"JReport.reportTitle=Acme Storage Report\n".getBytes());
	}

	@Test
	public void formulaMethodsLocalizeAndFormatForTheReport() throws Exception {
		Properties p = probe("TalraNix");
		assertEquals("Storage Report", p.get("title"));
		assertEquals("Host srv1", p.get("host"));
		assertEquals("Page 2 of 7", p.get("pages"));
		assertEquals("1,234.50 GB", p.get("size"));
		assertEquals("$1,234.50", p.get("cost"));
		// An amount that does not parse, "12 USD", comes out as zero.
		assertEquals("$0.00", p.get("badCost"));
	}

	@Test
	public void aVendorsCobrandedStringWinsOverTheBundle() throws Exception {
		Properties p = probe("Acme");
		assertEquals("Acme Storage Report", p.get("title"));
		// hostLabel is not cobranded, so it falls back to the base bundle.
		assertEquals("Host srv1", p.get("host"));
	}

	private Properties probe(String vendorKey) throws Exception {
		ChildJvm r = ChildJvm.run(tmp.getRoot(), null, bundles.getPath(), JReportProbe.class.getName(), vendorKey);
		// A nonzero exit fails the test with the child's error output as the message.
		assertEquals(r.err, 0, r.exitCode);
		Properties p = new Properties();
		p.load(new StringReader(r.out));
		return p;
	}
}
