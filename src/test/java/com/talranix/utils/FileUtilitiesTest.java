/*
 * Checks FileUtilities from several sides. main copies a file's bytes and keeps its modification
 * time. main prints a usage line and creates nothing when given the wrong number of arguments.
 * copy refuses a missing source or a missing destination folder with FileCopyException messages.
 * moveFile creates the destination folder and leaves the moved file executable.
 */
package com.talranix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainCopiesTheFileAndKeepsItsModificationTime() throws Exception {
		File src = tmp.newFile("src.bin");
		// Each index is cast to a byte, wrapping every 256, so all byte values appear and any
		// change to the bytes during the copy would show.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		Files.write(src.toPath(), data);
		// A fixed time, so the check shows the copy kept the source's time instead of taking the
		// time of copying.
		long time = 1_000_000_000_000L;
		assertTrue(src.setLastModified(time));
		File dst = new File(tmp.getRoot(), "dst.bin");

		FileUtilities.main(new String[] { src.getPath(), dst.getPath() });

		assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
		assertEquals(time, dst.lastModified());
	}

	@Test
	public void mainWithWrongArgumentsPrintsUsageAndCopiesNothing() throws Exception {
		File src = tmp.newFile("src.txt");
		// System.err is swapped to capture the usage text and restored in finally, so later tests
		// print normally even if main throws.
		PrintStream old = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			FileUtilities.main(new String[] { src.getPath() });
		} finally {
			System.setErr(old);
		}
		assertTrue(err.toString().startsWith("Usage: java FileCopy <source file> <destination file>"));
		// Only src.txt may remain in the temporary folder, which shows no destination file was
		// made.
		assertEquals(1, tmp.getRoot().list().length);
	}

	@Test
	public void copyRefusesAMissingSourceOrDestinationFolder() throws Exception {
		File src = tmp.newFile("a.txt");
		try {
			FileUtilities.copy(new File(tmp.getRoot(), "none.txt").getPath(), new File(tmp.getRoot(), "b.txt").getPath());
			throw new AssertionError("no exception");
		} catch (FileCopyException e) {
			assertTrue(e.getMessage().startsWith("FileCopy: no such source file"));
		}
		// noDir does not exist, so the copy must fail before creating anything.
		File dst = new File(tmp.getRoot(), "noDir/b.txt");
		try {
			FileUtilities.copy(src.getPath(), dst.getPath());
			throw new AssertionError("no exception");
		} catch (FileCopyException e) {
			assertTrue(e.getMessage().startsWith("FileCopy: destination directory doesn't exist"));
		}
		assertFalse(dst.exists());
	}

	@Test
	public void moveFileMovesAndMakesTheFileExecutable() throws Exception {
		// Skipped on Windows, where the executable flag is not checked this way.
		org.junit.Assume.assumeFalse(Environment.isWindows());
		File from = tmp.newFile("script.sh");
		Files.write(from.toPath(), "echo hi".getBytes());
		// The bin folder does not exist yet, so moveFile has to create it.
		File to = new File(tmp.getRoot(), "bin/script.sh");

		assertTrue(FileUtilities.moveFile(from, to));

		assertFalse(from.exists());
		assertEquals("echo hi", new String(Files.readAllBytes(to.toPath())));
		assertTrue(to.canExecute());
	}
}
