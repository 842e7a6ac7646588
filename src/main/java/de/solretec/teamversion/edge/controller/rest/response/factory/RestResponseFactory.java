package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Factory around different REST API responses.
 *
 */
public class RestResponseFactory {
  /**
   * Every static method reads this field, and each subclass constructor overwrites it, so it holds
   * whichever factory bean was built last. Until one is built it is null, and translate then fails
   * for any non-null locale.
   */
  protected static I18nHelper i18n;

  protected RestResponseFactory(I18nHelper i18n) {
    RestResponseFactory.i18n = i18n;
  }

  /**
   * Get API response for a success case.
   *
   * @param translationKey the key of the message to translate
   * @param code the unique code representing the information
   * @param message the meaningful success string translation
   * @param httpStatus the Spring HttpStatus
   * @param data the Object payload to send
   * @return an API response with success details as payload
  */
  public static ResponseEntity<?> getSuccessResponse(
      String translationKey, int code, String message, HttpStatus httpStatus, Object data) {
    // Map.of rejects null values, so a null translation key or message throws
    // NullPointerException. A null data becomes an empty map, so "data" is always present. The map
    // is immutable.
    final Map<String, Object> payload =
        Map.of(
            "data", Optional.ofNullable(data).orElse(data instanceof List ? List.of() : Map.of()),
            "message", translationKey,
            "code", code,
            "description", message);
    return new ResponseEntity<>(payload, httpStatus);
  }

  /**
   * Get API response for a failure case.
   *
   * @param translationKey the key of the message to translate
   * @param code the unique code representing the error
   * @param description the meaningful error string translation
   * @param httpStatus the Spring HttpStatus
   * @return an API response with error details as payload
  */
  public static ResponseEntity<?> getFailureResponse(
      String translationKey, int code, String description, HttpStatus httpStatus) {
    return getFailureResponse(translationKey, code, description, httpStatus, null);
  }

  /**
   * Get API response for a failure case.
   *
   * @param translationKey the key of the message to translate
   * @param code the unique code representing the error
   * @param description the meaningful error string translation
   * @param httpStatus the Spring HttpStatus
   * @param data the Object payload to send
   * @return an API response with error details as payload
  */
  public static ResponseEntity<?> getFailureResponse(
      String translationKey, int code, String description, HttpStatus httpStatus, Object data) {

    // A HashMap is used because data may be null, which Map.of would reject. Here a null data
    // stays null rather than becoming an empty map.
    final Map<String, Object> errorsPayload = new HashMap<>();
    errorsPayload.put("message", translationKey);
    errorsPayload.put("code", code);
    errorsPayload.put("description", description);
    errorsPayload.put("data", data);
    // Failure fields are nested under one "errors" key, while success fields sit at the top level.
    final Map<String, Object> payload = Map.of("errors", errorsPayload);
    return new ResponseEntity<>(payload, httpStatus);
  }

  /**
   * Get the prefixed message key without translation.
   *
   * @param key the key of the message to translate
   * @return the prefixed message key
  */
  public static String translate(String key) {
    return translate(key, (Object[]) null, null);
  }

  /**
   * Get translated String for locale parameter.
   *
   * @param key the key of the message to translate
   * @param locale the locale to translate with; if null the prefixed key is returned
   * @return the translated string
  */
  public static String translate(String key, Locale locale) {
    return translate(key, (Object[]) null, locale);
  }

  /**
   * Get translated String for locale parameter.
   *
   * @param key the key of the message to translate
   * @param arguments optionally an Object array of arguments to translate
   * @param locale the locale to translate with; if null the prefixed key is returned
   * @return the translated string
  */
  public static String translate(String key, Object[] arguments, Locale locale) {
    // For example, "user_team_found" becomes "api.user_team_found", and a null key becomes
    // "api.null".
    var modifiableKey = String.format("api.%s", key);
    // i18n is only consulted for a non-null locale, so a null locale returns the prefixed key
    // without it.
    return locale != null ? i18n.translate(modifiableKey, arguments, locale) : modifiableKey;
  }
}
