/*
 * Turns the outcomes of team-product operations into REST responses with a code, a localized text
 * and an HTTP status. The Status enum holds one entry per outcome. Success methods take the
 * caller's data and pass it, with the entry's values and translated text, to the inherited
 * getSuccessResponse. Failure methods go through getFailureResponse instead. Some failure methods
 * let the caller supply a ready description that replaces the translated text, and one translates
 * a caller-given key first so it can be inserted into the outer message.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * The constructor is private and only forwards the I18nHelper to RestResponseFactory, so Spring is
 * the one creating the bean; none of the static factory methods reads state declared in this
 * class.
 */
@Component
public class ProductResponseFactory extends RestResponseFactory {

  @Autowired
  private ProductResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * Every success entry maps to 200 OK, and every failure entry maps to either 412 Precondition
   * Failed or 428 Precondition Required. No two entries share a code. The message string doubles
   * as the translation key and as the identifier passed on, so renaming a constant leaves
   * responses unchanged while editing a string does not.
   */
  public enum Status {
    TEAM_PRODUCT_FOUND(100201, "team_product_found", HttpStatus.OK),
    TEAM_PRODUCTS_FOUND(100202, "team_products_found", HttpStatus.OK),
    TEAM_PRODUCT_CREATED(100203, "team_product_created", HttpStatus.OK),
    TEAM_PRODUCT_UPDATED(100204, "team_product_updated", HttpStatus.OK),
    TEAM_PRODUCT_COPIED(100205, "team_product_copied", HttpStatus.OK),
    TEAM_PRODUCT_DELETED(100206, "team_product_deleted", HttpStatus.OK),
    TEAM_PRODUCTS_DELETED(100207, "team_products_deleted", HttpStatus.OK),
    TEAM_PRODUCTS_IMPORTED(100209, "team_products_imported", HttpStatus.OK),
    TEAM_PRODUCT_NOT_FOUND(100401, "team_product_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCTS_NOT_FOUND(100402, "team_products_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCT_HAS_NO_LOGO(100404, "team_product_has_no_logo", HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCT_HAS_DEPENDENCIES(100405, "team_product_has_dependencies",
            HttpStatus.PRECONDITION_REQUIRED),
    TEAM_PRODUCTS_HAVE_DEPENDENCIES(100406, "team_products_have_dependencies",
            HttpStatus.PRECONDITION_REQUIRED),
    TEAM_PRODUCT_ATTACHMENT_NOT_FOUND(100407, "team_product_attachment_not_found",
            HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCTS_IMPORT_FILE_INVALID(100410, "team_products_import_file_invalid",
            HttpStatus.PRECONDITION_REQUIRED),
    /**
     * The key reverses the word order of the constant name ("thumbnail_logo"); lookups go by the
     * string, not by the constant.
     */
    TEAM_PRODUCT_HAS_NO_LOGO_THUMBNAIL(100411, "team_product_has_no_thumbnail_logo",
            HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCT_HAS_MISSING_FILE_ATTACHMENTS(100412, "team_product_has_missing_file_attachments",
            HttpStatus.PRECONDITION_REQUIRED),
    TEAM_PRODUCT_HAS_MISSING_LOGO(100413, "team_product_has_missing_logo",
            HttpStatus.PRECONDITION_REQUIRED),
    /**
     * This key does not follow the team_product_ prefix of the others.
     * getTeamProductCopyFailedDueToMissingFileResponse fills its placeholder with a translated
     * file-type text.
     */
    TEAM_PRODUCT_COPY_FAILED_DUE_TO_MISSING_FILE(100415, "msg_copying_failed_due_to_missing_file",
            HttpStatus.PRECONDITION_FAILED),
    TEAM_PRODUCT_IMPORT_FILE_ROW_LIMIT_REACHED(100416, "team_product_import_file_row_limit_reached",
            HttpStatus.PRECONDITION_REQUIRED);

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
   * Pattern shared by every success method below: the message key goes to translate with the
   * locale, and data is passed through untouched to getSuccessResponse as the last argument.
   */
  public static ResponseEntity<?> getTeamProductFoundResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCT_FOUND.message,
            Status.TEAM_PRODUCT_FOUND.code,
            translate(Status.TEAM_PRODUCT_FOUND.message, locale),
            Status.TEAM_PRODUCT_FOUND.httpStatus,
            data);
  }

  public static ResponseEntity<?> getTeamProductsFoundResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCTS_FOUND.message,
            Status.TEAM_PRODUCTS_FOUND.code,
            translate(Status.TEAM_PRODUCTS_FOUND.message, locale),
            Status.TEAM_PRODUCTS_FOUND.httpStatus,
            data);
  }

  public static ResponseEntity<?> getTeamProductCreatedResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCT_CREATED.message,
            Status.TEAM_PRODUCT_CREATED.code,
            translate(Status.TEAM_PRODUCT_CREATED.message, locale),
            Status.TEAM_PRODUCT_CREATED.httpStatus,
            data);
  }

  public static ResponseEntity<?> getTeamProductUpdatedResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCT_UPDATED.message,
            Status.TEAM_PRODUCT_UPDATED.code,
            translate(Status.TEAM_PRODUCT_UPDATED.message, locale),
            Status.TEAM_PRODUCT_UPDATED.httpStatus,
            data);
  }

  public static ResponseEntity<?> getTeamProductCopiedResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCT_COPIED.message,
            Status.TEAM_PRODUCT_COPIED.code,
            translate(Status.TEAM_PRODUCT_COPIED.message, locale),
            Status.TEAM_PRODUCT_COPIED.httpStatus,
            data);
  }

  /**
   * Deletion has no payload, so null is passed explicitly as the data argument; the same holds for
   * the bulk delete below.
   */
  public static ResponseEntity<?> getTeamProductDeletedResponse(final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCT_DELETED.message,
            Status.TEAM_PRODUCT_DELETED.code,
            translate(Status.TEAM_PRODUCT_DELETED.message, locale),
            Status.TEAM_PRODUCT_DELETED.httpStatus,
            null);
  }

  public static ResponseEntity<?> getTeamProductsDeletedResponse(final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCTS_DELETED.message,
            Status.TEAM_PRODUCTS_DELETED.code,
            translate(Status.TEAM_PRODUCTS_DELETED.message, locale),
            Status.TEAM_PRODUCTS_DELETED.httpStatus,
            null);
  }

  /**
   * The count is not put into data; it only fills the message placeholder. For example, size 5
   * calls translate("team_products_imported", [5], locale), while data is forwarded unchanged.
   */
  public static ResponseEntity<?> getTeamProductsImportedResponse(
          final Object data, final int size, final Locale locale) {
    return getSuccessResponse(
            Status.TEAM_PRODUCTS_IMPORTED.message,
            Status.TEAM_PRODUCTS_IMPORTED.code,
            translate(Status.TEAM_PRODUCTS_IMPORTED.message, new Object[] { size }, locale),
            Status.TEAM_PRODUCTS_IMPORTED.httpStatus,
            data);
  }

  /**
   * Pattern shared by the plain failure methods below: four arguments only, so no data reaches
   * getFailureResponse.
   */
  public static ResponseEntity<?> getTeamProductNotFoundResponse(final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_NOT_FOUND.message,
            Status.TEAM_PRODUCT_NOT_FOUND.code,
            translate(Status.TEAM_PRODUCT_NOT_FOUND.message, locale),
            Status.TEAM_PRODUCT_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductsNotFoundResponse(final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCTS_NOT_FOUND.message,
            Status.TEAM_PRODUCTS_NOT_FOUND.code,
            translate(Status.TEAM_PRODUCTS_NOT_FOUND.message, locale),
            Status.TEAM_PRODUCTS_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductHasNoLogoResponse(final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_HAS_NO_LOGO.message,
            Status.TEAM_PRODUCT_HAS_NO_LOGO.code,
            translate(Status.TEAM_PRODUCT_HAS_NO_LOGO.message, locale),
            Status.TEAM_PRODUCT_HAS_NO_LOGO.httpStatus);
  }

  /**
   * A non-null description is used verbatim and skips translation entirely. For example, passing
   * "Used by 3 inspections" sends that exact text with code 100405. Only null falls back to the
   * localized team_product_has_dependencies text.
   */
  public static ResponseEntity<?> getTeamProductHasDependenciesResponse(
          final String description, final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_HAS_DEPENDENCIES.message,
            Status.TEAM_PRODUCT_HAS_DEPENDENCIES.code,
            (description != null)
                    ? description
                    : translate(Status.TEAM_PRODUCT_HAS_DEPENDENCIES.message, locale),
            Status.TEAM_PRODUCT_HAS_DEPENDENCIES.httpStatus);
  }

  /**
   * Same override rule as the singular variant, but with code 100406 and its own fallback key; the
   * status is again 428.
   */
  public static ResponseEntity<?> getTeamProductsHaveDependenciesResponse(
          final String description, final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCTS_HAVE_DEPENDENCIES.message,
            Status.TEAM_PRODUCTS_HAVE_DEPENDENCIES.code,
            (description != null)
                    ? description
                    : translate(Status.TEAM_PRODUCTS_HAVE_DEPENDENCIES.message, locale),
            Status.TEAM_PRODUCTS_HAVE_DEPENDENCIES.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductAttachmentNotFoundResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_ATTACHMENT_NOT_FOUND.message,
            Status.TEAM_PRODUCT_ATTACHMENT_NOT_FOUND.code,
            translate(Status.TEAM_PRODUCT_ATTACHMENT_NOT_FOUND.message, locale),
            Status.TEAM_PRODUCT_ATTACHMENT_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductsImportFileInvalidResponse(final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCTS_IMPORT_FILE_INVALID.message,
            Status.TEAM_PRODUCTS_IMPORT_FILE_INVALID.code,
            translate(Status.TEAM_PRODUCTS_IMPORT_FILE_INVALID.message, locale),
            Status.TEAM_PRODUCTS_IMPORT_FILE_INVALID.httpStatus);
  }

  /**
   * Follows the same null-check override as the dependency methods. The fallback text gets no
   * placeholder values, so any row count has to come in through description.
   */
  public static ResponseEntity<?> getTeamProductImportFileRowLimitReachedResponse(
          final String description, final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_IMPORT_FILE_ROW_LIMIT_REACHED.message,
            Status.TEAM_PRODUCT_IMPORT_FILE_ROW_LIMIT_REACHED.code,
            (description != null)
                    ? description
                    : translate(Status.TEAM_PRODUCT_IMPORT_FILE_ROW_LIMIT_REACHED.message, locale),
            Status.TEAM_PRODUCT_IMPORT_FILE_ROW_LIMIT_REACHED.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductHasNoLogoThumbnailResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_HAS_NO_LOGO_THUMBNAIL.message,
            Status.TEAM_PRODUCT_HAS_NO_LOGO_THUMBNAIL.code,
            translate(Status.TEAM_PRODUCT_HAS_NO_LOGO_THUMBNAIL.message, locale),
            Status.TEAM_PRODUCT_HAS_NO_LOGO_THUMBNAIL.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductHasMissingFileAttachmentsResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_HAS_MISSING_FILE_ATTACHMENTS.message,
            Status.TEAM_PRODUCT_HAS_MISSING_FILE_ATTACHMENTS.code,
            translate(Status.TEAM_PRODUCT_HAS_MISSING_FILE_ATTACHMENTS.message, locale),
            Status.TEAM_PRODUCT_HAS_MISSING_FILE_ATTACHMENTS.httpStatus);
  }

  public static ResponseEntity<?> getTeamProductHasMissingLogoResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.TEAM_PRODUCT_HAS_MISSING_LOGO.message,
            Status.TEAM_PRODUCT_HAS_MISSING_LOGO.code,
            translate(Status.TEAM_PRODUCT_HAS_MISSING_LOGO.message, locale),
            Status.TEAM_PRODUCT_HAS_MISSING_LOGO.httpStatus);
  }

  /**
   * The order of steps matters here. documentFileType is itself treated as a translation key and
   * resolved first, and that localized text then becomes the placeholder value of the outer
   * message, so the user sees the file type in their own language rather than the raw key.
   */
  public static ResponseEntity<?> getTeamProductCopyFailedDueToMissingFileResponse(
          final String documentFileType, final Locale locale) {
    final String docFileType = translate(documentFileType, locale);
    return getFailureResponse(
            Status.TEAM_PRODUCT_COPY_FAILED_DUE_TO_MISSING_FILE.message,
            Status.TEAM_PRODUCT_COPY_FAILED_DUE_TO_MISSING_FILE.code,
            translate(
                    Status.TEAM_PRODUCT_COPY_FAILED_DUE_TO_MISSING_FILE.message,
                    new Object[] { docFileType },
                    locale),
            Status.TEAM_PRODUCT_COPY_FAILED_DUE_TO_MISSING_FILE.httpStatus);
  }
}
