package alcatel.tess.hometop.gateways.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the platform's configuration store: a properties file read from the folder named
 * by the system property "config.dir" (default "resource"). Registered listeners are told of
 * setProperty calls and of changes to the file, which is checked about once a second.
 */
public class Config {

	private File file;
	private Properties props = new Properties();
	private Properties fileProps;
	private Vector listeners = new Vector();
	private Thread watcher = null;

	public Config(String name) throws ConfigException {
		file = new File(System.getProperty("config.dir", "resource"), name);
		fileProps = load();
		props.putAll(fileProps);
	}

	private Properties load() throws ConfigException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			throw new ConfigException("Cannot read " + file + ": " + e.getMessage());
		}
		return p;
	}

	public String getString(String key) throws ConfigException {
		String v = props.getProperty(key);
		if (v == null)
			throw new ConfigException("Missing property " + key + " in " + file);
		return v;
	}

	public String getString(String key, String def) {
		return props.getProperty(key, def);
	}

	public int getInt(String key, int def) {
		String v = props.getProperty(key);
		try {
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		String v = props.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public Vector getStringVector(String key, String sep, Vector def) {
		String[] values = getStringArray(key, sep, true);
		if (values == null)
			return def;
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++)
			v.add(values[i]);
		return v;
	}

	public String[] getStringArray(String key, String sep, boolean trim) {
		String v = props.getProperty(key);
		if (v == null)
			return null;
		StringTokenizer st = new StringTokenizer(v, sep);
		String[] values = new String[st.countTokens()];
		for (int i = 0; i < values.length; i++) {
			values[i] = st.nextToken();
			if (trim)
				values[i] = values[i].trim();
		}
		return values;
	}

	public void setProperty(String key, String value) {
		props.setProperty(key, value);
		notifyListeners(new String[] { key });
	}

	public void writeTo(OutputStream out) throws IOException {
		props.store(out, null);
	}

	public synchronized void registerListener(ConfigListener listener, String pattern) {
		listeners.add(new Object[] { listener, pattern });
		if (watcher == null) {
			watcher = new Thread(this::watch, "config-watch");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	private void watch() {
		long modified = file.lastModified();
		while (true) {
			try {
				Thread.sleep(1000);
				if (file.lastModified() == modified)
					continue;
				modified = file.lastModified();
				Properties now = load();
				Set changed = new HashSet(now.keySet());
				changed.addAll(fileProps.keySet());
				changed.removeIf(k -> String.valueOf(now.get(k)).equals(String.valueOf(fileProps.get(k))));
				fileProps = now;
				for (Object k : changed) {
					if (now.containsKey(k))
						props.put(k, now.get(k));
					else
						props.remove(k);
				}
				notifyListeners((String[]) changed.toArray(new String[0]));
			} catch (InterruptedException e) {
				return;
			} catch (ConfigException e) {
				System.err.println(e.getMessage());
			}
		}
	}

	private void notifyListeners(String[] keys) {
		Object[] regs = listeners.toArray();
		for (int i = 0; i < regs.length; i++) {
			Object[] reg = (Object[]) regs[i];
			String pattern = (String) reg[1];
			Vector matching = new Vector();
			for (int j = 0; j < keys.length; j++) {
				if (pattern.endsWith("*") ? keys[j].startsWith(pattern.substring(0, pattern.length() - 1))
						: keys[j].equals(pattern))
					matching.add(keys[j]);
			}
			if (matching.isEmpty())
				continue;
			try {
				((ConfigListener) reg[0]).propertyChanged(this, (String[]) matching.toArray(new String[0]));
			} catch (ConfigException e) {
				System.err.println(e.getMessage());
			}
		}
	}
}
