/*
 * Builds the Spring ResponseEntity objects that the inspection REST endpoints return, with one
 * public static method per outcome. Each outcome is a constant of the nested Status enum that
 * holds a numeric code, a message key and an HTTP status. A method reads those three fields from
 * its constant and passes the key and the caller's Locale to the inherited static translate. It
 * then hands the key, code, translated text and status to the inherited getSuccessResponse, with
 * an optional data payload, or to getFailureResponse, which takes no payload. Spring creates the
 * bean through the private constructor; the static methods get everything else from their
 * arguments and the enum.
 */
package de.solretec.teamversion.edge.controller.rest.response.factory;

import de.solretec.teamversion.edge.common.I18nHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Factory of response entities for Inspection REST controller
 */

@Component
public class InspectionResponseFactory extends RestResponseFactory {

  @Autowired
  private InspectionResponseFactory(I18nHelper i18nHelper) {
    super(i18nHelper);
  }

  /**
   * Catalogue of inspection outcomes. Each constant fixes the code sent to clients, the key given
   * to translate and the HTTP status of the entity. Nothing checks that codes are unique. The
   * values shown are all distinct but not contiguous (for example 120403 and 120409 to 120416 are
   * unused), so a new constant needs a number checked by hand against this list.
   */
  public enum Status {
    /**
     * The 1202xx block holds the first outcomes, all with HttpStatus.OK. The factory methods for
     * them go through getSuccessResponse and may carry a payload.
     */
    TEAM_INSPECTION_FOUND(120201, "team_inspection_found", HttpStatus.OK),
    TEAM_INSPECTIONS_FOUND(120202, "team_inspections_found", HttpStatus.OK),
    TEAM_INSPECTION_CREATED(120203, "team_inspection_created", HttpStatus.OK),
    TEAM_INSPECTION_UPDATED(120204, "team_inspection_updated", HttpStatus.OK),
    TEAM_INSPECTION_COPIED(120205, "team_inspection_copied", HttpStatus.OK),
    TEAM_INSPECTION_DELETED(120206, "team_inspection_deleted", HttpStatus.OK),
    TEAM_INSPECTIONS_DELETED(120207, "team_inspections_deleted", HttpStatus.OK),
    TEAM_INSPECTIONS_STATUSES_FOUND(120208, "team_inspections_statuses_found", HttpStatus.OK),
    TEAM_INSPECTION_REFRESHED(120209, "team_inspection_refreshed", HttpStatus.OK),
    TEAM_INSPECTION_REFRESHABLE_STATUS(120210, "team_inspection_refreshable_status", HttpStatus.OK),
    TEAM_INSPECTION_REFRESH_ENQUEUED(120211, "team_inspection_refresh_enqueued", HttpStatus.OK),

    /**
     * From here most constants use PRECONDITION_FAILED (412). The two dependency constants below
     * use PRECONDITION_REQUIRED (428) instead, so clients that branch on the HTTP status see them
     * differently from the other failures.
     */
    TEAM_INSPECTION_NOT_FOUND(120401, "team_inspection_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTIONS_NOT_FOUND(120402, "team_inspections_not_found", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_HAS_NO_CONTRACTOR_CONTACT_LOGO(120404, "team_inspection_has_no_contractor_contact_logo", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_HAS_NO_CUSTOMER_CONTACT_LOGO(120405, "team_inspection_has_no_customer_contact_logo", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_HAS_DEPENDENCIES(120406, "team_inspection_has_dependencies", HttpStatus.PRECONDITION_REQUIRED),
    TEAM_INSPECTIONS_HAVE_DEPENDENCIES(120407, "team_inspections_have_dependencies", HttpStatus.PRECONDITION_REQUIRED),
    TEAM_INSPECTION_ATTACHMENT_NOT_FOUND(120408, "team_inspection_attachment_not_found", HttpStatus.PRECONDITION_FAILED),

    /**
     * The numbering jumps from 120408 to 120417. Nothing in this class depends on the numbers
     * being consecutive; only the values sent to clients matter.
     */
    TEAM_INSPECTION_CUSTOMER_HAS_MISSING_LOGO(120417, "team_inspection_customer_has_missing_logo", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_CONTRACTOR_HAS_MISSING_LOGO(120418, "team_inspection_contractor_has_missing_logo", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_LOCKED(120420, "team_inspection_locked", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_BLOCKED(120421, "team_inspection_blocked", HttpStatus.PRECONDITION_FAILED),
    /**
     * The message key here does not follow the team_inspection_ prefix of the constant name, so
     * the key sent to translate must be read from this argument, not derived from the name.
     */
    TEAM_INSPECTION_COPY_FAILED_MISSING_FILE(120422, "msg_copying_failed_due_to_missing_file", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_TEAM_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA(120423, "team_inspection_team_has_reached_maximum_inspections_quota", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_TEAM_MEMBER_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA(120424, "team_inspection_team_member_has_reached_maximum_inspections_quota", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_INSPECTOR_NOT_CHANGED(120425, "team_inspection_inspector_not_changed", HttpStatus.PRECONDITION_FAILED),
    /**
     * This constant and the next one, like 120430, 120432 to 120435, use HttpStatus.OK even though
     * their numbers sit in the 1204xx range. Whether an outcome counts as success is decided by
     * the HTTP status and by which builder the factory method calls, not by the code range.
     */
    TEAM_INSPECTION_ZIP_UPLOADED(120426, "team_inspection_zip_uploaded", HttpStatus.OK),
    TEAM_INSPECTION_PARSED(120427, "team_inspection_parsed", HttpStatus.OK),
    TEAM_INSPECTION_ZIP_FILE_NOT_VALID(120428, "team_inspection_zip_file_not_valid", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_ZIP_CONTAINS_BLACKLISTED_FILE(120429, "team_inspection_zip_contains_blacklisted_file", HttpStatus.PRECONDITION_FAILED),
    /**
     * The key drops the zip_ part of the constant name
     * ("team_inspection_import_needs_to_select_company"). This is an OK outcome sent with data,
     * not a failure.
     */
    TEAM_INSPECTION_ZIP_IMPORT_NEEDS_TO_SELECT_COMPANY(120430, "team_inspection_import_needs_to_select_company", HttpStatus.OK),
    TEAM_INSPECTION_XML_IMPORT_PARSING_FAILED(120431, "team_inspection_xml_import_parsing_failed", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_REMOVED_UNZIPPED_FOLDER(120432, "team_inspection_removed_unzipped_folder",
        HttpStatus.OK),
    TEAM_INSPECTION_EXPORTED(120433, "team_inspection_exported", HttpStatus.OK),
    /**
     * Despite the "already exists" wording, this outcome is OK.
     * getTeamInspectionZipImportCqsidAlreadyExists sends it through getSuccessResponse together
     * with a payload.
     */
    TEAM_INSPECTION_ZIP_IMPORT_CQSID_ALREADY_EXISTS(120434, "team_inspection_zip_import_cqsid_already_exists", HttpStatus.OK),
    TEAM_INSPECTION_LOCAL_FILES_REMOVED(120435, "team_inspection_local_files_removed", HttpStatus.OK),
    /**
     * The key reads "removed_failed", not "remove_failed" as in the constant name. Any translation
     * entry must match the key string exactly as written here.
     */
    TEAM_INSPECTION_LOCAL_FILES_REMOVE_FAILED(120436, "team_inspection_local_files_removed_failed", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_EXPORT_FAILED(120437, "team_inspection_export_failed", HttpStatus.PRECONDITION_FAILED),
    TEAM_INSPECTION_IMPORT_EXCEEDS_INSPECTIONS_QUOTA(120438, "team_inspection_import_exceeds_inspections_quota", HttpStatus.PRECONDITION_FAILED);

    /**
     * The three fields are public and final, so callers can read them directly, as every factory
     * method below does, or through the getters that follow. Both paths return the same values,
     * which are set once when the constant is created.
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

    /**
     * Enum constructors are implicitly private. This one only runs once per constant, when the
     * enum class is initialised, and it stores its arguments without checks.
     */
    Status(final int code, final String message, final HttpStatus httpStatus) {
      this.code = code;
      this.message = message;
      this.httpStatus = httpStatus;
    }
  }

  /**
   * Template for the success methods. The message key is passed both raw, as the first argument,
   * and through translate with the caller's locale. The code, the HTTP status and the caller's
   * data object complete the call to getSuccessResponse. If data is null, null is passed on as the
   * payload.
   */
  public static ResponseEntity<?> getTeamInspectionFoundResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_FOUND.message,
        Status.TEAM_INSPECTION_FOUND.code,
        translate(Status.TEAM_INSPECTION_FOUND.message, catalog), Status.TEAM_INSPECTION_FOUND.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionsFoundResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTIONS_FOUND.message,
        Status.TEAM_INSPECTIONS_FOUND.code,
        translate(Status.TEAM_INSPECTIONS_FOUND.message, catalog), Status.TEAM_INSPECTIONS_FOUND.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionCreatedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_CREATED.message,
        Status.TEAM_INSPECTION_CREATED.code,
        translate(Status.TEAM_INSPECTION_CREATED.message, catalog), Status.TEAM_INSPECTION_CREATED.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionUpdatedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_UPDATED.message,
        Status.TEAM_INSPECTION_UPDATED.code,
        translate(Status.TEAM_INSPECTION_UPDATED.message, catalog), Status.TEAM_INSPECTION_UPDATED.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionCopiedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_COPIED.message,
        Status.TEAM_INSPECTION_COPIED.code,
        translate(Status.TEAM_INSPECTION_COPIED.message, catalog), Status.TEAM_INSPECTION_COPIED.httpStatus, data);
  }

  /**
   * Deletion success carries no payload, so null is passed explicitly as data. The two deletion
   * methods are the only success methods here besides getTeamInspectionRemovedUnzippedFolder that
   * take only a Locale.
   */
  public static ResponseEntity<?> getTeamInspectionDeletedResponse(Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_DELETED.message, Status.TEAM_INSPECTION_DELETED.code,
        translate(Status.TEAM_INSPECTION_DELETED.message, catalog), Status.TEAM_INSPECTION_DELETED.httpStatus, null);
  }

  public static ResponseEntity<?> getTeamInspectionsDeletedResponse(Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTIONS_DELETED.message, Status.TEAM_INSPECTIONS_DELETED.code,
        translate(Status.TEAM_INSPECTIONS_DELETED.message, catalog), Status.TEAM_INSPECTIONS_DELETED.httpStatus, null);
  }

  /**
   * The method name says "Statuses" while the constant says "INSPECTIONS_STATUSES". The constant
   * alone decides code 120208 and its key.
   */
  public static ResponseEntity<?> getTeamInspectionStatusesFoundResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTIONS_STATUSES_FOUND.message, Status.TEAM_INSPECTIONS_STATUSES_FOUND.code,
        translate(Status.TEAM_INSPECTIONS_STATUSES_FOUND.message, catalog), Status.TEAM_INSPECTIONS_STATUSES_FOUND.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionRefreshedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_REFRESHED.message, Status.TEAM_INSPECTION_REFRESHED.code,
        translate(Status.TEAM_INSPECTION_REFRESHED.message, catalog), Status.TEAM_INSPECTION_REFRESHED.httpStatus, data);
  }

  /**
   * Sends code 120210 with OK and the caller's data. The translated text comes from the key
   * "team_inspection_refreshable_status".
   */
  public static ResponseEntity<?> getTeamInspectionRefreshableStatusResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_REFRESHABLE_STATUS.message,
        Status.TEAM_INSPECTION_REFRESHABLE_STATUS.code,
        translate(Status.TEAM_INSPECTION_REFRESHABLE_STATUS.message, catalog), Status.TEAM_INSPECTION_REFRESHABLE_STATUS.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionRefreshEnqueuedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_REFRESH_ENQUEUED.message,
        Status.TEAM_INSPECTION_REFRESH_ENQUEUED.code,
        translate(Status.TEAM_INSPECTION_REFRESH_ENQUEUED.message, catalog), Status.TEAM_INSPECTION_REFRESH_ENQUEUED.httpStatus, data);
  }

  /**
   * Template for the failure methods. getFailureResponse gets the raw key, the code, the
   * translated text and the status, which is PRECONDITION_FAILED for this constant. No data
   * argument exists, so failures never carry a payload.
   */
  public static ResponseEntity<?> getTeamInspectionNotFoundResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_NOT_FOUND.message, Status.TEAM_INSPECTION_NOT_FOUND.code,
        translate(Status.TEAM_INSPECTION_NOT_FOUND.message, catalog), Status.TEAM_INSPECTION_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionsNotFoundResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTIONS_NOT_FOUND.message, Status.TEAM_INSPECTIONS_NOT_FOUND.code,
        translate(Status.TEAM_INSPECTIONS_NOT_FOUND.message, catalog), Status.TEAM_INSPECTIONS_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionHasNoContractorContactLogoResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_HAS_NO_CONTRACTOR_CONTACT_LOGO.message, Status.TEAM_INSPECTION_HAS_NO_CONTRACTOR_CONTACT_LOGO.code,
        translate(Status.TEAM_INSPECTION_HAS_NO_CONTRACTOR_CONTACT_LOGO.message, catalog), Status.TEAM_INSPECTION_HAS_NO_CONTRACTOR_CONTACT_LOGO.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionHasNoCustomerContactLogoResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_HAS_NO_CUSTOMER_CONTACT_LOGO.message, Status.TEAM_INSPECTION_HAS_NO_CUSTOMER_CONTACT_LOGO.code,
        translate(Status.TEAM_INSPECTION_HAS_NO_CUSTOMER_CONTACT_LOGO.message, catalog), Status.TEAM_INSPECTION_HAS_NO_CUSTOMER_CONTACT_LOGO.httpStatus);
  }

  /**
   * When dependenciesTextToAppend is non-null, it becomes the whole message text as-is and
   * translate is not called at all. It is not appended to the translated text. An empty string is
   * non-null and therefore also replaces the translation. Only null falls back to translating the
   * TEAM_INSPECTION_HAS_DEPENDENCIES key for the given locale.
   */
  public static ResponseEntity<?> getTeamInspectionHasDependenciesResponse(String dependenciesTextToAppend, Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_HAS_DEPENDENCIES.message, Status.TEAM_INSPECTION_HAS_DEPENDENCIES.code,
        dependenciesTextToAppend != null ? dependenciesTextToAppend : translate(Status.TEAM_INSPECTION_HAS_DEPENDENCIES.message, catalog),
        Status.TEAM_INSPECTION_HAS_DEPENDENCIES.httpStatus);
  }

  /**
   * Same null rule as the single-inspection variant above. The only differences are constant
   * 120407 and its key; the status is still PRECONDITION_REQUIRED.
   */
  public static ResponseEntity<?> getTeamInspectionsHaveDependenciesResponse(String dependenciesTextToAppend, Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTIONS_HAVE_DEPENDENCIES.message, Status.TEAM_INSPECTIONS_HAVE_DEPENDENCIES.code,
        dependenciesTextToAppend != null ? dependenciesTextToAppend : translate(Status.TEAM_INSPECTIONS_HAVE_DEPENDENCIES.message, catalog),
        Status.TEAM_INSPECTIONS_HAVE_DEPENDENCIES.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionAttachmentNotFoundResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_ATTACHMENT_NOT_FOUND.message, Status.TEAM_INSPECTION_ATTACHMENT_NOT_FOUND.code,
        translate(Status.TEAM_INSPECTION_ATTACHMENT_NOT_FOUND.message, catalog), Status.TEAM_INSPECTION_ATTACHMENT_NOT_FOUND.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionCustomerHasMissingLogoResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_CUSTOMER_HAS_MISSING_LOGO.message, Status.TEAM_INSPECTION_CUSTOMER_HAS_MISSING_LOGO.code,
        translate(Status.TEAM_INSPECTION_CUSTOMER_HAS_MISSING_LOGO.message, catalog), Status.TEAM_INSPECTION_CUSTOMER_HAS_MISSING_LOGO.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionContractorHasMissingLogoResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_CONTRACTOR_HAS_MISSING_LOGO.message, Status.TEAM_INSPECTION_CONTRACTOR_HAS_MISSING_LOGO.code,
        translate(Status.TEAM_INSPECTION_CONTRACTOR_HAS_MISSING_LOGO.message, catalog), Status.TEAM_INSPECTION_CONTRACTOR_HAS_MISSING_LOGO.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionLockedResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_LOCKED.message, Status.TEAM_INSPECTION_LOCKED.code,
        translate(Status.TEAM_INSPECTION_LOCKED.message, catalog), Status.TEAM_INSPECTION_LOCKED.httpStatus);
  }

  /**
   * The method name mentions syncing, but it simply maps to TEAM_INSPECTION_BLOCKED (120421,
   * PRECONDITION_FAILED) with no extra logic.
   */
  public static ResponseEntity<?> getTeamInspectionBlockedUntilSyncResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_BLOCKED.message, Status.TEAM_INSPECTION_BLOCKED.code,
        translate(Status.TEAM_INSPECTION_BLOCKED.message, catalog), Status.TEAM_INSPECTION_BLOCKED.httpStatus);
  }

  /**
   * Two translations in sequence. First documentFileType is itself treated as a message key and
   * translated with the same locale. That translated text then becomes the single element of the
   * argument array for the key "msg_copying_failed_due_to_missing_file". The order matters:
   * passing the raw documentFileType would put the untranslated key into the final message.
   */
  public static ResponseEntity<?> getTeamInspectionCopyFailedDueToMissingFileResponse(String documentFileType, Locale catalog) {
    String docFileType = translate(documentFileType, catalog);
    return getFailureResponse(Status.TEAM_INSPECTION_COPY_FAILED_MISSING_FILE.message, Status.TEAM_INSPECTION_COPY_FAILED_MISSING_FILE.code,
        translate(Status.TEAM_INSPECTION_COPY_FAILED_MISSING_FILE.message, new Object[] {docFileType}, catalog), Status.TEAM_INSPECTION_COPY_FAILED_MISSING_FILE.httpStatus);
  }

  /**
   * Picks one of two constants by the flag. With inspectorIsSet false the response uses the
   * team-level code 120423; with true it uses the member-level code 120424. Both use
   * PRECONDITION_FAILED and no message arguments. Callers must pass the flag that matches whose
   * quota was reached, since the code is the only difference clients see.
   */
  public static ResponseEntity<?> getTeamInspectionHasReachedMaximumInspectionsQuota(Locale catalog, boolean inspectorIsSet) {
    if (!inspectorIsSet) {
      return getFailureResponse(Status.TEAM_INSPECTION_TEAM_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.message, Status.TEAM_INSPECTION_TEAM_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.code,
          translate(Status.TEAM_INSPECTION_TEAM_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.message, catalog), Status.TEAM_INSPECTION_TEAM_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.httpStatus);
    } else {
      return getFailureResponse(Status.TEAM_INSPECTION_TEAM_MEMBER_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.message, Status.TEAM_INSPECTION_TEAM_MEMBER_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.code,
          translate(Status.TEAM_INSPECTION_TEAM_MEMBER_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.message, catalog), Status.TEAM_INSPECTION_TEAM_MEMBER_HAS_REACHED_MAXIMUM_INSPECTIONS_QUOTA.httpStatus);
    }
  }

  /**
   * The two ints are boxed into an Object array in the order inspections, then
   * inspectionsRemaining. translate receives them by position, so swapping the arguments at a call
   * site changes the message text, not the code or the status. For example, importing 5 with 2
   * remaining produces the array {5, 2}.
   */
  public static ResponseEntity<?> getTeamInspectionImportExceedsInspectionsQuota(int inspections, int inspectionsRemaining, Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_IMPORT_EXCEEDS_INSPECTIONS_QUOTA.message, Status.TEAM_INSPECTION_IMPORT_EXCEEDS_INSPECTIONS_QUOTA.code,
        translate(Status.TEAM_INSPECTION_IMPORT_EXCEEDS_INSPECTIONS_QUOTA.message, new Object[] {inspections, inspectionsRemaining}, catalog), Status.TEAM_INSPECTION_IMPORT_EXCEEDS_INSPECTIONS_QUOTA.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionInspectorNotChangedResponse(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_INSPECTOR_NOT_CHANGED.message, Status.TEAM_INSPECTION_INSPECTOR_NOT_CHANGED.code,
        translate(Status.TEAM_INSPECTION_INSPECTOR_NOT_CHANGED.message, catalog), Status.TEAM_INSPECTION_INSPECTOR_NOT_CHANGED.httpStatus);
  }

  /**
   * Success with OK and the caller's data. The key "team_inspection_zip_uploaded" is translated
   * for the given locale.
   */
  public static ResponseEntity<?> getTeamInspectionZipFileSuccessfulUploadedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_ZIP_UPLOADED.message,
        Status.TEAM_INSPECTION_ZIP_UPLOADED.code,
        translate(Status.TEAM_INSPECTION_ZIP_UPLOADED.message, catalog), Status.TEAM_INSPECTION_ZIP_UPLOADED.httpStatus, data);
  }

  public static ResponseEntity<?> getTeamInspectionXmlInspectionSuccessfullyParsedResponse(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_PARSED.message,
        Status.TEAM_INSPECTION_PARSED.code,
        translate(Status.TEAM_INSPECTION_PARSED.message, catalog), Status.TEAM_INSPECTION_PARSED.httpStatus, data);
  }

  /**
   * Despite "Xml" in the method name, this sends the TEAM_INSPECTION_ZIP_FILE_NOT_VALID constant
   * (120428).
   */
  public static ResponseEntity<?> getTeamInspectionXmlZipFileNotValid(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_ZIP_FILE_NOT_VALID.message, Status.TEAM_INSPECTION_ZIP_FILE_NOT_VALID.code,
        translate(Status.TEAM_INSPECTION_ZIP_FILE_NOT_VALID.message, catalog), Status.TEAM_INSPECTION_ZIP_FILE_NOT_VALID.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionXmlImportParsingFailed(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_XML_IMPORT_PARSING_FAILED.message, Status.TEAM_INSPECTION_XML_IMPORT_PARSING_FAILED.code,
        translate(Status.TEAM_INSPECTION_XML_IMPORT_PARSING_FAILED.message, catalog), Status.TEAM_INSPECTION_XML_IMPORT_PARSING_FAILED.httpStatus);
  }

  public static ResponseEntity<?> getTeamInspectionZipContainsBlacklistedFile(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_ZIP_CONTAINS_BLACKLISTED_FILE.message, Status.TEAM_INSPECTION_ZIP_CONTAINS_BLACKLISTED_FILE.code,
        translate(Status.TEAM_INSPECTION_ZIP_CONTAINS_BLACKLISTED_FILE.message, catalog), Status.TEAM_INSPECTION_ZIP_CONTAINS_BLACKLISTED_FILE.httpStatus);
  }

  /**
   * This goes through the success builder with data. A client sees OK with code 120430 and the
   * payload, and must read the code to tell this case apart from other successes.
   */
  public static ResponseEntity<?> getTeamInspectionZipImportNeedsToSelectCompany(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_ZIP_IMPORT_NEEDS_TO_SELECT_COMPANY.message,
        Status.TEAM_INSPECTION_ZIP_IMPORT_NEEDS_TO_SELECT_COMPANY.code,
        translate(Status.TEAM_INSPECTION_ZIP_IMPORT_NEEDS_TO_SELECT_COMPANY.message, catalog), Status.TEAM_INSPECTION_ZIP_IMPORT_NEEDS_TO_SELECT_COMPANY.httpStatus, data);
  }

  /**
   * Also a success response with OK and the caller's data, carrying code 120434.
   */
  public static ResponseEntity<?> getTeamInspectionZipImportCqsidAlreadyExists(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_ZIP_IMPORT_CQSID_ALREADY_EXISTS.message,
        Status.TEAM_INSPECTION_ZIP_IMPORT_CQSID_ALREADY_EXISTS.code,
        translate(Status.TEAM_INSPECTION_ZIP_IMPORT_CQSID_ALREADY_EXISTS.message, catalog), Status.TEAM_INSPECTION_ZIP_IMPORT_CQSID_ALREADY_EXISTS.httpStatus, data);
  }

  /**
   * A success with no payload: null is passed as data, as in the deletion responses.
   */
  public static ResponseEntity<?> getTeamInspectionRemovedUnzippedFolder(Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_REMOVED_UNZIPPED_FOLDER.message,
        Status.TEAM_INSPECTION_REMOVED_UNZIPPED_FOLDER.code,
        translate(Status.TEAM_INSPECTION_REMOVED_UNZIPPED_FOLDER.message, catalog), Status.TEAM_INSPECTION_REMOVED_UNZIPPED_FOLDER.httpStatus, null);
  }

  public static ResponseEntity<?> getTeamInspectionExported(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_EXPORTED.message,
        Status.TEAM_INSPECTION_EXPORTED.code,
        translate(Status.TEAM_INSPECTION_EXPORTED.message, catalog), Status.TEAM_INSPECTION_EXPORTED.httpStatus, data);
  }

  /**
   * The method name says "Deleted" while the constant says "REMOVED". This is the OK outcome
   * 120435, and it carries the caller's data.
   */
  public static ResponseEntity<?> getTeamInspectionLocalFilesDeletedSuccess(Object data, Locale catalog) {
    return getSuccessResponse(Status.TEAM_INSPECTION_LOCAL_FILES_REMOVED.message,
        Status.TEAM_INSPECTION_LOCAL_FILES_REMOVED.code,
        translate(Status.TEAM_INSPECTION_LOCAL_FILES_REMOVED.message, catalog), Status.TEAM_INSPECTION_LOCAL_FILES_REMOVED.httpStatus, data);
  }

  /**
   * The failure counterpart of the previous method. It uses code 120436 and the key spelled
   * "local_files_removed_failed".
   */
  public static ResponseEntity<?> getTeamInspectionLocalFilesDeleteFailed(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_LOCAL_FILES_REMOVE_FAILED.message, Status.TEAM_INSPECTION_LOCAL_FILES_REMOVE_FAILED.code,
        translate(Status.TEAM_INSPECTION_LOCAL_FILES_REMOVE_FAILED.message, catalog), Status.TEAM_INSPECTION_LOCAL_FILES_REMOVE_FAILED.httpStatus);
  }

  /**
   * Sends code 120437 with PRECONDITION_FAILED and no payload; the text is the translated
   * "team_inspection_export_failed" key.
   */
  public static ResponseEntity<?> getTeamInspectionExportFailed(Locale catalog) {
    return getFailureResponse(Status.TEAM_INSPECTION_EXPORT_FAILED.message, Status.TEAM_INSPECTION_EXPORT_FAILED.code,
        translate(Status.TEAM_INSPECTION_EXPORT_FAILED.message, catalog), Status.TEAM_INSPECTION_EXPORT_FAILED.httpStatus);
  }

}
