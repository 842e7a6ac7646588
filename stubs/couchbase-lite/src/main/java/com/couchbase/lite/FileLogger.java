// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Takes the file log settings the program configures; the stand-in writes no log files of its own. */
public final class FileLogger {
  /**
   * Ignored here; Couchbase Lite writes its log files where this configuration points.
   */
  public void setConfig(LogFileConfiguration config) { }

  public void setLevel(LogLevel level) { }
}
