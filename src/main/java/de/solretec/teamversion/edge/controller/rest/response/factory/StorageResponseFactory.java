/*
 * Builds the error response for a stored file that cannot be found. The Status enum holds the
 * numeric code, message key and HTTP status. getFileNotFoundResponse passes these, with the
 * translated text, to the inherited getFailureResponse.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Factory around different API responses for stored files.
 */
@Component
public class StorageResponseFactory extends RestResponseFactory {

  /**
   * Spring creates the instance through this private constructor and hands the I18nHelper to the
   * parent constructor.
   */
  @Autowired
  private StorageResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * Each constant holds a numeric code, a message key that translate prefixes with "api.", and the
   * HTTP status.
   */
  public enum Status {

    /**
     * The underscores only group digits, so the int value is 180401.
     */
    STORAGE_FILE_NOT_FOUND(18_04_01, "storage_file_not_found", HttpStatus.NOT_FOUND),

    /**
     * The lone semicolon ends the constant list, so new constants go above it, each ending with a
     * comma.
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
   * Get API response that a stored file could not be found or read.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getFileNotFoundResponse(Locale locale) {
    // Passes the untranslated key as well as its translation for the given locale.
    return getFailureResponse(
        Status.STORAGE_FILE_NOT_FOUND.getMessage(),
        Status.STORAGE_FILE_NOT_FOUND.getCode(),
        translate(Status.STORAGE_FILE_NOT_FOUND.getMessage(), locale),
        Status.STORAGE_FILE_NOT_FOUND.getHttpStatus()
        );
  }

}
