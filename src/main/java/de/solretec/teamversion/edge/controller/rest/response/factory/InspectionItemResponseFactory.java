/*
 * Builds the REST responses for inspection item endpoints the same way the customer factory does.
 * A Status enum binds each outcome to an application code, a message key and an HTTP status. Each
 * static builder translates the entry's key for the caller's Locale and wraps the result through
 * the inherited getSuccessResponse (with a payload) or getFailureResponse (without one). Only the
 * missing-file builder passes an argument into the translated text.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class InspectionItemResponseFactory extends RestResponseFactory {

    /**
     * Success entries all use HttpStatus.OK with codes in the 1402xx range. Every failure entry
     * uses PRECONDITION_FAILED, with codes in the 1404xx range, so clients distinguish the
     * failures by code or key.
     */
    public enum Status {
        INSPECTION_ITEM_FOUND(140201, "inspection_item_found", HttpStatus.OK),
        INSPECTION_ITEMS_FOUND(140202, "inspection_items_found", HttpStatus.OK),
        INSPECTION_ITEM_COPIED(140204, "inspection_item_copied", HttpStatus.OK),
        INSPECTION_ITEM_UPDATED(140205, "inspection_item_updated", HttpStatus.OK),
        INSPECTION_ITEM_CREATED(140206, "inspection_item_created", HttpStatus.OK),
        INSPECTION_ITEM_DELETED(140207, "inspection_item_deleted", HttpStatus.OK),
        INSPECTION_ITEM_NOT_FOUND(140401, "inspection_item_not_found", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_ITEMS_NOT_FOUND(140402, "inspection_items_not_found", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_ITEM_HAS_NO_LOGO(140403, "inspection_item_has_no_logo", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_ITEM_ATTACHMENT_NOT_FOUND(140404, "inspection_item_attachment_not_found", HttpStatus.PRECONDITION_FAILED),
        /**
         * This key is the one the customer factory's missing-file entry uses, so both factories
         * look up the same text.
         */
        INSPECTION_ITEM_COPY_FAILED_MISSING_FILE(140412, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
        /**
         * The builder for this entry is getInspectionItemCustomerMismatchResponse, whose name
         * leaves out the refresh wording of the constant.
         */
        INSPECTION_ITEM_REFRESH_CUSTOMER_MISMATCH(140412, "msg_refresh_failed_due_to_customer_mismatch", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_ITEM_CREATION_FAILED_INVENTORY_ITEM_ALREADY_USED(140413, "msg_creation_failed_due_to_inventory_item_already_used", HttpStatus.PRECONDITION_FAILED),
        INSPECTION_ITEM_COPY_FAILED_INVENTORY_ITEM_UNREACHABLE(140413, "msg_copy_failed_due_to_inventory_item_unreachable", HttpStatus.PRECONDITION_FAILED);

        /**
         * The public final fields and their getters expose the same three values. code is the
         * application number passed to the builders, separate from httpStatus.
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
     * Spring creates the component through this private constructor and passes the injected
     * I18nHelper to RestResponseFactory. The builders are static and do not use the instance.
     */
    @Autowired
    private InspectionItemResponseFactory(I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Success pattern: translate the entry's key for the locale, then pass the key, code, text,
     * status and the caller's data to getSuccessResponse.
     */
    public static ResponseEntity<?> getInspectionItemFoundResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEM_FOUND.message, Status.INSPECTION_ITEM_FOUND.code, translate(Status.INSPECTION_ITEM_FOUND.message, locale), Status.INSPECTION_ITEM_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getInspectionItemsFoundResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEMS_FOUND.message, Status.INSPECTION_ITEMS_FOUND.code, translate(Status.INSPECTION_ITEMS_FOUND.message, locale), Status.INSPECTION_ITEMS_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getInspectionItemUpdatedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEM_UPDATED.message, Status.INSPECTION_ITEM_UPDATED.code, translate(Status.INSPECTION_ITEM_UPDATED.message, locale), Status.INSPECTION_ITEM_UPDATED.httpStatus, data);
    }

    public static ResponseEntity<?> getInspectionItemCreatedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEM_CREATED.message, Status.INSPECTION_ITEM_CREATED.code, translate(Status.INSPECTION_ITEM_CREATED.message, locale), Status.INSPECTION_ITEM_CREATED.httpStatus, data);
    }

    /**
     * Deletion passes null as the payload, so only the locale is needed.
     */
    public static ResponseEntity<?> getInspectionItemDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEM_DELETED.message, Status.INSPECTION_ITEM_DELETED.code, translate(Status.INSPECTION_ITEM_DELETED.message, locale), Status.INSPECTION_ITEM_DELETED.httpStatus, null);
    }

    /**
     * Failure pattern: same lookup as for successes, but getFailureResponse takes no payload.
     */
    public static ResponseEntity<?> getInspectionItemNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_NOT_FOUND.message, Status.INSPECTION_ITEM_NOT_FOUND.code, translate(Status.INSPECTION_ITEM_NOT_FOUND.message, locale), Status.INSPECTION_ITEM_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionItemsNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEMS_NOT_FOUND.message, Status.INSPECTION_ITEMS_NOT_FOUND.code, translate(Status.INSPECTION_ITEMS_NOT_FOUND.message, locale), Status.INSPECTION_ITEMS_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionItemHasNoLogoResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_HAS_NO_LOGO.message, Status.INSPECTION_ITEM_HAS_NO_LOGO.code, translate(Status.INSPECTION_ITEM_HAS_NO_LOGO.message, locale), Status.INSPECTION_ITEM_HAS_NO_LOGO.httpStatus);
    }

    public static ResponseEntity<?> getInspectionItemAttachmentNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_ATTACHMENT_NOT_FOUND.message, Status.INSPECTION_ITEM_ATTACHMENT_NOT_FOUND.code, translate(Status.INSPECTION_ITEM_ATTACHMENT_NOT_FOUND.message, locale), Status.INSPECTION_ITEM_ATTACHMENT_NOT_FOUND.httpStatus);
    }

    /**
     * documentFileType is translated first as a message key. Its localized text then fills the
     * single argument of the copy-failure message, so both parts come out in the caller's locale.
     */
    public static ResponseEntity<?> getInspectionItemCopyFailedDueToMissingFileResponse(final String documentFileType, final Locale locale) {
        final String docFileType = translate(documentFileType, locale);
        return getFailureResponse(Status.INSPECTION_ITEM_COPY_FAILED_MISSING_FILE.message,
                Status.INSPECTION_ITEM_COPY_FAILED_MISSING_FILE.code,
                translate(Status.INSPECTION_ITEM_COPY_FAILED_MISSING_FILE.message, new Object[]{docFileType}, locale),
                Status.INSPECTION_ITEM_COPY_FAILED_MISSING_FILE.httpStatus);
    }

    public static ResponseEntity<?> getInspectionItemCustomerMismatchResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_REFRESH_CUSTOMER_MISMATCH.message,
                Status.INSPECTION_ITEM_REFRESH_CUSTOMER_MISMATCH.code,
                translate(Status.INSPECTION_ITEM_REFRESH_CUSTOMER_MISMATCH.message, locale),
                Status.INSPECTION_ITEM_REFRESH_CUSTOMER_MISMATCH.httpStatus);
    }

    /**
     * Takes no description or arguments, so the text is always the plain translation of the
     * entry's key.
     */
    public static ResponseEntity<?> getInspectionItemCreationFailedDueToInventoryItemAlreadyUsedResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_CREATION_FAILED_INVENTORY_ITEM_ALREADY_USED.message,
                Status.INSPECTION_ITEM_CREATION_FAILED_INVENTORY_ITEM_ALREADY_USED.code,
                translate(Status.INSPECTION_ITEM_CREATION_FAILED_INVENTORY_ITEM_ALREADY_USED.message, locale),
                Status.INSPECTION_ITEM_CREATION_FAILED_INVENTORY_ITEM_ALREADY_USED.httpStatus);
    }

    /**
     * Like the creation failure above, this builds its text only from the entry's key and the
     * locale.
     */
    public static ResponseEntity<?> copyInspectionItemFailedDueToInventoryItemUnreachableResponse(final Locale locale) {
        return getFailureResponse(Status.INSPECTION_ITEM_COPY_FAILED_INVENTORY_ITEM_UNREACHABLE.message,
                Status.INSPECTION_ITEM_COPY_FAILED_INVENTORY_ITEM_UNREACHABLE.code,
                translate(Status.INSPECTION_ITEM_COPY_FAILED_INVENTORY_ITEM_UNREACHABLE.message, locale),
                Status.INSPECTION_ITEM_COPY_FAILED_INVENTORY_ITEM_UNREACHABLE.httpStatus);
    }

    /**
     * The copy success returns the caller's data as the payload, following the same success
     * pattern as the other found and created builders.
     */
    public static ResponseEntity<?> getInspectionItemCopiedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.INSPECTION_ITEM_COPIED.message, Status.INSPECTION_ITEM_COPIED.code, translate(Status.INSPECTION_ITEM_COPIED.message, locale), Status.INSPECTION_ITEM_COPIED.httpStatus, data);
    }
}
