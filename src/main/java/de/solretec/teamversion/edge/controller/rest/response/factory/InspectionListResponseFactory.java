/*
 * Builds the REST responses that inspection-list endpoints return, pairing a numeric status code,
 * a message key, that key's translation for the caller's locale and an HTTP status. Every public
 * method reads one constant of the nested Status enum. It hands that constant's key, code,
 * translated text and HTTP status to the inherited getSuccessResponse or getFailureResponse, and
 * adds content where the caller supplies it. The methods are static, so callers use them without
 * going through the Spring bean. The bean's constructor only passes the I18nHelper on to the
 * superclass.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class InspectionListResponseFactory extends RestResponseFactory {

    /**
     * Private and autowired, so only Spring creates the instance; it does nothing beyond giving
     * the injected I18nHelper to the RestResponseFactory constructor.
     */
    @Autowired
    private InspectionListResponseFactory(
            final I18nHelper i18nHelper) {
        super(i18nHelper);
    }

    /**
     * Each constant fixes the three values a response is built from: a numeric code, a key that is
     * both sent as-is and looked up for translation, and the HTTP status. Codes here carry the
     * 210_ prefix. The success constants end in the 200s and all map to 200 OK. The failure
     * constants end in the 400s and all map to 412 Precondition Failed.
     */
    public enum Status {
        TEAM_INSPECTION_LIST_FOUND(210_201, "inspection_list_found", HttpStatus.OK),
        TEAM_INSPECTION_LISTS_FOUND(210_202, "inspection_lists_found", HttpStatus.OK),
        TEAM_INSPECTION_LIST_CREATED(210_203, "inspection_list_created", HttpStatus.OK),
        TEAM_INSPECTION_LIST_UPDATED(210_205, "inspection_list_updated", HttpStatus.OK),
        TEAM_INSPECTION_LIST_COPIED(210_206, "inspection_list_copied", HttpStatus.OK),
        TEAM_INSPECTION_LIST_DELETED(210_207, "inspection_list_deleted", HttpStatus.OK),
        TEAM_INSPECTION_LISTS_DELETED(210_208, "inspection_lists_deleted", HttpStatus.OK),

        TEAM_INSPECTION_LIST_NOT_FOUND(210_401, "inspection_list_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INSPECTION_LISTS_NOT_FOUND(210_402, "inspection_lists_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INSPECTION_LIST_HAS_NO_LOGO(210_409, "inspection_list_has_no_logo", HttpStatus.PRECONDITION_FAILED),

        /**
         * Its key is the same string the template factory uses for its copy failure, so both
         * resolve to one translation that takes the file type as an argument.
         */
        TEAM_INSPECTION_LIST_COPY_FAILED_MISSING_FILE(210_412, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
        ;

        /**
         * Public and final like the other two fields; the factory methods read the fields
         * directly, while the getters expose the same values.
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
     * Success with a body: content goes through unchanged as the payload, and the message text
     * comes from translating the constant's key for the given locale.
     */
    public static ResponseEntity<?> getInspectionListFoundResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_FOUND.message,
                Status.TEAM_INSPECTION_LIST_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_FOUND.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListsFoundResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LISTS_FOUND.message,
                Status.TEAM_INSPECTION_LISTS_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LISTS_FOUND.message, locale),
                Status.TEAM_INSPECTION_LISTS_FOUND.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListCreatedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_CREATED.message,
                Status.TEAM_INSPECTION_LIST_CREATED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_CREATED.message, locale),
                Status.TEAM_INSPECTION_LIST_CREATED.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListUpdatedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_UPDATED.message,
                    Status.TEAM_INSPECTION_LIST_UPDATED.code,
                    RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_UPDATED.message, locale),
                    Status.TEAM_INSPECTION_LIST_UPDATED.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListCopiedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_COPIED.message,
                    Status.TEAM_INSPECTION_LIST_COPIED.code,
                    RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_COPIED.message, locale),
                    Status.TEAM_INSPECTION_LIST_COPIED.httpStatus, content);
    }

    /**
     * Deletion replies carry no payload, so null is passed as content; the plural variant below
     * does the same.
     */
    public static ResponseEntity<?> getInspectionListDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_DELETED.message,
                Status.TEAM_INSPECTION_LIST_DELETED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_DELETED.message, locale),
                Status.TEAM_INSPECTION_LIST_DELETED.httpStatus, null);
    }

    public static ResponseEntity<?> getInspectionListsDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LISTS_DELETED.message,
                Status.TEAM_INSPECTION_LISTS_DELETED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LISTS_DELETED.message, locale),
                Status.TEAM_INSPECTION_LISTS_DELETED.httpStatus, null);
    }


    /**
     * Failure replies here take no content, so the four-argument getFailureResponse is used; the
     * other not-found method and the missing-logo method follow the same pattern.
     */
    public static ResponseEntity<?> getInspectionListNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_NOT_FOUND.message,
                Status.TEAM_INSPECTION_LIST_NOT_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_NOT_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListsNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LISTS_NOT_FOUND.message,
                Status.TEAM_INSPECTION_LISTS_NOT_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LISTS_NOT_FOUND.message, locale),
                Status.TEAM_INSPECTION_LISTS_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListHasNoLogoResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_HAS_NO_LOGO.message,
                Status.TEAM_INSPECTION_LIST_HAS_NO_LOGO.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_HAS_NO_LOGO.message, locale),
                Status.TEAM_INSPECTION_LIST_HAS_NO_LOGO.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListCopyFailedDueToMissingFileResponse(
            final String documentFileType, final Locale locale) {
        // The file type argument is itself treated as a translation key, so the localized name of
        // the file type, not the raw value, ends up in the message.
        final String docFileType = RestResponseFactory.translate(documentFileType, locale);
        // The translated file type becomes the only element of the argument array for the
        // copy-failed message. So a type key that resolves to a localized word is inserted into
        // that message's text for the same locale.
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_COPY_FAILED_MISSING_FILE.message,
                Status.TEAM_INSPECTION_LIST_COPY_FAILED_MISSING_FILE.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_COPY_FAILED_MISSING_FILE.message,
                        new Object[] {docFileType}, locale),
                Status.TEAM_INSPECTION_LIST_COPY_FAILED_MISSING_FILE.httpStatus);
    }
}
