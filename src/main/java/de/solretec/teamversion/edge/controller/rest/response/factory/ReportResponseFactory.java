/*
 * Produces the REST responses for report generation: one success outcome and several failures
 * along the way from loading an inspection to uploading the finished report. Each Status entry
 * bundles a code, a message key and an HTTP status. Each static method reads one entry, translates
 * its key for the given locale, and passes everything to the inherited getSuccessResponse or
 * getFailureResponse.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * The private constructor only forwards the I18nHelper to RestResponseFactory for Spring's single
 * bean; the static methods read no field declared here.
 */
@Component
public class ReportResponseFactory extends RestResponseFactory {

  @Autowired
  private ReportResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * REPORT_GENERATED is the only entry with 200 OK, and every failure entry uses 412 Precondition
   * Failed, so clients can tell the failures apart only by code or message key. Several keys
   * differ from their constant names; lookups use the string.
   */
  public enum Status {
    REPORT_GENERATED(190201, "report_generated", HttpStatus.OK),
    REPORT_INSPECTION_NOT_FOUND(190401, "report_inspection_not_found",
            HttpStatus.PRECONDITION_FAILED),
    /**
     * The key says "processing" although the constant says serialization, and the next entry pairs
     * deserialization with "startup"; the strings decide the shown text.
     */
    REPORT_INSPECTION_SERIALIZATION_FAILED(190402, "report_inspection_processing_failed",
            HttpStatus.PRECONDITION_FAILED),
    REPORT_GENERATOR_INSPECTION_DESERIALIZATION_FAILED(190403, "report_generator_startup_failed",
            HttpStatus.PRECONDITION_FAILED),
    REPORT_GENERATOR_FAILURE(190404, "report_generator_failed",
            HttpStatus.PRECONDITION_FAILED),
    REPORT_GENERATOR_TIMEOUT(190405, "report_generator_timed_out",
            HttpStatus.PRECONDITION_FAILED),
    REPORT_GENERATOR_ATTACHMENTS_LOADING_FAILED(190406, "report_attachments_loading_failed",
            HttpStatus.PRECONDITION_FAILED),
    REPORT_GENERATOR_REPORT_UPLOAD_FAILED(190407, "report_inspection_updating_failed",
            HttpStatus.PRECONDITION_FAILED);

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
   * The generated result is passed through as data unchanged, next to code 190201 and the
   * translated report_generated text.
   */
  public static ResponseEntity<?> getReportGeneratedResponse(
          final Object data, final Locale locale) {
    return getSuccessResponse(
            Status.REPORT_GENERATED.message,
            Status.REPORT_GENERATED.code,
            translate(Status.REPORT_GENERATED.message, locale),
            Status.REPORT_GENERATED.httpStatus,
            data);
  }

  public static ResponseEntity<?> getReportInspectionNotFoundResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_INSPECTION_NOT_FOUND.message,
            Status.REPORT_INSPECTION_NOT_FOUND.code,
            translate(Status.REPORT_INSPECTION_NOT_FOUND.message, locale),
            Status.REPORT_INSPECTION_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getReportInspectionSerializationFailedResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_INSPECTION_SERIALIZATION_FAILED.message,
            Status.REPORT_INSPECTION_SERIALIZATION_FAILED.code,
            translate(Status.REPORT_INSPECTION_SERIALIZATION_FAILED.message, locale),
            Status.REPORT_INSPECTION_SERIALIZATION_FAILED.httpStatus);
  }

  public static ResponseEntity<?> getReportGeneratorInspectionDeserializationFailedResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_GENERATOR_INSPECTION_DESERIALIZATION_FAILED.message,
            Status.REPORT_GENERATOR_INSPECTION_DESERIALIZATION_FAILED.code,
            translate(Status.REPORT_GENERATOR_INSPECTION_DESERIALIZATION_FAILED.message, locale),
            Status.REPORT_GENERATOR_INSPECTION_DESERIALIZATION_FAILED.httpStatus);
  }

  /**
   * Unlike the other failures in this class, this one forwards a data object as a fifth argument
   * to getFailureResponse, so the caller can attach failure details; the text stays the plain
   * translated key with no placeholders.
   */
  public static ResponseEntity<?> getReportGeneratorFailureResponse(
          final Object data, final Locale locale) {
    return getFailureResponse(
            Status.REPORT_GENERATOR_FAILURE.message,
            Status.REPORT_GENERATOR_FAILURE.code,
            translate(Status.REPORT_GENERATOR_FAILURE.message, locale),
            Status.REPORT_GENERATOR_FAILURE.httpStatus,
            data);
  }

  public static ResponseEntity<?> getReportGeneratorTimeoutResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_GENERATOR_TIMEOUT.message,
            Status.REPORT_GENERATOR_TIMEOUT.code,
            translate(Status.REPORT_GENERATOR_TIMEOUT.message, locale),
            Status.REPORT_GENERATOR_TIMEOUT.httpStatus);
  }

  public static ResponseEntity<?> getReportGeneratorAttachmentsLoadingFailedResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_GENERATOR_ATTACHMENTS_LOADING_FAILED.message,
            Status.REPORT_GENERATOR_ATTACHMENTS_LOADING_FAILED.code,
            translate(Status.REPORT_GENERATOR_ATTACHMENTS_LOADING_FAILED.message, locale),
            Status.REPORT_GENERATOR_ATTACHMENTS_LOADING_FAILED.httpStatus);
  }

  /**
   * The key names inspection updating, not upload, so the user sees the
   * report_inspection_updating_failed text with code 190407.
   */
  public static ResponseEntity<?> getReportGeneratorReportUploadFailedResponse(
          final Locale locale) {
    return getFailureResponse(
            Status.REPORT_GENERATOR_REPORT_UPLOAD_FAILED.message,
            Status.REPORT_GENERATOR_REPORT_UPLOAD_FAILED.code,
            translate(Status.REPORT_GENERATOR_REPORT_UPLOAD_FAILED.message, locale),
            Status.REPORT_GENERATOR_REPORT_UPLOAD_FAILED.httpStatus);
  }
}
