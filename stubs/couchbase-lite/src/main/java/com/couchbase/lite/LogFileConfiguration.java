// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** File log settings; the stand-in writes no log files of its own. */
public final class LogFileConfiguration {
  public LogFileConfiguration(String directory) { }

  /**
   * Ignored here; Couchbase Lite would write its log files as plain text instead of binary.
   */
  public LogFileConfiguration setUsePlaintext(boolean usePlaintext) { return this; }
}
