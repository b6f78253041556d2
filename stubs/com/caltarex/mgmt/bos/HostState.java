package com.caltarex.mgmt.bos;

/**
 * Stand-in for the management platform's HostState; nothing here reads it.
 */
public class HostState {
}
