/*
 * Starts a separate java process from the same java.home and class path, with UTF-8 encoding and
 * an English US locale. It waits up to 60 seconds and returns the exit code and the captured
 * stdout and stderr. Output goes to temporary files in the working directory instead of pipes, so
 * a child that writes a lot cannot stall while the parent only waits. runWithPrivateEtc puts an
 * unshare and sh prefix in front of the same command list that run then completes.
 */
package com.talranix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;

/**
 * Runs a main class in a new JVM on the test class path, the way a user starts a program, with
 * its own working directory and environment variables.
 */
public class ChildJvm {

	/**
	 * Set once by the private run, after the child has ended.
	 */
	public int exitCode;
	public String out;
	public String err;

	/**
	 * @param dir working directory
	 * @param env variables added to the environment, may be null
	 * @param extraClassPath put in front of the test class path, may be null
	 */
	public static ChildJvm run(File dir, Map<String, String> env, String extraClassPath, String mainClass, String... args)
			throws Exception {
		return run(new ArrayList<>(), dir, env, extraClassPath, mainClass, args);
	}

	/**
	 * Runs the main class where /etc is a private overlay of the real one: what the program writes
	 * to /etc lands in etcWrites (kept between runs), the real /etc is not touched. Needs Linux,
	 * root and unshare; the calling test is skipped where that is not possible.
	 */
	public static ChildJvm runWithPrivateEtc(File etcWrites, File dir, Map<String, String> env, String extraClassPath,
			String mainClass, String... args) throws Exception {
		// The test is skipped when unshare cannot be executed, or when the uid file already exists
		// in the real /etc.
		Assume.assumeTrue(new File("/usr/bin/unshare").canExecute() && !new File("/etc/talranix.uid").exists());
		File upper = new File(etcWrites, "upper");
		File work = new File(etcWrites, "work");
		upper.mkdirs();
		work.mkdirs();
		// In the sh -c script, "sh" becomes $0, and $1 and $2 are the upper and work folders. The
		// script mounts an overlay on /etc inside the new mount namespace and exits with 99 if the
		// mount fails. It then shifts the two folders off and execs the java command that run
		// appends.
		List<String> prefix = new ArrayList<>(List.of("/usr/bin/unshare", "-m", "sh", "-c",
				"mount -t overlay overlay -o lowerdir=/etc,upperdir=\"$1\",workdir=\"$2\" /etc || exit 99; shift 2; exec \"$@\"",
				"sh", upper.getPath(), work.getPath()));
		ChildJvm r = run(prefix, dir, env, extraClassPath, mainClass, args);
		// Exit code 99, or stderr starting with unshare's own error, means no private /etc could
		// be made. In that case the test is skipped rather than failed, with stderr in the
		// message.
		Assume.assumeTrue("no private /etc here: " + r.err, r.exitCode != 99 && !r.err.startsWith("unshare:"));
		return r;
	}

	/**
	 * cmd may already hold a prefix, and the java command line is appended after it.
	 */
	private static ChildJvm run(List<String> cmd, File dir, Map<String, String> env, String extraClassPath,
			String mainClass, String... args) throws Exception {
		String cp = System.getProperty("java.class.path");
		if (extraClassPath != null) {
			// The extra entries go first on the class path, so their classes and resources are
			// found before those of the test class path.
			cp = extraClassPath + File.pathSeparator + cp;
		}
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		// Fixed encoding and locale, so the child's output can be compared with the English texts
		// the tests expect.
		cmd.add("-Dfile.encoding=UTF-8");
		cmd.add("-Duser.language=en");
		cmd.add("-Duser.country=US");
		cmd.add("-cp");
		cmd.add(cp);
		cmd.add(mainClass);
		for (String a : args) {
			cmd.add(a);
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
		if (env != null) {
			pb.environment().putAll(env);
		}
		File outFile = File.createTempFile("child", ".out", dir);
		File errFile = File.createTempFile("child", ".err", dir);
		pb.redirectOutput(outFile).redirectError(errFile);
		Process p = pb.start();
		// After 60 seconds the child is killed and the test fails. In that case the temporary
		// files are not deleted.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("child JVM did not end: " + mainClass);
		}
		ChildJvm r = new ChildJvm();
		r.exitCode = p.exitValue();
		r.out = read(outFile);
		r.err = read(errFile);
		outFile.delete();
		errFile.delete();
		return r;
	}

	/**
	 * Reads the whole file and decodes it as UTF-8, the encoding the child was started with.
	 */
	private static String read(File f) throws Exception {
		try (InputStream in = new java.io.FileInputStream(f)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			in.transferTo(b);
			return new String(b.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
