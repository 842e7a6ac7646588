package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Static helpers that turn a Status entry into a REST response. Code, message key and HTTP status
 * are all read from the same entry, so the three stay paired.
 */
public class InspectionPointResponseFactory extends RestResponseFactory {

    /**
     * The constructor only hands I18nHelper to the base class; the response methods below are
     * static and need no instance.
     */
    @Autowired
    private InspectionPointResponseFactory(I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Codes here start with 23; the middle pair is 02 for OK entries and 04 for failure entries.
     * Keep new entries in that pattern and unique, since every failure shares HTTP 412 and only
     * the code tells them apart.
     */
    public enum Status {
        INSPECTION_POINT_FOUND(230201, "inspection_point_found", HttpStatus.OK),
        INSPECTION_POINTS_FOUND(230202, "inspection_points_found", HttpStatus.OK),
        INSPECTION_POINT_UPDATED(230205, "inspection_point_updated", HttpStatus.OK),
        INSPECTION_POINT_COPIED(230206, "inspection_point_copied", HttpStatus.OK),

        INSPECTION_POINT_NOT_FOUND(230401, "inspection_point_not_found", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_POINTS_NOT_FOUND(230402, "inspection_points_not_found", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_POINT_ATTACHMENT_NOT_FOUND(230404, "inspection_point_attachment_not_found", HttpStatus.PRECONDITION_FAILED),

        /**
         * This key is shared with the inventory item copy failure, so editing its text changes
         * both responses. The text must accept exactly one argument, the translated file type.
         */
        INSPECTION_POINTS_COPY_FAILED_MISSING_FILE(230411, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED);

        public final int code;
        /**
         * A translation key, not display text. It is passed unchanged as the first argument and
         * also looked up per locale for the readable message.
         */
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
     * 230201 Team-Inspektionspunkt erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.INSPECTION_POINT_FOUND.message, Status.INSPECTION_POINT_FOUND.code, translate(Status.INSPECTION_POINT_FOUND.message, locale), Status.INSPECTION_POINT_FOUND.httpStatus, data);
    }

    /**
     * 230202 Team-Inspektionspunkte erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointsFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.INSPECTION_POINTS_FOUND.message, Status.INSPECTION_POINTS_FOUND.code, translate(Status.INSPECTION_POINTS_FOUND.message, locale), Status.INSPECTION_POINTS_FOUND.httpStatus, data);
    }

    /**
     * 230205 Team-Inspektionspunkt erfolgreich aktualisiert
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointUpdatedResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.INSPECTION_POINT_UPDATED.message, Status.INSPECTION_POINT_UPDATED.code, translate(Status.INSPECTION_POINT_UPDATED.message, locale), Status.INSPECTION_POINT_UPDATED.httpStatus, data);
    }

    /**
     * 230206 Team-Inspektionspunkt erfolgreich kopiert
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointCopiedResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.INSPECTION_POINT_COPIED.message, Status.INSPECTION_POINT_COPIED.code, translate(Status.INSPECTION_POINT_COPIED.message, locale), Status.INSPECTION_POINT_COPIED.httpStatus, data);
    }

    /**
     * 230401 Team-Inspektionspunkt nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointNotFoundResponse(Locale locale) {
        // Failures pass no payload argument, only key, code, localized text and status.
        return getFailureResponse(Status.INSPECTION_POINT_NOT_FOUND.message, Status.INSPECTION_POINT_NOT_FOUND.code, translate(Status.INSPECTION_POINT_NOT_FOUND.message, locale), Status.INSPECTION_POINT_NOT_FOUND.httpStatus);
    }

    /**
     * 230402 Team-Inspektionspunkte nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointsNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.INSPECTION_POINTS_NOT_FOUND.message, Status.INSPECTION_POINTS_NOT_FOUND.code, translate(Status.INSPECTION_POINTS_NOT_FOUND.message, locale), Status.INSPECTION_POINTS_NOT_FOUND.httpStatus);
    }

    /**
     * 230404 Team-Inspektionspunkt-Anhang nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointAttachmentNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.INSPECTION_POINT_ATTACHMENT_NOT_FOUND.message, Status.INSPECTION_POINT_ATTACHMENT_NOT_FOUND.code, translate(Status.INSPECTION_POINT_ATTACHMENT_NOT_FOUND.message, locale), Status.INSPECTION_POINT_ATTACHMENT_NOT_FOUND.httpStatus);
    }

    /**
     * 230411 Fehler beim Duplizieren des Inspektionspunktes
     *
     * @param documentFileType - Dokumenten-Dateityp, um welchen es ging
     * @param locale           - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionPointCopyFailedDueToMissingFileResponse(String documentFileType, Locale locale) {
        // documentFileType is itself a translation key, not display text. It is translated first,
        // and the result fills the single placeholder of the copy-failure text.
        String docFileType = translate(documentFileType, locale);
        return getFailureResponse(Status.INSPECTION_POINTS_COPY_FAILED_MISSING_FILE.message, Status.INSPECTION_POINTS_COPY_FAILED_MISSING_FILE.code, translate(Status.INSPECTION_POINTS_COPY_FAILED_MISSING_FILE.message, new Object[]{docFileType}, locale),
                Status.INSPECTION_POINTS_COPY_FAILED_MISSING_FILE.httpStatus);
    }

}
