package com.caltarex.mgmt.bos;

/**
 * Stand-in for the management platform's right that a web admin request needs.
 */
public class RightsOperation {

	private String name = null;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
