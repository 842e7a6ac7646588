// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.EnumSet;

/** Holds the console log settings the program configures. */
public final class ConsoleLogger {
  private EnumSet<LogDomain> domains = EnumSet.noneOf(LogDomain.class);
  private LogLevel level = LogLevel.WARNING;

  public void setDomains(EnumSet<LogDomain> domains) { this.domains = EnumSet.copyOf(domains); }

  public void setLevel(LogLevel level) { this.level = level; }
}
