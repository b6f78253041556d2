package com.caltarex.mgmt.servlet;

/**
 * Stand-in for the web admin's response bean: names the page that renders it.
 */
public interface ResponseBean {

	public String getPageFile();
}
