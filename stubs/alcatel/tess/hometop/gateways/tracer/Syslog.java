package alcatel.tess.hometop.gateways.tracer;

/**
 * Stand-in for the gateway tracer's syslog names: the syslog facility code of a facility name.
 */
public class Syslog {

	private static final String[] FACILITIES = { "KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR",
		"NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP" };

	/**
	 * USER is 1, LOCAL0 to LOCAL7 are 16 to 23; an unknown name gives USER.
	 */
	public static int getCode(String name) {
		String n = name == null ? "" : name.trim().toUpperCase();
		if (n.startsWith("LOCAL") && n.length() == 6 && n.charAt(5) >= '0' && n.charAt(5) <= '7')
			return 16 + (n.charAt(5) - '0');
		for (int i = 0; i < FACILITIES.length; i++)
			if (FACILITIES[i].equals(n))
				return i;
		return 1;
	}
}
