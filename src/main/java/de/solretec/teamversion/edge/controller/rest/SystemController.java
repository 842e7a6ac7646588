/*
 * Exposes the local `/manage` REST endpoints that the client app calls to control this service:
 * switching the app type, signing out, wiping local data, toggling periodic replication,
 * triggering a metadata recalculation, reporting app version and locale, and resolving a pending
 * migration decision. State-changing actions that swap or wipe the active data first ask
 * `AppSwitchReadinessService` to let ongoing work settle, and answer 409 if that times out.
 * Results use a shared map shape of message, description, code and data, built by the two helper
 * methods at the bottom of the class.
 */
package de.solretec.teamversion.edge.controller.rest;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.config.AppTypeDataSourceService;
import de.solretec.teamversion.edge.controller.rest.request.AppInfoRequest;
import de.solretec.teamversion.edge.controller.rest.request.InvokeActionRequest;
import de.solretec.teamversion.edge.controller.rest.request.MigrationDecisionRequest;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.data.repository.ActionDataRepository;
import de.solretec.teamversion.edge.data.repository.CachedDataRepository;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.StorageDataRepository;
import de.solretec.teamversion.edge.service.AppSwitchReadinessService;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.MigrationDecisionService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.preload.PreloadService;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every route in this class lives under the `/manage` prefix; the two extra annotations are
 * applied to the whole class, so they cover each endpoint below.
 */
@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping("/manage")
@RequiredArgsConstructor
public class SystemController {

    private static final Logger log = LoggerFactory.getLogger(SystemController.class);

    /**
     * All collaborators are final and injected through the constructor that Lombok generates for
     * final fields, so none of them is null once the controller is built.
     */
    protected final IdentityService identityService;
    protected final PreferencesHelper preferencesHelper;
    protected final AppTypeDataSourceService appTypeDataSourceService;
    protected final AppSwitchReadinessService appSwitchReadinessService;
    protected final SyncHelper syncHelper;
    protected final PreloadService preloadService;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final ActionDataRepository actionDataRepository;
    protected final JobDataRepository jobDataRepository;
    protected final StorageDataRepository storageDataRepository;
    protected final CachedDataRepository cachedDataRepository;
    protected final CouchbaseDbService couchbaseDbService;
    protected final StorageService storageService;
    protected final CouchbaseReplicatorHelper couchbaseReplicatorHelper;
    protected final BackgroundJobService backgroundJobService;
    protected final MigrationDecisionService migrationDecisionService;

    /**
     * Dispatches on the single action in the request; because each branch compares the same enum
     * value, at most one branch runs. Actions that do not return early fall through to the shared
     * success payload.
     */
    @PostMapping(path = "/invoke")
    public ResponseEntity<?> invokeAction(@Valid @RequestBody InvokeActionRequest request)
            throws ExecutionException, InterruptedException {

        if (request.getAction() == InvokeActionRequest.Action.SET_APP_TYPE) {
            final String app_type = request.getValueAs(String.class);
            log.info("invokeAction setAppType APP_TYPE to: {}", app_type);
            // The switch and the identity check only happen when readiness did not time out; on
            // TIMEOUT nothing changes and the client gets 409 `app_switch_not_ready`.
            if (appSwitchReadinessService.prepareForSwitch() == AppSwitchReadinessService.Result.TIMEOUT) {
                return notReadyResponse();
            }
            appTypeDataSourceService.switchToAppType(app_type);
            // Runs after `switchToAppType` so that identity data is ensured in the database that
            // is now current, not in the one just left.
            identityService.ensureIdentityDataInCurrentDb();
        }

        if (request.getAction() == InvokeActionRequest.Action.INVOKE_SIGN_OUT) {
            // Sign-out uses the boolean overload and ignores its result, so the identity is
            // invalidated even when ongoing work did not finish in time.
            appSwitchReadinessService.prepareForSwitch(true);
            identityService.invalidateCurrentIdentity();
        }

        if (request.getAction() == InvokeActionRequest.Action.SET_PERIODIC_REPLICATE_ENABLED) {
            preferencesHelper.set(
                    PreferencesHelper.PreferenceKey.PERIODIC_REPLICATE_ENABLED,
                    request.getValueAs(Boolean.class));
        }

        if (request.getAction() == InvokeActionRequest.Action.INVOKE_WIPE_CURRENT_DATA) {
            if (appSwitchReadinessService.prepareForSwitch() == AppSwitchReadinessService.Result.TIMEOUT) {
                return notReadyResponse();
            }
            // The wipe steps run in order: Couchbase database delete, then compaction, then the
            // four repositories, then stored files, then preferences reset to defaults. The first
            // exception stops the sequence, so later steps are skipped and earlier ones are not
            // undone.
            try {
                couchbaseDbService.deleteDatabase(couchbaseReplicatorHelper);
                couchbaseDbService.compactDatabase();
                jobDataRepository.deleteAll();
                storageDataRepository.deleteAll();
                cachedDataRepository.deleteAll();
                actionDataRepository.deleteAll();
                storageService.deleteAllFiles();
                preferencesHelper.resetDefaults();
            } catch (Exception e) {
                log.error(e.toString());
                // Error reply mirrors the success shape below but carries the exception text in
                // `data` and is sent with 424 FAILED_DEPENDENCY; `code` stays 0 in both replies.
                Map<String, Object> responseData = Map.of(
                        "data", e.toString(), "message",
                        "invoke_action_wipe_data", "code", 0,
                        "description", "Action invoked with error"
                );
                return new ResponseEntity<>(responseData, HttpStatus.FAILED_DEPENDENCY);
            }

            Map<String, Object> responseData = Map.of(
                    "data", "wipe successful", "message",
                    "invoke_action_wipe_data", "code", 0,
                    "description", "Action invoked successfully"
            );
            return new ResponseEntity<>(responseData, HttpStatus.OK);
        }


        if (request.getAction() == InvokeActionRequest.Action.INVOKE_APP_CLOSED_BY_USER) {
            syncHelper.shouldStopSync();
        }

        if (request.getAction() == InvokeActionRequest.Action.INVOKE_RECALCULATE_ALL_METADATA) {
            log.info("INVOKE_RECALCULATE_ALL_METADATA: dispatchJobEnsuringMetaData");
            // Dispatches a DOCUMENT_SYNC job for the current identity with no third argument
            // value; the request returns as soon as the dispatch call returns.
            backgroundJobService.dispatchJobEnsuringMetaData(
                    identityService.getIdentity(),
                    BackgroundJobService.JobType.DOCUMENT_SYNC,
                    null
            );
        }

        return new ResponseEntity<>(createResponseSuccessPayload(), HttpStatus.OK);
    }

    @GetMapping("/apptype")
    public String getAppType() {
        // Returns the stored app type, or null when none has been set, since null is passed as the
        // default.
        return preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_TYPE, String.class, null);
    }

    @GetMapping("/switch-ready")
    public ResponseEntity<?> isSwitchReady() {
        boolean ready = appSwitchReadinessService.isReadyForSwitch();
        Map<String, Object> responseData = Map.of("ready", ready);
        return new ResponseEntity<>(responseData, HttpStatus.OK);
    }

    @PostMapping("/app-info")
    public ResponseEntity<?> receiveAppInfo(@RequestBody AppInfoRequest request) {
        // Each field is stored only when it is non-null and non-empty, so omitting a value keeps
        // the previously stored one; the reply is a success payload in every case.
        if (request != null) {
            if (request.getAppVersion() != null && !request.getAppVersion().isEmpty()) {
                preferencesHelper.set(PreferencesHelper.PreferenceKey.APP_VERSION, request.getAppVersion());
            }
            if (request.getLocale() != null && !request.getLocale().isEmpty()) {
                preferencesHelper.set(PreferencesHelper.PreferenceKey.APP_LOCALE, request.getLocale());
            }
        }
        return new ResponseEntity<>(createResponseSuccessPayload(), HttpStatus.OK);
    }

    @GetMapping("/migration-status")
    public ResponseEntity<?> getMigrationStatus() {
        boolean pending = migrationDecisionService.isDecisionPending();
        // HashMap because the user hint may be null
        Map<String, Object> body = new HashMap<>();
        body.put("decision_pending", pending);
        // The user hint is only read while a decision is pending; otherwise the key is present
        // with a null value.
        body.put("last_logged_in_user", pending
                ? migrationDecisionService.readLastLoggedInUserHint()
                : null);
        return new ResponseEntity<>(body, HttpStatus.OK);
    }

    @PostMapping("/migration-decision")
    public ResponseEntity<?> applyMigrationDecision(@Valid @RequestBody MigrationDecisionRequest request) {
        // Exceptions from `decide` are mapped by type: IllegalArgumentException gives 400
        // `invalid_app_type`, IllegalStateException gives 409 `no_migration_decision_pending`, and
        // anything else is logged and gives 500.
        try {
            migrationDecisionService.decide(request.getAppType());
        } catch (IllegalArgumentException e) {
            return new ResponseEntity<>(
                    Map.of("message", "invalid_app_type", "description", e.getMessage()),
                    HttpStatus.BAD_REQUEST
            );
        } catch (IllegalStateException e) {
            return new ResponseEntity<>(
                    Map.of("message", "no_migration_decision_pending", "description", e.getMessage()),
                    HttpStatus.CONFLICT
            );
        } catch (Exception e) {
            log.error("Migration decision endpoint failed", e);
            return new ResponseEntity<>(
                    Map.of(
                            "message", "migration_decision_failed",
                            "description", String.valueOf(e.getMessage())
                    ),
                    HttpStatus.INTERNAL_SERVER_ERROR
            );
        }
        return new ResponseEntity<>(createResponseSuccessPayload(), HttpStatus.OK);
    }

    /**
     * Builds a new immutable map on each call with an empty `data` list; the keys match the wipe
     * responses so clients can read every result the same way.
     */
    protected Map<String, Object> createResponseSuccessPayload() {
        return Map.of("data", List.of(), "message",
                "invoke_action_success", "code", 0,
                "description", "Action invoked successfully");
    }

    /**
     * Shares 409 CONFLICT with the no-pending-decision case, so clients must tell the two apart by
     * the `message` value.
     */
    protected ResponseEntity<?> notReadyResponse() {
        return new ResponseEntity<>(
                Map.of("message", "app_switch_not_ready",
                        "description", "System busy: ongoing operations did not finish in time. Please retry."),
                HttpStatus.CONFLICT
        );
    }

}
