package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Factory around different API responses for team text templates.
 */
@Component
public class TextTemplateResponseFactory extends RestResponseFactory {

  /**
   * Spring builds this bean through the private constructor, which sets the shared static i18n
   * that the static methods below rely on.
   */
  @Autowired
  private TextTemplateResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * Each constant pairs a numeric code with a message key and the HTTP status sent with it.
   * 16_02_01 is the int 160201. Every OK constant has 02 as its middle group and every
   * PRECONDITION_FAILED constant has 04.
   */
  public enum Status {

    TEAM_TEXT_TEMPLATE_FOUND(16_02_01, "team_text_template_found", HttpStatus.OK),
    TEAM_TEXT_TEMPLATES_FOUND(16_02_02, "team_text_templates_found", HttpStatus.OK),
    TEAM_TEXT_TEMPLATE_CREATED(16_02_03, "team_text_template_created", HttpStatus.OK),
    TEAM_TEXT_TEMPLATE_UPDATED(16_02_04, "team_text_template_updated", HttpStatus.OK),
    TEAM_TEXT_TEMPLATE_DELETED(16_02_05, "team_text_template_deleted", HttpStatus.OK),
    TEAM_TEXT_TEMPLATES_DELETED(16_02_06, "team_text_templates_deleted", HttpStatus.OK),
    TEAM_TEXT_TEMPLATES_GROUPS_FOUND(16_02_07, "team_text_templates_groups_found", HttpStatus.OK),
    /**
     * A skipped update is reported as a success with 200, so the body carries no "errors" key.
     */
    TEAM_TEXT_TEMPLATE_WAS_SKIPPED(16_02_08, "team_text_template_was_skipped", HttpStatus.OK),
    /**
     * Not-found and duplicate cases are answered with 412 Precondition Failed, not 404 or 409, so
     * clients must check for 412.
     */
    TEAM_TEXT_TEMPLATE_NOT_FOUND(16_04_01, "team_text_template_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_TEXT_TEMPLATES_NOT_FOUND(16_04_02, "team_text_templates_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_TEXT_TEMPLATE_IS_DUPLICATE(16_04_04, "team_text_template_is_duplicate", HttpStatus.PRECONDITION_FAILED),

    /**
     * The lone semicolon follows a trailing comma, so a new constant can be appended without
     * touching the line above.
     */
    ;

    public final int code;

    public int getCode() {
      return this.code;
    }

    public final String message;

    public String getMessage() {
      return this.message;
    }

    public final HttpStatus httpStatus;

    public HttpStatus getHttpStatus() {
      return this.httpStatus;
    }

    Status(final int code, final String message, final HttpStatus httpStatus) {
      this.code = code;
      this.message = message;
      this.httpStatus = httpStatus;
    }
  }

  /**
   * Get API response that a single text template was found.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team text template details
   */
  public static ResponseEntity<?> getTeamTextTemplateFoundResponse(Object data, Locale locale) {
    // With a null locale, "description" holds the prefixed key, e.g.
    // "api.team_text_template_found".
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATE_FOUND.message,
        Status.TEAM_TEXT_TEMPLATE_FOUND.code,
        translate(Status.TEAM_TEXT_TEMPLATE_FOUND.message, locale),
        Status.TEAM_TEXT_TEMPLATE_FOUND.httpStatus,
        data
        );
  }

  /**
   * Get API response that many text templates were found.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team text template details
   */
  public static ResponseEntity<?> getTeamTextTemplatesFoundResponse(Object data, Locale locale) {
    // The payload is passed through as is. Only a null payload is replaced, and it becomes an
    // empty map.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATES_FOUND.message,
        Status.TEAM_TEXT_TEMPLATES_FOUND.code,
        translate(Status.TEAM_TEXT_TEMPLATES_FOUND.message, locale),
        Status.TEAM_TEXT_TEMPLATES_FOUND.httpStatus,
        data
        );
  }

  /**
   * Get API response that a new text template was created.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team text template details
   */
  public static ResponseEntity<?> getTeamTextTemplateCreatedResponse(Object data, Locale locale) {
    // The created template is passed through as "data". A null payload becomes an empty map.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATE_CREATED.message,
        Status.TEAM_TEXT_TEMPLATE_CREATED.code,
        translate(Status.TEAM_TEXT_TEMPLATE_CREATED.message, locale),
        Status.TEAM_TEXT_TEMPLATE_CREATED.httpStatus,
        data
        );
  }

  /**
   * Get API response that an existing text template was updated.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team text template details
   */
  public static ResponseEntity<?> getTeamTextTemplateUpdatedResponse(Object data, Locale locale) {
    // This is answered with the same 200 status as creation and differs only by code and message
    // key.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATE_UPDATED.message,
        Status.TEAM_TEXT_TEMPLATE_UPDATED.code,
        translate(Status.TEAM_TEXT_TEMPLATE_UPDATED.message, locale),
        Status.TEAM_TEXT_TEMPLATE_UPDATED.httpStatus,
        data
        );
  }

  /**
   * Get API response that a text template was deleted.
   *
   * @param locale the locale to translate with
   * @return success message
   */
  public static ResponseEntity<?> getTeamTextTemplateDeletedResponse(Locale locale) {
    // No payload is sent, so "data" becomes an empty map rather than null.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATE_DELETED.message,
        Status.TEAM_TEXT_TEMPLATE_DELETED.code,
        translate(Status.TEAM_TEXT_TEMPLATE_DELETED.message, locale),
        Status.TEAM_TEXT_TEMPLATE_DELETED.httpStatus,
        null
        );
  }

  /**
   * Get API response that text templates were deleted.
   *
   * @param locale the locale to translate with
   * @return success message
   */
  public static ResponseEntity<?> getTeamTextTemplatesDeletedResponse(Locale locale) {
    // As with the single delete, "data" is an empty map.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATES_DELETED.message,
        Status.TEAM_TEXT_TEMPLATES_DELETED.code,
        translate(Status.TEAM_TEXT_TEMPLATES_DELETED.message, locale),
        Status.TEAM_TEXT_TEMPLATES_DELETED.httpStatus,
        null
        );
  }

  /**
   * Get API response that existing text template groups were found.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team text template group details
   */
  public static ResponseEntity<?> getTeamTextTemplatesGroupsFoundResponse(Object data, Locale locale) {
    // The groups payload is passed through unchanged unless it is null.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATES_GROUPS_FOUND.message,
        Status.TEAM_TEXT_TEMPLATES_GROUPS_FOUND.code,
        translate(Status.TEAM_TEXT_TEMPLATES_GROUPS_FOUND.message, locale),
        Status.TEAM_TEXT_TEMPLATES_GROUPS_FOUND.httpStatus,
        data
        );
  }

  /**
   * Get API response that a text template update was skipped.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the skipped team text template update payload details
   */
  public static ResponseEntity<?> getTeamTextTemplateWasSkippedResponse(Object data, Locale locale) {
    // The payload is sent so the caller can see what was skipped.
    return getSuccessResponse(
        Status.TEAM_TEXT_TEMPLATE_WAS_SKIPPED.message,
        Status.TEAM_TEXT_TEMPLATE_WAS_SKIPPED.code,
        translate(Status.TEAM_TEXT_TEMPLATE_WAS_SKIPPED.message, locale),
        Status.TEAM_TEXT_TEMPLATE_WAS_SKIPPED.httpStatus,
        data
    );
  }

  /**
   * Get API response that the requested text template could not be found.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getTeamTextTemplateNotFoundResponse(Locale locale) {
    // No payload is sent, so "data" inside "errors" is null.
    return getFailureResponse(
        Status.TEAM_TEXT_TEMPLATE_NOT_FOUND.getMessage(),
        Status.TEAM_TEXT_TEMPLATE_NOT_FOUND.getCode(),
        translate(Status.TEAM_TEXT_TEMPLATE_NOT_FOUND.getMessage(), locale),
        Status.TEAM_TEXT_TEMPLATE_NOT_FOUND.getHttpStatus()
        );
  }

  /**
   * Get API response that no text templates could be found.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getTeamTextTemplatesNotFoundResponse(Locale locale) {
    // This is the plural counterpart of the not-found response, with its own code and key but the
    // same 412 status.
    return getFailureResponse(
        Status.TEAM_TEXT_TEMPLATES_NOT_FOUND.getMessage(),
        Status.TEAM_TEXT_TEMPLATES_NOT_FOUND.getCode(),
        translate(Status.TEAM_TEXT_TEMPLATES_NOT_FOUND.getMessage(), locale),
        Status.TEAM_TEXT_TEMPLATES_NOT_FOUND.getHttpStatus()
        );
  }

  /**
   * Get API response that a text template is a duplicate.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getTeamTextTemplateIsDuplicateResponse(Locale locale) {
    // The duplicate case also uses 412 and carries no payload.
    return getFailureResponse(
        Status.TEAM_TEXT_TEMPLATE_IS_DUPLICATE.getMessage(),
        Status.TEAM_TEXT_TEMPLATE_IS_DUPLICATE.getCode(),
        translate(Status.TEAM_TEXT_TEMPLATE_IS_DUPLICATE.getMessage(), locale),
        Status.TEAM_TEXT_TEMPLATE_IS_DUPLICATE.getHttpStatus()
        );
  }

}
