/*
 * Runs Couchbase replication for the current identity, either on a fixed delay or on demand on a
 * background thread. Both entry points go through run, which checks identity, connectivity and the
 * skip-sync rule before handing off to couchbaseReplicatorService.run. Failures are never thrown
 * to the caller; they become SyncError callbacks on the observer, when one is given. The scheduled
 * path passes no observer, so its failures only reach the log.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseReplicatorService;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicator;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class PeriodicReplicateService {

    protected final IdentityService identityService;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final PreferencesHelper preferencesHelper;
    protected final CouchbaseReplicatorService couchbaseReplicatorService;

    /**
     * Fallback for the PERIODIC_REPLICATE_ENABLED preference, used only when that preference has
     * no stored value.
     */
    @Value("${app.couchbaselite.periodic_replicate.enabled}")
    protected boolean periodicReplicateEnabledDefault;

    @MDCAware
    @Scheduled(fixedDelayString = "${app.couchbaselite.periodic_replicate.interval_ms}")
    public void runPeriodic() {
        // Scheduled runs are skipped entirely unless periodic sync is enabled and initial
        // replication has completed.
        if (!shouldAutoCloudSync()) {
            return;
        }
        // No observer here, so every error branch in run only logs for scheduled runs.
        run(null, "runPeriodic");
    }

    @MDCAware
    @Async
    public void runAsync(CouchbaseReplicator.ReplicationObserver replicationObserver, String fromWhere) {
        // Through the Spring proxy this runs on the async executor, so the caller returns at once
        // and learns the outcome only through the observer callbacks.
        run(replicationObserver, fromWhere);
    }

    /**
     * Checks run in a fixed order: missing identity, then not ONLINE, then skip-sync, and only
     * then real replication. The first that matches ends the run, and every observer call is
     * null-guarded so the method works without an observer.
     */
    public void run(CouchbaseReplicator.ReplicationObserver replicationObserver, String fromWhere) {
        try {
            Identity identity = identityService.getIdentity();
            ConnectivityMonitor.Status connectivityStatus = connectivityMonitor.getStatus();
            SyncError syncError = new SyncError();

            if (identity == null) {
                if (replicationObserver != null) {
                    syncError.setI18nKey(SyncError.I18nErrorKeys.unknown_user);
                    replicationObserver.onReplicationError(null, syncError);
                }
            } else if (connectivityStatus != ConnectivityMonitor.Status.ONLINE) {
                if (replicationObserver != null) {
                    syncError.setI18nKey(SyncError.I18nErrorKeys.no_network_connection);
                    replicationObserver.onReplicationError(null, syncError);
                }
            } else if (couchbaseReplicatorService.shouldSkipDocumentSync(identity)) {
                // Document sync is skipped for this identity; the observer still gets a completed callback.
                if (replicationObserver != null) {
                    replicationObserver.onReplicationCompleted(null, List.of(), List.of(), List.of());
                }
            } else {
                couchbaseReplicatorService.run(identity, replicationObserver, fromWhere);
            }
        } catch (HttpConnectivityException e) {
            e.printStackTrace();
            log.error("Could not run couchbase replicator", e);
            if (replicationObserver != null) {
                SyncError syncError = new SyncError();
                syncError.setI18nKey(SyncError.I18nErrorKeys.network_issue);
                syncError.setErrorMessage(e.getLocalizedMessage());
                replicationObserver.onReplicationError(null, syncError);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("Could not run couchbase replicator", e);
            if (replicationObserver != null) {
                SyncError syncError = new SyncError();
                // Any other failure maps to unknown_error without an error message.
                syncError.setI18nKey(SyncError.I18nErrorKeys.unknown_error);
                replicationObserver.onReplicationError(null, syncError);
            }
        }
    }

    protected boolean shouldAutoCloudSync() {
        // BooleanUtils.toBoolean turns a null into false, so an unset
        // INITIAL_REPLICATION_COMPLETED blocks periodic sync even when the enabled flag is true.
        boolean initialReplicationCompleted = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class));
        boolean periodicReplicateEnabled = BooleanUtils.toBoolean(preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.PERIODIC_REPLICATE_ENABLED, Boolean.class, periodicReplicateEnabledDefault));
        return periodicReplicateEnabled && initialReplicationCompleted;
    }
}
