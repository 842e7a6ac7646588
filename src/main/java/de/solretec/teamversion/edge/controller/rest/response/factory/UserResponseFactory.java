package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Factory around different API responses for users.
 */
@Component
public class UserResponseFactory extends RestResponseFactory {

  /**
   * Spring builds this bean through the private constructor. Its construction sets the shared
   * static i18n.
   */
  @Autowired
  private UserResponseFactory(I18nHelper i18n) {
    super(i18n);
  }

  /**
   * Codes use underscore groups, so 5_02_01 is the int 50201, five digits long. The OK constant
   * has 02 as its middle group and the failure constants have 04.
   */
  public enum Status {

    USER_TEAM_FOUND(5_02_01, "user_team_found", HttpStatus.OK),
    USER_TEAM_NOT_FOUND(5_04_01, "user_team_not_found", HttpStatus.PRECONDITION_FAILED),
    /**
     * A user outside the team is answered with 412 rather than 403.
     */
    USER_NOT_TEAM_MEMBER(5_04_03, "user_not_team_member", HttpStatus.PRECONDITION_FAILED),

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
   * Get API response that the team of the user was found.
   *
   * @param data the payload
   * @param locale the locale to translate with
   * @return success message and the team details
   */
  public static ResponseEntity<?> getUserTeamFoundResponse(Object data, Locale locale) {
    // The team details go into "data". A null payload becomes an empty map.
    return getSuccessResponse(
        Status.USER_TEAM_FOUND.message,
        Status.USER_TEAM_FOUND.code,
        translate(Status.USER_TEAM_FOUND.message, locale),
        Status.USER_TEAM_FOUND.httpStatus,
        data
        );
  }

  /**
   * Get API response that the team of the user could not be found.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getUserTeamNotFoundResponse(Locale locale) {
    // No payload is sent, so "data" inside "errors" is null.
    return getFailureResponse(
        Status.USER_TEAM_NOT_FOUND.getMessage(),
        Status.USER_TEAM_NOT_FOUND.getCode(),
        translate(Status.USER_TEAM_NOT_FOUND.getMessage(), locale),
        Status.USER_TEAM_NOT_FOUND.getHttpStatus()
        );
  }

  /**
   * Get API response that the user is not a team member.
   *
   * @param locale the locale to translate with
   * @return error message
   */
  public static ResponseEntity<?> getUserNotTeamMemberResponse(Locale locale) {
    // This uses the same failure layout as team-not-found, with only the code and message key
    // differing.
    return getFailureResponse(
        Status.USER_NOT_TEAM_MEMBER.getMessage(),
        Status.USER_NOT_TEAM_MEMBER.getCode(),
        translate(Status.USER_NOT_TEAM_MEMBER.getMessage(), locale),
        Status.USER_NOT_TEAM_MEMBER.getHttpStatus()
        );
  }

}
