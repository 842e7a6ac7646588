/*
 * Builds Spring HTTP responses for contractor operations from a fixed table of outcomes. Each
 * Status constant bundles a numeric code, a message key and an HTTP status. Every static builder
 * picks one constant and passes its key, its code, the key translated for the caller's locale and
 * its HTTP status to an inherited success or failure helper, which produces the ResponseEntity.
 * Success builders may attach a payload, while failure builders pass none. A few builders feed
 * arguments into the translation, such as an imported count or a translated file-type label.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import static de.solretec.teamversion.edge.controller.rest.response.factory.ContractorResponseFactory.Status.*;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, but the builders are static, so controllers call them through
 * the class name rather than an injected instance.
 */
@Component
public class ContractorResponseFactory extends RestResponseFactory
{
    /**
     * Spring can call this constructor despite its private access, and it is the only way the
     * I18nHelper reaches the parent class; no code here creates the factory directly.
     */
    @Autowired
    private ContractorResponseFactory(I18nHelper i18n)
    {
        super(i18n);
    }

    /**
     * Each constant pairs a numeric code with a message key and an HTTP status. The key goes into
     * the response unchanged and also serves as the lookup key for the translated text.
     */
    public enum Status
    {
        /**
         * Success codes run in the 702xx range, and each one uses 200 OK, so clients must read the
         * numeric code to tell the outcomes apart.
         */
        TEAM_CONTRACTOR_FOUND(70201, "team_contractor_found", HttpStatus.OK),
        TEAM_CONTRACTORS_FOUND(70202, "team_contractors_found", HttpStatus.OK),
        TEAM_CONTRACTOR_CREATED(70203, "team_contractor_created", HttpStatus.OK),
        TEAM_CONTRACTOR_UPDATED(70204, "team_contractor_updated", HttpStatus.OK),
        TEAM_CONTRACTOR_COPIED(70205, "team_contractor_copied", HttpStatus.OK),
        TEAM_CONTRACTOR_DELETED(70206, "team_contractor_deleted", HttpStatus.OK),
        TEAM_CONTRACTORS_DELETED(70207, "team_contractors_deleted", HttpStatus.OK),
        TEAM_CONTRACTORS_IMPORTED(70208, "team_contractors_imported", HttpStatus.OK),

        /**
         * Failure codes run in the 704xx range. Most use 412 Precondition Failed, but the two
         * import-file problems use 428 Precondition Required.
         */
        TEAM_CONTRACTOR_NOT_FOUND(70401, "team_contractor_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_CONTRACTORS_NOT_FOUND(70402, "team_contractors_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_CONTRACTOR_HAS_NO_LOGO(70405, "team_contractor_has_no_logo", HttpStatus.PRECONDITION_FAILED),
        TEAM_CONTRACTORS_IMPORT_FILE_INVALID(70407, "team_contractors_import_file_invalid", HttpStatus.PRECONDITION_REQUIRED),
        /**
         * Message keys are given explicitly rather than derived from constant names. Here the key
         * orders its words differently from the constant name, and the copy failure below uses a
         * msg_ prefixed key.
         */
        TEAM_CONTRACTOR_HAS_NO_LOGO_THUMBNAIL(70408, "team_contractor_has_no_thumbnail_logo", HttpStatus.PRECONDITION_FAILED),
        TEAM_CONTRACTOR_COPY_FAILED_MISSING_FILE(70411, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
        TEAM_CONTRACTORS_IMPORT_FILE_ROW_LIMIT_REACHED(70412, "team_contractors_import_file_row_limit_reached", HttpStatus.PRECONDITION_REQUIRED);

        /**
         * The fields are public as well as exposed through getters; the builders below read the
         * fields directly.
         */
        public final int code;
        public final String message;
        public final HttpStatus httpStatus;

        public int getCode()
        {
            return code;
        }

        public String getMessage()
        {
            return message;
        }

        public HttpStatus getHttpStatus()
        {
            return httpStatus;
        }

        Status(final int code, final String message, final HttpStatus httpStatus)
        {
            this.code = code;
            this.message = message;
            this.httpStatus = httpStatus;
        }
    }

    /**
     * The found, created, updated and copied builders differ only in the constant they use; data
     * goes into the response untouched and may be any object.
     */
    public static ResponseEntity<?> getTeamContractorFoundResponse(final Object data, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTOR_FOUND.message, TEAM_CONTRACTOR_FOUND.code,
                translate(TEAM_CONTRACTOR_FOUND.message, locale), TEAM_CONTRACTOR_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamContractorsFoundResponse(final Object data, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTORS_FOUND.message, TEAM_CONTRACTORS_FOUND.code,
                translate(TEAM_CONTRACTORS_FOUND.message, locale), TEAM_CONTRACTORS_FOUND.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamContractorCreatedResponse(final Object data, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTOR_CREATED.message, TEAM_CONTRACTOR_CREATED.code,
                translate(TEAM_CONTRACTOR_CREATED.message, locale), TEAM_CONTRACTOR_CREATED.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamContractorUpdatedResponse(final Object data, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTOR_UPDATED.message, TEAM_CONTRACTOR_UPDATED.code,
                translate(TEAM_CONTRACTOR_UPDATED.message, locale), TEAM_CONTRACTOR_UPDATED.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamContractorCopiedResponse(final Object data, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTOR_COPIED.message, TEAM_CONTRACTOR_COPIED.code,
                translate(TEAM_CONTRACTOR_COPIED.message, locale), TEAM_CONTRACTOR_COPIED.httpStatus, data);
    }

    /**
     * Deletions carry no payload, so null is passed in place of data.
     */
    public static ResponseEntity<?> getTeamContractorDeletedResponse(final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTOR_DELETED.message, TEAM_CONTRACTOR_DELETED.code,
                translate(TEAM_CONTRACTOR_DELETED.message, locale), TEAM_CONTRACTOR_DELETED.httpStatus, null);
    }

    public static ResponseEntity<?> getTeamContractorsDeletedResponse(final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTORS_DELETED.message, TEAM_CONTRACTORS_DELETED.code,
                translate(TEAM_CONTRACTORS_DELETED.message, locale), TEAM_CONTRACTORS_DELETED.httpStatus, null);
    }

    /**
     * The count is passed to translate as the only message argument. For example, importing 12
     * rows gives the argument array {12}, which the translated text can include.
     */
    public static ResponseEntity<?> getTeamContractorsImportedResponse(final Object data, final int size, final Locale locale)
    {
        return getSuccessResponse(TEAM_CONTRACTORS_IMPORTED.message, TEAM_CONTRACTORS_IMPORTED.code,
                translate(TEAM_CONTRACTORS_IMPORTED.message, new Object[]{size}, locale), TEAM_CONTRACTORS_IMPORTED.httpStatus, data);
    }

    public static ResponseEntity<?> getTeamContractorNotFoundResponse(final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTOR_NOT_FOUND.message, TEAM_CONTRACTOR_NOT_FOUND.code,
                translate(TEAM_CONTRACTOR_NOT_FOUND.message, locale), TEAM_CONTRACTOR_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getTeamContractorsNotFoundResponse(final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTORS_NOT_FOUND.message, TEAM_CONTRACTORS_NOT_FOUND.code,
                translate(TEAM_CONTRACTORS_NOT_FOUND.message, locale), TEAM_CONTRACTORS_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getTeamContractorHasNoLogoResponse(final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTOR_HAS_NO_LOGO.message, TEAM_CONTRACTOR_HAS_NO_LOGO.code,
                translate(TEAM_CONTRACTOR_HAS_NO_LOGO.message, locale), TEAM_CONTRACTOR_HAS_NO_LOGO.httpStatus);
    }

    public static ResponseEntity<?> getTeamContractorsImportFileInvalidResponse(final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTORS_IMPORT_FILE_INVALID.message, TEAM_CONTRACTORS_IMPORT_FILE_INVALID.code,
                translate(TEAM_CONTRACTORS_IMPORT_FILE_INVALID.message, locale), TEAM_CONTRACTORS_IMPORT_FILE_INVALID.httpStatus);
    }

    /**
     * A caller-supplied description takes priority over the translated default. Only null falls
     * back to translation, so an empty string is sent as an empty description.
     */
    public static ResponseEntity<?> getTeamContractorsImportFileRowLimitReachedResponse(final String description, final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTORS_IMPORT_FILE_ROW_LIMIT_REACHED.message, TEAM_CONTRACTORS_IMPORT_FILE_ROW_LIMIT_REACHED.code,
                description != null ? description : translate(TEAM_CONTRACTORS_IMPORT_FILE_ROW_LIMIT_REACHED.message, locale), TEAM_CONTRACTORS_IMPORT_FILE_ROW_LIMIT_REACHED.httpStatus);
    }

    public static ResponseEntity<?> getTeamContractorHasNoLogoThumbnailResponse(final Locale locale)
    {
        return getFailureResponse(TEAM_CONTRACTOR_HAS_NO_LOGO_THUMBNAIL.message, TEAM_CONTRACTOR_HAS_NO_LOGO_THUMBNAIL.code,
                translate(TEAM_CONTRACTOR_HAS_NO_LOGO_THUMBNAIL.message, locale), TEAM_CONTRACTOR_HAS_NO_LOGO_THUMBNAIL.httpStatus);
    }

    /**
     * The file type is itself treated as a message key and translated first. That translated label
     * then becomes the single argument of the copy-failed message, so both lookups use the same
     * locale.
     */
    public static ResponseEntity<?> getTeamContractorCopyFailedDueToMissingFileResponse(final String documentFileType, final Locale locale)
    {
        final String docFileType = translate(documentFileType, locale);

        return getFailureResponse(TEAM_CONTRACTOR_COPY_FAILED_MISSING_FILE.message, TEAM_CONTRACTOR_COPY_FAILED_MISSING_FILE.code,
                translate(TEAM_CONTRACTOR_COPY_FAILED_MISSING_FILE.message, new Object[]{docFileType}, locale), TEAM_CONTRACTOR_COPY_FAILED_MISSING_FILE.httpStatus);
    }
}
