package com.caltarex.mgmt.bos;

/**
 * Stand-in for the management platform's state of one running application instance.
 */
public class AppState {

	private String host;
	private String name;
	private String instance;
	private String version;
	private int[] counters;

	public AppState(String host, String name, String instance, String version, int[] counters) {
		this.host = host;
		this.name = name;
		this.instance = instance;
		this.version = version;
		this.counters = counters;
	}

	public String getHost() {
		return host;
	}

	public String getName() {
		return name;
	}

	public String getInstance() {
		return instance;
	}

	public String getVersionString() {
		return version;
	}

	public int[] getCounters() {
		return counters;
	}
}
