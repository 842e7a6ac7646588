// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.EnumSet;

/** Takes the console log settings the program configures; the stand-in logs nothing of its own. */
public final class ConsoleLogger {
  /**
   * Ignored here; Couchbase Lite prints log lines only for the domains set here.
   */
  public void setDomains(EnumSet<LogDomain> domains) { }

  public void setLevel(LogLevel level) { }
}
