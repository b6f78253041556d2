package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's alarm index: a named sort of the alarm list, ordering
 * 1 ascending, 2 descending.
 */
public interface AlarmIndex {

	public String getName();

	public void setName(String name);

	public int getSupportedOrdering();

	public void setSupportedOrdering(int orders);

	public void setOrdering(int order);
}
