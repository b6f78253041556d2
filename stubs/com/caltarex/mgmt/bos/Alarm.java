package com.caltarex.mgmt.bos;

import com.caltarex.mgmt.api.MessageAPI;

import java.util.Date;

/**
 * Stand-in for the management platform's alarm, as the manager delivers it.
 */
public class Alarm implements MessageAPI {

	private String host;
	private String name;
	private String instance;
	private int level;
	private int alarmCode;
	private String message;
	private Date timeStamp;

	public Alarm(String host, String name, String instance, int level, int alarmCode, String message, Date timeStamp) {
		this.host = host;
		this.name = name;
		this.instance = instance;
		this.level = level;
		this.alarmCode = alarmCode;
		this.message = message;
		this.timeStamp = timeStamp;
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

	public int getLevel() {
		return level;
	}

	public int getAlarmCode() {
		return alarmCode;
	}

	public String getMessage() {
		return message;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public String toString() {
		return "Alarm[host=" + host + ", application=" + name + ", instance=" + instance + ", level=" + level
			+ ", code=" + alarmCode + ", message=" + message + ", time=" + timeStamp + "]";
	}
}
