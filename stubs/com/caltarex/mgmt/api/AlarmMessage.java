package com.caltarex.mgmt.api;

import java.util.Vector;

/**
 * Stand-in for the management platform's alarm message API: the methods called through it, and
 * getInstance, which makes an instance of the class named by the system property
 * "alarm.message.implementation" (null if it can't).
 */
public abstract class AlarmMessage {

	public static AlarmMessage getInstance() {
		try {
			return (AlarmMessage) Class.forName(System.getProperty("alarm.message.implementation"))
				.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public abstract boolean init(MessageAPI alarm);

	public abstract boolean init(long timeStamp, String host, String applicationName, String instanceName,
		int alarmCode, int level, String msg);

	public abstract boolean restore(String host, String applicationName, String instanceName, int alarmCode,
		int level, int repetitionCount, Vector repetitions, Object acknowledgment, Object clearedAlarm,
		Vector comments);

	public abstract boolean isValid();

	public abstract int state();

	public abstract boolean operationInfoSupported();

	public abstract OperationInfo getOperation();

	public abstract String getHost();

	public abstract String getInstanceName();

	public abstract String getApplicationName();

	public abstract int getSeverity();

	public abstract int getAlarmCode();

	public abstract Vector getRepetitions();

	public abstract Object getRepetition(int index);

	public abstract boolean addRepetition(long date, String msg);

	public abstract boolean addRepetition(AlarmMessage alarm);

	public abstract int getRepetitionCount();

	public abstract Object getAcknowledgment();

	public abstract boolean acknowledge(String who, String text);

	public abstract Object getClearInfo();

	public abstract boolean clear(String who, String text);

	public abstract Vector getComments();

	public abstract Object getComment(int index);

	public abstract boolean addComment(long timeStamp, String who, String comment);
}
