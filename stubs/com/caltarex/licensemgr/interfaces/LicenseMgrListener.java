package com.caltarex.licensemgr.interfaces;

/**
 * Stand-in for the licence manager's listener, told of licence events.
 */
public interface LicenseMgrListener {

	public void handleEvent(LicenseMgrEvent e);
}
