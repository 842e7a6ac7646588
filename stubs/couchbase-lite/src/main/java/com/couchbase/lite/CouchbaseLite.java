// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.io.File;

/** Library initialisation: the stand-in needs none, it only creates the given folders. */
public final class CouchbaseLite {
  private CouchbaseLite() { }

  public static void init(boolean debug, File rootDir, File scratchDir) {
    rootDir.mkdirs();
    scratchDir.mkdirs();
  }
}
