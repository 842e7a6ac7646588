// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.EnumSet;

public enum LogDomain {
  DATABASE, QUERY, REPLICATOR, NETWORK, LISTENER;

  public static final EnumSet<LogDomain> ALL_DOMAINS = EnumSet.allOf(LogDomain.class);
}
