/*
 * Checks that the SNMP side of the proxy supervision agent sends alarms and application removals
 * as UDP traps to a socket bound to a free loopback port. It also checks that nothing is sent when
 * the licence is refused, SNMP is stopped or disabled, legacy traps are off, or the instance is
 * filtered out. Every test works on the one ManagerBinding instance and configures it again
 * through runningService. The socket is opened before each test and closed after it. receive gives
 * null on timeout, so assertNull(receive(500)) asserts that no trap arrived within half a second.
 */
package com.caltarex.proxysup.snmpservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.licensemgr.interfaces.LicenseMgrEvent;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.reporter.ReportingHandlerParams;
import com.caltarex.proxysup.AgentProcess;
import com.caltarex.proxysup.agent.ManagerBinding;
import com.caltarex.proxysup.agent.ProxySupervision;
import com.caltarex.proxysup.alarmservice.DefaultAlarmService;
import com.caltarex.supervision.mibs.nxProxyPlatformEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Traps behind the licence, received on a loopback UDP socket. */
public class SnmpTrapTest {

	private DatagramSocket socket;
	/**
	 * The binding comes from getInstance, so its service, filter and legacy setting carry over
	 * between tests unless a test sets them again.
	 */
	private ManagerBinding mbind = ManagerBinding.getInstance();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; tests read it back with getLocalPort to aim the
		// traps at it.
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	}

	@After
	public void tearDown() {
		socket.close();
	}

	/**
	 * The timeout is in milliseconds; a datagram longer than 4096 bytes is cut to the buffer, and
	 * only getLength bytes are decoded.
	 */
	private String receive(int timeout) throws Exception {
		socket.setSoTimeout(timeout);
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		try {
			socket.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		}
		return new String(p.getData(), 0, p.getLength(), "UTF-8");
	}

	/**
	 * The trap target and enabled flag are set before the service is installed and started, since
	 * runSnmp decides whether it runs.
	 */
	private SnmpService runningService() {
		SnmpService snmp = new SnmpService();
		snmp.setTrapConfiguration("localhost", socket.getLocalPort());
		snmp.setEnabled(true);
		mbind.setSnmpService(snmp);
		mbind.runSnmp(true);
		return snmp;
	}

	@Test
	public void licenceIsRefusedSoTheAgentSendsNoTrap() throws Exception {
		AgentProcess install = new AgentProcess("proxysup.traps.port", Integer.toString(socket.getLocalPort()),
			"tracer.logDir", new File("var/log").getAbsolutePath());
		// Both properties must be set before agent.init, because the Config constructor reads
		// config.dir at once.
		System.setProperty("config.dir", new File(install.dir, "conf").getPath());
		System.setProperty("fastcache.dir", new File(install.dir, "var/fastcache").getPath());
		ReportingHandlerParams p = new ReportingHandlerParams();
		p.setApplName("proxysup");
		p.setApplInstance("snmp");
		p.setApplHost("localhost");
		p.setDbAddr("localhost");
		p.setDbPort(8090);
		ProxySupervision agent = new ProxySupervision(p);
		agent.init(new Config("proxysup.properties"));
		// The refusal is printed on standard error, so it is captured here; finally restores the
		// real stream even if checkLicense throws.
		PrintStream stderr = System.err;
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		System.setErr(new PrintStream(err, true));
		try {
			agent.checkLicense();
		} finally {
			System.setErr(stderr);
		}
		assertTrue(err.toString().contains("licence D310 refused"));
		assertFalse(agent.isSnmpLicenseEnabled());
		// With the licence off, the binding is told not to run, so the alarm below must give no
		// datagram.
		mbind.runSnmp(agent.isSnmpLicenseEnabled());
		mbind.alarmReceived(new Alarm("host1", "Wap Agent", "wap1", 3, 7, "disk full", new Date()));
		assertNull(receive(500));

		// Event type 1 with no licence handle: the licence stays off and the agent logs "License
		// expired".
		agent.handleEvent(new LicenseMgrEvent() {
			public int getEventType() {
				return 1;
			}

			public Integer getEventLicenseId() {
				return null;
			}
		});
		assertFalse(agent.isSnmpLicenseEnabled());
		assertTrue(new String(Files.readAllBytes(new File("var/log/snmp/snmp.log").toPath())).contains("License expired"));
	}

	@Test
	public void alarmsAndApplicationEventsAreSentAsTraps() throws Exception {
		assertTrue(runningService().isRunning());
		// 1700000000123 ms gives the trap timestamp 1700000000, so the timestamp is in seconds and
		// the millisecond part is dropped.
		mbind.alarmReceived(new Alarm("host1", "Wap Agent", "wap1", 3, 7, "disk full", new Date(1700000000123L)));
		String trap = receive(2000);
		assertTrue(trap, trap.startsWith("com.caltarex.supervision.mibs.nxProxyPlatformEvent "));
		assertTrue(trap, trap.contains(" getNxProxyTrapTimestamp=1700000000 getSpecificCode=1 getnxProxyTrapAlarmCode=7 "
			+ "getnxProxyTrapHost=host1 getnxProxyTrapInstance=wap1 getnxProxyTrapMessage=disk full getnxProxyTrapSeverity=3"));
		// Removing an active application is sent as alarm code 21 with severity 2.
		mbind.activeApplicationRemoved(new AppState("host1", "Wap Agent", "wap1", null, new int[0]));
		trap = receive(2000);
		assertTrue(trap, trap.contains("getnxProxyTrapAlarmCode=21 ") && trap.contains("getnxProxyTrapSeverity=2"));
	}

	@Test
	public void legacyAlarmAndFilteredInstances() throws Exception {
		// The temporary folder holds both the tracer config (t.properties) and the fast cache, so
		// this test writes nothing into the shared var folders.
		File dir = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "snmp").toFile();
		Files.write(new File(dir, "t.properties").toPath(), ("tracer.logDir=" + dir).getBytes());
		System.setProperty("config.dir", dir.getPath());
		System.setProperty("fastcache.dir", new File(dir, "fastcache").getPath());
		System.setProperty("alarm.message.implementation", "com.caltarex.proxysup.alarmservice.DefaultAlarmMessage");
		TracerManager.init(new Config("t.properties"), "t");
		DefaultAlarmService alarms = new DefaultAlarmService();
		alarms.init(null, "alarmlog:LOCAL5", "localhost:8090");
		mbind.setAlarmService(alarms);
		runningService();

		// With legacy traps off, sendAlarm sends nothing; once they are on, the same call sends a
		// trap whose alarm code is its third argument, 50.
		mbind.supportLegacyTraps(false);
		mbind.sendAlarm(1, 1, 50, "admin", "host1", "wap1");
		assertNull(receive(500));
		mbind.supportLegacyTraps(true);
		mbind.sendAlarm(1, 1, 50, "admin", "host1", "wap1");
		assertTrue(receive(2000).contains("getnxProxyTrapAlarmCode=50 "));

		// Under filter "test;wap", the wap1 alarm is neither sent nor stored (getAllAlarms gives
		// null), while the proxy1 alarm is sent and stored once.
		mbind.setInstanceFilter("test;wap");
		mbind.alarmReceived(new Alarm("host1", "Wap Agent", "wap1", 3, 7, "disk full", new Date()));
		assertNull(receive(500));
		assertNull(alarms.getAllAlarms(1));
		mbind.alarmReceived(new Alarm("host1", "Wap Agent", "proxy1", 3, 7, "disk full", new Date()));
		assertTrue(receive(2000).contains("getnxProxyTrapInstance=proxy1 "));
		assertEquals(1, alarms.getAllAlarms(1).size());
	}

	@Test
	public void runSnmpFollowsLicenceAndSetting() throws Exception {
		// The service runs only when runSnmp is given true and the service is enabled; disabling
		// it keeps it stopped even after runSnmp(true).
		SnmpService snmp = runningService();
		mbind.runSnmp(false);
		assertFalse(snmp.isRunning());
		mbind.runSnmp(true);
		assertTrue(snmp.isRunning());
		snmp.setEnabled(false);
		mbind.runSnmp(true);
		assertFalse(snmp.isRunning());
		mbind.sendAlarm(1, 3, 7, "disk full", "host1", "wap1");
		assertNull(receive(500));
	}

	@Test
	public void trapConstructorsStampTheTimeInSeconds() {
		// before and after bracket both constructions in whole seconds, so a timestamp stamped in
		// milliseconds would fail the range checks.
		long before = System.currentTimeMillis() / 1000;
		nxProxyPlatformEvent five = new nxProxyPlatformEvent(1, 2, "m", "h", "i");
		nxProxyPlatformEvent six = new nxProxyPlatformEvent(1, 2, 7, "m", "h", "i");
		long after = System.currentTimeMillis() / 1000;
		// The five-argument constructor sets alarm code 50, the six-argument one uses the given 7,
		// and the seven-argument one takes the given timestamp, 42.
		assertEquals(50, five.getnxProxyTrapAlarmCode());
		assertEquals(7, six.getnxProxyTrapAlarmCode());
		assertTrue(five.getNxProxyTrapTimestamp() >= before && five.getNxProxyTrapTimestamp() <= after);
		assertTrue(six.getNxProxyTrapTimestamp() >= before && six.getNxProxyTrapTimestamp() <= after);
		assertEquals(42, new nxProxyPlatformEvent(1, 2, 7, "m", "h", "i", 42).getNxProxyTrapTimestamp());
	}
}
