/*
 * Keeps a single shared CouchbaseReplicator and replaces it whenever its Sync Gateway session no
 * longer fits the requesting identity. getReplicator reuses the current instance while it is alive
 * and its session is valid. Otherwise it destroys the old one, asks SyncGatewaySessionHelper for a
 * fresh session, and builds a new replicator from that session, the configured URL and the current
 * database handle. A session failure is pushed to the sync-status service before it is rethrown.
 * On shutdown, background jobs are stopped before the replicator is destroyed.
 */
package de.solretec.teamversion.edge.service.couchbase.replicator;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.websocket.service.SyncStatusResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.SyncGatewaySession;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

/**
 * Helper class for CouchbaseReplicator lifecycle management.
 * Handles creation, destruction, and session management.
 */
@Service
public class CouchbaseReplicatorHelper {

	private static final Logger log = LoggerFactory.getLogger(CouchbaseReplicatorHelper.class);
	/**
	 * Serialises getReplicator and destroyReplicatorIfExists, the two paths that replace or clear
	 * couchbaseReplicator.
	 */
	protected final Object lock = new Object();
	protected final CouchbaseDbService couchbaseDbService;
	protected final SyncGatewaySessionHelper syncGatewaySessionHelper;
	protected final CouchbaseConflictResolver conflictResolver;
	protected final PreferencesHelper preferencesHelper;
	protected final SyncStatusResourceService syncStatusResourceService;
	protected final BackgroundJobService backgroundJobService;

	@Autowired
	private SimpMessagingTemplate wsMessaging;

	@Value("${app.couchbaselite.sync_gateway.url}")
	protected String syncGatewayUrl;

	/**
	 * The current replicator. It is null before the first getReplicator call and after
	 * destroyReplicatorIfExists, and it is reassigned only while holding lock.
	 */
	protected CouchbaseReplicator couchbaseReplicator;

	public CouchbaseReplicatorHelper(
		final CouchbaseDbService couchbaseDbService,
		final SyncGatewaySessionHelper syncGatewaySessionHelper,
		final CouchbaseConflictResolver conflictResolver,
		final PreferencesHelper preferencesHelper,
		final SyncStatusResourceService syncStatusResourceService,
		final BackgroundJobService backgroundJobService
	) {
		this.couchbaseDbService = couchbaseDbService;
		this.syncGatewaySessionHelper = syncGatewaySessionHelper;
		this.conflictResolver = conflictResolver;
		this.preferencesHelper = preferencesHelper;
		this.syncStatusResourceService = syncStatusResourceService;
		this.backgroundJobService = backgroundJobService;
	}

	@PreDestroy
	public void deinit() {
		// Jobs are stopped first, then the replicator is destroyed. The field stays set because
		// the bean is being torn down.
		this.backgroundJobService.stopAllJobs();
		if (this.couchbaseReplicator != null) {
			this.couchbaseReplicator.destroy();
		}
	}

	public void destroyReplicatorIfExists() {
		synchronized (this.lock) {
			if (this.couchbaseReplicator != null) {
				log.info("Destroying existing CouchbaseReplicator");
				this.couchbaseReplicator.destroy();
				// Clearing the field makes isAlreadySyncing return false and makes the next
				// getReplicator build a new instance without checking the old one.
				this.couchbaseReplicator = null;
			}
		}
	}

	/**
	 * Reads the field without the lock. Only the BUSY status counts as syncing, and having no
	 * replicator yields false.
	 */
	public boolean isAlreadySyncing() {
		if (this.couchbaseReplicator != null) {
			var status = this.couchbaseReplicator.getReplicatorStatus();

			return status == CouchbaseReplicator.ReplicatorStatus.BUSY;
		}

		return false;
	}

	/**
	 * Returns the existing replicator if it is still valid for the given identity,
	 * otherwise resolves a new Sync Gateway session and creates a new replicator.
	 */
	public CouchbaseReplicator getReplicator(Identity identity) throws Exception {
		synchronized (this.lock) {
			// Reuse requires all three checks in validReplicatorExists: the replicator exists, it
			// is not destroyed, and its session is valid for this identity.
			if (this.validReplicatorExists(identity)) {
				return this.couchbaseReplicator;
			}

			// The unusable replicator is torn down before the session fetch, so a failed fetch
			// leaves the field null rather than stale.
			if (this.couchbaseReplicator != null) {
				this.couchbaseReplicator.destroy();
				this.couchbaseReplicator = null;
			}

			SyncGatewaySession syncGatewaySession;
			try {
				syncGatewaySession = this.syncGatewaySessionHelper.resolveSession(identity);
			} catch (Exception e) {
				// Clients get the session error through the status service, and the original
				// exception is then rethrown unchanged.
				log.error("Failed to resolve Sync Gateway session: {}", e.getMessage(), e);
				this.syncStatusResourceService.sendSyncGatewaySessionError(e);

				throw e;
			}

			this.couchbaseReplicator = new CouchbaseReplicator(
				identity,
				this.syncGatewaySessionHelper,
				syncGatewaySession,
				this.syncGatewayUrl,
				this.couchbaseDbService.getDb(),
				this.conflictResolver,
				this.preferencesHelper,
				this.wsMessaging,
				this.syncStatusResourceService
			);

			return this.couchbaseReplicator;
		}
	}

	/**
	 * The && chain short-circuits, so getSyncGatewaySession is only reached on a non-null,
	 * non-destroyed replicator. getReplicator calls this while holding lock.
	 */
	public boolean validReplicatorExists(Identity identity) {
		return this.couchbaseReplicator != null && !this.couchbaseReplicator.isDestroyed() && this.couchbaseReplicator.getSyncGatewaySession().isValidForIdentity(identity);
	}
}
