package com.caltarex.proxysup.alarmservice.servlet;

import com.caltarex.mgmt.servlet.ResponseBean;

/**
 * This class provides necessary functionality for the Mgmt Servlet framework.
 * Used only when the AlarmService is not available.
 */
public class ServiceUnavailable implements ResponseBean {

	/**
	 * Returns the name of the file JSP.
	 * It takes no individual parameter just a fixed page.
	 * @return the path to the JSP to be processed by the container.
	 */
	public String getPageFile() {
		// This fixed page is returned whenever connecting to the alarm service fails.
		return Codes.NOSRV_PAGE;
	}
	
}
