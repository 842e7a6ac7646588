/*
 * Wraps a one-shot Couchbase Lite replicator that syncs the default collection of a local database
 * with a Sync Gateway URL for one identity and one authenticated session. The constructor stores
 * its collaborators and calls init, which builds the configuration and registers a change listener
 * and a document replication listener. After that, run starts passes, getDocumentStatus and
 * getReplicatorStatus query the replicator, and destroy removes the listeners and drops the
 * replicator. The listeners share state with run: the current observer, the pushed and pulled id
 * lists, the last pending id set and the last progress. When a pass stops with a new set of
 * pending documents, the change listener starts another pass itself; otherwise it hands the
 * collected ids to the observer and clears them.
 */
package de.solretec.teamversion.edge.service.couchbase.replicator;

import com.couchbase.lite.Collection;
import com.couchbase.lite.CollectionConfiguration;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentFlag;
import com.couchbase.lite.Endpoint;
import com.couchbase.lite.ListenerToken;
import com.couchbase.lite.ReplicatedDocument;
import com.couchbase.lite.Replicator;
import com.couchbase.lite.ReplicatorActivityLevel;
import com.couchbase.lite.ReplicatorConfiguration;
import com.couchbase.lite.ReplicatorProgress;
import com.couchbase.lite.ReplicatorType;
import com.couchbase.lite.SessionAuthenticator;
import com.couchbase.lite.URLEndpoint;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.mdc.MDCHelper;
import de.solretec.teamversion.edge.controller.websocket.response.CouchbaseDocumentError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.controller.websocket.service.SyncStatusResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.SyncGatewaySession;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseUtils;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * Performs one-shot Sync-Gateway replications with a Couchbase Lite database - based on an authenticated Sync-Gateway session.
 *
 * ReplicationObserver
 * - An observer can be specified on a replication run.
 * - Can be detached from a replication by not specifying an observer on a run or destroying the replicator.
 * - An observer is only informed about replications it triggers.
 *
 */
@Slf4j
public class CouchbaseReplicator {

    /**
     * Monitor that guards setting the replicator and observer in init, run and destroy, and the
     * status queries. The two listeners read those fields without taking it.
     */
    protected final Object lock = new Object();
    /**
     * Tokens of the two listeners registered in init. destroy removes each one and then empties
     * the list.
     */
    protected final List<ListenerToken> listeners = new ArrayList<>();
    protected final SyncGatewaySession syncGatewaySession;
    protected final Identity identity;
    protected SyncGatewaySessionHelper syncGatewaySessionHelper;

    /**
     * Ids from document replication events, including documents that failed. They are kept until
     * completion is reported, so a rerun caused by pending documents keeps adding to them, and a
     * pushed id can appear several times, which the push retry check counts.
     */
    protected final List<String> lastPulledDocIds = Collections.synchronizedList(new ArrayList<>());
    protected final List<String> lastPushedDocIds = Collections.synchronizedList(new ArrayList<>());

    /**
     * Pending ids seen at the last STOPPED event. The next stop compares its own pending set
     * against them to decide whether another pass is worth starting, and they are cleared when
     * completion is reported.
     */
    protected Set<String> lastPendingDocumentIds = new HashSet<>();

    /**
     * Progress from the latest BUSY event. It stays null until the first BUSY event arrives.
     */
    public ReplicatorProgress lastProgress;
    /**
     * Observer given to the run that started the current pass. While it is null, events are only
     * logged and sent over the websocket.
     */
    protected ReplicationObserver replicationObserver;
    protected Replicator replicator;
    /**
     * Moment at which run last started the replicator.
     */
    protected Instant startedReplicationDate;

    protected PreferencesHelper preferencesHelper;
    protected SyncStatusResourceService syncStatusResourceService;

    private SimpMessagingTemplate wsMessaging;

    /**
     * If init fails, it throws IllegalStateException, so the constructor throws and no instance is
     * returned.
     */
    public CouchbaseReplicator(Identity identity,
                               SyncGatewaySessionHelper syncGatewaySessionHelper,
                               SyncGatewaySession syncGatewaySession,
                               String syncGatewayUrl,
                               Database database,
                               CouchbaseConflictResolver couchbaseConflictResolver,
                               PreferencesHelper preferencesHelper,
                               SimpMessagingTemplate wsMessaging,
                               SyncStatusResourceService syncStatusResourceService) {
        log.info("creating CouchbaseReplicator");
        this.identity = identity;
        this.syncGatewaySession = syncGatewaySession;
        this.preferencesHelper = preferencesHelper;
        this.syncGatewaySessionHelper = syncGatewaySessionHelper;
        this.wsMessaging = wsMessaging;
        this.syncStatusResourceService = syncStatusResourceService;
        init(syncGatewayUrl, database, couchbaseConflictResolver);
    }

    /**
     * Copies while holding the list's own monitor, because copying iterates the list and iterating
     * a synchronized list must hold its lock while the listener thread may be appending.
     */
    public List<String> getLastPulledDocIds() {
        synchronized (lastPulledDocIds) {
            return new ArrayList<>(lastPulledDocIds);
        }
    }

    public List<String> getLastPushedDocIds() {
        synchronized (lastPushedDocIds) {
            return new ArrayList<>(lastPushedDocIds);
        }
    }

    public ReplicatorProgress getLastProgress() {
        synchronized (ReplicatorProgress.class) {
            return lastProgress;
        }
    }

    /**
     * Only destroy sets the field to null; a failed init makes the constructor throw. A live
     * instance therefore reports true only after destroy.
     */
    public boolean isDestroyed() {
        synchronized (lock) {
            return replicator == null;
        }
    }

    /**
     * Initializes the replicator and its listeners.
     */
    protected void init(String syncGatewayUrl, Database database, CouchbaseConflictResolver couchbaseConflictResolver) {
        // Any failure in building the endpoint, configuration, collection or listeners is wrapped
        // in IllegalStateException below, and the replicator field is left unset.
        synchronized (lock) {
            try {
                // Initialize URL Endpoint.
                Endpoint targetEndpoint = new URLEndpoint(new URI(syncGatewayUrl));

                // Initialize Replication Configuration Object.
                ReplicatorConfiguration config = new ReplicatorConfiguration(targetEndpoint);

                // Initialize Authenticator.
                config.setAuthenticator(new SessionAuthenticator(this.syncGatewaySession.getSessionId(), this.syncGatewaySession.getCookieName()));

                // One-shot replication.
                config.setContinuous(false);

                // Set Auto Purge Setting.
                config.setAutoPurgeEnabled(true);

                // Heartbeat interval, in seconds, that keeps the connection to the gateway alive.
                config.setHeartbeat(15);

                // Direction rule: when the stored upload flag is true, every user pushes and
                // pulls. When the flag is false or missing, a CMU user only pulls and every other
                // user pushes and pulls.
                if(preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
                    config.setType(ReplicatorType.PUSH_AND_PULL);
                } else {
                    config.setType(identity.getUser().isCmuUser() ? ReplicatorType.PULL : ReplicatorType.PUSH_AND_PULL);
                }

                // Set Document Filter.
                List<String> targetDocumentTypes = Stream.of(
                                CouchbaseDocumentType.ASSESSMENT_LIST,
                                CouchbaseDocumentType.INSPECTION_LIST_TEMPLATE,
                                CouchbaseDocumentType.TEXT_TEMPLATE,
                                CouchbaseDocumentType.INSPECTION,
                                CouchbaseDocumentType.INSPECTION_ITEM,
                                CouchbaseDocumentType.INSPECTION_LIST)
                        .map(CouchbaseDocumentType::getDocumentTypeValue)
                        .collect(Collectors.toList());

                // Users who are not CMU users can also push company, inventory item and product
                // documents. The addAll here needs the list collected above to be modifiable.
                if(!identity.getUser().isCmuUser()) {
                    targetDocumentTypes.addAll(Stream.of(
                                    CouchbaseDocumentType.COMPANY,
                                    CouchbaseDocumentType.INVENTORY_ITEM,
                                    CouchbaseDocumentType.PRODUCT)
                            .map(CouchbaseDocumentType::getDocumentTypeValue)
                            .toList());
                }

                // Example: a team leader of team 7 gets the channels team_leaders_7, team_7 and
                // their own email. A plain inspector of the same team gets only team_7 and their
                // email.
                List<String> userChannels = new ArrayList<>();

                if(identity.getUser().isTeamAdmin() || identity.getUser().isTeamLeader() || identity.getUser().isTeamInspectorExtended() || identity.getUser().isSupportUser()) {
                    userChannels.add("team_leaders_" + identity.getUser().getTeamId().toString());
                }
                userChannels.add("team_" + identity.getUser().getTeamId().toString());
                userChannels.add(identity.getUser().getEmail());

                log.info("userChannels: {}", userChannels);
                // Set Collections and their specific configuration.
                CollectionConfiguration collectionConfig = new CollectionConfiguration()
                        .setChannels(userChannels)
                        .setConflictResolver(couchbaseConflictResolver)
                        .setPushFilter((Document document, EnumSet<DocumentFlag> flags) -> {
                            // Push filter: a local document is sent only when its document_type
                            // string appears in targetDocumentTypes. Pulled documents are limited
                            // by the channels, not by this list.
                            return targetDocumentTypes.contains(document.getString(PROPERTY_DOCUMENT_TYPE));
                });
                // requireNonNull turns a missing default collection into an exception, which the
                // surrounding catch then wraps.
                config.addCollection(Objects.requireNonNull(database.getDefaultScope().getCollection("_default")), collectionConfig);

                // Initialize Replicator.
                Replicator replicator = new Replicator(config);

                // Event Listeners for Replicator Status and also Replication Events.
                ListenerToken changeListener = replicator.addChangeListener(change -> {

                    // Tags every log line of this callback with the user's email; MDCHelper.clear
                    // at the end removes the tag.
                    MDCHelper.put(MDCHelper.MDC_ENTRY_EVENT_USER_EMAIL, identity.getUser().getEmail());

                    SyncStatus syncStatus = new SyncStatus();
                    syncStatus.setHelperMessage("Couchbase Replicator Change Listener");

                    // An error takes precedence. For an event that carries an error, the STOPPED
                    // branch is skipped, so the observer gets onReplicationError but no completion
                    // and no rerun from that event.
                    if (change.getStatus().getError() != null) {
                        CouchbaseLiteException couchbaseLiteException = change.getStatus().getError();
                        log.error("Couchbase Replicator Error: {} - {} - ", couchbaseLiteException.getMessage(), couchbaseLiteException.getCode(), couchbaseLiteException);
                        SyncError syncError = new SyncError();
                        // error code 401 special case to signal an "auth issue".
                        if (couchbaseLiteException.getCode() == 10401) {
                            if (replicationObserver != null) {
                                syncError.setI18nKey(SyncError.I18nErrorKeys.unauthorized);
                                replicationObserver.onReplicationError(this, syncError);
                            }
                        } else if (couchbaseLiteException.getCode() == 5002) {
                            if (replicationObserver != null) {
                                syncError.setI18nKey(SyncError.I18nErrorKeys.network_issue);
                                replicationObserver.onReplicationError(this, syncError);
                            }
                        } else if (couchbaseLiteException.getCode() == 5006) {
                            if (replicationObserver != null) {
                                syncError.setI18nKey(SyncError.I18nErrorKeys.ssl_handshake_failed);
                                replicationObserver.onReplicationError(this, syncError);
                            }
                        } else if (couchbaseLiteException.getCode() == 14001) { // Network unreachable
                            if (replicationObserver != null) {
                                syncError.setI18nKey(SyncError.I18nErrorKeys.network_unreachable);
                                replicationObserver.onReplicationError(this, syncError);
                            }
                        } else {
                            if (replicationObserver != null) {
                                syncError.setI18nKey(SyncError.I18nErrorKeys.unknown_error);
                                syncError.setErrorMessage(couchbaseLiteException.getMessage());
                                syncError.setErrorCode(couchbaseLiteException.getCode());
                                replicationObserver.onReplicationError(this, syncError);
                            }
                        }
                    } else if (change.getStatus().getActivityLevel() == ReplicatorActivityLevel.STOPPED) {
                        log.debug("Couchbase Replicator STOPPED");

                        // If the pending lookup throws, hasPendingDocuments stays false, so the
                        // pass is treated as complete.
                        boolean hasPendingDocuments = false;
                        boolean hasPendingDocumentsChanged = true;
                        try {
                            hasPendingDocuments = !change.getReplicator().getPendingDocumentIds(Objects.requireNonNull(database.getDefaultCollection())).isEmpty();
                        } catch (CouchbaseLiteException ignored) {

                        }

                        // Example trace: the last pending set is empty and this stop reports
                        // {a,b}. The sets differ, so another pass starts and {a,b} is remembered.
                        // If the next stop again reports {a,b}, nothing has changed, so completion
                        // is reported instead of retrying forever.
                        if (hasPendingDocuments) {
                            try {
                                hasPendingDocumentsChanged = !change.getReplicator().getPendingDocumentIds(database.getDefaultCollection()).equals(lastPendingDocumentIds);
                                lastPendingDocumentIds = new HashSet<>(change.getReplicator().getPendingDocumentIds(database.getDefaultCollection()));
                            } catch (CouchbaseLiteException ignored) {

                            }
                        }

                        // stopped and hasPending -> another replication run
                        if (hasPendingDocumentsChanged && hasPendingDocuments && replicationObserver != null) {
                            // Reruns through run with resetCheckpoint false and the same observer.
                            // The replicator is STOPPED here, so run's busy check lets the new
                            // pass start, and the id lists keep growing across passes.
                            log.info("Running another replication due to existence of pending documents...");
                            run(false, replicationObserver, "Stopped - hasPendingDocuments");
                        } else if (replicationObserver != null) {
                            // The observer receives copies from the getters. The lists and the
                            // resolver's conflict ids are cleared only afterwards, so the next
                            // pass starts empty. With no observer, nothing is cleared.
                            lastPendingDocumentIds.clear();
                            replicationObserver.onReplicationCompleted(this, getLastPulledDocIds(), getLastPushedDocIds(), couchbaseConflictResolver.getLastConflictDocIds());
                            // cleanup after informing about completion
                            couchbaseConflictResolver.resetLastConflictDocIds();
                            lastPulledDocIds.clear();
                            lastPushedDocIds.clear();
                        }
                    }
                    // These level checks run for every event, whatever the branch above did. Only
                    // BUSY changes state or progress.
                    if(change.getStatus().getActivityLevel() == ReplicatorActivityLevel.OFFLINE) {
                        log.debug("Couchbase Replicator OFFLINE");
                    }

                    if(change.getStatus().getActivityLevel() == ReplicatorActivityLevel.CONNECTING) {
                        log.debug("Couchbase Replicator CONNECTING");
                    }

                    if(change.getStatus().getActivityLevel() == ReplicatorActivityLevel.IDLE) {
                        log.debug("Couchbase Replicator IDLE");
                    }

                    if(change.getStatus().getActivityLevel() == ReplicatorActivityLevel.BUSY) {
                        log.debug("Couchbase Replicator BUSY");
                        // Example: progress of 40 completed out of 120 total is sent as current 40
                        // and max 120.
                        lastProgress = change.getStatus().getProgress();
                        if (replicationObserver != null) {
                            replicationObserver.onReplicationBusy(this, lastProgress);
                        }
                        syncStatus.setState(SyncStatus.SyncStatusState.SYNCING_DOCUMENTS);
                        syncStatus.setCurrentProgress(lastProgress.getCompleted());
                        syncStatus.setMaxProgress(lastProgress.getTotal());
                    }
                    // Every change event sends a partial status, including error and STOPPED
                    // events, which carry only the activity level and helper message.
                    syncStatus.setCouchbaseReplicatorActivityLevel(change.getStatus().getActivityLevel().toString());
                    wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
                    //send update to websocket

                    MDCHelper.clear();
                });
                ListenerToken replicationListener = replicator.addDocumentReplicationListener(replication -> {

                    MDCHelper.put(MDCHelper.MDC_ENTRY_EVENT_USER_EMAIL, identity.getUser().getEmail());

                    // A batch contains only pushes or only pulls, so every id in it goes to one
                    // list below.
                    List<ReplicatedDocument> replicatedDocuments = replication.getDocuments();
                    log.debug("Couchbase Replication type: {} - Documents replicated: {}", replication.isPush() ? "PUSH" : "PULL", replicatedDocuments.size());
                    boolean stopReplicator = false;
                    for (ReplicatedDocument replicatedDocument : replicatedDocuments) {
                        CouchbaseLiteException couchbaseLiteException = replicatedDocument.getError();
                        if (couchbaseLiteException != null) {
                            String localDocumentString = null;
                            String replicatedDocumentString = replicatedDocument.toString();
                            Document localDocument = null;

                            try {
                                // If the local lookup fails, a RuntimeException leaves the
                                // listener, so the rest of the batch, the id bookkeeping and the
                                // stop are skipped.
                                localDocument = Objects.requireNonNull(database.getDefaultCollection()).getDocument(replicatedDocument.getID());
                            } catch (CouchbaseLiteException e) {
                                throw new RuntimeException(e);
                            }
                            if (localDocument != null) {
                                localDocumentString = CouchbaseUtils.documentToMapForLogging(localDocument).toString();
                            } else {
                                localDocumentString = "No document locally existing";
                            }
                            log.error("Error replicating document: {} isPush: {} isDeleted: {} isAccessRemoved: {} localDocument: {} replicatedDocument: {} error: {}",
                                    replicatedDocument.getID(),
                                    replication.isPush(),
                                    replicatedDocument.getFlags().contains(DocumentFlag.DELETED),
                                    replicatedDocument.getFlags().contains(DocumentFlag.ACCESS_REMOVED),
                                    localDocumentString,
                                    replicatedDocumentString,
                                    couchbaseLiteException.toString(),
                                    couchbaseLiteException);
                            // The count covers earlier batches only, because this batch's ids are
                            // appended after the loop. Trace: a failing id counts 0, then 1 on its
                            // next failure, and only on its third failure does the count of 2
                            // exceed 1 and stop the replicator. Successful earlier pushes of the
                            // id also count.
                            if (replication.isPush()) {

                                // check if this document was already pushed more than once in this run
                                int failedCountDocument = Collections.frequency(lastPushedDocIds, replicatedDocument.getID());
                                // max 1 retry for pushes, then stop the replicator
                                if (failedCountDocument > 1) {
                                    log.info("stopping replicator due to multiple failed push documents");
                                    stopReplicator = true;
                                }
                            }
                            // send document error to frontend
                            sendDocumentErrorToFrontend(replicatedDocument.getID(), replication.isPush(), replicatedDocument.getFlags().contains(DocumentFlag.DELETED), replicatedDocument.getFlags().contains(DocumentFlag.ACCESS_REMOVED), couchbaseLiteException);
                        }
                    }
                    // Ids of all documents in the batch, whether they failed or succeeded, are
                    // recorded for completion reporting and the retry count.
                    var docIds = replicatedDocuments.stream().map(ReplicatedDocument::getID).toList();
                    (replication.isPush() ? lastPushedDocIds : lastPulledDocIds).addAll(docIds);
                    MDCHelper.clear();
                    // Stops after the whole batch is processed, using the replicator captured in
                    // init rather than the field.
                    if (stopReplicator) {
                        log.warn("Stopping replicator due to multiple document replication errors...");
                        replicator.stop();
                    }
                });
                listeners.add(changeListener);
                listeners.add(replicationListener);

                this.replicator = replicator;
            } catch (Exception e) {
                throw new IllegalStateException("Problem creating Couchbase Replicator", e);
            }
        }
    }


    /**
     * Starts a replication with the given observer and "purpose".
     *
     * @param resetCheckpoint     whether the replication starts from a reset checkpoint
     * @param replicationObserver optional Observer instance for Replication state changes or null
     * @param fromWhere           optional String to describe who/what caused the replication run.
     */
    public void run(boolean resetCheckpoint, ReplicationObserver replicationObserver, String fromWhere) {

        // Everything runs under the lock, so a rerun from the change listener and a call from
        // elsewhere never start the replicator twice.
        synchronized (lock) {

            // The previous reason is read before it is overwritten, so messages can mention it.
            // The new reason is stored even when this run is skipped.
            String latestSyncReason = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.LATEST_SYNC_REASON, String.class, null);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.LATEST_SYNC_REASON, fromWhere);

            if (replicator != null) {

                // CONNECTING, OFFLINE and BUSY all count as running; only STOPPED and IDLE allow a
                // start. A skipped run leaves the observer of the running pass in place.
                var replicatorIsRunning = !List.of(ReplicatorActivityLevel.STOPPED, ReplicatorActivityLevel.IDLE).contains(replicator.getStatus().getActivityLevel());
                if (replicatorIsRunning) {
                    String message = "Replicator is already running, skipping additional run... From " + fromWhere + " - Previous Sync Reason: " + latestSyncReason;
                    log.debug(message);
                    if (replicationObserver != null) {
                        SyncError syncError = new SyncError();
                        syncError.setI18nKey(SyncError.I18nErrorKeys.replicator_already_running);
                        syncError.setErrorMessage(message);
                        replicationObserver.onReplicationError(this, syncError);
                    }
                } else {
                    // Needs to be set before the replicator runs, so that the event-listeners receive an instance if finished.
                    this.replicationObserver = replicationObserver;
                    startedReplicationDate = new Date().toInstant();
                    // With resetCheckpoint true, the pass starts from the beginning instead of the
                    // last saved checkpoint.
                    replicator.start(resetCheckpoint);
                }

            } else {
                // Reached only after destroy; the observer, if any, is told so at once on the
                // caller's thread.
                String message = "No replicator instance exists, cannot start replication. From " + fromWhere + " - Previous Sync Reason: " + latestSyncReason;
                log.error(message);

                if (replicationObserver != null) {
                    SyncError syncError = new SyncError();
                    syncError.setI18nKey(SyncError.I18nErrorKeys.replicator_not_initialized);
                    syncError.setErrorMessage(message);
                    replicationObserver.onReplicationError(this, syncError);
                }
            }
        }
    }

    /**
     * Determines if any documents are currently pending for replication according to #getPendingDocumentIds
     *
     * @return status HAS_PENDING_DOCUMENTS, NO_PENDING_DOCUMENTS, or UNKNOWN if no replicator can be found or an error occurred.
     */
    public DocumentStatus getDocumentStatus(Collection collection) {
        // A missing replicator or any exception from the lookup yields UNKNOWN; it never throws.
        synchronized (lock) {
            if (replicator == null) {
                log.warn("Could not determine documents pending status - no instances of replicator exist");
                return DocumentStatus.UNKNOWN;
            }
            try {
                return replicator.getPendingDocumentIds(collection).isEmpty() ? DocumentStatus.NO_PENDING_DOCUMENTS : DocumentStatus.HAS_PENDING_DOCUMENTS;
            } catch (Exception e) {
                log.error("Error fetching replicator pending documents", e);
                return DocumentStatus.UNKNOWN;
            }
        }
    }

    /**
     * Determines if the replicator is busy or not according to #getActivityLevel.
     *
     * @return not busy if there is no instance of the replicator or it is at activity level STOPPED or IDLE,
     * busy otherwise.
     */
    public ReplicatorStatus getReplicatorStatus() {
        // Any activity level other than STOPPED or IDLE, such as CONNECTING or OFFLINE, counts as
        // BUSY.
        synchronized (lock) {
            if (replicator == null) {
                return ReplicatorStatus.NOT_BUSY;
            }
            return List.of(ReplicatorActivityLevel.STOPPED, ReplicatorActivityLevel.IDLE).contains(replicator.getStatus().getActivityLevel()) ? ReplicatorStatus.NOT_BUSY : ReplicatorStatus.BUSY;
        }
    }

    /**
     * Manual cleanup for listeners and replicator.
     */
    public void destroy() {
        // Removes the listener tokens, stops the replicator, and nulls the observer and
        // replicator. Afterwards, run reports replicator_not_initialized, getDocumentStatus
        // returns UNKNOWN and getReplicatorStatus returns NOT_BUSY. A second call returns at once.
        synchronized (lock) {
            if (replicator == null) {
                return;
            }
            log.debug("Stopping Couchbase Replicator and its listeners...");
            this.listeners.forEach(ListenerToken::remove);
            this.listeners.clear();
            replicator.stop();
            replicationObserver = null;
            replicator = null;
        }
    }

    /**
     * Builds the per-document error sent to the frontend for each failed document of a batch.
     */
    private void sendDocumentErrorToFrontend(String documentId, boolean isPush, boolean isDeleted, boolean accessDenied, CouchbaseLiteException exception) {
        CouchbaseDocumentError couchbaseDocumentError = new CouchbaseDocumentError();
        couchbaseDocumentError.setDocumentId(documentId);

        CouchbaseDocumentError.CbDocumentErrorIncident errorIncident = isPush ? CouchbaseDocumentError.CbDocumentErrorIncident.PUSH_FAILED : CouchbaseDocumentError.CbDocumentErrorIncident.PULL_FAILED;
        // Access removal wins over deletion: a document flagged both ways is reported as
        // ACCESS_DENIED. One with neither flag is reported as UNKNOWN.
        CouchbaseDocumentError.CbDocumentErrorType errorType = accessDenied ? CouchbaseDocumentError.CbDocumentErrorType.ACCESS_DENIED : isDeleted ? CouchbaseDocumentError.CbDocumentErrorType.DELETED : CouchbaseDocumentError.CbDocumentErrorType.UNKNOWN;
        couchbaseDocumentError.setErrorIncident(errorIncident);
        couchbaseDocumentError.setErrorType(errorType);
        couchbaseDocumentError.setErrorMessage(exception.toString());

        syncStatusResourceService.sendDocumentError(couchbaseDocumentError, identity);
    }

    /**
     * Busy and completed callbacks come from the change listener. Errors come either from that
     * listener or synchronously from run on the caller's thread while the lock is held.
     */
    public interface ReplicationObserver {

        /**
         * Reports progress while a replication is running.
         *
         * @param progress the progress of a running replication
         */
        void onReplicationBusy(CouchbaseReplicator couchbaseReplicator, ReplicatorProgress progress);

        /**
         * Reports completion of a replication.
         */
        void onReplicationCompleted(CouchbaseReplicator couchbaseReplicator, List<String> lastPulledDocIds, List<String> lastPushedDocIds, List<String> lastConflictDocIds);

        /**
         * Reports a replication error.
         */
        void onReplicationError(CouchbaseReplicator couchbaseReplicator, SyncError syncError);
    }

    /**
     * UNKNOWN covers both a destroyed replicator and a failed pending-id lookup.
     */
    public enum DocumentStatus {
        HAS_PENDING_DOCUMENTS, NO_PENDING_DOCUMENTS, UNKNOWN
    }

    /**
     * NOT_BUSY also covers a destroyed replicator.
     */
    public enum ReplicatorStatus {
        BUSY, NOT_BUSY
    }

    /**
     * Property that the push filter reads to decide whether a document type may be pushed.
     */
    protected static final String PROPERTY_DOCUMENT_TYPE = "document_type";

    /**
     * The authenticator is built once in init from this session's id and cookie name, so a
     * different session needs a new instance.
     */
    public SyncGatewaySession getSyncGatewaySession() {
        return syncGatewaySession;
    }

    public Identity getIdentity() {
        return identity;
    }

    public SyncStatusResourceService getSyncStatusResourceService() {
        return syncStatusResourceService;
    }
}
