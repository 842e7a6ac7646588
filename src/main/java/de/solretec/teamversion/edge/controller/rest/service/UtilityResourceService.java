/*
 * Backs the utility REST endpoints: it sets the initial-replication flag, runs a document
 * replication that the request waits on for up to 20 seconds, and starts remote file jobs in two
 * chained phases. The sync methods share their state through preference keys such as SYNC_RUNNING,
 * SYNC_ERROR and SYNC_CURRENT_STEP, which they set before the async work starts and which the
 * completion callbacks update later on other threads. Each method returns a localized response
 * built from the identity's locale.
 */
package de.solretec.teamversion.edge.controller.rest.service;

import com.couchbase.lite.ReplicatorProgress;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.PeriodicReplicateService;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicator;
import de.solretec.teamversion.edge.service.job.RemoteFileJobDispatcherService;
import de.solretec.teamversion.edge.service.preload.PreloadHelper;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class UtilityResourceService {

    private static final Logger log = LoggerFactory.getLogger(UtilityResourceService.class);

    protected final PeriodicReplicateService periodicReplicateService;
    protected final RemoteFileJobDispatcherService remoteFileJobDispatcherService;
    protected final IdentityService identityService;
    protected final PreferencesHelper preferencesHelper;
    protected final PreloadHelper preloadHelper;

    /**
     * Set or reset INITIAL_REPLICATION_COMPLETED.
     *
     * @param initialReplicationCompleted Boolean
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> setInitialReplicationCompleted(Boolean initialReplicationCompleted, Identity identity) {

        // The Boolean is written as given, so one endpoint both sets the flag and resets it.
        preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, initialReplicationCompleted);

        return CommonResponseFactory.getSuccessResponse(identity.getLocale());
    }

    /**
     * Run synchronous sync.
     *
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> runSynchronousSync(Identity identity) {

        // The user is checked for null before isCmuUser is called, because an identity may have no
        // user; for CMU users the flag is cleared before the sync starts.
        if (identity.getUser() != null && identity.getUser().isCmuUser()) {

            // CMU users: reset INITIAL_REPLICATION_COMPLETED
            preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, false);
        }

        // Either the completion or the error callback counts this down once, which releases the
        // request thread waiting below.
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array is used because the anonymous observer can only capture effectively
        // final locals; the callback thread writes the element and the request thread reads it
        // after await.
        boolean[] syncSuccessful = {false};

        // The progress keys are set before the replication starts, so status readers see a running
        // sync at once; the old SYNC_ERROR is cleared so that only errors from this run collect
        // there.
        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, true);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_TYPE, "documents");
        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, 1);
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_ERROR);

        periodicReplicateService.runAsync(new CouchbaseReplicator.ReplicationObserver() {

            @Override
            public void onReplicationBusy(CouchbaseReplicator replicator, ReplicatorProgress progress) {

            }

            @Override
            public void onReplicationCompleted(CouchbaseReplicator replicator, List<String> pulledDocIds, List<String> pushedDocIds, List<String> conflictedDocIds) {

                log.info("onReplicationCompleted");

                preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);
                // The sync date is recorded only on this success path, never on error.
                preferencesHelper.set(PreferencesHelper.PreferenceKey.LATEST_SUCCESSFUL_SYNC_DATE, Instant.now());

                syncSuccessful[0] = true;

                // The preload runs before countDown, so its time counts against the request's
                // 20-second wait.
                if (identity.getUser() != null && identity.getUser().isCmuUser()) {

                    // CMU users: preload sample data files
                    preloadHelper.preloadSampleDataFiles(identity);
                }

                latch.countDown();
            }

            @Override
            public void onReplicationError(CouchbaseReplicator replicator, SyncError syncError) {

                log.error("onReplicationError: {}", syncError.getI18nKeyTranslated());

                preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);

                // A blank translated message falls back to a generic text, and the error is
                // appended with " - " as separator rather than overwriting earlier text.
                if (!syncError.getI18nKeyTranslated().isBlank()) {
                    preferencesHelper.appendIfNotAlreadyContains(
                        PreferencesHelper.PreferenceKey.SYNC_ERROR, "Error: " + syncError.getI18nKeyTranslated(), " - ");
                } else {
                    preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Unknown error"
                        , " - ");
                }

                syncSuccessful[0] = false;

                latch.countDown();
            }
        }, "UtilityResourceService");

        boolean syncCompleted;

        try {
            // await returns false when 20 seconds pass with no callback; the replication keeps
            // running, and SYNC_RUNNING stays true until a callback clears it.
            syncCompleted = latch.await(20L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is treated like a timeout, so the caller is told to repeat
            // later.
            syncCompleted = false;
        }

        if (!syncCompleted) {
            log.info("Sync not complete yet");
            return CommonResponseFactory.getSyncStillRunningRepeatLaterResponse(identity.getLocale());
        }

        // This is reached only after a callback counted the latch down, and the flag then tells
        // success from error.
        if (!syncSuccessful[0]) {
            log.info("Sync not successful");
            return CommonResponseFactory.getSyncFailedResponse(identity.getLocale());
        }

        log.info("Sync success");
        return CommonResponseFactory.getSyncSuccessResponse(identity.getLocale());
    }

    /**
     * Run file job dispatcher service.
     *
     * @param identity Identity of user who executed the request
     * @return ResponseEntity<?>
     */
    public ResponseEntity<?> runFileJobDispatcherService(Identity identity) {

        // SYNC_RUNNING is cleared only in the upload phase's callback below.
        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, true);

        // Delete jobs are dispatched first, and the upload phase starts only from their completion
        // callback, so uploads never begin before the deletions finish.
        remoteFileJobDispatcherService.dispatchInstantly(JobData.Type.REMOTE_DELETE, false, new Runnable() {

            @Override
            public void run() {

                log.info("Sync - REMOTE_DELETE - jobs completed - now start REMOTE_UPLOAD");

                // SYNC_SHOULD_STOP is checked between the two phases and counts as false when
                // unset; when it is true, no uploads are dispatched.
                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
                    log.info("Sync - REMOTE_DELETE - stopped after file deletion api calls");
                    return;
                }

                remoteFileJobDispatcherService.dispatchInstantly(JobData.Type.REMOTE_UPLOAD, false, new Runnable() {

                    @Override
                    public void run() {

                        log.info("Sync - REMOTE_UPLOAD jobs completed - finished");

                        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);
                    }
                });
            }
        });

        // The response is sent without waiting for either phase, so success here only means that
        // dispatching began.
        return CommonResponseFactory.getSyncSuccessResponse(identity.getLocale());
    }

    /* #####################################################################################################################
     * == INIT, SETTINGS, GETTER & SETTER ==
     * #####################################################################################################################
     */

    public UtilityResourceService(final PeriodicReplicateService periodicReplicateService,
                                  final RemoteFileJobDispatcherService remoteFileJobDispatcherService,
                                  final IdentityService identityService,
                                  final PreferencesHelper preferencesHelper, final PreloadHelper preloadHelper) {
        this.periodicReplicateService = periodicReplicateService;
        this.remoteFileJobDispatcherService = remoteFileJobDispatcherService;
        this.identityService = identityService;
        this.preferencesHelper = preferencesHelper;
        this.preloadHelper = preloadHelper;
    }
}
