/*
 * The handler finds the agent through resource/proxysup.properties relative to the working
 * directory; writeResource builds that file from the repository conf with chosen index classes and
 * a log folder inside this test's temporary folder, and tearDown deletes it after destroyPlugin. A
 * separate DefaultAlarmService on the same fast cache folder raises, acknowledges and clears
 * alarms while the handler's listener follows the store on its own thread. Requests come from
 * WebAdminExample.request and go to processClientRequest or acceptClientRequest, and display polls
 * until the shown count matches.
 */
package com.caltarex.proxysup.alarmservice.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.WebAdminExample;
import com.caltarex.proxysup.AgentProcess;
import com.caltarex.proxysup.alarmservice.DefaultAlarmService;
import com.caltarex.proxysup.alarmservice.DefaultOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The plug-in in the install folder target/test-run, its requests made as the web admin example
 * makes them, its alarms written by an alarm service on the same store, as the agent does.
 */
public class HandlerTest {

	private static final String INDEXES = "com.caltarex.proxysup.alarmservice.indexes.";
	private static final File RESOURCE = new File("resource/proxysup.properties");

	private File dir;
	private DefaultAlarmService alarms;
	private Handler handler = new Handler();

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "plugin").toFile();
		// The handler and this service share the store through this property.
		System.setProperty("fastcache.dir", new File(dir, "fastcache").getPath());
		System.setProperty("alarm.message.implementation", "com.caltarex.proxysup.alarmservice.DefaultAlarmMessage");
		writeResource(INDEXES + "DateAlarmIndex," + INDEXES + "SeverityAlarmIndex");
		alarms = new DefaultAlarmService();
		// No tracer is passed to this service.
		alarms.init(null, "alarmlog:LOCAL5", "localhost:8090");
	}

	@After
	public void tearDown() {
		handler.destroyPlugin();
		RESOURCE.delete();
	}

	/** resource/proxysup.properties as the agent writes it, logs in this test's folder. */
	private void writeResource(String indexes) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(AgentProcess.BASE, "conf/proxysup.properties"))) {
			p.load(in);
		}
		p.setProperty("proxysup.almsrv.indexes", indexes);
		// A relative folder named after the temporary folder, which lies in the working directory,
		// so logs land under dir/log.
		p.setProperty("tracer.logDir", dir.getName() + "/log");
		RESOURCE.getParentFile().mkdirs();
		// The new timestamp is at least two seconds past the old one: rewritten at T + 0.5 s after
		// a write at T, the file is stamped T + 2 s, so a rewrite within the same second still
		// looks newer. A missing file reports 0, and the current time wins.
		long before = RESOURCE.lastModified();
		try (FileOutputStream out = new FileOutputStream(RESOURCE)) {
			p.store(out, null);
		}
		RESOURCE.setLastModified(Math.max(System.currentTimeMillis(), before + 2000));
	}

	private ResponseBean request(String query) {
		HttpServletRequest request = WebAdminExample.request(query);
		return handler.processClientRequest(null, request.getSession(), request);
	}

	private String right(String query) {
		HttpServletRequest request = WebAdminExample.request(query);
		// The answer names the right the request needs.
		return handler.acceptClientRequest(null, request.getSession(), request).getName();
	}

	private byte[] raise(long time, int code, int level) throws Exception {
		AlarmMessage alarm = AlarmMessage.getInstance();
		// Instance and message follow the code, so each code gives a distinct alarm.
		alarm.init(time, "host1", "Wap Agent", "wap" + code, code, level, "alarm " + code);
		alarms.handleAlarm(alarm);
		return alarms.getAlarmTag(alarm);
	}

	/** The display once the listener has brought it to that many alarms. */
	private AlarmDisplay display(int count) throws Exception {
		AlarmDisplay display = (AlarmDisplay) request("code=0");
		// Up to five seconds for the listener to bring the display to the count.
		for (int i = 0; i < 50 && display.getCount() != count; i++)
			Thread.sleep(100);
		assertEquals(count, display.getCount());
		return display;
	}

	/**
	 * Counts live threads with a Listener frame on their stack.
	 */
	private static int listenerThreads() {
		return (int) Thread.getAllStackTraces().values().stream()
			.filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().equals(Listener.class.getName())))
			.count();
	}

	@Test
	public void connectsWhileTheAgentResourceFileExists() throws Exception {
		// Without the resource file the no-server page shows; writing it lets the next request
		// reach the index page without calling initPlugin again.
		RESOURCE.delete();
		handler.initPlugin(new Plugin());
		assertEquals("/jsp/alarmmanager/nosrv.jsp", request("code=0").getPageFile());
		writeResource(INDEXES + "DateAlarmIndex");
		assertEquals("/jsp/alarmmanager/index.jsp", request("code=0").getPageFile());
		assertEquals("Alarms Manager", handler.getLabel());
		assertEquals("/webadmin/jsp/alarmmanager/input.jsp", handler.getUrl());
		assertEquals("alarm.ack,alarm.clear,alarm.list", handler.getOperationList(null));
	}

	@Test
	public void reconnectsOnceTheAgentIsBackWithOneListener() throws Exception {
		handler.initPlugin(new Plugin());
		raise(1000L, 7, 3);
		display(1);
		// Deleting the resource file makes the handler show the no-server page; once it is back,
		// the alarm returns and, after a short wait, one listener thread runs.
		RESOURCE.delete();
		assertEquals("/jsp/alarmmanager/nosrv.jsp", request("code=0").getPageFile());
		writeResource(INDEXES + "DateAlarmIndex");
		display(1);
		Thread.sleep(300);
		assertEquals(1, listenerThreads());
	}

	@Test
	public void listFollowsTheStore() throws Exception {
		handler.initPlugin(new Plugin());
		byte[] first = raise(System.currentTimeMillis(), 7, 3);
		raise(System.currentTimeMillis(), 8, 3);
		AlarmDisplay display = display(2);
		String key = DisplayableAlarm.keyToString(first);
		// detail sets the representation of the row named by id, and chinesizeSwitch sets the
		// display's flag.
		request("code=0&id=" + key + "&detail=2&chinesizeSwitch=true");
		assertTrue(display.isChinesizeSwitch());
		DisplayableAlarm row = display.getAt(display.findAlarmByTag(first));
		assertEquals(2, row.getRepresentation());
		// The acknowledgement made through the service must reach the row within five seconds.
		alarms.acknowledge(first, "joe", null);
		for (int i = 0; i < 50 && row.getAlarm().getAcknowledgment() == null; i++)
			Thread.sleep(100);
		assertEquals("joe", ((DefaultOperation) row.getAlarm().getAcknowledgment()).getWho());
		alarms.clear(first, "joe", null);
		// Clearing drops the row, leaving one alarm.
		assertEquals(-1, display(1).findAlarmByTag(first));
	}

	@Test
	public void sortsByTheConfiguredIndexesReloadedOnChange() throws Exception {
		handler.initPlugin(new Plugin());
		long now = System.currentTimeMillis();
		// The old alarm is 40 days back with severity 5; the recent one has severity 1.
		byte[] old = raise(now - 40L * 24 * 3600 * 1000, 7, 5);
		byte[] recent = raise(now, 8, 1);
		display(2);
		// Order 1 puts the older date first and order 2 the newer; for severity, order 1 puts 1
		// before 5.
		AlarmDisplay display = (AlarmDisplay) request("index=Date&order=1");
		assertArrayEquals(old, display.getAt(0).getKey());
		request("index=Date&order=2");
		assertArrayEquals(recent, display.getAt(0).getKey());
		request("index=Severity&order=1");
		assertArrayEquals(recent, display.getAt(0).getKey());
		request("index=Severity&order=2");
		assertArrayEquals(old, display.getAt(0).getKey());

		// With only the date index configured, a Severity request no longer moves the recent alarm
		// up; the old one stays first.
		writeResource(INDEXES + "DateAlarmIndex");
		request("index=Severity&order=1");
		assertArrayEquals(old, display.getAt(0).getKey());
	}

	@Test
	public void operationsAreStagedThenAppliedOrCancelled() throws Exception {
		handler.initPlugin(new Plugin());
		byte[] tag = raise(System.currentTimeMillis(), 7, 3);
		String id = DisplayableAlarm.keyToString(tag);
		AlarmDisplay display = display(1);
		// Code 1 stages an acknowledge and shows the confirmation page; code 3 with apply.x then
		// applies it with the decoded value "on it".
		assertEquals("/jsp/alarmmanager/operation.jsp", request("code=1&id=" + id).getPageFile());
		assertEquals("Acknowledge", display.getAlarmOperation().getName());
		request("code=3&operation=1&id=" + id + "&apply.x=1&opvalue=on+it");
		assertNull(display.getAlarmOperation());
		DefaultOperation ack = (DefaultOperation) alarms.get(tag).getAcknowledgment();
		assertEquals("on it", ack.getMessage());
		String user = System.getProperty("user.name") + "@";
		// Who is the local user name followed by "@".
		assertTrue(ack.getWho().startsWith(user));
		String log = new String(Files.readAllBytes(new File(dir, "log/alarmmanager/alarmlog.log").toPath()));
		assertTrue(log.contains("ACK [" + DefaultAlarmService.convertToHex(tag) + "] "));
		String oplog = new String(Files.readAllBytes(new File(dir, "log/alarmmanager/oplog.log").toPath()));
		assertTrue(oplog.contains(";host1;1;" + DefaultAlarmService.convertToHex(tag)));

		request("code=6&id=" + id);
		assertEquals("Log", display.getAlarmOperation().getName());
		// Cancelling drops the staged comment without writing it; applying the same operation
		// afterwards adds it.
		request("code=3&operation=6&id=" + id + "&cancel.x=1");
		assertNull(display.getAlarmOperation());
		assertNull(alarms.get(tag).getComments());
		request("code=3&operation=6&id=" + id + "&apply.x=1&opvalue=disk+ordered");
		assertEquals("disk ordered", ((DefaultOperation) alarms.get(tag).getComment(0)).getMessage());

		request("code=2&id=" + id);
		assertEquals("Clear", display.getAlarmOperation().getName());
		// "+++" decodes to three spaces.
		request("code=3&operation=2&id=" + id + "&apply.x=1&opvalue=+++");
		log = new String(Files.readAllBytes(new File(dir, "log/alarmmanager/alarmlog.log").toPath())).trim();
		// a blank comment passes none: the line ends with who cleared it
		assertTrue(log.substring(log.lastIndexOf('\n')).contains("CLEAR [" + DefaultAlarmService.convertToHex(tag) + "] "));
		assertTrue(log.endsWith(";" + ack.getWho()));
		assertNull(alarms.get(tag));
	}

	@Test
	public void rightsNamedPerRequest() {
		// Codes 1, 2 and 6 need their own rights; code 3 needs the right of its operation when
		// applied and only alarm.list when cancelled.
		assertEquals("alarm.ack", right("code=1&id=AB"));
		assertEquals("alarm.clear", right("code=2&id=AB"));
		assertEquals("alarm.list", right("code=6&id=AB"));
		assertEquals("alarm.ack", right("code=3&operation=1&apply.x=1"));
		assertEquals("alarm.clear", right("code=3&operation=2&apply.x=1"));
		assertEquals("alarm.list", right("code=3&operation=6&apply.x=1"));
		assertEquals("alarm.list", right("code=3&operation=1&cancel.x=1"));
		assertEquals("alarm.list", right("code=0"));
	}

	@Test
	public void confirmationWithNeitherButtonGivesNull() throws Exception {
		handler.initPlugin(new Plugin());
		AlarmDisplay display = (AlarmDisplay) request("code=1&id=AB");
		// Confirmation without apply.x or cancel.x returns null and also drops the staged
		// operation.
		assertNull(request("code=3&operation=1&id=AB"));
		assertNull(display.getAlarmOperation());
	}

	@Test
	public void keysAsStrings() {
		byte[] key = { 0, 10, -1, 127 };
		// Each byte becomes two upper-case hex digits: 0 → 00, 10 → 0A, -1 → FF, 127 → 7F; an odd
		// length or a non-hex digit gives null.
		assertEquals("000AFF7F", DisplayableAlarm.keyToString(key));
		assertArrayEquals(key, DisplayableAlarm.stringToKey("000AFF7F"));
		assertNull(DisplayableAlarm.stringToKey("0AF"));
		assertNull(DisplayableAlarm.stringToKey("0G"));
		assertNull(DisplayableAlarm.keyToString(null));
	}

	@Test
	public void displayGrowsPast100AndRemoves() {
		AlarmDisplay display = new AlarmDisplay(alarms);
		for (int i = 0; i < 130; i++)
			display.addAlarm(new byte[] { (byte) i }, null);
		assertEquals(130, display.getCount());
		// Removing key 50 shifts later rows up: row 50 holds 51, row 128 holds 129, and row 129 is
		// past the end.
		display.removeAlarm(new byte[] { 50 });
		assertEquals(129, display.getCount());
		assertArrayEquals(new byte[] { 51 }, display.getAt(50).getKey());
		assertArrayEquals(new byte[] { (byte) 129 }, display.getAt(128).getKey());
		assertNull(display.getAt(129));
	}
}
