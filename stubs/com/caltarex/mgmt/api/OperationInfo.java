package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's pending alarm operation: 1 repetition,
 * 2 acknowledgment, 3 clear, 4 comment, with the index of the repetition or comment it concerns,
 * stamped with the current time.
 */
public class OperationInfo {

	private static final String[] NAMES = { "UNKNOWN", "REPEAT", "ACK", "CLEAR", "COMMENT" };

	private int code;
	private int index;
	private long timeStamp = System.currentTimeMillis();

	public OperationInfo(int code) {
		this(code, -1);
	}

	public OperationInfo(int code, int index) {
		this.code = code;
		this.index = index;
	}

	public int getCode() {
		return code;
	}

	public int getIndex() {
		return index;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public static String codeToString(int code) {
		return NAMES[code >= 1 && code < NAMES.length ? code : 0];
	}
}
