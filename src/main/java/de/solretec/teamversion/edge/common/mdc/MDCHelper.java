/*
 * Shared MDC key names, plus a put wrapper that silently skips a null key or value instead of
 * storing it.
 */
package de.solretec.teamversion.edge.common.mdc;

import org.slf4j.MDC;

public final class MDCHelper {

  public static String MDC_ENTRY_EVENT_USER_EMAIL = "event_user_email";
  public static String MDC_ENTRY_REQUEST_METHOD = "request_method";
  public static String MDC_ENTRY_REQUEST_URI = "request_uri";

  public static void put(final String key, final String value) {
    if (key == null || value == null) {
      return;
    }

    MDC.put(key, value);
  }

  public static void clear() {
    MDC.clear();
  }

  private MDCHelper() {
    // Throws even when the constructor is invoked through reflection.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
