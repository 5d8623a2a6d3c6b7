package com.talranix.cxws.main;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The server started the way the README says, as com.talranix.cxws.main.Main in its own JVM on
 * the test class path, with the Linux settings and free loopback ports.
 */
public class ServerProcess {

	public final File dir;
	public final int httpPort = freePort();
	private final List<String> command = new ArrayList<String>();
	private final StringBuffer output = new StringBuffer();
	private Process process;

	public ServerProcess(File dir) {
		this.dir = dir;
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("-Dlog4j.properties=" + new File("conf/cxlog4j.properties").getAbsolutePath());
		command.add("-Dcxws.properties=" + new File("conf/cxws.properties").getAbsolutePath());
		command.add("-Djava.library.path=" + new File(System.getProperty("java.library.path", "target/native")).getAbsolutePath());
		command.add("-Dcxws.http.port=" + httpPort);
		command.add("-Dcxws.repository.root=" + new File(dir, "repository").getAbsolutePath());
	}

	private static final List<Integer> givenPorts = new ArrayList<Integer>();

	/** A free port not given before in this JVM (two in a row may otherwise be the same). */
	public static synchronized int freePort() {
		while (true) {
			try (ServerSocket s = new ServerSocket(0)) {
				if (!givenPorts.contains(s.getLocalPort())) {
					givenPorts.add(s.getLocalPort());
					return s.getLocalPort();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Adds a JVM option such as -Dname=value; call before start. */
	public ServerProcess jvm(String option) {
		command.add(option);
		return this;
	}

	/** Starts Main with these arguments and waits until its output shows the marker. */
	public ServerProcess start(String marker, String... args) throws Exception {
		command.add("com.talranix.cxws.main.Main");
		for (int i = 0; i < args.length; i++) {
			command.add(args[i]);
		}
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		Thread reader = new Thread("ServerProcess output") {
			public void run() {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					String line;
					while ((line = r.readLine()) != null) {
						synchronized (output) {
							output.append(line).append('\n');
							output.notifyAll();
						}
					}
				} catch (IOException e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		if (marker != null) {
			waitFor(marker);
		}
		return this;
	}

	/** Waits up to a minute for the text to appear in the server's output. */
	public void waitFor(String text) throws InterruptedException {
		waitFor(text, 1);
	}

	/** Waits up to a minute for the text to appear that many times in the server's output. */
	public void waitFor(String text, int times) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		synchronized (output) {
			while (output.toString().split(Pattern.quote(text), -1).length <= times) {
				long left = end - System.currentTimeMillis();
				if (left <= 0 || !process.isAlive()) {
					throw new AssertionError("server did not print \"" + text + "\" " + times + " times:\n" + output);
				}
				output.wait(Math.min(left, 200));
			}
		}
	}

	public OutputStream stdin() {
		return process.getOutputStream();
	}

	public String output() {
		synchronized (output) {
			return output.toString();
		}
	}

	/** Waits for the process to end by itself and returns its exit code. */
	public int waitForExit() throws InterruptedException {
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			throw new AssertionError("server did not end:\n" + output());
		}
		return process.exitValue();
	}

	public void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
			}
		}
	}
}
