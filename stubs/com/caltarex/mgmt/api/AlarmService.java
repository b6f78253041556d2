package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's alarm service API: the methods the agent and the web
 * admin plug-in call, and getInstance, which makes an instance of the class named by the system
 * property "alarm.service.implementation" (null if it can't).
 */
public abstract class AlarmService {

	public static AlarmService getInstance() {
		try {
			return (AlarmService) Class.forName(System.getProperty("alarm.service.implementation"))
				.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return null;
		}
	}

	public abstract boolean init(Object logger, String persistent_store, String dynamic_store)
		throws AlarmServiceException;

	public abstract void release();

	public abstract int handleAlarm(AlarmMessage alarm) throws AlarmServiceException;

	public abstract AlarmMessage fromByteArray(byte[] binaryAlarm);

	public abstract boolean setCustomFormatHandler(AlarmCustomFormat o);

	public abstract boolean acknowledge(byte[] tag, String who, String text);

	public abstract boolean clear(byte[] tag, String who, String text);

	public abstract boolean addComment(byte[] tag, String who, String text);

	public abstract void setMaxLifespan(int n);

	public abstract void setClearTimeout(int n);
}
