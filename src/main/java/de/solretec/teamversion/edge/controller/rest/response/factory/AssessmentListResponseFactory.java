/*
 * Builds the REST responses for team assessment list operations. Each static method picks one
 * Status constant and passes four of its parts to the inherited getSuccessResponse or
 * getFailureResponse: the message key, the numeric code, the key run through translate with the
 * caller's locale, and the HTTP status. Success methods may also pass a payload. The Status enum
 * is the one table of these values, so editing a code or status there changes every response built
 * from that constant. Spring builds the component and hands an I18nHelper to the superclass, but
 * the methods are static and are called without an instance.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class AssessmentListResponseFactory extends RestResponseFactory {

    /**
     * Private, so no other class can construct it; Spring can still invoke a private constructor
     * when it creates the bean. The helper is only forwarded to the superclass.
     */
    @Autowired
    private AssessmentListResponseFactory(final I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Each constant ties together a numeric code, a message key used both as the raw key and as
     * the input to translate, and the HTTP status sent back. Success constants use codes 2002xx
     * with 200 OK. Failure constants use 2004xx with 412 Precondition Failed, so either the code
     * range or the status tells a client the outcome.
     */
    public enum Status {
        TEAM_ASSESSMENT_LIST_FOUND(200201, "team_assessment_list_found", HttpStatus.OK),
        TEAM_ASSESSMENT_LISTS_FOUND(200202, "team_assessment_lists_found", HttpStatus.OK),
        TEAM_ASSESSMENT_LIST_CREATED(200203, "team_assessment_list_created", HttpStatus.OK),
        TEAM_ASSESSMENT_LIST_UPDATED(200204, "team_assessment_list_updated", HttpStatus.OK),
        TEAM_ASSESSMENT_LIST_DELETED(200206, "team_assessment_list_deleted", HttpStatus.OK),
        TEAM_ASSESSMENT_LISTS_DELETED(200207, "team_assessment_lists_deleted", HttpStatus.OK),

        TEAM_ASSESSMENT_LIST_NOT_FOUND(200401, "team_assessment_list_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_ASSESSMENT_LISTS_NOT_FOUND(200402, "team_assessment_list_not_found", HttpStatus.PRECONDITION_FAILED),
        TEAM_ASSESSMENT_LISTS_IS_NOT_USER_TEMPLATE_GROUP(200403, "team_assessment_lists_is_not_user_template_group", HttpStatus.PRECONDITION_FAILED);

        /**
         * Public and final, so they can be read directly, as the factory methods below do, or
         * through the getters. They are set once in the constructor.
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
     * Found response for a single list. The data object is handed on as the payload, so a found
     * list produces code 200201 with 200 OK and that object attached.
     */
    public static ResponseEntity<?> getTeamAssessmentListFoundResponse(final Object data,
                                                                       final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LIST_FOUND.message,
                Status.TEAM_ASSESSMENT_LIST_FOUND.code,
                translate(Status.TEAM_ASSESSMENT_LIST_FOUND.message, locale),
                Status.TEAM_ASSESSMENT_LIST_FOUND.httpStatus,
                data);
    }

    public static ResponseEntity<?> getTeamAssessmentListsFoundResponse(final Object data,
                                                                       final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LISTS_FOUND.message,
                Status.TEAM_ASSESSMENT_LISTS_FOUND.code,
                translate(Status.TEAM_ASSESSMENT_LISTS_FOUND.message, locale),
                Status.TEAM_ASSESSMENT_LISTS_FOUND.httpStatus,
                data);
    }

    /**
     * Failure variant with no payload argument. getFailureResponse receives only the key, code
     * 200403, the translated text and 412.
     */
    public static ResponseEntity<?> getTeamAssessmentListsIsNotUserTemplateGroupResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_ASSESSMENT_LISTS_IS_NOT_USER_TEMPLATE_GROUP.message,
                Status.TEAM_ASSESSMENT_LISTS_IS_NOT_USER_TEMPLATE_GROUP.code,
                translate(Status.TEAM_ASSESSMENT_LISTS_IS_NOT_USER_TEMPLATE_GROUP.message, locale),
                Status.TEAM_ASSESSMENT_LISTS_IS_NOT_USER_TEMPLATE_GROUP.httpStatus);
    }

    /**
     * Creation and update use separate codes, 200203 and 200204, but both use 200 OK rather than
     * 201 Created. A client must therefore read the code to tell them apart.
     */
    public static ResponseEntity<?> getTeamAssessmentListCreatedResponse(final Object data,
                                                                         final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LIST_CREATED.message,
                Status.TEAM_ASSESSMENT_LIST_CREATED.code,
                translate(Status.TEAM_ASSESSMENT_LIST_CREATED.message, locale),
                Status.TEAM_ASSESSMENT_LIST_CREATED.httpStatus,
                data);
    }

    public static ResponseEntity<?> getTeamAssessmentListUpdatedResponse(final Object data,
                                                                         final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LIST_UPDATED.message,
                Status.TEAM_ASSESSMENT_LIST_UPDATED.code,
                translate(Status.TEAM_ASSESSMENT_LIST_UPDATED.message, locale),
                Status.TEAM_ASSESSMENT_LIST_UPDATED.httpStatus,
                data);
    }

    /**
     * Delete confirmations pass null as the payload. This one uses code 200206 for a single list,
     * and the method below uses 200207 for several.
     */
    public static ResponseEntity<?> getTeamAssessmentListDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LIST_DELETED.message,
                Status.TEAM_ASSESSMENT_LIST_DELETED.code,
                translate(Status.TEAM_ASSESSMENT_LIST_DELETED.message, locale),
                Status.TEAM_ASSESSMENT_LIST_DELETED.httpStatus,
                null);
    }

    public static ResponseEntity<?> getTeamAssessmentListsDeletedResponse(final Locale locale) {
        return getSuccessResponse(Status.TEAM_ASSESSMENT_LISTS_DELETED.message,
                Status.TEAM_ASSESSMENT_LISTS_DELETED.code,
                translate(Status.TEAM_ASSESSMENT_LISTS_DELETED.message, locale),
                Status.TEAM_ASSESSMENT_LISTS_DELETED.httpStatus,
                null);
    }


    /**
     * Not found for one list is reported as 412 with code 200401 rather than 404. A client has to
     * read the code to tell it apart from other precondition failures such as 200403.
     */
    public static ResponseEntity<?> getTeamAssessmentListNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_ASSESSMENT_LIST_NOT_FOUND.message,
                Status.TEAM_ASSESSMENT_LIST_NOT_FOUND.code,
                translate(Status.TEAM_ASSESSMENT_LIST_NOT_FOUND.message, locale),
                Status.TEAM_ASSESSMENT_LIST_NOT_FOUND.httpStatus);
    }

    /**
     * Plural form of the not-found response, with code 200402 and the same 412 status.
     */
    public static ResponseEntity<?> getTeamAssessmentListsNotFoundResponse(final Locale locale) {
        return getFailureResponse(Status.TEAM_ASSESSMENT_LISTS_NOT_FOUND.message,
                Status.TEAM_ASSESSMENT_LISTS_NOT_FOUND.code,
                translate(Status.TEAM_ASSESSMENT_LISTS_NOT_FOUND.message, locale),
                Status.TEAM_ASSESSMENT_LISTS_NOT_FOUND.httpStatus);
    }

}
