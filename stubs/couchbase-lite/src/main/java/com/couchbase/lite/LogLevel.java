// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/**
 * Only WARNING is defined here; Couchbase Lite's LogLevel also has DEBUG, VERBOSE, INFO, ERROR and
 * NONE.
 */
public enum LogLevel { WARNING }
