/*
 * Runs Couchbase Lite replication for an identity and handles the replicator's busy, completed and
 * error callbacks, then forwards each one to an optional extra observer. A call to run resets the
 * counters, resets the checkpoint until the INITIAL_REPLICATION_COMPLETED preference is true, and
 * starts the replicator with this service as its observer. On completion it records that initial
 * sync is done, schedules fan-out jobs and deletes action data for the synced documents. It then
 * restarts once if documents are still pending; otherwise it compacts data and dispatches
 * background jobs. On matching errors it recreates the session and replicator up to five times.
 * The counters, flags, progress and extra observer are instance fields shared by all callbacks,
 * and progress is published to a websocket topic.
 */
package de.solretec.teamversion.edge.service.couchbase;

import com.couchbase.lite.ReplicatorProgress;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicator;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;
import de.solretec.teamversion.edge.service.couchbase.replicator.SyncGatewaySessionHelper;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.job.scheduler.MetadataFanoutJobScheduler;
import de.solretec.teamversion.edge.service.sync.ReplicationInterruptionMarker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.BooleanUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Lombok builds a constructor for the final fields only; the non-final fields below start at their
 * defaults and are set by the methods.
 */
@Slf4j
@RequiredArgsConstructor
@Service
public class CouchbaseReplicatorService implements CouchbaseReplicator.ReplicationObserver {
    protected final SyncGatewaySessionHelper syncGatewaySessionHelper;
    protected final CouchbaseReplicatorHelper couchbaseReplicatorHelper;
    protected final PreferencesHelper preferencesHelper;
    protected final BackgroundJobService backgroundJobService;
    protected final MetadataFanoutJobScheduler metadataFanoutJobScheduler;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;
    protected final CustomerRepository customerRepo;
    /**
     * Replaced on every run call, and may be null; every forwarding call below checks for null
     * first.
     */
    private CouchbaseReplicator.ReplicationObserver additionalReplicationObserver;
    protected final ActionDataHelper actionDataHelper;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final ReplicationInterruptionMarker replicationInterruptionMarker;
    protected final CouchbaseDbService couchbaseDbService;

    /**
     * Matched by exact string equality against the translated i18n key of a SyncError, not against
     * an error code.
     */
    protected final List<String> replicationErrorsWithRetry = Arrays.asList(
            "ssl_handshake_failed",
            "unauthorized"
    );

    /**
     * Injected through the field rather than the generated constructor, so it is only available
     * once Spring has finished injection.
     */
    @Autowired
    private SimpMessagingTemplate wsMessaging;
    /**
     * Reset only in run; the error retry path starts the replicator directly, so this count keeps
     * growing across consecutive retries.
     */
    private int reconnectCounter;

    // Helper flag to prevent infinite loop:
    private boolean startedReplicatorAgainAfterOnReplicationCompleted = false;

    /**
     * With the counter starting at 0, five recreations are allowed: errors one to five retry, and
     * the sixth is reported to the observer.
     */
    protected final int maxUnauthReconnectTrys = 5;

    /**
     * Only 0 and 1 are assigned in this class; each change is published through
     * updateProcessingDocuments.
     */
    public int processingDocuments;
    /**
     * Set on each busy callback and cleared to null on completion or error, so a non-null value
     * means a replication reported progress and has not finished yet.
     */
    public ReplicatorProgress lastProgress;

    /**
     * A missing INITIAL_REPLICATION_COMPLETED preference converts to false, so the checkpoint is
     * reset until a completion has been recorded. The restart flag is not touched here, so a
     * restart from onReplicationCompleted keeps it set.
     */
    public void run(Identity identity, final CouchbaseReplicator.ReplicationObserver additionalReplicationObserver, String fromWhere) throws Exception {
        reconnectCounter = 0;
        processingDocuments = 0;
        // 0 passes the throttle in updateProcessingDocuments, so a status with zero documents is
        // always sent at start.
        updateProcessingDocuments(processingDocuments);
        boolean shouldResetCheckpoint = !BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class));
        this.additionalReplicationObserver = additionalReplicationObserver;
        // The helper supplies the replicator for the identity; passing this makes the three
        // callbacks below fire for that run.
        couchbaseReplicatorHelper.getReplicator(identity).run(shouldResetCheckpoint, this, fromWhere);
    }
    /**
     * Returns true only for a CMU user with upload sync disabled whose initial replication has
     * completed; every other case returns false.
     */
    public boolean shouldSkipDocumentSync(Identity identity) {
        boolean initialReplicationCompleted = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class));
        // Skip document sync for cmu users if the option CMU sync upload is disabled
        if (!preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false) && identity.getUser().isCmuUser())
            return initialReplicationCompleted;
        return false;
    }
    /**
     * For a CMU user without upload sync, the result is just the initial-replication flag. For
     * everyone else it is true only when initial replication has completed and the default
     * collection has no pending documents.
     */
    public boolean documentSyncAcknowledged(Identity identity) {
        boolean initialReplicationCompleted = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class));
        // Skip document sync for cmu users if the option CMU sync upload is disabled
        if (!preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false) && identity.getUser().isCmuUser()) return initialReplicationCompleted;
        if (initialReplicationCompleted) {
            try {
                // Make sure there are no pending documents
                return couchbaseReplicatorHelper.getReplicator(identity).getDocumentStatus(couchbaseDbService.getDb().getDefaultCollection()) == CouchbaseReplicator.DocumentStatus.NO_PENDING_DOCUMENTS;
            } catch (Exception e) {
                log.error("Error checking replicator 'document sync acknowledged'", e);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onReplicationBusy(CouchbaseReplicator replicator, ReplicatorProgress progress) {
        log.debug("Replication busy - completed: {}; total: {}", progress.getCompleted(), progress.getTotal());
        lastProgress = progress;
        markReplicationRunning(replicator);
        if (additionalReplicationObserver != null) {
            additionalReplicationObserver.onReplicationBusy(replicator, progress);
        }
    }

    @Override
    public void onReplicationCompleted(CouchbaseReplicator replicator, List<String> pulledDocIds, List<String> pushedDocIds, List<String> conflictedDocIds) {
        log.info("Replication completed - pulledDocs: {}; pushedDocs: {}; conflictedDocs: {}", pulledDocIds.size(), pushedDocIds.size(), conflictedDocIds.size());

        // Remember that initial sync has completed
        preferencesHelper.compareAndSet(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, false, true, Boolean.class);

        // Runs on every completion, including one that is followed by a restart, so inspection
        // fan-out is not delayed by the retry.
        fanoutInspectionsIfNeeded(pulledDocIds, conflictedDocIds);
        // Only a thrown exception inside scheduling makes this false; the skip paths return true.
        // The value later decides whether the interruption marker is cleared.
        boolean syncMetadataRecalculationScheduled = scheduleSyncMetadataRecalculationIfNeeded(replicator, pulledDocIds, conflictedDocIds);

        // Clean up some stuff
        lastProgress = null;
        if (!pulledDocIds.isEmpty()) {
            // Action data is deleted per document id across all three lists; an id present in two
            // lists is passed twice.
            pulledDocIds.forEach(actionDataHelper::deleteActions);
        }
        if (!pushedDocIds.isEmpty()) {
            pushedDocIds.forEach(actionDataHelper::deleteActions);
        }
        if (!conflictedDocIds.isEmpty()) {
            conflictedDocIds.forEach(actionDataHelper::deleteActions);
        }

        // If document sync is not acknowledged yet, start replicator again
        if (replicator != null && !documentSyncAcknowledged(replicator.getIdentity()) && !startedReplicatorAgainAfterOnReplicationCompleted) {
            // Set before restarting so that the next completion takes the else branch even if
            // documents are still pending. Example: the first completion finds pending documents
            // and restarts with the flag true; the second completion finishes normally and clears
            // the flag.
            startedReplicatorAgainAfterOnReplicationCompleted = true;
            try {
                // run resets reconnectCounter and processingDocuments and keeps the same extra
                // observer for the restarted replication.
                run(replicator.getIdentity(), additionalReplicationObserver, "onReplicationCompleted");
                // DO NOT call additionalReplicationObserver.onReplicationCompleted because sync is not complete
                return;
            } catch (Exception e) {
                log.error("Error restarting replicator after onReplicationCompleted", e);
                // Cleared so that a later completion may try the restart again, and the observer
                // is still notified so it is not left waiting.
                startedReplicatorAgainAfterOnReplicationCompleted = false;
                if (additionalReplicationObserver != null) {
                    additionalReplicationObserver.onReplicationCompleted(replicator, pulledDocIds, pushedDocIds, conflictedDocIds);
                }
                return;
            }
        } else {
            startedReplicatorAgainAfterOnReplicationCompleted = false;
            // 1 mod 25 is 1, so this passes the throttle and publishes a running
            // PROCESSING_DOCUMENTS status while cleanup runs.
            processingDocuments = 1;
            updateProcessingDocuments(processingDocuments);

            // Database compaction and unblocking inspections run on every finished sync, before
            // the branch that depends on first-sync state.
            couchbaseDbService.compactDatabase();
            unsetInspectionsBlockedUntilSync();

            // Schedule a background job for the current user after initial sync
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class, true)) {
                // The preference defaults to true. Setting it to false here sends later
                // completions to the else branch and stops
                // scheduleSyncMetadataRecalculationIfNeeded from skipping. That method already ran
                // above, so recalculation is still skipped for this first completion.
                if (replicator != null) {
                    preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, false);
                    // Skip triggering background job for a cmu user
                    if (!replicator.getIdentity().getUser().isCmuUser())
                        backgroundJobService.dispatchJobEnsuringMetaData(replicator.getIdentity(), BackgroundJobService.JobType.DOCUMENT_SYNC, null);
                }
            } else {
                // Follow-up syncs compact inventory data and clear orphaned customer parents,
                // using only pulled and pushed ids, not conflicted ones.
                if (replicator != null) {
                    log.info("compactInventoryItemsIfNeeded, processing documents: {}", processingDocuments);
                    compactInventoryItemsIfNeeded(pulledDocIds, pushedDocIds, replicator.getIdentity());
                    clearOrphanedCustomerParentsIfNeeded(pulledDocIds, pushedDocIds, replicator.getIdentity());

                    // Skip triggering background job for a cmu user
                    if (!replicator.getIdentity().getUser().isCmuUser())
                        backgroundJobService.initMetadataTables(replicator.getIdentity());
                }
            }
            if (syncMetadataRecalculationScheduled) {
                // Clears the interruption marker set during busy callbacks, but only when
                // recalculation scheduling did not fail.
                replicationInterruptionMarker.markReplicationFinished();
            }
            log.info("done with processing documents, setting zero");
            // Publishes 0 so clients see processing end before the extra observer is told of
            // completion.
            processingDocuments = 0;
            updateProcessingDocuments(processingDocuments);

            if (additionalReplicationObserver != null) {
                additionalReplicationObserver.onReplicationCompleted(replicator, pulledDocIds, pushedDocIds, conflictedDocIds);
            }
        }
    }

    @Override
    public void onReplicationError(CouchbaseReplicator replicator, SyncError syncError) {
        log.warn("Replication error: {}", syncError.getI18nKeyTranslated());
        startedReplicatorAgainAfterOnReplicationCompleted = false;
        // Both conditions must hold: the translated key is in the retry list, and fewer than five
        // retries have been made since the last run call.
        if (replicationErrorsWithRetry.contains(syncError.getI18nKeyTranslated()) && reconnectCounter < maxUnauthReconnectTrys) {
            reconnectCounter++;
            log.info("Unauthorized error count {} / {}, destroying and recreating replicator", reconnectCounter, maxUnauthReconnectTrys);
            // Identity, sync reason and checkpoint decision are read before destroy() so the new
            // replicator starts with the same settings.
            Identity repIdentity = replicator.getIdentity();
            String repSyncReason = preferencesHelper.get(PreferencesHelper.PreferenceKey.LATEST_SYNC_REASON, String.class);
            boolean shouldResetCheckpoint = !BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class));

            // Delete the sync gateway session
            syncGatewaySessionHelper.deleteSession(repIdentity);

            // Create new replicator instance
            replicator.destroy();
            try {
                // Starts the new replicator directly instead of calling this.run, so
                // reconnectCounter is not reset. If this throws, execution falls through and the
                // error is reported like a non-retryable one.
                couchbaseReplicatorHelper.getReplicator(repIdentity).run(shouldResetCheckpoint, this, repSyncReason);
                // DO NOT call additionalReplicationObserver.onReplicationError because we kept trying
                return;
            } catch (Exception e) {
                log.error("Error recreating replicator after Unauthorized error", e);
            }
        }

        // Reached for non-retryable errors, exhausted retries or a failed recreation; clears
        // progress and publishes zero documents before forwarding.
        lastProgress = null;
        processingDocuments = 0;
        updateProcessingDocuments(processingDocuments);

        if (additionalReplicationObserver != null) {
            additionalReplicationObserver.onReplicationError(replicator, syncError);
        }
    }

    // Private/Protected methods
    private void updateProcessingDocuments(int value) {
        // Throttle the websocket updates
        if (value%25 > 1 ) {
            return;
        }
        // Reached only when value mod 25 is 0 or 1, for example 0, 1, 25 or 26; values 2 to 24 are
        // dropped. This class only passes 0 and 1, so every call here sends.
        SyncStatus syncStatus = new SyncStatus();
        syncStatus.setProcessingDocuments(value);
        // For 0, running and state are left at the SyncStatus defaults.
        if (value > 0) {
            syncStatus.setRunning(1);
            syncStatus.setState(SyncStatus.SyncStatusState.PROCESSING_DOCUMENTS);
        }
        syncStatus.setHelperMessage("updateProcessingDocuments");
        wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
    }

    /**
     * Collects inspection ids, recognised by the type prefix followed by "::", from pulled and
     * conflicted documents, drops duplicates while keeping first-seen order, and schedules fan-out
     * even when the list is empty. Errors are logged and swallowed so completion handling
     * continues.
     */
    protected void fanoutInspectionsIfNeeded(List<String> pulledDocIds, List<String> conflictedDocIds) {
        try {
            List<String> pulledInspectionIds = pulledDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.INSPECTION.eloquentTypeValue + "::"))
                    .toList();
            List<String> conflictedInspectionIds = conflictedDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.INSPECTION.eloquentTypeValue + "::"))
                    .toList();
            List<String> inspectionIdsDistinct = Stream.of(pulledInspectionIds, conflictedInspectionIds)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();
            metadataFanoutJobScheduler.scheduleInspectionFanoutJob(inspectionIdsDistinct);
        } catch (Exception e) {
            log.error("Error in fanoutInspectionsIfNeeded", e);
        }
    }

    /**
     * Builds three prefix-filtered, de-duplicated id lists from pulled and pushed documents:
     * inventory items, products and companies. An id in both lists is passed once. All three
     * helper calls share one try block, so a failure in an earlier call skips the later ones.
     */
    protected void compactInventoryItemsIfNeeded(List<String> pulledDocIds, List<String> pushedDocIds, Identity identity) {
        try {
            List<String> pulledInventoryItemsIds = pulledDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.INVENTORY_ITEM.eloquentTypeValue + "::"))
                    .toList();
            List<String> pushedInventoryItemsIds = pushedDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.INVENTORY_ITEM.eloquentTypeValue + "::"))
                    .toList();
            List<String> inventoryItemsIdsDistinct = Stream.of(pulledInventoryItemsIds, pushedInventoryItemsIds)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            List<String> pulledProductsIds = pulledDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.PRODUCT.eloquentTypeValue + "::"))
                    .toList();
            List<String> pushedProductsIds = pushedDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.PRODUCT.eloquentTypeValue + "::"))
                    .toList();
            List<String> productsIdsDistinct = Stream.of(pulledProductsIds, pushedProductsIds)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            List<String> pulledCompaniesIds = pulledDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.COMPANY.eloquentTypeValue + "::"))
                    .toList();
            List<String> pushedCompaniesIds = pushedDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.COMPANY.eloquentTypeValue + "::"))
                    .toList();
            List<String> companiesIdsDistinct = Stream.of(pulledCompaniesIds, pushedCompaniesIds)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            inventoryItemServiceHelper.compactInventoryItems(inventoryItemsIdsDistinct, identity);
            inventoryItemServiceHelper.compactInventoryItemsForDeletedProducts(productsIdsDistinct, identity);
            inventoryItemServiceHelper.compactInventoryItemsForDeletedCustomers(companiesIdsDistinct, identity);
        } catch (Exception e) {
            log.error("Error in compactInventoryItemsIfNeeded", e);
        }
    }

    /**
     * Company ids from pulled and pushed documents are de-duplicated and passed with the team id
     * to the repository. A missing team makes the getId call throw, which is logged and swallowed.
     */
    protected void clearOrphanedCustomerParentsIfNeeded(List<String> pulledDocIds, List<String> pushedDocIds, Identity identity) {
        try {
            List<String> pulledCompaniesIds = pulledDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.COMPANY.eloquentTypeValue + "::"))
                    .toList();
            List<String> pushedCompaniesIds = pushedDocIds.stream()
                    .filter(docId -> docId.startsWith(CouchbaseDocumentType.COMPANY.eloquentTypeValue + "::"))
                    .toList();
            List<String> companiesIdsDistinct = Stream.of(pulledCompaniesIds, pushedCompaniesIds)
                    .flatMap(Collection::stream)
                    .distinct()
                    .toList();

            customerRepo.clearParentCustomerIdForOrphanedChildren(companiesIdsDistinct, identity.getTeam().getId());
        } catch (Exception e) {
            log.error("Error in clearOrphanedCustomerParentsIfNeeded", e);
        }
    }

    /**
     * A null replicator is passed on as a null identity; marker failures are only logged, so busy
     * callbacks always reach the extra observer.
     */
    protected void markReplicationRunning(CouchbaseReplicator replicator) {
        try {
            replicationInterruptionMarker.markReplicationRunning(replicator == null ? null : replicator.getIdentity());
        } catch (Exception e) {
            log.error("Error in markReplicationRunning", e);
        }
    }

    /**
     * Schedule a call to recalculate sync metadata as a fan-out job
     * @return {@code false} if scheduling failed with an error, {@code true} otherwise
     */
    protected boolean scheduleSyncMetadataRecalculationIfNeeded(CouchbaseReplicator replicator, List<String> pulledDocIds, List<String> conflictedDocIds) {
        try {
            // Each skip path returns true, so the caller still clears the interruption marker.
            if (replicator == null || replicator.getIdentity() == null || replicator.getIdentity().getUser() == null)
                return true;

            // Skip triggering recalculation of metadata for a cmu user
            if (replicator.getIdentity().getUser().isCmuUser())
                return true;

            // Skip during the first sync for the current user
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class, true))
                return true;

            // Matches ids of inspection lists, inspection items and inspections by their type
            // value followed by "::".
            List<String> prefixes = Stream.of(
                            CouchbaseDocumentType.INSPECTION_LIST,
                            CouchbaseDocumentType.INSPECTION_ITEM,
                            CouchbaseDocumentType.INSPECTION
                    )
                    .map(type -> type.eloquentTypeValue + "::")
                    .toList();

            // Unlike the other helpers, null lists and null ids are filtered out here. Ids from
            // both lists are combined, kept only if they match a prefix, and de-duplicated in
            // first-seen order.
            List<String> documentIds = Stream.of(pulledDocIds, conflictedDocIds)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .filter(docId -> prefixes.stream().anyMatch(docId::startsWith))
                    .distinct()
                    .toList();

            metadataFanoutJobScheduler.scheduleSyncMetadataRecalculationJob(documentIds);
            return true;
        } catch (Exception e) {
            log.error("Error in scheduleSyncMetadataRecalculationIfNeeded", e);
            return false;
        }
    }

    /**
     * The preference holds ids joined by " - ", so "a - b" becomes ["a", "b"]; an empty or missing
     * value yields no ids. Each inspection is unblocked and then the preference is removed, even
     * when the list was empty. There is no try block here, so an exception leaves
     * onReplicationCompleted before its remaining steps.
     */
    protected void unsetInspectionsBlockedUntilSync() {
        String inspectionIdsString = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS, String.class, "");
        List<String> inspectionIds = StringHelper.isNullOrEmptyString(inspectionIdsString) ? new ArrayList<>() : Arrays.asList(inspectionIdsString.split(" - "));
        log.info("unsetInspectionsBlockedUntilSync: {}", inspectionIds);
        Optional.of(inspectionIds)
                .orElse(List.of())
                .forEach(inspectionId -> inspectionServiceHelper.setInspectionBlockedUntilSync(inspectionId, false));
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS);
    }
}
