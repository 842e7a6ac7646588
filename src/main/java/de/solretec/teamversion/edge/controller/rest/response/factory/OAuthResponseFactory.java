/*
 * Builds the failure responses for OAuth identity and token-refresh problems. Each Status constant
 * bundles three values: a numeric code, a message key and an HTTP status. Every static method
 * reads all three from one constant. It passes the key, the locale and any placeholder values to
 * the inherited translate, then hands the key, the code, the translated text and the status to the
 * inherited getFailureResponse. Two of the methods also pass a map of extra values.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Spring creates the bean through the private constructor, which only forwards the I18nHelper to
 * RestResponseFactory; the static methods below read no field of this class.
 */
@Component
public class OAuthResponseFactory extends RestResponseFactory {

  @Autowired
  private OAuthResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * The message string is used twice per response: once as the identifier given to
   * getFailureResponse and once as the key given to translate. Editing it therefore changes which
   * text is looked up.
   */
  public enum Status {
    /**
     * Answers with 428 Precondition Required, the same status as USER_MISSING_ROLE_FOR_APP_TYPE,
     * while the two refresh failures use 401 and 412.
     */
    IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER(
            999401, "identity_already_loaded_for_another_user", HttpStatus.PRECONDITION_REQUIRED),
    REFRESHING_ACCESS_TOKEN_DENIED_WHILE_IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER(
            999402, "refreshing_access_token_denied_while_identity_already_loaded_for_another_user",
            HttpStatus.UNAUTHORIZED),
    REFRESHING_ACCESS_TOKEN_FAILED_BECAUSE_OF_NO_INTERNET_CONNECTION(
            999403, "refreshing_access_token_failed_because_of_no_internet_connection",
            HttpStatus.PRECONDITION_FAILED),
    USER_MISSING_ROLE_FOR_APP_TYPE(999404, "user_missing_role_for_app_type", HttpStatus.PRECONDITION_REQUIRED);

    public final int code;
    public final String message;
    public final HttpStatus httpStatus;

    public int getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    public HttpStatus getHttpStatus() {
      return httpStatus;
    }

    Status(final int code, final String message, final HttpStatus httpStatus) {
      this.code = code;
      this.message = message;
      this.httpStatus = httpStatus;
    }
  }

  /**
   * existingUser is the only placeholder value handed to translate. The confirmation code travels
   * in the extra map under "confirmation_code", and because Map.of rejects null values, a null
   * confirmationCode throws NullPointerException before any response is built.
   */
  public static ResponseEntity<?> getIdentityAlreadyLoadedForAnotherUserResponse(
          final Long confirmationCode, final String existingUser, final Locale locale) {
    return getFailureResponse(
            Status.IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.message,
            Status.IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.code,
            translate(Status.IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.message, new Object[] { existingUser }, locale),
            Status.IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.httpStatus,
            Map.of("confirmation_code", confirmationCode));
  }

  public static ResponseEntity<?>
  getRefreshingAccessTokenDeniedWhileIdentityAlreadyLoadedForAnotherUserResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REFRESHING_ACCESS_TOKEN_DENIED_WHILE_IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.message,
            Status.REFRESHING_ACCESS_TOKEN_DENIED_WHILE_IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.code,
            translate(Status.REFRESHING_ACCESS_TOKEN_DENIED_WHILE_IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.message, locale),
            Status.REFRESHING_ACCESS_TOKEN_DENIED_WHILE_IDENTITY_ALREADY_LOADED_FOR_ANOTHER_USER.httpStatus);
  }

  public static ResponseEntity<?> getRefreshingAccessTokenFailedBecauseOfNoInternetConnection(final Locale locale) {
    return getFailureResponse(
            Status.REFRESHING_ACCESS_TOKEN_FAILED_BECAUSE_OF_NO_INTERNET_CONNECTION.message,
            Status.REFRESHING_ACCESS_TOKEN_FAILED_BECAUSE_OF_NO_INTERNET_CONNECTION.code,
            translate(Status.REFRESHING_ACCESS_TOKEN_FAILED_BECAUSE_OF_NO_INTERNET_CONNECTION.message, locale),
            Status.REFRESHING_ACCESS_TOKEN_FAILED_BECAUSE_OF_NO_INTERNET_CONNECTION.httpStatus);
  }

  /**
   * The extra map repeats the message key as a value under "error_key". For example,
   * getFailureResponse receives "user_missing_role_for_app_type" both as its first argument and
   * inside that map, alongside code 999404 and 428.
   */
  public static ResponseEntity<?> getUserMissingRoleForAppTypeResponse(final Locale locale) {
    return getFailureResponse(
            Status.USER_MISSING_ROLE_FOR_APP_TYPE.message,
            Status.USER_MISSING_ROLE_FOR_APP_TYPE.code,
            translate(Status.USER_MISSING_ROLE_FOR_APP_TYPE.message, locale),
            Status.USER_MISSING_ROLE_FOR_APP_TYPE.httpStatus,
            Map.of("error_key", Status.USER_MISSING_ROLE_FOR_APP_TYPE.message));
  }
}
