package com.caltarex.dbase.api;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Stand-in for the fast cache database: a store in the folder named by the system property
 * "fastcache.dir" (default var/fastcache), shared by every process that opens it. A table is a
 * subfolder, an entry one file named by its key in hex, holding its expiry (seconds since 1970,
 * 0 for none) then its value; an expired entry is absent. Listeners find their events by looking
 * at the table folder five times a second.
 */
public class FastCache {

	/** Event codes: initial content, modified, removed, created. */
	private static final int INITIAL = 1, MODIFIED = 2, REMOVED = 4, CREATED = 32;

	public static class Entry {

		private byte[] key;
		private byte[] value;
		private int event;
		private int entriesLeft;

		Entry(byte[] key, byte[] value, int event, int entriesLeft) {
			this.key = key;
			this.value = value;
			this.event = event;
			this.entriesLeft = entriesLeft;
		}

		public byte[] getKey() {
			return key;
		}

		public byte[] getValue() {
			return value;
		}

		public int getEvent() {
			return event;
		}

		/** How many listed entries follow this one. */
		public int getEntriesLeft() {
			return entriesLeft;
		}
	}

	private File dir;
	private volatile boolean connected = true;
	private Vector listed = new Vector();
	private int listPos = 0;
	private int listenTable = -1;
	private int listenMask = 0;
	private Hashtable seen = null;
	private Vector events = new Vector();

	public FastCache() throws FastCacheException {
		dir = new File(System.getProperty("fastcache.dir", "var/fastcache"));
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new FastCacheException("Cannot open fast cache store " + dir);
	}

	private File table(int table) throws FastCacheException {
		if (!connected)
			throw new FastCacheException("Disconnected from fast cache store");
		File t = new File(dir, Integer.toString(table));
		t.mkdirs();
		return t;
	}

	private static String hex(byte[] key) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < key.length; i++)
			sb.append(String.format("%02X", key[i] & 0xff));
		return sb.toString();
	}

	private static byte[] unhex(String name) {
		byte[] key = new byte[name.length() / 2];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte) Integer.parseInt(name.substring(2 * i, 2 * i + 2), 16);
		return key;
	}

	/** The stored bytes (expiry then value) of a live entry, or null. */
	private static byte[] read(File f) throws FastCacheException {
		try {
			byte[] data = Files.readAllBytes(f.toPath());
			int expiry = ByteBuffer.wrap(data).getInt();
			return (expiry != 0 && expiry * 1000L <= System.currentTimeMillis()) ? null : data;
		} catch (NoSuchFileException e) {
			return null;
		} catch (Exception e) {
			throw new FastCacheException("Cannot read " + f + ": " + e);
		}
	}

	private void write(int table, byte[] key, int expiry, byte[] value) throws FastCacheException {
		File t = table(table);
		try {
			File tmp = File.createTempFile(".entry", ".tmp", t);
			Files.write(tmp.toPath(), ByteBuffer.allocate(4 + value.length).putInt(expiry).put(value).array());
			Files.move(tmp.toPath(), new File(t, hex(key)).toPath(), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new FastCacheException("Cannot write entry " + hex(key) + ": " + e);
		}
	}

	private byte[] stored(int table, byte[] key) throws FastCacheException {
		return read(new File(table(table), hex(key)));
	}

	public boolean check(int table, byte[] key) throws FastCacheException {
		return stored(table, key) != null;
	}

	public byte[] get(int table, byte[] key) throws FastCacheException {
		byte[] data = stored(table, key);
		return data == null ? null : Arrays.copyOfRange(data, 4, data.length);
	}

	public void remove(int table, byte[] key) throws FastCacheException {
		new File(table(table), hex(key)).delete();
	}

	/** Writes the entry with the given expiry; without create, the entry must exist. */
	public void update(int table, byte[] key, byte[] value, int timer, boolean create) throws FastCacheException {
		if (!create && stored(table, key) == null)
			throw new FastCacheException("No entry " + hex(key) + " in table " + table);
		write(table, key, timer, value);
	}

	/** Writes the entry, keeping its expiry. */
	public void update(int table, byte[] key, byte[] value, FastCacheTimer timer, boolean create)
		throws FastCacheException {
		byte[] data = stored(table, key);
		if (data == null && !create)
			throw new FastCacheException("No entry " + hex(key) + " in table " + table);
		write(table, key, data == null ? 0 : ByteBuffer.wrap(data).getInt(), value);
	}

	public void setTimer(int table, byte[] key, int timer) throws FastCacheException {
		byte[] data = stored(table, key);
		if (data == null)
			throw new FastCacheException("No entry " + hex(key) + " in table " + table);
		write(table, key, timer, Arrays.copyOfRange(data, 4, data.length));
	}

	/** The live entries of a table, by key in hex. */
	private Hashtable snapshot(int table) throws FastCacheException {
		Hashtable entries = new Hashtable();
		File[] files = table(table).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith("."))
				continue;
			byte[] data = read(files[i]);
			if (data != null)
				entries.put(files[i].getName(), data);
		}
		return entries;
	}

	/** Takes the table's keys for listEntries and returns their count. */
	public int listSetup(int table, Object criteria, boolean flag) throws FastCacheException {
		listed = new Vector(snapshot(table).keySet());
		listPos = 0;
		return listed.size();
	}

	public Vector listEntries(int n) {
		Vector v = new Vector();
		for (; n > 0 && listPos < listed.size(); n--, listPos++)
			v.add(new Entry(unhex((String) listed.get(listPos)), null, 0, listed.size() - listPos - 1));
		return v;
	}

	public void setListenCriteria(int table, int mask, Object criteria) throws FastCacheException {
		table(table);
		listenTable = table;
		listenMask = mask;
	}

	/** From now on getEvent hands out the initial content, then each change. */
	public void activateListener(boolean flag) throws FastCacheException {
		table(listenTable);
		seen = null;
		events.clear();
	}

	private void addEvent(int event, String name, byte[] data) {
		if ((listenMask & event) != 0)
			events.add(new Entry(unhex(name), Arrays.copyOfRange(data, 4, data.length), event, 0));
	}

	private void poll() throws FastCacheException {
		Hashtable now = snapshot(listenTable);
		for (Iterator it = now.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			byte[] before = seen == null ? null : (byte[]) seen.get(name);
			if (before == null)
				addEvent(seen == null ? INITIAL : CREATED, name, (byte[]) now.get(name));
			else if (!Arrays.equals(before, (byte[]) now.get(name)))
				addEvent(MODIFIED, name, (byte[]) now.get(name));
		}
		if (seen != null) {
			for (Iterator it = seen.keySet().iterator(); it.hasNext();) {
				String name = (String) it.next();
				if (!now.containsKey(name))
					addEvent(REMOVED, name, (byte[]) seen.get(name));
			}
		}
		seen = now;
	}

	/** Blocks until the next event; throws once disconnected. */
	public Entry getEvent() throws FastCacheException {
		while (true) {
			if (!connected)
				throw new FastCacheException("Disconnected from fast cache store");
			if (!events.isEmpty())
				return (Entry) events.remove(0);
			poll();
			if (events.isEmpty()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new FastCacheException("Interrupted");
				}
			}
		}
	}

	public void disconnect() {
		connected = false;
	}
}
