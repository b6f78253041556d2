package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's alarm service error.
 */
public class AlarmServiceException extends Exception {

	public AlarmServiceException(String msg) {
		super(msg);
	}
}
