package com.caltarex.mgmt.api;

import java.util.Date;

/**
 * Stand-in for the management platform's raw alarm as the manager hands it over.
 */
public interface MessageAPI {

	public String getHost();

	public String getName();

	public String getInstance();

	public int getLevel();

	public int getAlarmCode();

	public String getMessage();

	public Date getTimeStamp();
}
