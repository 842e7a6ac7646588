// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.util.List;

/** A read-only JSON array (a nested value of a document or a query result). */
public class Array {
  final List<Object> list;

  Array(List<Object> list) { this.list = list; }

  /** A mutable deep copy. */
  @SuppressWarnings("unchecked")
  public List<Object> toList() { return (List<Object>) Values.plain(list); }

  @Override
  public String toString() { return "Array" + list; }
}
