/*
 * Checks that setDirPermission gives a folder rwxrwxrwx even when its path contains a space, using
 * the Environment that EnvironmentFactory returns on non-Windows systems.
 */
package com.talranix.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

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
		// The folder starts owner-only, so the full permission string can come only from
		// setDirPermission.
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));

		EnvironmentFactory.getEnvironment().setDirPermission(dir.getPath());

		assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())));
	}
}
