package com.caltarex.licensemgr.kernel;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrListener;

/**
 * Stand-in for the licence server. There is none here, so every request is refused: no key,
 * setting or date makes it grant a licence.
 */
public class LicenseMgrImpl implements LicenseMgr {

	private String appName = null;
	private String instanceName = null;
	private String hostname = null;

	public void setAppName(String name) {
		appName = name;
	}

	public void setInstanceName(String name) {
		instanceName = name;
	}

	public void setHostname(String name) {
		hostname = name;
	}

	public Integer haveLicenseFor(String feature, String version, LicenseMgrListener listener) {
		System.err.println("licence " + feature + " refused to " + appName + "/" + instanceName + "@" + hostname
			+ ": no licence server");
		return null;
	}

	public void releaseLicenseFor(Integer handle) {
	}
}
