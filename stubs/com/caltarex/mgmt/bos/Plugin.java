package com.caltarex.mgmt.bos;

/**
 * Stand-in for the management platform's Plugin; nothing here reads it.
 */
public class Plugin {
}
