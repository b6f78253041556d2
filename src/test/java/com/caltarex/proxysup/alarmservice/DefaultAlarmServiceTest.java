/*
 * Each test gets a new temporary folder with a test.properties sending tracer logs into it, and
 * points config.dir, fastcache.dir and the alarm message class at it before building and
 * initialising a DefaultAlarmService. These are JVM-wide properties, so setUp resets them every
 * time rather than relying on an earlier test. Alarms come from the alarm helper, go through
 * handleAlarm and are checked both in the store, looked up by tag, and in the tracer log files
 * read by log. Some tests work on AlarmMessage objects alone, such as the repetition cap,
 * re-initialisation and timestamp formatting from many threads.
 */
package com.caltarex.proxysup.alarmservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.api.AlarmDynamicFormat;
import com.caltarex.mgmt.api.AlarmMessage;
import com.caltarex.mgmt.api.OperationInfo;
import com.caltarex.proxysup.AgentProcess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/** The alarm service on the fast cache and tracer stand-ins, each test with its own folder. */
public class DefaultAlarmServiceTest {

	private File dir;
	private DefaultAlarmService service;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory(new File(".").getAbsoluteFile().toPath(), "alarms").toFile();
		Files.write(new File(dir, "test.properties").toPath(), ("tracer.logDir=" + dir).getBytes());
		System.setProperty("config.dir", dir.getPath());
		System.setProperty("fastcache.dir", new File(dir, "fastcache").getPath());
		// Set before any AlarmMessage.getInstance call in these tests, the helper's included.
		System.setProperty("alarm.message.implementation", DefaultAlarmMessage.class.getName());
		TracerManager.init(new Config("test.properties"), "test");
		service = new DefaultAlarmService();
		service.init(TracerManager.getTracer(), "alarmlog:LOCAL5", "localhost:8090");
	}

	private static AlarmMessage alarm(String host, String instance, int code, int level, String msg) {
		AlarmMessage alarm = AlarmMessage.getInstance();
		// Every helper alarm belongs to "Wap Agent" and carries the current time.
		alarm.init(System.currentTimeMillis(), host, "Wap Agent", instance, code, level, msg);
		return alarm;
	}

	private String log(String tracer) throws Exception {
		// Logs sit under a folder named after the "test" name given to TracerManager.init; a log
		// not yet written reads as empty.
		File f = new File(dir, "test/" + tracer + ".log");
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void handleAlarmStoresAndMergesRepetitions() throws Exception {
		assertEquals(0, service.handleAlarm(alarm("host1", "wap1", 7, 3, "disk full")));
		assertEquals(0, service.handleAlarm(alarm("host1", "wap1", 7, 3, "disk still full")));
		assertEquals(0, service.handleAlarm(alarm("host1", "wap1", 8, 3, "other")));
		// Looking up with an empty message works because the message is not part of the tag.
		AlarmMessage stored = service.get(service.getAlarmTag(alarm("host1", "wap1", 7, 3, "")));
		assertEquals(2, stored.getRepetitionCount());
		assertEquals("disk still full", ((DefaultRepetition) stored.getRepetition(1)).getMessage());
		String log = log("alarmlog");
		// One log line per call, including the one merged into an existing alarm.
		assertEquals(3, AgentProcess.count(log, "\n"));
		assertTrue(log.contains(";host1;Wap Agent;wap1;3;7;disk still full"));
	}

	@Test
	public void tagComesFromHostInstanceCodeAndSeverityOnly() {
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "one");
		AlarmMessage b = AlarmMessage.getInstance();
		// A padded host and another application still give the same tag, while a different
		// severity or instance gives another.
		b.init(0, " host1 ", "Other", "wap1", 7, 3, "two");
		assertArrayEquals(service.getAlarmTag(a), service.getAlarmTag(b));
		assertFalse(Arrays.equals(service.getAlarmTag(a), service.getAlarmTag(alarm("host1", "wap1", 7, 4, "one"))));
		assertFalse(Arrays.equals(service.getAlarmTag(a), service.getAlarmTag(alarm("host1", "wap2", 7, 3, "one"))));
	}

	@Test
	public void handleAlarmReturnCodes() throws Exception {
		// A service never initialised answers 1, as does an alarm with no host.
		assertEquals(1, new DefaultAlarmService().handleAlarm(alarm("host1", "wap1", 7, 3, "m")));
		assertEquals(1, service.handleAlarm(alarm(null, "wap1", 7, 3, "m")));
		// getOperation yields operation 9 on its first call and null after: given starts false,
		// and the assignment inside the condition sets it and evaluates to true. The unknown
		// operation gives 2 and writes nothing to the log.
		AlarmMessage unknownOperation = new DefaultAlarmMessage() {
			private boolean given = false;

			public OperationInfo getOperation() {
				return given ? null : (given = true) ? new OperationInfo(9) : null;
			}
		};
		unknownOperation.init(0, "host1", "Wap Agent", "wap1", 7, 3, "m");
		assertEquals(2, service.handleAlarm(unknownOperation));
		assertEquals("", log("alarmlog"));
		char[] huge = new char[70000];
		Arrays.fill(huge, 'x');
		// A 70000-character message is still logged but not stored, so handleAlarm answers 3 and
		// the tag is absent.
		AlarmMessage unstorable = alarm("host1", "wap1", 7, 3, new String(huge));
		assertEquals(3, service.handleAlarm(unstorable));
		assertTrue(log("alarmlog").contains("xxxx"));
		assertFalse(service.exists(service.getAlarmTag(unstorable)));
	}

	@Test
	public void acknowledgeCommentRepeatAndClearByTag() throws Exception {
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "disk full");
		service.handleAlarm(a);
		byte[] tag = service.getAlarmTag(a);
		assertTrue(service.acknowledge(tag, "joe", "on it"));
		// An alarm can be acknowledged once; the second attempt fails.
		assertFalse(service.acknowledge(tag, "ann", "again"));
		assertTrue(service.addComment(tag, "joe", "disk ordered"));
		// A repetition with an older time still raises the count to 2.
		assertTrue(service.addRepetition(tag, 1000L, "older"));
		AlarmMessage stored = service.get(tag);
		assertEquals("joe", ((DefaultOperation) stored.getAcknowledgment()).getWho());
		assertEquals("disk ordered", ((DefaultOperation) stored.getComment(0)).getMessage());
		assertEquals(2, stored.getRepetitionCount());
		assertTrue(service.clear(tag, "ann", null));
		assertFalse(service.exists(tag));
		// Clearing removes the alarm, so a second clear finds nothing and fails.
		assertFalse(service.clear(tag, "ann", null));
		String log = log("alarmlog");
		assertTrue(log.contains("ACK [" + DefaultAlarmService.convertToHex(tag) + "] "));
		assertTrue(log.contains(";joe;on it"));
		assertTrue(log.contains(";joe;disk ordered"));
		// The clear had no comment, so its log line ends with who cleared it.
		assertTrue(log.contains(";ann\n"));
		String oplog = log("oplog");
		// Operation log lines hold who, host, the operation number (1 for acknowledge, 2 for clear
		// here) and the tag in hex.
		assertTrue(oplog.contains("joe;host1;1;" + DefaultAlarmService.convertToHex(tag)));
		assertTrue(oplog.contains("ann;host1;2;" + DefaultAlarmService.convertToHex(tag)));
	}

	/**
	 * The timeout bounds the whole test should a listing call block.
	 */
	@Test(timeout = 10000)
	public void getExistsRemoveUpdateAndList() throws Exception {
		// An empty store gives null, not an empty vector.
		assertNull(service.getAllAlarms(1));
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "a");
		service.handleAlarm(a);
		service.handleAlarm(alarm("host1", "wap1", 8, 3, "b"));
		service.handleAlarm(alarm("host2", "wap2", 9, 3, "c"));
		byte[] tag = service.getAlarmTag(a);
		// With 1 the listing holds tags as byte arrays; with 0 it holds the alarm messages.
		Vector keys = service.getAllAlarms(1);
		assertEquals(3, keys.size());
		assertTrue(keys.stream().anyMatch(k -> Arrays.equals((byte[]) k, tag)));
		assertEquals(3, service.getAllAlarms(0).stream().filter(m -> m instanceof AlarmMessage).count());

		AlarmMessage changed = service.get(tag);
		changed.addComment(0, "joe", "noted");
		assertTrue(service.update(changed));
		assertEquals("noted", ((DefaultOperation) service.get(tag).getComment(0)).getMessage());
		assertTrue(service.remove(tag));
		assertFalse(service.exists(tag));
		assertNull(service.get(tag));
		// After removal update fails, so it only rewrites alarms already stored.
		assertFalse(service.update(changed));
		assertEquals(2, service.getAllAlarms(1).size());
	}

	@Test
	public void persistentAndDynamicCustomFormats() throws Exception {
		// This handler changes only the persistent log line: "abc" is logged reversed as "cba".
		assertTrue(service.setCustomFormatHandler(new SampleCustomLogger()));
		final DefaultAlarmService plain = service;
		DefaultAlarmService custom = new DefaultAlarmService();
		custom.init(TracerManager.getTracer(), "alarmlog:LOCAL5", "localhost:8090");
		// The dynamic format is the plain byte form with an 'X' appended, and reading refuses data
		// without that mark, so a correct read-back shows the custom format was used both ways.
		assertTrue(custom.setCustomFormatHandler(new AlarmDynamicFormat() {
			public byte[] toDynamicFormat(AlarmMessage alarm) {
				byte[] b = plain.toByteArray(alarm);
				byte[] marked = Arrays.copyOf(b, b.length + 1);
				marked[b.length] = 'X';
				return marked;
			}

			public AlarmMessage fromDynamicFormat(byte[] data) {
				return data[data.length - 1] == 'X' ? plain.fromByteArray(Arrays.copyOf(data, data.length - 1)) : null;
			}
		}));
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "disk full");
		assertEquals(0, custom.handleAlarm(a));
		byte[] tag = custom.getAlarmTag(a);
		// The raw stored bytes, read from the dynamic store by tag, end with the mark.
		byte[] stored = new FastCache().get(DefaultAlarmService.DYNAMIC_STORE, tag);
		assertEquals('X', stored[stored.length - 1]);
		assertEquals("disk full", ((DefaultRepetition) custom.get(tag).getRepetition(0)).getMessage());

		assertEquals(0, service.handleAlarm(alarm("host1", "wap1", 8, 3, "abc")));
		assertTrue(log("alarmlog").contains("cba;"));
	}

	@Test
	public void storedFormReadsVersionsOneAndTwo() throws Exception {
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "disk full");
		a.acknowledge("joe", null);
		a.addComment(5000L, "ann", "noted");
		// A round trip of the current form must reproduce the alarm, acknowledgement and comment
		// included, as compared through toString.
		AlarmMessage back = service.fromByteArray(service.toByteArray(a));
		assertEquals(a.toString(), back.toString());

		// Version 1 stored form: version int, host, application and instance as UTF strings, two
		// ints, a repetition count followed by a time and message per repetition, and three
		// trailing zero ints.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream v1 = new DataOutputStream(bytes);
		v1.writeInt(1);
		v1.writeUTF("host1");
		v1.writeUTF("Wap Agent");
		v1.writeUTF("wap1");
		v1.writeInt(3);
		v1.writeInt(7);
		v1.writeInt(2);
		v1.writeLong(1000L);
		v1.writeUTF("first");
		v1.writeLong(2000L);
		v1.writeUTF("second");
		v1.writeInt(0);
		v1.writeInt(0);
		v1.writeInt(0);
		AlarmMessage old = service.fromByteArray(bytes.toByteArray());
		assertEquals(2, old.getRepetitionCount());
		assertEquals("second", ((DefaultRepetition) old.getRepetition(1)).getMessage());

		byte[] unknown = bytes.toByteArray();
		// writeInt is big-endian, so byte 3 is the low byte of the version: 00 00 00 01 becomes 00
		// 00 00 03, a version with no reader, giving null.
		unknown[3] = 3;
		assertNull(service.fromByteArray(unknown));
	}

	@Test
	public void lifespanEndsAlarmsWithoutNewRepetition() throws Exception {
		service.setMaxLifespan(1);
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "a");
		AlarmMessage b = alarm("host1", "wap1", 8, 3, "b");
		service.handleAlarm(a);
		service.handleAlarm(b);
		byte[] kept = service.getAlarmTag(b);
		// Expiry is given in seconds since the epoch, here one hour ahead, and the alarm is
		// written back with update.
		assertTrue(service.setExpirationDate(kept, System.currentTimeMillis() / 1000 + 3600));
		assertTrue(service.update(service.get(kept)));
		// With a lifespan of 1, the 2.1 s wait removes the alarm without a later expiry while the
		// one given an hour more stays.
		Thread.sleep(2100);
		assertFalse(service.exists(service.getAlarmTag(a)));
		assertTrue(service.exists(kept));
	}

	@Test
	public void atMostElevenRepetitionsKeepingTheFirst() {
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "first");
		// Fourteen more repetitions make 15 in all; the list keeps the first plus the latest ten,
		// so index 1 holds rep6 and index 10 rep15.
		for (int i = 2; i <= 15; i++)
			a.addRepetition(i, "rep" + i);
		assertEquals(11, a.getRepetitions().size());
		assertEquals(15, a.getRepetitionCount());
		assertEquals("first", ((DefaultRepetition) a.getRepetition(0)).getMessage());
		assertEquals("rep6", ((DefaultRepetition) a.getRepetition(1)).getMessage());
		assertEquals("rep15", ((DefaultRepetition) a.getRepetition(10)).getMessage());
		String[] lines = service.getLogEntry(a).split("\n");
		assertEquals(11, lines.length);
		for (int i = 1; i < lines.length; i++)
			assertTrue(lines[i], lines[i].endsWith(";rep" + (i + 5)));
	}

	@Test
	public void initAgainStartsANewAlarm() {
		AlarmMessage a = alarm("host1", "wap1", 7, 3, "first");
		a.addRepetition(2, "again");
		a.addComment(3, "joe", "noted");
		// Calling init again drops repetitions and comments, and the log entry shows only the new
		// values, severity 2 before code 8.
		a.init(4, "host2", "Wap Agent", "wap2", 8, 2, "new");
		assertEquals(1, a.getRepetitionCount());
		assertNull(a.getComments());
		assertTrue(service.getLogEntry(a).matches("REPEAT \\[[^\n]*;host2;Wap Agent;wap2;2;8;new"));
	}

	@Test
	public void timeStampsFormattedFromManyThreadsAtOnce() throws Exception {
		AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[8];
		for (int t = 0; t < threads.length; t++) {
			// Thread t starts t × 400 days in, and its 2000 hourly steps span about 83 days, so
			// each thread formats its own range.
			final long base = t * 400 * 86400000L;
			threads[t] = new Thread(() -> {
				// Each thread computes the expected text with its own SimpleDateFormat, since one
				// instance must not be shared between threads; any mismatch from the formatting
				// under test is counted.
				SimpleDateFormat own = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");
				for (int i = 0; i < 2000; i++) {
					String expected = own.format(new Date(base + i * 3600000L));
					if (!expected.equals(new DefaultRepetition(base + i * 3600000L, "m").getDisplayTimeStamp())
							|| !expected.equals(new DefaultOperation(base + i * 3600000L, "joe", null).getDisplayTimeStamp()))
						wrong.incrementAndGet();
				}
			});
			threads[t].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(0, wrong.get());
	}
}
