package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so the private constructor runs with an injected I18nHelper; the
 * response methods themselves are static.
 */
@Component
public class InspectionSectionResponseFactory extends RestResponseFactory {

    @Autowired
    private InspectionSectionResponseFactory(I18nHelper i18n) {
        super(i18n);
    }

    /**
     * Codes here start with 22, with 02 for OK entries and 04 for failure entries. Both failures
     * answer HTTP 412, so the code is what distinguishes section from sections not found.
     */
    public enum Status {
        INSPECTION_SECTION_FOUND(220201, "inspection_section_found", HttpStatus.OK),
        INSPECTION_SECTIONS_FOUND(220202, "inspection_sections_found", HttpStatus.OK),

        INSPECTION_SECTION_NOT_FOUND(220401, "inspection_section_not_found", HttpStatus.PRECONDITION_FAILED),
        /**
         * The trailing comma before the semicolon is legal Java; a new constant goes before the
         * semicolon.
         */
        INSPECTION_SECTIONS_NOT_FOUND(220402, "inspection_sections_not_found", HttpStatus.PRECONDITION_FAILED),;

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
     * 220201 Team-Prüfabschnitt erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionSectionFoundResponse(Object data, Locale locale) {
        // One entry supplies key, code and status, so changing a constant changes all three in one
        // place.
        return getSuccessResponse(Status.INSPECTION_SECTION_FOUND.message, Status.INSPECTION_SECTION_FOUND.code, translate(Status.INSPECTION_SECTION_FOUND.message, locale),
                Status.INSPECTION_SECTION_FOUND.httpStatus, data);
    }

    /**
     * 220202 Team-Prüfabschnitte erfolgreich gefunden
     *
     * @param data   - Daten, die als Payload zurückzugeben sind
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionSectionsFoundResponse(Object data, Locale locale) {
        return getSuccessResponse(Status.INSPECTION_SECTIONS_FOUND.message, Status.INSPECTION_SECTIONS_FOUND.code, translate(Status.INSPECTION_SECTIONS_FOUND.message, locale),
                Status.INSPECTION_SECTIONS_FOUND.httpStatus, data);
    }

    /**
     * 220401 Team-Prüfabschnitt nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionSectionNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.INSPECTION_SECTION_NOT_FOUND.message, Status.INSPECTION_SECTION_NOT_FOUND.code, translate(Status.INSPECTION_SECTION_NOT_FOUND.message, locale),
                Status.INSPECTION_SECTION_NOT_FOUND.httpStatus);
    }

    /**
     * 220402 Team-Prüfabschnitte nicht gefunden
     *
     * @param locale - Locale, in der die Antwort hinterlegt wurde
     * @return JSON Response mit HTTP-Status entsprechend
     */
    public static ResponseEntity<?> getInspectionSectionsNotFoundResponse(Locale locale) {
        return getFailureResponse(Status.INSPECTION_SECTIONS_NOT_FOUND.message, Status.INSPECTION_SECTIONS_NOT_FOUND.code, translate(Status.INSPECTION_SECTIONS_NOT_FOUND.message, locale),
                Status.INSPECTION_SECTIONS_NOT_FOUND.httpStatus);
    }
}
