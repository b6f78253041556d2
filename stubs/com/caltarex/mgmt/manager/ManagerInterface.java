package com.caltarex.mgmt.manager;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppState;

/**
 * Stand-in for the management server's callbacks, those the Manager stand-in calls.
 */
public interface ManagerInterface {

	public void alarmReceived(Alarm al);

	public void activeApplicationAdded(AppState appi);

	public void activeApplicationUpdated(AppState appi);

	public void activeApplicationRemoved(AppState appi);

	public void databaseFailure();
}
