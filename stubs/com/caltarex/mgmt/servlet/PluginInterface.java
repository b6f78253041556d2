/*
 * Declares the plug-in's label, URL, operation list, lifecycle and request-handling calls.
 */
package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the web admin's plug-in contract, the part its example (WebAdminExample) calls.
 */
public interface PluginInterface {

	public String getLabel();

	public String getUrl();

	public String getOperationList(String parentOp);

	public void initPlugin(Plugin p) throws ServletException;

	public void destroyPlugin();

	public RightsOperation acceptClientRequest(ServletConfig conf, HttpSession session, HttpServletRequest request);

	public ResponseBean processClientRequest(ServletConfig conf, HttpSession session, HttpServletRequest request);
}
