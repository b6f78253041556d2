package alcatel.tess.hometop.gateways.utils;

/**
 * Stand-in for the gateway utilities' configuration listener: told of the changed, added or
 * removed keys that match the pattern it registered with.
 */
public interface ConfigListener {

	public void propertyChanged(Config config, String[] keys) throws ConfigException;
}
