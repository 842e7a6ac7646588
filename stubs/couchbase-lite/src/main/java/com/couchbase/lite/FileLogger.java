// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Holds the file log settings the program configures. */
public final class FileLogger {
  private LogFileConfiguration config;
  private LogLevel level = LogLevel.NONE;

  public void setConfig(LogFileConfiguration config) { this.config = config; }

  public void setLevel(LogLevel level) { this.level = level; }
}
