package com.caltarex.mgmt.api;

import alcatel.tess.hometop.gateways.tracer.TracerManager;

/**
 * Stand-in for the management platform's operation log: each operator action on an alarm is one
 * line "user;host;operation;tag" of the tracer "oplog".
 */
public class OperationLog {

	private static OperationLog instance = new OperationLog();

	private String user = null;
	private String lastError = null;

	public static OperationLog getInstance() {
		return instance;
	}

	public void setCurrentUserId(String user) {
		this.user = user;
	}

	public int alarm(String host, int operation, String tag) {
		try {
			TracerManager.getTracer("oplog").logNotice(user + ";" + host + ";" + operation + ";" + tag);
			return 0;
		} catch (Exception e) {
			lastError = e.toString();
			return 1;
		}
	}

	public String getLastErrorMsg() {
		return lastError;
	}
}
