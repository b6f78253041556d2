package alcatel.tess.hometop.gateways;

/**
 * Stand-in for the gateway utilities: the platform database address and port, from the system
 * properties "dbase.address" and "dbase.port", by default this machine.
 */
public class GWUtils {

	public static String getDbaseAddress() {
		return System.getProperty("dbase.address", "localhost");
	}

	public static int getDbasePort() {
		return Integer.getInteger("dbase.port", 8090).intValue();
	}
}
