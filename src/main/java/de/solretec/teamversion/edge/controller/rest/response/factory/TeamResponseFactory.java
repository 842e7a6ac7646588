package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Factory around different API responses for team members.
 */
@Component
public class TeamResponseFactory extends RestResponseFactory {

  /**
   * Spring builds this bean through the private constructor. Building it is what sets the shared
   * static i18n.
   */
  @Autowired
  private TeamResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * Each constant holds a numeric code, a message key that translate prefixes with "api.", and the
   * HTTP status. Codes are grouped with underscores, so 17_02_01 is the int 170201.
   */
  public enum Status {

    TEAM_MEMBER_FOUND(17_02_01, "team_member_found", HttpStatus.OK),
    TEAM_MEMBER_NOT_FOUND(17_04_01, "team_member_not_found", HttpStatus.PRECONDITION_FAILED),

    ;

    public final int code;

    public int getCode() {
      return this.code;
    }

    public final String message;

    public String getMessage() {
      return this.message;
    }

    public final HttpStatus httpStatus;

    public HttpStatus getHttpStatus() {
      return this.httpStatus;
    }

    Status(final int code, final String message, final HttpStatus httpStatus) {
      this.code = code;
      this.message = message;
      this.httpStatus = httpStatus;
    }
  }

  /**
   * Get API response that a team member was found.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team member details
   */
  public static ResponseEntity<?> getTeamMemberFoundResponse(Object data, Locale locale) {
    // The raw key goes to "message" and its translation goes to "description".
    return getSuccessResponse(
        Status.TEAM_MEMBER_FOUND.message,
        Status.TEAM_MEMBER_FOUND.code,
        translate(Status.TEAM_MEMBER_FOUND.message, locale),
        Status.TEAM_MEMBER_FOUND.httpStatus,
        data
        );
  }

  /**
   * Get API response that a team member could not be found.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getTeamMemberNotFoundResponse(Locale locale) {
    // This sends no payload, so "data" in the errors map is null.
    return getFailureResponse(
        Status.TEAM_MEMBER_NOT_FOUND.getMessage(),
        Status.TEAM_MEMBER_NOT_FOUND.getCode(),
        translate(Status.TEAM_MEMBER_NOT_FOUND.getMessage(), locale),
        Status.TEAM_MEMBER_NOT_FOUND.getHttpStatus()
        );
  }

}
