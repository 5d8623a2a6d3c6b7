/*
 * Checks two Unix behaviours and is skipped on Windows: setDirPermission on a path containing a
 * space, and runSysCommandAndGetOutput on a command whose error output is larger than a pipe
 * holds.
 */
package com.talranix.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixEnvironmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void setDirPermissionOpensAFolderWithASpaceInItsName() throws Exception {
		Assume.assumeFalse(Environment.isWindows());
		File dir = tmp.newFolder("a b");
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));

		EnvironmentFactory.getEnvironment().setDirPermission(dir.getPath());

		// The folder starts at rwx------ and must end open to everyone.
		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
	}

	@Test(timeout = 30000)
	public void commandOutputIsReadWhenItsErrorOutputFillsThePipe() throws Exception {
		Assume.assumeFalse(Environment.isWindows());
		File script = tmp.newFile("noisy.sh");
		// 200000 e characters folded at 100 make 2000 lines on stderr, followed by out on stdout.
		// So 2001 lines are expected with out first, and the 30 s timeout turns a blocked pipe
		// into a failure.
		Files.write(script.toPath(), "head -c 200000 /dev/zero | tr '\\0' e | fold -w 100 >&2\necho out\n".getBytes());

		ArrayList lines = Utilities.runSysCommandAndGetOutput("sh " + script.getPath(), "failed");

		assertEquals(2001, lines.size());
		assertEquals("out", lines.get(0));
	}
}
