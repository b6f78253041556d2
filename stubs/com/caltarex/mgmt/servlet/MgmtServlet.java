package com.caltarex.mgmt.servlet;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the web admin's management servlet: its event log, dated lines on standard error.
 */
public class MgmtServlet {

	public static void logEvent(String text) {
		System.err.println(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) + " " + text);
	}
}
