package com.caltarex.mgmt.api;

/**
 * Stand-in for the management platform's marker of custom alarm formats.
 */
public interface AlarmCustomFormat {
}
