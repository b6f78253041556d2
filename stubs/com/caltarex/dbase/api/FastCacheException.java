package com.caltarex.dbase.api;

/**
 * Stand-in for the fast cache database's error.
 */
public class FastCacheException extends Exception {

	public FastCacheException(String msg) {
		super(msg);
	}
}
