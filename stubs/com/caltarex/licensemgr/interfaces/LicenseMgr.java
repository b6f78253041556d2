package com.caltarex.licensemgr.interfaces;

/**
 * Stand-in for the licence manager's client interface.
 */
public interface LicenseMgr {

	public void setAppName(String name);

	public void setInstanceName(String name);

	public void setHostname(String name);

	/** A handle on the licence granted for the feature, or null when none is. */
	public Integer haveLicenseFor(String feature, String version, LicenseMgrListener listener);

	public void releaseLicenseFor(Integer handle);
}
