package com.caltarex.mgmt.manager;

/**
 * Stand-in for the management server connection's error.
 */
public class ManagerException extends Exception {

	public ManagerException(String msg) {
		super(msg);
	}
}
