/*
 * Checks that the doc creator's main copies a help tree into a subfolder named by the locale
 * argument. Each HTML page gets its lang set to the locale, its charset set to UTF-8, and a marker
 * line inserted right after the body tag. Binary files are copied byte for byte, and the same
 * marker goes into Velocity templates in a templates folder that sits two levels above the help
 * folder. The test builds exactly that layout, because main finds the templates relative to the
 * help path it is given.
 */
package com.talranix.localization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalizationFakeDocCreatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheHelpTreeAndTemplatesUnderTheLocale() throws Exception {
		File server = tmp.newFolder("server", "talranix");
		File help = new File(server, "webapp/talranix/help");
		new File(help, "guis").mkdirs();
		// The page is written as US-ASCII and read back as UTF-8. Its "en" lang and ISO-8859-1
		// charset are what must be rewritten.
		String page = "<html lang=\"en\">\n<meta charset=\"ISO-8859-1\">\n<body class=\"x\">\nText\n</body></html>\n";
		write(new File(help, "index.htm"), page);
		write(new File(help, "guis/page.htm"), page);
		// The byte 200 lies above the ASCII range, so any text decoding on the way would alter it.
		// The byte comparison shows the gif is copied raw.
		byte[] image = { 1, 2, (byte) 200 };
		Files.write(new File(help, "guis/logo.gif").toPath(), image);
		File templates = new File(server, "templates/out");
		templates.mkdirs();
		for (String vm : new String[] { "Documentation_Center.vm", "copyright.vm", "featurelist.vm" }) {
			write(new File(templates, vm), "<body>\n$content\n");
		}

		// The help path is given with a trailing "/", and "zh" decides both the subfolder name and
		// the lang value in the output.
		LocalizationFakeDocCreator.main(new String[] { help.getPath() + "/", "zh", "unused" });

		// The marker line is inserted after the body tag and before the original content. The
		// other lines keep their order.
		List<String> expected = Arrays.asList("<html lang=\"zh\">", "<meta charset=\"UTF-8\">", "<body class=\"x\">",
				"中文信息", "Text", "</body></html>");
		assertEquals(expected, read(new File(help, "zh/index.htm")));
		assertEquals(expected, read(new File(help, "zh/guis/page.htm")));
		assertArrayEquals(image, Files.readAllBytes(new File(help, "zh/guis/logo.gif").toPath()));
		// Templates get the marker after their body line too, and "$content" is kept unchanged.
		assertEquals(Arrays.asList("<body>", "中文信息", "$content"), read(new File(templates, "zh/copyright.vm")));
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.US_ASCII));
	}

	private static List<String> read(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}
}
