// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** The library's log settings ({@link Database#log}). */
public final class Log {
  private final FileLogger file = new FileLogger();
  private final ConsoleLogger console = new ConsoleLogger();

  public FileLogger getFile() { return file; }

  public ConsoleLogger getConsole() { return console; }
}
