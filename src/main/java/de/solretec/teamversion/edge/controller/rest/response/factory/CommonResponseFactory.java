/*
 * Builds REST responses shared across features: document attachment preloading, sync state, file
 * type and file name checks, and attachment repair. Each static method reads one Status constant
 * and forwards its message key, numeric code, locale-translated text and HTTP status to the
 * inherited getSuccessResponse or getFailureResponse. The variants that take a List of
 * ResponseEntity also forward it as the payload, so one reply can bundle several per-item results.
 * The constructor passes the I18nHelper to the superclass, and no method here uses instance state.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class CommonResponseFactory extends RestResponseFactory {

    /**
     * Private, so no other class can construct it. The injected helper is only passed on to the
     * superclass.
     */
    @Autowired
    private CommonResponseFactory(final I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Codes run from 990100 to 990113 in one sequence that mixes successes and failures, so only
     * the HTTP status shows the outcome. The two preloading-in-progress states use 425 Too Early.
     * Sync-needed, sync-still-running and sync-failed use 428 Precondition Required. The offline,
     * failed-preload and missing-files states use 412. Rejected file types or names use 400, and a
     * refused repair uses 403.
     */
    public enum Status {
        DOCUMENT_ATTACHMENTS_PRELOADING(990100, "document_attachments_preloading", HttpStatus.TOO_EARLY),
        DOCUMENT_SYNC_NEEDED(990101, "document_sync_needed", HttpStatus.PRECONDITION_REQUIRED),
        DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES(990102, "document_attachments_multiple_preload", HttpStatus.TOO_EARLY),
        DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE(990103, "document_attachments_loading_scheduled_but_offline", HttpStatus.PRECONDITION_FAILED),
        DOCUMENT_ATTACHMENTS_PRELOAD_FAILED(990104, "document_preloading_failed_missing_files", HttpStatus.PRECONDITION_FAILED),
        SYNC_STILL_RUNNING_REPEAT_LATER(990105, "sync_still_running_please_execute_action_again_later", HttpStatus.PRECONDITION_REQUIRED),
        SYNC_FAILED(990106, "sync_failed_try_again_later", HttpStatus.PRECONDITION_REQUIRED),

        SYNC_SUCCESS(990107, "sync_success", HttpStatus.OK),
        GET_SUCCESS(990108, "get_success", HttpStatus.OK),
        /**
         * These two keys are mixed-case, unlike the snake_case keys around them, and are passed to
         * translate exactly as written.
         */
        FILETYPE_NOT_ALLOWED(990109, "ForbiddenContentType", HttpStatus.BAD_REQUEST),
        FILENAME_NOT_ALLOWED(990110, "ForbiddenFilename", HttpStatus.BAD_REQUEST),
        DOCUMENT_ATTACHMENTS_MISSING_FILES(990111, "document_attachments_missing_files", HttpStatus.PRECONDITION_FAILED),
        ATTACHMENTS_REPAIR_SUCCESS(990112, "attachments_repair_success", HttpStatus.OK),
        ATTACHMENTS_REPAIR_FORBIDDEN(990113, "attachments_repair_forbidden", HttpStatus.FORBIDDEN);

        /**
         * Public and final, set once per constant in the constructor and read directly by every
         * factory method.
         */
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
     * Wraps several per-attachment responses in one 425 reply with code 990102, forwarding the
     * list as the payload. The raw ResponseEntity element type lets the list hold entities with
     * any body type.
     */
    public static ResponseEntity<?> getDocumentAttachmentsMultiplePreloadResponsesResponse(List<ResponseEntity> data, final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.message,
                Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.code,
                translate(Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.message, locale),
                Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.httpStatus,
                data);
    }

    /**
     * Single-item form: code 990103 with 412 and no payload.
     */
    public static ResponseEntity<?> getDocumentAttachmentsLoadingScheduledButOfflineResponse(final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.message,
                Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.code,
                translate(Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.message, locale),
                Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.httpStatus);
    }

    /**
     * Uses the same constant as the method above, so the code and status are identical; the only
     * difference is that the list of per-item responses is forwarded as data.
     */
    public static ResponseEntity<?> getDocumentAttachmentsLoadingScheduledButOfflineResponsesResponse(List<ResponseEntity> data, final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.message,
                Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.code,
                translate(Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.message, locale),
                Status.DOCUMENT_ATTACHMENTS_LOADING_SCHEDULED_BUT_OFFLINE.httpStatus,
                data);
    }

    /**
     * Bundles per-item results under code 990104 with 412. Its message key does not repeat the
     * constant name, so a translation entry must be looked up by the key string.
     */
    public static ResponseEntity<?> getDocumentAttachmentsMultiplePreloadFailedResponsesResponse(List<ResponseEntity> data, final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_PRELOAD_FAILED.message,
                Status.DOCUMENT_ATTACHMENTS_PRELOAD_FAILED.code,
                translate(Status.DOCUMENT_ATTACHMENTS_PRELOAD_FAILED.message, locale),
                Status.DOCUMENT_ATTACHMENTS_PRELOAD_FAILED.httpStatus,
                data);
    }

    /**
     * Uses the DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES constant. Its output therefore
     * carries the same code 990102 and 425 status as
     * getDocumentAttachmentsMultiplePreloadResponsesResponse, and only the list the caller
     * supplies differs.
     */
    public static ResponseEntity<?> getAttachmentsPreloadFailedDueToOfflineOrMissingFilesResponsesResponse(List<ResponseEntity> data, final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.message,
                Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.code,
                translate(Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.message, locale),
                Status.DOCUMENT_ATTACHMENTS_MULTIPLE_PRELOAD_RESPONSES.httpStatus,
                data);
    }

    /**
     * Preloading still under way: code 990100 with 425 and no payload.
     */
    public static ResponseEntity<?> getDocumentAttachmentsPreloadingResponse(final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_PRELOADING.message,
                Status.DOCUMENT_ATTACHMENTS_PRELOADING.code,
                translate(Status.DOCUMENT_ATTACHMENTS_PRELOADING.message, locale),
                Status.DOCUMENT_ATTACHMENTS_PRELOADING.httpStatus);
    }

    /**
     * Sync needed before the request can proceed: code 990101 with 428.
     */
    public static ResponseEntity<?> getDocumentSyncNeededResponse(final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_SYNC_NEEDED.message,
                Status.DOCUMENT_SYNC_NEEDED.code,
                translate(Status.DOCUMENT_SYNC_NEEDED.message, locale),
                Status.DOCUMENT_SYNC_NEEDED.httpStatus);
    }

    /**
     * Sync in progress: code 990105 with 428, the same status as a needed or failed sync, so
     * clients tell the three apart only by code.
     */
    public static ResponseEntity<?> getSyncStillRunningRepeatLaterResponse(final Locale locale) {
        return getFailureResponse(Status.SYNC_STILL_RUNNING_REPEAT_LATER.message,
                Status.SYNC_STILL_RUNNING_REPEAT_LATER.code,
                translate(Status.SYNC_STILL_RUNNING_REPEAT_LATER.message, locale),
                Status.SYNC_STILL_RUNNING_REPEAT_LATER.httpStatus);
    }

    /**
     * Failed sync: code 990106, also with 428 and no payload.
     */
    public static ResponseEntity<?> getSyncFailedResponse(final Locale locale) {
        return getFailureResponse(Status.SYNC_FAILED.message,
                Status.SYNC_FAILED.code,
                translate(Status.SYNC_FAILED.message, locale),
                Status.SYNC_FAILED.httpStatus);
    }

    /**
     * Rejected file type: code 990109 with 400 Bad Request.
     */
    public static ResponseEntity<?> getFiletypeNotAllowedResponse(final Locale locale) {
        return getFailureResponse(Status.FILETYPE_NOT_ALLOWED.message,
                Status.FILETYPE_NOT_ALLOWED.code,
                translate(Status.FILETYPE_NOT_ALLOWED.message, locale),
                Status.FILETYPE_NOT_ALLOWED.httpStatus);
    }

    /**
     * Rejected file name: code 990110 with 400 Bad Request.
     */
    public static ResponseEntity<?> getFilenameNotAllowedResponse(final Locale locale) {
        return getFailureResponse(Status.FILENAME_NOT_ALLOWED.message,
                Status.FILENAME_NOT_ALLOWED.code,
                translate(Status.FILENAME_NOT_ALLOWED.message, locale),
                Status.FILENAME_NOT_ALLOWED.httpStatus);
    }

    /**
     * Passes null as the payload, so a sync success carries only code 990107 and its text.
     */
    public static ResponseEntity<?> getSyncSuccessResponse(final Locale locale) {
        return getSuccessResponse(Status.SYNC_SUCCESS.message,
                Status.SYNC_SUCCESS.code,
                translate(Status.SYNC_SUCCESS.message, locale),
                Status.SYNC_SUCCESS.httpStatus,
                null);
    }

    /**
     * Overloads the inherited five-argument getSuccessResponse by taking only a locale. Java
     * selects overloads by parameter list, so the five-argument call inside resolves to the
     * inherited method and does not recurse into this one.
     */
    public static ResponseEntity<?> getSuccessResponse(final Locale locale) {
        return getSuccessResponse(Status.GET_SUCCESS.message,
                Status.GET_SUCCESS.code,
                translate(Status.GET_SUCCESS.message, locale),
                Status.GET_SUCCESS.httpStatus,
                null);
    }

    /**
     * Missing attachment files: code 990111 with 412 and no payload.
     */
    public static ResponseEntity<?> getDocumentAttachmentsMissingFilesResponse(final Locale locale) {
        return getFailureResponse(Status.DOCUMENT_ATTACHMENTS_MISSING_FILES.message,
                Status.DOCUMENT_ATTACHMENTS_MISSING_FILES.code,
                translate(Status.DOCUMENT_ATTACHMENTS_MISSING_FILES.message, locale),
                Status.DOCUMENT_ATTACHMENTS_MISSING_FILES.httpStatus);
    }

    /**
     * The only success response in this class that carries data; the repair result is sent with
     * code 990112 and 200 OK.
     */
    public static ResponseEntity<?> getAttachmentsRepairSuccessResponse(final Object data,
                                                                        final Locale locale) {
        return getSuccessResponse(Status.ATTACHMENTS_REPAIR_SUCCESS.message,
                Status.ATTACHMENTS_REPAIR_SUCCESS.code,
                translate(Status.ATTACHMENTS_REPAIR_SUCCESS.message, locale),
                Status.ATTACHMENTS_REPAIR_SUCCESS.httpStatus,
                data);
    }

    /**
     * Refused repair: code 990113 with 403 Forbidden and no payload.
     */
    public static ResponseEntity<?> getAttachmentsRepairForbiddenResponse(final Locale locale) {
        return getFailureResponse(Status.ATTACHMENTS_REPAIR_FORBIDDEN.message,
                Status.ATTACHMENTS_REPAIR_FORBIDDEN.code,
                translate(Status.ATTACHMENTS_REPAIR_FORBIDDEN.message, locale),
                Status.ATTACHMENTS_REPAIR_FORBIDDEN.httpStatus);
    }
}
