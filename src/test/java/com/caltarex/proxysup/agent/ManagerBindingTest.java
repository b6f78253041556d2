/*
 * Drives the shared ManagerBinding in this JVM by putting events on System.in and capturing
 * System.out, runs its main in a child JVM through AgentProcess for the manual check, and calls
 * StatsService on a temporary tracer folder. The singleton and the System streams are shared by
 * all tests here, so each replacement is undone in a finally block.
 */
package com.caltarex.proxysup.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.mgmt.bos.AppState;
import com.caltarex.proxysup.AgentProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

/** ManagerBinding's commands and manual check, and the statistics it hands to StatsService. */
public class ManagerBindingTest {

	@Test
	public void doActionSendsCommandsToTrackedInstancesOnly() throws Exception {
		ManagerBinding mbind = ManagerBinding.getInstance();
		mbind.startMonitoring("Wap Agent");
		// The event is on System.in before start, and the loop then waits up to five seconds for
		// wap1 to be tracked.
		System.setIn(new ByteArrayInputStream("up;host1;Wap Agent;wap1;1.0;5\n".getBytes()));
		mbind.start();
		for (int i = 0; i < 50 && mbind.getInstances("Wap Agent").isEmpty(); i++)
			Thread.sleep(100);
		mbind.startMonitoring("Wap Agent"); // already monitored: wap1 stays tracked
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Autoflush keeps every printed line in the buffer; the finally block restores the real
		// stream even if doAction throws.
		System.setOut(new PrintStream(out, true));
		try {
			mbind.doAction("Wap Agent", "wap1", 3);
			mbind.doAction("Wap Agent", "", 3);
			mbind.doAction("Other", "x1", 3);
			mbind.doAction("Wap Agent", "wap9", 3);
		} finally {
			System.setOut(stdout);
		}
		// One line per call in order: the tracked instance, the empty instance name, the
		// unmonitored application, then the unknown instance.
		assertEquals("manager: command 3 sent to instance wap1\nInvalid parameters\napp not monitored\n"
			+ "Invalid managed instance\n", out.toString());
		mbind.stop();
	}

	@Test
	public void stopBeforeStartClearsTheWatchedApplications() throws Exception {
		// Clearing the static field makes getInstance build a fresh object, and the shared one is
		// put back afterwards so other tests keep their state.
		java.lang.reflect.Field singleton = ManagerBinding.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		Object shared = singleton.get(null);
		singleton.set(null, null);
		try {
			ManagerBinding mbind = ManagerBinding.getInstance();
			mbind.startMonitoring("Wap Agent");
			mbind.stop();
			assertNull(mbind.getMonitoredApplicationNames());
		} finally {
			singleton.set(null, shared);
		}
	}

	@Test
	public void manualCheckPrintsInstancesAndCounters() throws Exception {
		AgentProcess check = new AgentProcess().start("com.caltarex.proxysup.agent.ManagerBinding");
		try {
			check.send("up;host1;Wap Agent;wap1;1.0;5;6");
			// Waits for the listing of wap1 with both counters, then checks the output opens with
			// the singleton line.
			assertTrue(check.waitFor("stdout", "0 ...  gives \n\twap1, 5, 6\n").startsWith("Singleton object: ok\n"));
		} finally {
			check.stop();
		}
	}

	@Test
	public void writeStatsSkipsAnInstanceWithNoEntry() throws Exception {
		File dir = java.nio.file.Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "stats").toFile();
		java.nio.file.Files.write(new File(dir, "stats.properties").toPath(), ("tracer.logDir=" + dir).getBytes());
		// Config reads stats.properties from config.dir, whose tracer.logDir sends agent.log and
		// statslog.log into this folder.
		System.setProperty("config.dir", dir.getPath());
		Config config = new Config("stats.properties");
		TracerManager.init(config, "agent");
		// Overriding get lets "gone" appear among the keys while reading it yields null.
		Hashtable instances = new Hashtable() {
			public synchronized Object get(Object key) {
				// removed by the manager between the listing and the read
				return key.equals("gone") ? null : super.get(key);
			}
		};
		instances.put("wap1", new ManagedDbInstance(new AppState("h", "Wap Agent", "wap1", "1.0", new int[] { 5, 6 }),
			new int[] { 5, 6 }));
		instances.put("gone", new ManagedDbInstance());
		Hashtable apps = new Hashtable();
		apps.put("Wap Agent", instances);
		assertTrue(new StatsService(config).writeStats(apps));
		String stats = new String(java.nio.file.Files.readAllBytes(new File(dir, "agent/statslog.log").toPath()));
		// Only wap1 reaches the statistics log, one line; the skipped entry is noted in agent.log
		// instead.
		assertEquals(1, AgentProcess.count(stats, "\n"));
		assertTrue(stats.contains(";Wap Agent;wap1;1.0;5;6"));
		assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "agent/agent.log").toPath()))
			.contains("no value for instance"));
	}
}
