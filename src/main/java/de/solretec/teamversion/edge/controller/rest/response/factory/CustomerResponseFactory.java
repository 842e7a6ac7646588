/*
 * Builds the REST responses for customer endpoints from a fixed table of outcomes. Each Status
 * entry binds a numeric application code, a message key and an HTTP status. Each static method
 * reads one entry and passes its key, code, localized text and status to the inherited
 * getSuccessResponse or getFailureResponse. Success builders may attach a data payload, while
 * failure builders carry none. The text comes from the inherited translate helper, called with the
 * caller's Locale and, for a few outcomes, with arguments or a caller-supplied description used in
 * its place.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class CustomerResponseFactory extends RestResponseFactory {

    /**
     * Catalogue of customer outcomes. Each builder sends the key unchanged and also uses it as the
     * lookup for the localized text, so renaming a key changes both the identifier clients receive
     * and the text that is looked up.
     */
    public enum Status {
        /**
         * Every success entry uses HttpStatus.OK, creation included, and has a code in the 602xx
         * range. A client that needs to tell two successes apart must read the application code
         * rather than the HTTP status.
         */
        TEAM_CUSTOMER_FOUND(60201, "team_customer_found", HttpStatus.OK),
        TEAM_CUSTOMERS_FOUND(60202, "team_customers_found", HttpStatus.OK),
        TEAM_CUSTOMER_CREATED(60203, "team_customer_created", HttpStatus.OK),
        TEAM_CUSTOMER_UPDATED(60204, "team_customer_updated", HttpStatus.OK),
        TEAM_CUSTOMER_COPIED(60205, "team_customer_copied", HttpStatus.OK),
        TEAM_CUSTOMER_DELETED(60206, "team_customer_deleted", HttpStatus.OK),
        TEAM_CUSTOMERS_DELETED(60207, "team_customers_deleted", HttpStatus.OK),
        TEAM_CUSTOMERS_IMPORTED(60208, "team_customers_imported", HttpStatus.OK),
        TEAM_CUSTOMER_INVENTORY_ITEMS_COUNT(60209, "team_customer_inventory_items_count", HttpStatus.OK),
        TEAM_CUSTOMER_HIERARCHY_FOUND(60210, "team_customer_hierarchy_found", HttpStatus.OK),

        /**
         * Failure entries have codes in the 604xx range. Most use PRECONDITION_FAILED, the
         * dependency and import-file entries use PRECONDITION_REQUIRED, and the two parent-link
         * entries use BAD_REQUEST.
         */
        TEAM_CUSTOMER_NOT_FOUND(60401, "team_customer_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_CUSTOMERS_NOT_FOUND(60402, "team_customers_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_CUSTOMER_HAS_NO_LOGO(60405, "team_customer_has_no_logo", HttpStatus.PRECONDITION_FAILED),
        TEAM_CUSTOMER_HAS_DEPENDENCIES(60406, "team_customer_has_dependencies", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_CUSTOMERS_HAVE_DEPENDENCIES(60407, "team_customers_have_dependencies", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_CUSTOMERS_IMPORT_FILE_INVALID(60409, "team_customers_import_file_invalid", HttpStatus.PRECONDITION_REQUIRED),
        /**
         * The constant name ends in LOGO_THUMBNAIL but its key reads thumbnail_logo; translate
         * looks up the key string, not the constant name.
         */
        TEAM_CUSTOMER_HAS_NO_LOGO_THUMBNAIL(60410, "team_customer_has_no_thumbnail_logo", HttpStatus.PRECONDITION_FAILED),
        /**
         * This key has no team_customer prefix and is the same key used by the inspection item
         * factory's missing-file entry, so both factories look up the same text.
         */
        TEAM_CUSTOMER_COPY_FAILED_MISSING_FILE(60413, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
        TEAM_CUSTOMERS_IMPORT_FILE_ROW_LIMIT_REACHED(60414, "team_customers_import_file_row_limit_reached", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_CUSTOMER_PARENT_NOT_FOUND(60415, "team_customer_parent_not_found", HttpStatus.BAD_REQUEST),
        TEAM_CUSTOMER_PARENT_CYCLE(60416, "team_customer_parent_cycle", HttpStatus.BAD_REQUEST),
        TEAM_CUSTOMER_HAS_CHILDREN(60417, "team_customer_has_children", HttpStatus.PRECONDITION_FAILED);

        /**
         * code is the application-specific number handed to the response builders, kept separate
         * from httpStatus. All three fields are public and final, and the getters return the same
         * values.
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
     * Spring creates the component through this private constructor and hands the injected
     * I18nHelper to RestResponseFactory. The static builders below never use the instance and call
     * only inherited static helpers.
     */
    @Autowired
    private CustomerResponseFactory(I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Each success builder follows one pattern: take a single Status entry, translate its key for
     * the locale, then pass the key, code, text, status and the caller's data unchanged to
     * getSuccessResponse.
     */
    public static ResponseEntity<?> getTeamCustomerFoundResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_FOUND.message, Status.TEAM_CUSTOMER_FOUND.code, translate(Status.TEAM_CUSTOMER_FOUND.message, locale), Status.TEAM_CUSTOMER_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomerInventoryItemsCountResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_INVENTORY_ITEMS_COUNT.message, Status.TEAM_CUSTOMER_INVENTORY_ITEMS_COUNT.code, translate(Status.TEAM_CUSTOMER_INVENTORY_ITEMS_COUNT.message, locale), Status.TEAM_CUSTOMER_INVENTORY_ITEMS_COUNT.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomerHierarchyFoundResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_HIERARCHY_FOUND.message, Status.TEAM_CUSTOMER_HIERARCHY_FOUND.code, translate(Status.TEAM_CUSTOMER_HIERARCHY_FOUND.message, locale), Status.TEAM_CUSTOMER_HIERARCHY_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomersFoundResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMERS_FOUND.message, Status.TEAM_CUSTOMERS_FOUND.code, translate(Status.TEAM_CUSTOMERS_FOUND.message, locale), Status.TEAM_CUSTOMERS_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomerCreatedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_CREATED.message, Status.TEAM_CUSTOMER_CREATED.code, translate(Status.TEAM_CUSTOMER_CREATED.message, locale), Status.TEAM_CUSTOMER_CREATED.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomerUpdatedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_UPDATED.message, Status.TEAM_CUSTOMER_UPDATED.code, translate(Status.TEAM_CUSTOMER_UPDATED.message, locale), Status.TEAM_CUSTOMER_UPDATED.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamCustomerCopiedResponse(final Object data, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_COPIED.message, Status.TEAM_CUSTOMER_COPIED.code, translate(Status.TEAM_CUSTOMER_COPIED.message, locale), Status.TEAM_CUSTOMER_COPIED.httpStatus, data);
    }

    /**
     * The deletion outcomes pass null as the payload, so callers supply only the locale.
     */
    public static ResponseEntity<?> getTeamCustomerDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMER_DELETED.message, Status.TEAM_CUSTOMER_DELETED.code, translate(Status.TEAM_CUSTOMER_DELETED.message, locale), Status.TEAM_CUSTOMER_DELETED.httpStatus, null);
    }

    public static ResponseEntity<?> getTeamCustomersDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMERS_DELETED.message, Status.TEAM_CUSTOMERS_DELETED.code, translate(Status.TEAM_CUSTOMERS_DELETED.message, locale), Status.TEAM_CUSTOMERS_DELETED.httpStatus, null);
    }

    /**
     * size is wrapped as the only translate argument, so an import of 12 customers passes 12 into
     * the message text, while data travels separately as the payload.
     */
    public static ResponseEntity<?> getTeamCustomersImportedResponse(final Object data, final int size, final Locale locale) {
        return getSuccessResponse(Status.TEAM_CUSTOMERS_IMPORTED.message, Status.TEAM_CUSTOMERS_IMPORTED.code, translate(Status.TEAM_CUSTOMERS_IMPORTED.message, new Object[]{size}, locale), Status.TEAM_CUSTOMERS_IMPORTED.httpStatus, data);
    }

    /**
     * Failure builders mirror the success pattern but call getFailureResponse, which takes no
     * payload.
     */
    public static ResponseEntity<?> getTeamCustomerNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_NOT_FOUND.message, Status.TEAM_CUSTOMER_NOT_FOUND.code, translate(Status.TEAM_CUSTOMER_NOT_FOUND.message, locale), Status.TEAM_CUSTOMER_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomersNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMERS_NOT_FOUND.message, Status.TEAM_CUSTOMERS_NOT_FOUND.code, translate(Status.TEAM_CUSTOMERS_NOT_FOUND.message, locale), Status.TEAM_CUSTOMERS_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomerHasNoLogoResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_HAS_NO_LOGO.message, Status.TEAM_CUSTOMER_HAS_NO_LOGO.code, translate(Status.TEAM_CUSTOMER_HAS_NO_LOGO.message, locale), Status.TEAM_CUSTOMER_HAS_NO_LOGO.httpStatus);
    }

    /**
     * A non-null description is used verbatim as the message text and is never translated. Only a
     * null description falls back to the localized text of the entry's key.
     */
    public static ResponseEntity<?> getTeamCustomerHasDependenciesResponse(final String description, final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_HAS_DEPENDENCIES.message, Status.TEAM_CUSTOMER_HAS_DEPENDENCIES.code, description != null ? description : translate(Status.TEAM_CUSTOMER_HAS_DEPENDENCIES.message, locale), Status.TEAM_CUSTOMER_HAS_DEPENDENCIES.httpStatus);
    }

    /**
     * Same null fallback as the single-customer variant, but it reports the plural entry with code
     * 60407.
     */
    public static ResponseEntity<?> getTeamCustomersHaveDependenciesResponse(final String description, final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMERS_HAVE_DEPENDENCIES.message, Status.TEAM_CUSTOMERS_HAVE_DEPENDENCIES.code, description != null ? description : translate(Status.TEAM_CUSTOMERS_HAVE_DEPENDENCIES.message, locale), Status.TEAM_CUSTOMERS_HAVE_DEPENDENCIES.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomersImportFileInvalidResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMERS_IMPORT_FILE_INVALID.message, Status.TEAM_CUSTOMERS_IMPORT_FILE_INVALID.code, translate(Status.TEAM_CUSTOMERS_IMPORT_FILE_INVALID.message, locale), Status.TEAM_CUSTOMERS_IMPORT_FILE_INVALID.httpStatus);
    }

    /**
     * The row-limit text can come from the caller through description. For example, a caller can
     * pass an already formatted message naming the limit, and only null falls back to the generic
     * translated key.
     */
    public static ResponseEntity<?> getTeamCustomersImportFileRowLimitReachedResponse(final String description, final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMERS_IMPORT_FILE_ROW_LIMIT_REACHED.message, Status.TEAM_CUSTOMERS_IMPORT_FILE_ROW_LIMIT_REACHED.code, description != null ? description : translate(Status.TEAM_CUSTOMERS_IMPORT_FILE_ROW_LIMIT_REACHED.message, locale), Status.TEAM_CUSTOMERS_IMPORT_FILE_ROW_LIMIT_REACHED.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomerHasNoLogoThumbnailResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_HAS_NO_LOGO_THUMBNAIL.message, Status.TEAM_CUSTOMER_HAS_NO_LOGO_THUMBNAIL.code, translate(Status.TEAM_CUSTOMER_HAS_NO_LOGO_THUMBNAIL.message, locale), Status.TEAM_CUSTOMER_HAS_NO_LOGO_THUMBNAIL.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomerParentNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_PARENT_NOT_FOUND.message, Status.TEAM_CUSTOMER_PARENT_NOT_FOUND.code, translate(Status.TEAM_CUSTOMER_PARENT_NOT_FOUND.message, locale), Status.TEAM_CUSTOMER_PARENT_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomerParentCycleResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_PARENT_CYCLE.message, Status.TEAM_CUSTOMER_PARENT_CYCLE.code, translate(Status.TEAM_CUSTOMER_PARENT_CYCLE.message, locale), Status.TEAM_CUSTOMER_PARENT_CYCLE.httpStatus);
    }

    public static ResponseEntity<?> getTeamCustomerHasChildrenResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_CUSTOMER_HAS_CHILDREN.message, Status.TEAM_CUSTOMER_HAS_CHILDREN.code, translate(Status.TEAM_CUSTOMER_HAS_CHILDREN.message, locale), Status.TEAM_CUSTOMER_HAS_CHILDREN.httpStatus);
    }

    /**
     * Two lookups run in order. First, documentFileType is itself treated as a message key and
     * translated. Then its localized text becomes the single argument of the copy-failure message,
     * so the file type appears in the same language as the surrounding sentence.
     */
    public static ResponseEntity<?> getTeamCustomerCopyFailedDueToMissingFileResponse(final String documentFileType, final Locale locale) {
        final String docFileType = translate(documentFileType, locale);
        return getFailureResponse(Status.TEAM_CUSTOMER_COPY_FAILED_MISSING_FILE.message,
                Status.TEAM_CUSTOMER_COPY_FAILED_MISSING_FILE.code,
                translate(Status.TEAM_CUSTOMER_COPY_FAILED_MISSING_FILE.message, new Object[]{docFileType}, locale),
                Status.TEAM_CUSTOMER_COPY_FAILED_MISSING_FILE.httpStatus);
    }
}
