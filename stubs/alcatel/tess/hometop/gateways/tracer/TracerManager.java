package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Stand-in for the gateway tracer manager: after init, tracer "x" writes to
 * &lt;tracer.logDir&gt;/&lt;name&gt;/x.log (tracer.logDir defaults to var/log) and the default
 * tracer to &lt;name&gt;.log, up to the level "tracer.level" (default 6, info). Before init every
 * tracer writes to standard error.
 */
public class TracerManager {

	private static File dir = null;
	private static String name = null;
	private static int level = 6;
	private static Hashtable tracers = new Hashtable();

	public static synchronized void init(Config config, String appName) throws ConfigException {
		File d = new File(config.getString("tracer.logDir", "var/log"), appName);
		if (!d.isDirectory() && !d.mkdirs())
			throw new ConfigException("Cannot create log folder " + d);
		for (Iterator it = tracers.values().iterator(); it.hasNext();)
			((Tracer) it.next()).close();
		tracers.clear();
		dir = d;
		name = appName;
		level = config.getInt("tracer.level", 6);
	}

	public static Tracer getTracer() {
		return getTracer(name);
	}

	public static synchronized Tracer getTracer(String tracer) {
		String key = dir == null ? "" : tracer;
		Tracer t = (Tracer) tracers.get(key);
		if (t == null) {
			PrintStream out = System.err;
			if (dir != null) {
				try {
					out = new PrintStream(new FileOutputStream(new File(dir, tracer + ".log"), true), false, "UTF-8");
				} catch (IOException e) {
					System.err.println("Cannot open tracer " + tracer + ": " + e.getMessage());
				}
			}
			t = new Tracer(out, level);
			tracers.put(key, t);
		}
		return t;
	}

	public static synchronized void flush() {
		for (Iterator it = tracers.values().iterator(); it.hasNext();)
			((Tracer) it.next()).flush();
	}
}
