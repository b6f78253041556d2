package alcatel.tess.hometop.gateways.tracer;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the gateway tracer: writes dated lines at syslog levels (3 err, 4 warning,
 * 5 notice, 6 info, 7 debug) up to its level, each one flushed as it is written.
 */
public class Tracer {

	private static final String[] LEVELS = { "EMERG", "ALERT", "CRIT", "ERR", "WARN", "NOTICE", "INFO", "DEBUG" };

	private PrintStream out;
	private int level;
	private int facility = 1;

	Tracer(PrintStream out, int level) {
		this.out = out;
		this.level = level;
	}

	public boolean isEnabled(int lvl) {
		return lvl <= level;
	}

	public void setFacility(int facility) {
		this.facility = facility;
	}

	private synchronized void log(int lvl, String msg, Throwable t) {
		if (!isEnabled(lvl))
			return;
		out.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + LEVELS[lvl] + " " + msg);
		if (t != null)
			t.printStackTrace(out);
		out.flush();
	}

	public void logErr(String msg) {
		log(3, msg, null);
	}

	public void logErr(String msg, Throwable t) {
		log(3, msg, t);
	}

	public void logWarn(String msg) {
		log(4, msg, null);
	}

	public void logWarn(String msg, Throwable t) {
		log(4, msg, t);
	}

	public void logNotice(String msg) {
		log(5, msg, null);
	}

	public void logInfo(String msg) {
		log(6, msg, null);
	}

	public void logDebug(String msg) {
		log(7, msg, null);
	}

	public void logDebug(String msg, Throwable t) {
		log(7, msg, t);
	}

	public void flush() {
		out.flush();
	}

	void close() {
		if (out != System.err)
			out.close();
	}
}
