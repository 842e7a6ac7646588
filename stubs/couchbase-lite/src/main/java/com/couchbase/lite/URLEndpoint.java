// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

import java.net.URI;

/** A Sync Gateway database at a ws:// or wss:// URL (see {@link Replicator} for how it is reached). */
public final class URLEndpoint implements Endpoint {
  private final URI url;

  public URLEndpoint(URI url) {
    if (!"ws".equals(url.getScheme()) && !"wss".equals(url.getScheme())) {
      throw new IllegalArgumentException("The URL scheme must be ws or wss: " + url);
    }
    this.url = url;
  }

  /**
   * Package-private in this stub, while Couchbase Lite's getURL() is public.
   */
  URI getURL() { return url; }

  @Override
  public String toString() { return "URLEndpoint{" + url + "}"; }
}
