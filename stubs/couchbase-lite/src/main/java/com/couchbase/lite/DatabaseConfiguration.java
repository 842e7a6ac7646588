// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Where a database lives: its files are kept in {@code <directory>/<name>.cblite2/}. */
public final class DatabaseConfiguration {
  private String directory = System.getProperty("user.dir");

  public DatabaseConfiguration setDirectory(String directory) {
    this.directory = directory;
    return this;
  }

  public String getDirectory() { return directory; }
}
