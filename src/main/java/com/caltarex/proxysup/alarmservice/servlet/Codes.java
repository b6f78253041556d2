/*
 * Constants shared by the alarm manager servlet classes: a display label, integer message and
 * operation codes, and the JSP paths for the list, no-service and operation pages. AlarmDisplay
 * falls back to MSG_PAGE when it is given no page.
 */
package com.caltarex.proxysup.alarmservice.servlet;

public class Codes {

	public static final String LABEL = "Alarms Manager";
	
	public static final int MSG_LIST = 0;
	public static final int MSG_ALM_ACK = 1;
	public static final int MSG_ALM_CLEAR = 2;
	public static final int MSG_OPERATION = 3;
	public static final int MSG_ALM_LOG = 6;

	public static final int OP_SET = 4;
	public static final int OP_CANCEL = 5;

	public static final String MSG_PAGE = "/jsp/alarmmanager/index.jsp";
	public static final String NOSRV_PAGE = "/jsp/alarmmanager/nosrv.jsp";
	public static final String OPERATION_PAGE = "/jsp/alarmmanager/operation.jsp";

	public static final String CLIENT_URL = "/webadmin/jsp/alarmmanager/input.jsp";

}
