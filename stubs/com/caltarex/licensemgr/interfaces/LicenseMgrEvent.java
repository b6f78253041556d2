package com.caltarex.licensemgr.interfaces;

/**
 * Stand-in for the licence manager's event: its type (1: the licence is withdrawn) and the
 * licence handle it concerns.
 */
public interface LicenseMgrEvent {

	public int getEventType();

	public Integer getEventLicenseId();
}
