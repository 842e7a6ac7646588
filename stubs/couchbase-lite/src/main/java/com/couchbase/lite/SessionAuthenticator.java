// Stand-in for Couchbase Lite, written for this project from its callers and the public API docs (not the vendor's code).
package com.couchbase.lite;

/** Signs in with a Sync Gateway session: sent as the cookie {@code <cookieName>=<sessionID>}. */
public final class SessionAuthenticator implements Authenticator {
  private final String sessionID;
  private final String cookieName;

  public SessionAuthenticator(String sessionID, String cookieName) {
    this.sessionID = sessionID;
    this.cookieName = cookieName != null ? cookieName : "SyncGatewaySession";
  }

  public String getSessionID() { return sessionID; }

  public String getCookieName() { return cookieName; }
}
