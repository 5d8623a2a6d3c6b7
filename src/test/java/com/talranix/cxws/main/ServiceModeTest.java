/*
 * Starts the server in service mode with looping thread dumps, waits for two dumps and for the
 * ready and alive files under the temp folder's logs, then runs a second process with -stop. That
 * process must exit with 0, and the files must be gone once it has ended.
 */
package com.talranix.cxws.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Service mode (-DCxwsService=TRUE): the started server writes logs/JavaWrapper.ready and
 * .alive, -stop removes them; -threaddump loop makes repeated thread dumps.
 */
public class ServiceModeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerProcess server;

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void serviceWritesReadyAndAliveFilesThatStopRemoves() throws Exception {
		File logs = tmp.newFolder("logs");
		File ready = new File(logs, "JavaWrapper.ready");
		File alive = new File(logs, "JavaWrapper.alive");
		server = new ServerProcess(tmp.getRoot()).jvm("-DCxwsService=TRUE")
				.start(null, "-http", "-threaddump", "loop", "1");
		// Two dumps show that the loop repeats rather than dumping only once.
		server.waitFor("Full thread dump", 2);
		// Polls every 100 ms, 600 times, so it gives up after about 60 seconds.
		for (int i = 0; i < 600 && !(ready.exists() && alive.exists()); i++) {
			Thread.sleep(100);
		}
		assertTrue(server.output(), ready.exists() && alive.exists());

		// Runs in the same folder, so it finds the same logs folder; unlike the one-shot jobs,
		// -stop is expected to exit with 0.
		ServerProcess stop = new ServerProcess(tmp.getRoot()).jvm("-DCxwsService=TRUE").start(null, "-stop");
		assertEquals(stop.output(), 0, stop.waitForExit());
		assertFalse(ready.exists() || alive.exists());
	}
}
