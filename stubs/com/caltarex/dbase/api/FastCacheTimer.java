package com.caltarex.dbase.api;

/**
 * Stand-in for the fast cache database's timer argument: passed to update, it keeps the entry's
 * expiry as it is.
 */
public class FastCacheTimer {
}
