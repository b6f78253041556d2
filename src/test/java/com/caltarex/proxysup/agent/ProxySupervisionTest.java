/*
 * Each test starts the agent in its own install folder through AgentProcess, feeds manager event
 * lines (up, update, down, alarm, dbfailure) to its standard input and polls the log, alarm and
 * statistics files it writes for the expected text. Settings are overrides of the folder's conf
 * file, given before start or, in one test, rewritten while the agent runs. The @After method
 * stops the agent even when an assertion fails, so no child outlives its test.
 */
package com.caltarex.proxysup.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.proxysup.AgentProcess;
import com.caltarex.proxysup.alarmservice.DefaultAlarmService;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The agent's jobs, each through the agent started as the README starts it. */
public class ProxySupervisionTest {

	/**
	 * Paths relative to the install folder, which is the agent's working directory.
	 */
	private static final String LOG = "var/log/proxysup/proxysup.log";
	private static final String ALARMS = "var/log/proxysup/alarmlog.log";
	private static final String STATS = "var/log/proxysup/statslog.log";

	private AgentProcess agent;

	@After
	public void end() throws Exception {
		// JUnit builds a new test object per test, so agent stays null when the folder or process
		// could not be created.
		if (agent != null)
			agent.stop();
	}

	@Test
	public void startWritesResourceFileAndLogs() throws Exception {
		agent = new AgentProcess().start();
		agent.waitFor(LOG, "ProxySupervision starting");
		assertTrue(agent.waitFor("resource/proxysup.properties", "proxysup.instancename=proxysup")
			.contains("proxysup.watchedmibs=Wap Agent"));
		agent.waitFor("stderr", "licence D310 refused");
	}

	@Test
	public void missingArgumentExitsWithStatusOne() throws Exception {
		// The last of the seven usual arguments is left out; the agent is expected to end with
		// status 1 and an ArrayIndexOutOfBoundsException on stderr.
		agent = new AgentProcess().start(AgentProcess.AGENT, "proxysup", "proxysup", "1", "localhost", "1", "localhost");
		assertEquals(1, agent.waitForExit());
		assertTrue(agent.read("stderr").contains("ArrayIndexOutOfBoundsException"));
	}

	@Test
	public void alarmsGoToPersistentLogAndTable95() throws Exception {
		agent = new AgentProcess().start();
		// Two alarms share host, instance, severity and code 7; the third differs only in code.
		agent.send("alarm;host1;Wap Agent;wap1;3;7;disk full", "alarm;host1;Wap Agent;wap1;3;7;disk still full",
			"alarm;host1;Wap Agent;wap1;3;8;other");
		// Every alarm gets its own log line, merged or not, so three lines are awaited.
		String log = agent.waitFor(ALARMS, ";host1;Wap Agent;wap1;3;", 3);
		assertTrue(log.contains(";3;7;disk still full"));

		// The test JVM opens the agent's fast cache in the install folder and reads the stored
		// alarms directly.
		System.setProperty("fastcache.dir", new File(agent.dir, "var/fastcache").getPath());
		System.setProperty("alarm.message.implementation", "com.caltarex.proxysup.alarmservice.DefaultAlarmMessage");
		Vector alarms = new DefaultAlarmService().getAllAlarms(0);
		assertEquals(2, alarms.size());
		for (Object o : alarms) {
			AlarmMessage alarm = (AlarmMessage) o;
			// Code 7's two arrivals merge into one stored alarm with two repetitions; code 8 has
			// one.
			assertEquals(alarm.getAlarmCode() == 7 ? 2 : 1, alarm.getRepetitionCount());
		}
	}

	@Test
	public void persistentCustomFormatReversesTheLine() throws Exception {
		agent = new AgentProcess("proxysup.almsrv.perscustomlogfmt",
			"com.caltarex.proxysup.alarmservice.SampleCustomLogger").start();
		agent.send("alarm;host1;Wap Agent;wap1;3;7;disk full");
		// The custom logger reverses the whole line, so "disk full" appears as "lluf ksid" and the
		// word REPEAT never appears forwards.
		assertFalse(agent.waitFor(ALARMS, "lluf ksid").contains("REPEAT"));
	}

	@Test
	public void applicationEventsOfWatchedApplications() throws Exception {
		agent = new AgentProcess("stats.service.frequency", "1").start();
		// Other is not among the watched applications, so its instance must not reach the
		// statistics.
		agent.send("up;host1;Wap Agent;wap1;1.0;5", "up;host1;Other;x1;1.0;5");
		agent.waitFor(STATS, ";Wap Agent;wap1;1.0;5");
		// Once statistics list wap1, no up alarm is logged yet; after a second up and then a down,
		// exactly one up alarm is expected.
		assertFalse(agent.read(ALARMS).contains("Application went up"));
		agent.send("up;host1;Wap Agent;wap1;1.0;5", "down;host1;Wap Agent;wap1");
		agent.waitFor(ALARMS, ";host1;Wap Agent;wap1;2;21;Application went down");
		String alarms = agent.read(ALARMS);
		assertEquals(1, AgentProcess.count(alarms, ";host1;Wap Agent;wap1;0;19;Application went up"));
		assertFalse(agent.read(STATS).contains("Other"));
	}

	@Test
	public void statisticsEveryPeriod() throws Exception {
		agent = new AgentProcess("stats.service.frequency", "2").start();
		agent.send("up;host1;Wap Agent;wap1;1.0;5;6", "up;host1;Wap Agent;wap2;2.0;1", "update;host1;Wap Agent;wap1;1.0;8;9");
		// Waiting for two wap2 lines means at least two statistics periods were written, and the
		// test expects wap1 in them with 8;9, never 5;6.
		agent.waitFor(STATS, ";Wap Agent;wap2;2.0;1", 2);
		String stats = agent.read(STATS);
		assertTrue(stats.contains(";Wap Agent;wap1;1.0;8;9"));
		assertFalse(stats.contains(";Wap Agent;wap1;1.0;5;6"));
	}

	@Test
	public void settingsChangedWhileRunning() throws Exception {
		// Statistics start switched off with only Other watched.
		agent = new AgentProcess("stats.service.frequency", "0", "proxysup.watchedmibs", "Other").start();
		agent.send("up;host1;Other;o1;1.0;3", "up;host1;Wap Agent;wap1;1.0;5");
		agent.waitFor(LOG, "Adding o1");
		// The conf file is rewritten while the agent runs; the new index class showing up in the
		// resource file shows the change was read.
		agent.settings("stats.service.frequency", "2", "proxysup.watchedmibs", "Other,Wap Agent",
			"proxysup.almsrv.indexes", "com.caltarex.proxysup.alarmservice.indexes.SeverityAlarmIndex");
		agent.waitFor("resource/proxysup.properties", "indexes=com.caltarex.proxysup.alarmservice.indexes.SeverityAlarmIndex\n");
		// the same change notice also applies the watched applications
		Thread.sleep(300);
		agent.send("update;host1;Wap Agent;wap1;1.0;6");
		String stats = agent.waitFor(STATS, ";Wap Agent;wap1;1.0;6");
		// Other was left running with its instance
		assertTrue(stats.contains(";Other;o1;1.0;3"));
	}

	@Test
	public void stopRemovesResourceFileAndKeepsLogs() throws Exception {
		agent = new AgentProcess().start();
		agent.waitFor("resource/proxysup.properties", "proxysup.instancename");
		agent.send("alarm;host1;Wap Agent;wap1;3;7;disk full");
		agent.waitFor(ALARMS, "disk full");
		agent.stop();
		assertFalse(new File(agent.dir, "resource/proxysup.properties").exists());
		assertTrue(agent.read(ALARMS).contains("disk full"));
	}

	@Test
	public void databaseFailurePausesUntilTheNextEvent() throws Exception {
		agent = new AgentProcess("stats.service.frequency", "1").start();
		agent.send("up;host1;Wap Agent;wap1;1.0;5");
		agent.waitFor(STATS, "wap1");
		agent.send("dbfailure");
		agent.waitFor(LOG, "Database failure reported by manager");
		Thread.sleep(1500);
		// With a one-second period, the count of wap1 lines staying the same over two seconds
		// shows statistics stopped after the failure notice.
		int paused = AgentProcess.count(agent.read(STATS), "wap1");
		Thread.sleep(2000);
		assertEquals(paused, AgentProcess.count(agent.read(STATS), "wap1"));
		// The next event brings the agent back, and statistics resume with the new counters.
		agent.send("update;host1;Wap Agent;wap1;1.0;7");
		agent.waitFor(LOG, "Manager reconnected");
		agent.waitFor(STATS, "wap1;1.0;7");
	}
}
