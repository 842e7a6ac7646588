/*
 * Builds the REST responses for inspection-list template endpoints, pairing a numeric code, a
 * message key, its translation for the caller's locale and an HTTP status. Each public static
 * method picks one constant of the nested Status enum. It passes that constant's values to the
 * inherited getSuccessResponse or getFailureResponse, with a caller-supplied payload where one is
 * given. Two failure methods let the caller replace the translated text with its own description.
 * One failure method also carries content. The copy-failure method first translates the file type
 * and then uses it as an argument of the message. The Spring bean exists only to hand the
 * I18nHelper to the superclass.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class InspectionListTemplateResponseFactory extends RestResponseFactory {

    /**
     * Private and autowired, so only Spring creates the instance; it only forwards the injected
     * I18nHelper to the RestResponseFactory constructor.
     */
    @Autowired
    private InspectionListTemplateResponseFactory(
            final I18nHelper i18nHelper) {
        super(i18nHelper);
    }

    /**
     * Each constant fixes the code, the key that is both sent and translated, and the HTTP status
     * of one reply; codes carry the 130_ prefix. Constants with codes in the 200s map to 200 OK.
     * Most failures map to 412 Precondition Failed, but the two dependency constants map to 428
     * Precondition Required.
     */
    public enum Status {
        TEAM_INSPECTION_LIST_TEMPLATE_FOUND(130_201, "team_inspection_list_template_found", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATES_FOUND(130_202, "team_inspection_list_templates_found", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATE_CREATED(130_203, "team_inspection_list_template_created", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATE_UPDATED(130_204, "team_inspection_list_template_updated", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATE_COPIED(130_205, "team_inspection_list_template_copied", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATE_DELETED(130_206, "team_inspection_list_template_deleted", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATES_DELETED(130_207, "team_inspection_list_templates_deleted", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATES_GROUPS_FOUND(130_208, "team_inspection_list_templates_groups_found", HttpStatus.OK),
        TEAM_INSPECTION_LIST_TEMPLATE_WAS_SKIPPED(130_209, "team_inspection_list_template_skipped", HttpStatus.OK),

        TEAM_INSPECTION_LIST_TEMPLATE_NOT_FOUND(130_401, "team_inspection_list_template_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INSPECTION_LIST_TEMPLATES_NOT_FOUND(130_402, "team_inspection_list_templates_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_INSPECTION_LIST_TEMPLATE_HAS_NO_LOGO(130_405, "team_inspection_list_template_has_no_logo", HttpStatus.PRECONDITION_FAILED),

        /**
         * These two use 428 instead of 412, so a client can tell them apart from the other
         * failures by HTTP status alone, not only by code.
         */
        TEAM_INSPECTION_LIST_TEMPLATE_HAS_DEPENDENCIES(130_406, "team_inspection_list_template_has_dependencies", HttpStatus.PRECONDITION_REQUIRED),
        TEAM_INSPECTION_LIST_TEMPLATES_HAVE_DEPENDENCIES(130_407, "team_inspection_list_templates_have_dependencies", HttpStatus.PRECONDITION_REQUIRED),

        TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE(130_409, "team_inspection_list_template_is_not_user_template", HttpStatus.PRECONDITION_FAILED),
        TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE_GROUP(130_410, "team_inspection_list_template_is_not_user_template_group", HttpStatus.PRECONDITION_FAILED),
        /**
         * Duplicate is the only failure in this factory whose response also carries content,
         * through the five-argument getFailureResponse.
         */
        TEAM_INSPECTION_LIST_TEMPLATE_IS_DUPLICATE(130_414, "team_inspection_list_template_is_duplicate", HttpStatus.PRECONDITION_FAILED),

        /**
         * Shares its key with the inspection-list copy failure, so both factories produce the same
         * translated text; they differ only in code, 130_416 here.
         */
        TEAM_INSPECTION_LIST_TEMPLATE_COPY_FAILED_MISSING_FILE(130_416, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
        ;

        /**
         * Public and final like its siblings; the factory methods read the fields directly, while
         * the getters return the same values.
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
     * Success with a body: content is passed through unchanged as the payload, and the text is the
     * constant's key translated for the given locale.
     */
    public static ResponseEntity<?> getInspectionListTemplateFoundResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_FOUND.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_FOUND.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListTemplatesFoundResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATES_FOUND.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATES_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATES_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATES_FOUND.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListTemplateCreatedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_CREATED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_CREATED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_CREATED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_CREATED.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListTemplateUpdatedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_UPDATED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_UPDATED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_UPDATED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_UPDATED.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListTemplateCopiedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_COPIED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_COPIED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_COPIED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_COPIED.httpStatus, content);
    }

    /**
     * Deletion replies carry no payload, so null is passed as content; the plural variant below
     * does the same.
     */
    public static ResponseEntity<?> getInspectionListTemplateDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_DELETED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_DELETED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_DELETED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_DELETED.httpStatus, null);
    }

    public static ResponseEntity<?> getInspectionListTemplatesDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATES_DELETED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATES_DELETED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATES_DELETED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATES_DELETED.httpStatus, null);
    }

    /**
     * Takes the same success path as the found responses. Only the constant differs, so the reply
     * is told apart by code 130_208 and its own key.
     */
    public static ResponseEntity<?> getInspectionListTemplatesGroupsFoundResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATES_GROUPS_FOUND.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATES_GROUPS_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATES_GROUPS_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATES_GROUPS_FOUND.httpStatus, content);
    }

    /**
     * Although it reports a skipped template, this goes through getSuccessResponse, so the reply
     * has 200 OK and the given content rather than a failure status.
     */
    public static ResponseEntity<?> getInspectionListTemplateWasSkippedResponse(final Object content, final Locale locale) {
        return getSuccessResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_WAS_SKIPPED.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_WAS_SKIPPED.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_WAS_SKIPPED.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_WAS_SKIPPED.httpStatus, content);
    }


    /**
     * Failure without a payload, so the four-argument getFailureResponse is used; the plural
     * not-found and missing-logo methods follow the same pattern.
     */
    public static ResponseEntity<?> getInspectionListTemplateNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_NOT_FOUND.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_NOT_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_NOT_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListTemplatesNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATES_NOT_FOUND.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATES_NOT_FOUND.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATES_NOT_FOUND.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATES_NOT_FOUND.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListTemplateHasNoLogoResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_NO_LOGO.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_NO_LOGO.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_NO_LOGO.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_NO_LOGO.httpStatus);
    }

    /**
     * A non-null description replaces the translated text word for word, and the locale is then
     * not used at all. Only null falls back to translating the key. An empty string is non-null,
     * so it would be sent as an empty message rather than the translation.
     */
    public static ResponseEntity<?> getInspectionListTemplateHasDependenciesResponse(final String description, final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_DEPENDENCIES.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_DEPENDENCIES.code,
                description != null ? description :
                    RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_DEPENDENCIES.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_HAS_DEPENDENCIES.httpStatus);
    }

    /**
     * Same choice for the plural constant: the caller's description wins whenever it is not null,
     * and the HTTP status is 428 as for the singular case.
     */
    public static ResponseEntity<?> getInspectionListTemplatesHaveDependenciesResponse(final String description, final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATES_HAVE_DEPENDENCIES.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATES_HAVE_DEPENDENCIES.code,
                description != null ? description :
                    RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATES_HAVE_DEPENDENCIES.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATES_HAVE_DEPENDENCIES.httpStatus);
    }

    /**
     * Reports the template check with code 130_409; the group variant below differs only in its
     * constant, with 130_410 and its own key.
     */
    public static ResponseEntity<?> getInspectionListTemplateIsNotUserTemplateResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE.httpStatus);
    }

    public static ResponseEntity<?> getInspectionListTemplateIsNotUserTemplateGroupResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE_GROUP.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE_GROUP.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE_GROUP.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_NOT_USER_TEMPLATE_GROUP.httpStatus);
    }

    /**
     * Unlike the other failures, this passes content along with the translated message and 412
     * status, so the caller can return the given content alongside the error.
     */
    public static ResponseEntity<?> getInspectionListTemplateIsDuplicateResponse(final Object content, final Locale locale) {
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_DUPLICATE.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_DUPLICATE.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_DUPLICATE.message, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_IS_DUPLICATE.httpStatus, content);
    }

    public static ResponseEntity<?> getInspectionListTemplateCopyFailedDueToMissingFileResponse(
            final String documentFileType, final Locale locale) {
        // The file type argument is itself translated as a key, so the localized name of the file
        // type, not the raw value, goes into the message.
        final String docFileType = RestResponseFactory.translate(documentFileType, locale);
        // The translated file type is the only element of the argument array for the copy-failed
        // message. So a type key that resolves to a localized word is inserted into that message's
        // text for the same locale.
        return getFailureResponse(Status.TEAM_INSPECTION_LIST_TEMPLATE_COPY_FAILED_MISSING_FILE.message,
                Status.TEAM_INSPECTION_LIST_TEMPLATE_COPY_FAILED_MISSING_FILE.code,
                RestResponseFactory.translate(Status.TEAM_INSPECTION_LIST_TEMPLATE_COPY_FAILED_MISSING_FILE.message,
                        new Object[] {docFileType}, locale),
                Status.TEAM_INSPECTION_LIST_TEMPLATE_COPY_FAILED_MISSING_FILE.httpStatus);
    }
}
