package com.caltarex.mgmt.bos;

/**
 * Stand-in for the management platform's AppInstance; nothing here reads it.
 */
public class AppInstance {
}
