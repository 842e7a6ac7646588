// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** COMPACT rewrites the journal with the live records; REINDEX has nothing to do here. */
public enum MaintenanceType { COMPACT, REINDEX }
