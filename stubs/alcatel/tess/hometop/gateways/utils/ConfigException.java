package alcatel.tess.hometop.gateways.utils;

/**
 * Stand-in for the gateway utilities' configuration error.
 */
public class ConfigException extends Exception {

	public ConfigException(String msg) {
		super(msg);
	}
}
