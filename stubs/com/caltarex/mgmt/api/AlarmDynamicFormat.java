package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's custom dynamic alarm format: the stored form of an
 * alarm, both ways.
 */
public interface AlarmDynamicFormat extends AlarmCustomFormat {

	public byte[] toDynamicFormat(AlarmMessage alarm);

	public AlarmMessage fromDynamicFormat(byte[] data);
}
