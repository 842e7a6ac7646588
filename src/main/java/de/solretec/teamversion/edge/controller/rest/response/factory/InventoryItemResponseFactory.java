package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Response helpers for team inventory items. Each method takes code, message key and HTTP status
 * from one Status entry and localizes the key with the caller's locale.
 */
@Component
public class InventoryItemResponseFactory extends RestResponseFactory {

    @Autowired
    private InventoryItemResponseFactory(I18nHelper i18n) {
        // The constructor only forwards I18nHelper to the base class; all response methods are
        // static.
        super(i18n);
    }

    /**
     * Codes here start with 11; the middle pair is 02 for OK entries and 04 for failure entries.
     * New entries should keep that pattern and stay unique, because clients read the code to tell
     * apart responses that share an HTTP status.
     */
    public enum Status {
        TEAM_INVENTORY_ITEM_FOUND(110201, "team_inventory_item_found", HttpStatus.OK),
        TEAM_INVENTORY_ITEMS_FOUND(110202, "team_inventory_items_found", HttpStatus.OK),
        /**
         * Creation answers 200 like the other OK entries, not 201.
         */
        TEAM_INVENTORY_ITEM_CREATED(110203, "team_inventory_item_created", HttpStatus.OK),
        TEAM_INVENTORY_ITEM_UPDATED(110204, "team_inventory_item_updated", HttpStatus.OK),
        TEAM_INVENTORY_ITEM_COPIED(110205, "team_inventory_item_copied", HttpStatus.OK),
        TEAM_INVENTORY_ITEM_DELETED(110206, "team_inventory_item_deleted", HttpStatus.OK),
        TEAM_INVENTORY_ITEMS_DELETED(110207, "team_inventory_items_deleted", HttpStatus.OK),
        TEAM_INVENTORY_ITEMS_STATUSES_FOUND(110208, "team_inventory_items_statuses_found", HttpStatus.OK),
        TEAM_INVENTORY_ITEM_INSPECTION_LISTS_FOUND(110209, "team_inventory_item_inspection_lists_found", HttpStatus.OK),
        TEAM_INVENTORY_ITEMS_IMPORTED(110210, "team_inventory_items_imported", HttpStatus.OK),

        /**
         * 110401 to 110411 answer HTTP 412 Precondition Failed, while 110412 to 110417 answer HTTP
         * 428 Precondition Required. A client branching on the HTTP status alone sees two groups,
         * not one.
         */
        TEAM_INVENTORY_ITEM_NOT_FOUND(110401, "team_inventory_item_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INVENTORY_ITEMS_NOT_FOUND(110402, "team_inventory_items_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INVENTORY_ITEM_HAS_NO_LOGO(110405, "team_inventory_item_has_no_logo", HttpStatus.PRECONDITION_FAILED),
        TEAM_INVENTORY_ITEM_ATTACHMENT_NOT_FOUND(110408, "team_inventory_item_attachment_not_found", HttpStatus.PRECONDITION_FAILED),
        /**
         * The key's word order differs from the constant name. The key is what the bundle is
         * looked up with, so it must match the bundle as written even if the constant is renamed.
         */
        TEAM_INVENTORY_ITEM_HAS_NO_LOGO_THUMBNAIL(110411, "team_inventory_item_has_no_thumbnail_logo", HttpStatus.PRECONDITION_FAILED),
        TEAM_INVENTORY_ITEM_HAS_MISSING_FILE_ATTACHMENTS(110412, "team_inventory_item_has_missing_file_attachments", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_INVENTORY_ITEM_HAS_MISSING_LOGO(110413, "team_inventory_item_has_missing_logo", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_INVENTORY_ITEMS_IMPORT_FILE_INVALID(110414, "team_inventory_items_import_file_invalid", HttpStatus.PRECONDITION_REQUIRED),
        /**
         * This key is shared with the inspection point copy failure, so its text serves both and
         * must accept one argument, the translated file type. Here it answers 428, there 412.
         */
        TEAM_INVENTORY_ITEM_COPY_FAILED_MISSING_FILE(110415, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_REQUIRED),
        /**
         * The constant says ITEM while the key says items; the key, not the name, is what must
         * exist in the bundle.
         */
        TEAM_INVENTORY_ITEM_IMPORT_FILE_ROW_LIMIT_REACHED(110416, "team_inventory_items_import_file_row_limit_reached", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_INVENTORY_ITEMS_EXPORT_FAILED(110417, "team_inventory_items_export_failed", HttpStatus.PRECONDITION_REQUIRED);

        public final int code;
        /**
         * Translation key, sent unchanged as the first argument and resolved per locale for the
         * readable text.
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
     * 110201 Team-Inventarobjekt erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_FOUND.message, Status.TEAM_INVENTORY_ITEM_FOUND.code, translate(Status.TEAM_INVENTORY_ITEM_FOUND.message, locale),
                Status.TEAM_INVENTORY_ITEM_FOUND.httpStatus, data);
    }

    /**
     * 110202 Team-Inventarobjekte erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEMS_FOUND.message, Status.TEAM_INVENTORY_ITEMS_FOUND.code, translate(Status.TEAM_INVENTORY_ITEMS_FOUND.message, locale),
                Status.TEAM_INVENTORY_ITEMS_FOUND.httpStatus, data);
    }

    /**
     * 110203 Team-Inventarobjekt erfolgreich erstellt
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemCreatedResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_CREATED.message, Status.TEAM_INVENTORY_ITEM_CREATED.code, translate(Status.TEAM_INVENTORY_ITEM_CREATED.message, locale),
                Status.TEAM_INVENTORY_ITEM_CREATED.httpStatus, data);
    }

    /**
     * 110204 Team-Inventarobjekt erfolgreich aktualisiert
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemUpdatedResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_UPDATED.message, Status.TEAM_INVENTORY_ITEM_UPDATED.code, translate(Status.TEAM_INVENTORY_ITEM_UPDATED.message, locale),
                Status.TEAM_INVENTORY_ITEM_UPDATED.httpStatus, data);
    }

    /**
     * 110205 Team-Inventarobjekt erfolgreich kopiert
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemCopiedResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_COPIED.message, Status.TEAM_INVENTORY_ITEM_COPIED.code, translate(Status.TEAM_INVENTORY_ITEM_COPIED.message, locale),
                Status.TEAM_INVENTORY_ITEM_COPIED.httpStatus, data);
    }

    /**
     * 110206 Team-Inventarobjekt erfolgreich gelöscht
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemDeletedResponse(Locale locale) {
        // The payload is always null here, so callers cannot attach the deleted object.
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_DELETED.message, Status.TEAM_INVENTORY_ITEM_DELETED.code, translate(Status.TEAM_INVENTORY_ITEM_DELETED.message, locale),
                Status.TEAM_INVENTORY_ITEM_DELETED.httpStatus, null);
    }

    /**
     * 110207 Team-Inventarobjekte erfolgreich gelöscht
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsDeletedResponse(Locale locale) {
        // As with the single delete, the payload is always null, whatever was deleted.
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEMS_DELETED.message, Status.TEAM_INVENTORY_ITEMS_DELETED.code, translate(Status.TEAM_INVENTORY_ITEMS_DELETED.message, locale),
                Status.TEAM_INVENTORY_ITEMS_DELETED.httpStatus, null);
    }

    /**
     * 110210 Team-Inventarobjekte erfolgreich importiert
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param size   - Importgröße, wie viele Team-Inventarobjekte importiert wurden
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsImportedResponse(Object data, int size, Locale locale) {
        // size only feeds the message placeholder and is not added to data. For example, size 25
        // renders the key's text with 25 in its first placeholder.
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEMS_IMPORTED.message, Status.TEAM_INVENTORY_ITEMS_IMPORTED.code, translate(Status.TEAM_INVENTORY_ITEMS_IMPORTED.message, new Object[]{size}, locale),
                Status.TEAM_INVENTORY_ITEMS_IMPORTED.httpStatus, data);
    }

    /**
     * 110208 Team-Inventarobjekt-Statuse erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsStatusesFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEMS_STATUSES_FOUND.message, Status.TEAM_INVENTORY_ITEMS_STATUSES_FOUND.code,
                translate(Status.TEAM_INVENTORY_ITEMS_STATUSES_FOUND.message, locale), Status.TEAM_INVENTORY_ITEMS_STATUSES_FOUND.httpStatus, data);
    }

    /**
     * 110209 Team-Inventarobjekt Inspektionslisten erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemInspectionListsFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.TEAM_INVENTORY_ITEM_INSPECTION_LISTS_FOUND.message, Status.TEAM_INVENTORY_ITEM_INSPECTION_LISTS_FOUND.code,
                translate(Status.TEAM_INVENTORY_ITEM_INSPECTION_LISTS_FOUND.message, locale), Status.TEAM_INVENTORY_ITEM_INSPECTION_LISTS_FOUND.httpStatus, data);
    }

    /**
     * 110401 Team-Inventarobjekt nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_NOT_FOUND.message, Status.TEAM_INVENTORY_ITEM_NOT_FOUND.code, translate(Status.TEAM_INVENTORY_ITEM_NOT_FOUND.message, locale),
                Status.TEAM_INVENTORY_ITEM_NOT_FOUND.httpStatus);
    }

    /**
     * 110402 Team-Inventarobjekte nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEMS_NOT_FOUND.message, Status.TEAM_INVENTORY_ITEMS_NOT_FOUND.code, translate(Status.TEAM_INVENTORY_ITEMS_NOT_FOUND.message, locale),
                Status.TEAM_INVENTORY_ITEMS_NOT_FOUND.httpStatus);
    }

    /**
     * 110405 Team-Inventarobjekt hat kein Logo
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemHasNoLogoResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO.message, Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO.code, translate(Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO.message, locale),
                Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO.httpStatus);
    }

    /**
     * 110408 Team-Inventarobjekt-Anhang nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemAttachmentNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_ATTACHMENT_NOT_FOUND.message, Status.TEAM_INVENTORY_ITEM_ATTACHMENT_NOT_FOUND.code, translate(Status.TEAM_INVENTORY_ITEM_ATTACHMENT_NOT_FOUND.message, locale),
                Status.TEAM_INVENTORY_ITEM_ATTACHMENT_NOT_FOUND.httpStatus);
    }

    /**
     * 110411 Team-Inventarobjekt hat kein Logothumbnail
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemHasNoLogoThumbnailResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO_THUMBNAIL.message, Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO_THUMBNAIL.code, translate(Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO_THUMBNAIL.message, locale),
                Status.TEAM_INVENTORY_ITEM_HAS_NO_LOGO_THUMBNAIL.httpStatus);
    }

    /**
     * 110412 Team-Inventarobjekt hat fehlende Dateianhänge
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemHasMissingFileAttachmentsResponse(Locale locale) {
        // Missing attachments and missing logo answer 428, unlike the not-found and no-logo cases
        // above, which answer 412.
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_HAS_MISSING_FILE_ATTACHMENTS.message, Status.TEAM_INVENTORY_ITEM_HAS_MISSING_FILE_ATTACHMENTS.code,
                translate(Status.TEAM_INVENTORY_ITEM_HAS_MISSING_FILE_ATTACHMENTS.message, locale), Status.TEAM_INVENTORY_ITEM_HAS_MISSING_FILE_ATTACHMENTS.httpStatus);
    }

    /**
     * 110413 Team-Inventarobjekt hat fehlendes Logo
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemHasMissingLogoResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_HAS_MISSING_LOGO.message, Status.TEAM_INVENTORY_ITEM_HAS_MISSING_LOGO.code,
                translate(Status.TEAM_INVENTORY_ITEM_HAS_MISSING_LOGO.message, locale), Status.TEAM_INVENTORY_ITEM_HAS_MISSING_LOGO.httpStatus);
    }

    /**
     * 110414 Team-Inventarobjekte-Import-Datei ist ungültig
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsImportFileInvalidResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEMS_IMPORT_FILE_INVALID.message, Status.TEAM_INVENTORY_ITEMS_IMPORT_FILE_INVALID.code,
                translate(Status.TEAM_INVENTORY_ITEMS_IMPORT_FILE_INVALID.message, locale), Status.TEAM_INVENTORY_ITEMS_IMPORT_FILE_INVALID.httpStatus);
    }

    /**
     * 110416 Team-Inventarobjekte-Import-Datei hat die maximale Zeilenanzahl überschritten
     *
     * @param description - Fehlerbeschreibung
     * @param locale      - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsImportFileRowLimitReachedResponse(String description, Locale locale) {
        // A non-null description replaces the translated text entirely and is sent untranslated,
        // so locale is ignored in that case. An empty string is non-null and yields empty text;
        // only null falls back to the key's translation.
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_IMPORT_FILE_ROW_LIMIT_REACHED.message, Status.TEAM_INVENTORY_ITEM_IMPORT_FILE_ROW_LIMIT_REACHED.code,
                description != null ? description : translate(Status.TEAM_INVENTORY_ITEM_IMPORT_FILE_ROW_LIMIT_REACHED.message, locale),
                Status.TEAM_INVENTORY_ITEM_IMPORT_FILE_ROW_LIMIT_REACHED.httpStatus);
    }

    /**
     * 110415 Fehler beim Duplizieren des Inventarobjektes
     *
     * @param documentFileType - Dokumenten-Dateityp, um welchen es ging
     * @param locale           - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsCopyFailedDueToMissingFileResponse(String documentFileType, Locale locale) {
        // documentFileType is a translation key and is translated first. The result becomes the
        // single argument of the shared copy-failure text.
        String docFileType = translate(documentFileType, locale);
        return getFailureResponse(Status.TEAM_INVENTORY_ITEM_COPY_FAILED_MISSING_FILE.message, Status.TEAM_INVENTORY_ITEM_COPY_FAILED_MISSING_FILE.code, translate(Status.TEAM_INVENTORY_ITEM_COPY_FAILED_MISSING_FILE.message, new Object[]{docFileType}, locale),
                Status.TEAM_INVENTORY_ITEM_COPY_FAILED_MISSING_FILE.httpStatus);
    }

    /**
     * 110417 Team-Inventarobjekte konnten nicht exportiert werden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getTeamInventoryItemsExportFailedResponse(Locale locale) {
        return getFailureResponse(Status.TEAM_INVENTORY_ITEMS_EXPORT_FAILED.message, Status.TEAM_INVENTORY_ITEMS_EXPORT_FAILED.code, translate(Status.TEAM_INVENTORY_ITEMS_EXPORT_FAILED.message, locale),
                Status.TEAM_INVENTORY_ITEMS_EXPORT_FAILED.httpStatus);
    }
}
