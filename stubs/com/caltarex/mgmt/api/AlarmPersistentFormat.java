package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's custom persistent alarm format: the text logged for an
 * alarm.
 */
public interface AlarmPersistentFormat extends AlarmCustomFormat {

	public String toPersistentFormat(AlarmMessage alarm);
}
