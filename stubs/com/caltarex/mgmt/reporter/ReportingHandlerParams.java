/*
 * Keeps application name, instance, host and database address and port; the version, id, pid and
 * license setters store nothing.
 */
package com.caltarex.mgmt.reporter;

/**
 * Stand-in for the management platform's reporting handler parameters: what the platform tells
 * a reporting handler about itself.
 */
public class ReportingHandlerParams {

	private String applName;
	private String applInstance;
	private String applHost;
	private String dbAddr;
	private int dbPort;

	public void setVersion(int version) {
	}

	public void setApplName(String name) {
		applName = name;
	}

	public String getApplName() {
		return applName;
	}

	public void setApplInstance(String instance) {
		applInstance = instance;
	}

	public String getApplInstance() {
		return applInstance;
	}

	public void setApplId(int id) {
	}

	public void setApplHost(String host) {
		applHost = host;
	}

	public String getApplHost() {
		return applHost;
	}

	public void setApplPid(int pid) {
	}

	public void setDbAddr(String addr) {
		dbAddr = addr;
	}

	public String getDbAddr() {
		return dbAddr;
	}

	public void setDbPort(int port) {
		dbPort = port;
	}

	public int getDbPort() {
		return dbPort;
	}

	public void setNeedsLicense(boolean needs) {
	}
}
