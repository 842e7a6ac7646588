// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** A failure with a numeric code (7 not found, 19 unsupported, 10000 + HTTP status, 5000s network). */
public final class CouchbaseLiteException extends Exception {
  /**
   * Unlike Couchbase Lite, this stub keeps no error domain with the code.
   */
  private final int code;

  public CouchbaseLiteException(String message, int code) {
    this(message, code, null);
  }

  public CouchbaseLiteException(String message, int code, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public int getCode() { return code; }

  @Override
  public String toString() { return "CouchbaseLiteException{CouchbaseLite," + code + ",'" + getMessage() + "'}"; }
}
