/*
 * Runs a full sync as a chain of asynchronous phases: document replication, then remote delete
 * jobs, then remote upload jobs, each phase started from the completion callback of the one
 * before. startSync first tells real activity (replicator, background jobs, preload jobs,
 * in-flight remote jobs) apart from preference flags that only claim activity; it reports busy and
 * returns, or resets stale flags and starts fresh. State is shared through PreferencesHelper keys:
 * SYNC_RUNNING, SYNC_CURRENT_STEP and SYNC_SHOULD_STOP, which every callback checks so that
 * shouldStopSync can end the chain at the next phase boundary. Progress and results go to clients
 * as SyncStatus messages on /topic/sync-status-partial.
 */
package de.solretec.teamversion.edge.service.sync;

import com.couchbase.lite.ReplicatorProgress;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.event.IdentityInvalidatingEvent;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.LocalCouchbaseJobsService;
import de.solretec.teamversion.edge.service.PeriodicReplicateService;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicator;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;
import de.solretec.teamversion.edge.service.couchbase.replicator.SyncGatewaySessionHelper;
import de.solretec.teamversion.edge.service.job.AttachmentPreloadJobDispatcherService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.job.RemoteFileJobDispatcherService;
import de.solretec.teamversion.edge.service.preload.PreloadHelper;

import java.time.Instant;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class SyncHelper {

	private static final Logger log = LoggerFactory.getLogger(SyncHelper.class);
	/**
	 * Set at the top of startSync and cleared in its finally block, so it only blocks calls that
	 * overlap the synchronous part of startSync. Once runAsync has handed off the replication,
	 * later calls rely on the activity checks instead.
	 */
	protected boolean justStarted = false; // just to avoid too extreme app spamming

	protected final PeriodicReplicateService periodicReplicateService;
	protected final RemoteFileJobDispatcherService remoteFileJobDispatcherService;
	protected final PreferencesHelper preferencesHelper;
	protected final CouchbaseReplicatorHelper couchbaseReplicatorHelper;
	protected final SyncGatewaySessionHelper syncGatewaySessionHelper;
	protected final IdentityService identityService;
	protected final PreloadHelper preloadHelper;
	protected final AttachmentPreloadJobDispatcherService attachmentPreloadJobDispatcherService;
	protected final LocalCouchbaseJobsService localCouchbaseJobsService;
	protected final BackgroundJobService backgroundJobService;

	/**
	 * Injected into the field, unlike the constructor-injected collaborators. Used only to push
	 * SyncStatus objects to "/topic/sync-status-partial".
	 */
	@Autowired
	private SimpMessagingTemplate wsMessaging;

	/**
	 * Used for stale-state recovery and at every stop boundary in the callbacks. It leaves
	 * SYNC_SHOULD_STOP and ATTACHMENT_PRELOAD_RUNNING untouched, so a stop request stays recorded
	 * until the next setDefaultPreferenceHelperSettingsBeforeStartSync.
	 */
	public void resetPreferences() {
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, null);
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);
		preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_TYPE);
	}


	public void resetError() {
		preferencesHelper.resetErrorsBeforeAttachmentLoading();
	}


	/**
	 * Unsetting both stop flags is what lets a new sync get past the callbacks' stop checks after
	 * an earlier shouldStopSync. Step 1 and SYNC_RUNNING true are what a concurrent startSync's
	 * busy branch and shouldStopSync read.
	 */
	public void setDefaultPreferenceHelperSettingsBeforeStartSync() {

		preferencesHelper.resetErrorsBeforeAttachmentLoading();
		preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP);
		preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE);
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, 1); // 1: sync, 2: delete, 3: upload
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, true);
		preferencesHelper.set(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, false);
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_TYPE, "documents");
	}


	/**
	 * fromWhere only labels the log lines and the name handed to runAsync; it does not change
	 * behaviour.
	 */
	public void startSync(final String fromWhere) {

		// A second call overlapping the synchronous part only logs and returns, with no websocket
		// message.
		if (justStarted) {
			log.info("Sync - startSync from {} - already started - returning", fromWhere);
			return;
		}

		justStarted = true;

		try { // the finally block resets the justStarted boolean

			log.info("Sync - startSync - from {}", fromWhere);

			// for a cmu upload sync the replicator has to be available before starting
			if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
				// If the replicator cannot be obtained for a cmu upload sync, return before any
				// preference is changed. The finally block still clears justStarted.
				try {
					couchbaseReplicatorHelper.getReplicator(identityService.getIdentity());
				} catch (Exception e) {
					log.error("Error getting replicator: {}", e.getMessage(), e);
					return;
				}
			}

			// The raw flags are read before any reset. BooleanUtils.toBoolean maps a missing
			// (null) value to false.
			final boolean syncRunningFlag = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class));
			final boolean attachmentPreloadFlag = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, Boolean.class));

			// reschedule jobs that were left stuck by a previous app start
			remoteFileJobDispatcherService.rescheduleStuckJobsFromPreviousAppStarts();

			// Compute the "is really running" signals ONCE and reuse them for both the response
			// and the recovery decision below.
			final boolean replicatorIsAlreadySyncing = couchbaseReplicatorHelper.isAlreadySyncing();

			// The four signals are evaluated once, so the busy message and the stale-state
			// decision below see the same values.
			final boolean backgroundJobsActive = backgroundJobService.hasActiveJobs();

			// Any pending preload job counts as active. The same count is later reported as
			// jobsLeft.
			final boolean attachmentPreloadActive = attachmentPreloadJobDispatcherService.getPendingJobsCount() > 0;

			final boolean hasActiveRemoteJobs = remoteFileJobDispatcherService.getInFlightJobsCount() > 0;

			// Genuinely-active signal drives BOTH the busy-bail response AND the recovery guard, so
			// we never get into a state where the response claims we're busy while the body actually
			// resets and proceeds anyway.
			final boolean genuinelyActive = replicatorIsAlreadySyncing || backgroundJobsActive || attachmentPreloadActive || hasActiveRemoteJobs;

			// In this branch nothing is reset, destroyed or started; only a busy status is sent.
			if (genuinelyActive) {

				log.warn("Sync already running, don't start again! replicatorBusy: {}, backgroundJobsActive: {}, attachmentPreloadActive: {}, remoteFileJobsActive: {}", replicatorIsAlreadySyncing, backgroundJobsActive, attachmentPreloadActive, hasActiveRemoteJobs);

				final SyncStatus syncStatus = new SyncStatus();
				syncStatus.setRunning(1);

				// Preload activity decides the reported state even when the replicator or remote
				// jobs are also busy.
				if (attachmentPreloadActive) {

					syncStatus.setState(SyncStatus.SyncStatusState.PRELOADING_FILES);
					syncStatus.setJobsLeft(attachmentPreloadJobDispatcherService.getPendingJobsCount());
					syncStatus.setHelperMessage("attachmentPreloadRunning");
				}
				else {

					final Integer step = preferencesHelper.get(
							PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP,
							Integer.class
					);
					// A null step, for example after resetPreferences or a finished sync, is
					// reported as step 1.
					final Integer effectiveStep = step == null ? 1 : step;

					// default is written first but applies to any value other than 2 or 3,
					// including 1. For example, step 3 reports REMOTE_UPLOAD_FILES with the
					// pending upload count as jobsLeft.
					switch (effectiveStep) {
						default -> {
							syncStatus.setState(SyncStatus.SyncStatusState.SYNCING_DOCUMENTS);
							syncStatus.setHelperMessage("syncAlreadyRunning SYNCING_DOCUMENTS");
						}
						case 2 -> {
							syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_DELETE_FILES);
							syncStatus.setJobsLeft(remoteFileJobDispatcherService.getPendingDeleteJobsCount());
							syncStatus.setHelperMessage("syncAlreadyRunning REMOTE_DELETE_FILES");
						}
						case 3 -> {
							syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_UPLOAD_FILES);
							syncStatus.setJobsLeft(remoteFileJobDispatcherService.getPendingUploadJobsCount());
							syncStatus.setHelperMessage("syncAlreadyRunning REMOTE_UPLOAD_FILES");
						}
					}

				}

				// Send the busy-bail message directly via websocket
				wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

				// Do NOT reset the preference flags here. genuinelyActive was true for at least one real reason - replicator busy,
				// background job executing, attachment preload running, or a remote file job still in flight - so resetting SYNC_RUNNING
				// or ATTACHMENT_PRELOAD_RUNNING here would wipe genuine state while those continue running.

				return;
			}

			// The flags claim a running sync, but nothing is active: stale state, reset it
			if (syncRunningFlag || attachmentPreloadFlag) {
				// Example: SYNC_RUNNING is still true from a process that died mid-sync, but no
				// replicator or job is active. The flags are cleared here and a fresh sync
				// proceeds.
				log.warn("Sync state is stale (SYNC_RUNNING={}, ATTACHMENT_PRELOAD_RUNNING={}) but nothing is actually running — resetting and starting a fresh sync",
						syncRunningFlag, attachmentPreloadFlag);
				resetPreferences();
				// Needed because resetPreferences does not clear ATTACHMENT_PRELOAD_RUNNING.
				preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
			}

			try {
				// Any leftover replicator is removed before a new replication starts. On failure
				// the method returns before SYNC_RUNNING is set to true.
				couchbaseReplicatorHelper.destroyReplicatorIfExists();
			} catch (Exception ex) {
				log.error("Error destroying replicator: {}", ex.getMessage(), ex);
				return;
			}

			// Called only after the old replicator is gone, so the stop flags are cleared just
			// before the new chain begins.
			setDefaultPreferenceHelperSettingsBeforeStartSync();

			// Send sync-status-partial immediately so the client sees the sync starting
			final SyncStatus syncStartStatus = new SyncStatus();
			// Sent before the replication starts, so the client sees step 1 even if the first
			// callback takes long.
			syncStartStatus.setRunning(1);
			syncStartStatus.setCurrentStep(1);
			syncStartStatus.setMaxSteps(2);
			syncStartStatus.setState(SyncStatus.SyncStatusState.SYNCING_DOCUMENTS);
			syncStartStatus.setHelperMessage("SyncHelper sync starting");
			wsMessaging.convertAndSend("/topic/sync-status-partial", syncStartStatus);

			// local couchbase jobs are only checked against the remote once the initial sync of the user is done
			final boolean isInitialSyncForNewUser = preferencesHelper.getOrDefault(
					PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class, true);

			// INITIAL_SYNC_FOR_CURRENT_USER defaults to true when unset. The local job check
			// therefore runs only when the flag is explicitly false.
			if (!isInitialSyncForNewUser) {
				localCouchbaseJobsService.checkRemoteForLocalCouchbaseJobs(identityService.getIdentity());
			}

			// The callbacks below run after startSync has returned and justStarted is cleared.
			// Overlapping starts from then on are caught by isAlreadySyncing and the job counts.
			periodicReplicateService.runAsync(new CouchbaseReplicator.ReplicationObserver() {

				// Replication progress is deliberately not forwarded; clients only see the phase
				// transitions.
				public void onReplicationBusy(
						final CouchbaseReplicator couchbaseReplicator,
						final ReplicatorProgress replicatorProgress
				) {
				}


				// First phase boundary. The pulled, pushed and conflicted id lists are not used
				// here.
				public void onReplicationCompleted(
						final CouchbaseReplicator checkRemoteCouchbaseJobsService,
						final List<String> pulledDocumentIds,
						final List<String> pushedDocumentIds,
						final List<String> conflictedDocumentIds
				) {

					log.info("Sync - onReplicationCompleted now start with file upload if necessary // afterwards start with file deletion api calls if necessary");

					// Fetched once here and captured by the upload callback for
					// preloadSampleDataFiles.
					final Identity identity = identityService.getIdentity();

					final SyncStatus syncStatus = new SyncStatus();
					// SYNC_SHOULD_STOP is set by shouldStopSync. A stop caused by going offline
					// sends running 0 without an aborted state or error; a user stop adds the
					// aborted_by_user error.
					if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
						log.info("Sync - onReplicationCompleted - stopped after couchbase replication");
						resetPreferences();
						syncStatus.setRunning(0);
						if (!preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE, Boolean.class, false)) {
							syncStatus.setState(SyncStatus.SyncStatusState.SYNCING_DOCUMENTS_ABORTED_BY_USER);
							final SyncError syncError = new SyncError();
							syncError.setI18nKey(SyncError.I18nErrorKeys.aborted_by_user);
							syncStatus.setSyncError(syncError);
							syncStatus.setHelperMessage("SH document sync stopped");
						}
						wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
						return;
					}

					// The step is persisted so that a concurrent startSync's busy branch reports
					// REMOTE_DELETE_FILES and the pending delete count.
					preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, 2);
					syncStatus.setCurrentStep(2);
					syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_DELETE_FILES);
					syncStatus.setHelperMessage("SyncHelper REMOTE_DELETE_FILES");
					wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

					// The Runnable continues the chain once the REMOTE_DELETE jobs dispatched here
					// complete. The upload phase is only reached through it.
					remoteFileJobDispatcherService.dispatchInstantly(
							JobData.Type.REMOTE_DELETE,
							false,
							new Runnable() {

								@Override
								public void run() {

									log.info("Sync - REMOTE_DELETE - jobs completed - now start REMOTE_UPLOAD");

									final SyncStatus syncStatus = new SyncStatus();
									// This is the same stop check as after replication; it also
									// reports jobsLeft 0.
									if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
										log.info("Sync - REMOTE_DELETE - stopped after file deletion api calls");
										resetPreferences();
										syncStatus.setRunning(0);
										syncStatus.setJobsLeft(0);
										if (!preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE, Boolean.class, false)) {
											syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_DELETE_FILES_ABORTED_BY_USER);
											final SyncError syncError = new SyncError();
											syncError.setI18nKey(SyncError.I18nErrorKeys.aborted_by_user);
											syncStatus.setSyncError(syncError);
											syncStatus.setHelperMessage("SH syncstop RD");
										}
										wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
										return;
									}

									// Step 3 makes a concurrent busy check report the pending
									// upload count.
									preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, 3);
									syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_UPLOAD_FILES);
									syncStatus.setHelperMessage("SyncHelper REMOTE_UPLOAD_FILES");
									wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

									// Upload jobs are dispatched only after the delete jobs have
									// finished, so deletions reach the remote before uploads.
									remoteFileJobDispatcherService.dispatchInstantly(
											JobData.Type.REMOTE_UPLOAD,
											false,
											new Runnable() {

												@Override
												public void run() {

													log.info("Sync - REMOTE_UPLOAD jobs completed - finished");
													// This stop branch reuses the syncStatus captured
													// from the delete callback, which was already sent
													// as REMOTE_UPLOAD_FILES. On an offline stop that
													// state stays in the message alongside running 0.
													if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
														log.info("Sync - REMOTE_UPLOAD - stopped during remote upload");
														resetPreferences();
														syncStatus.setRunning(0);
														syncStatus.setJobsLeft(0);
														if (!preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE, Boolean.class, false)) {
															syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_UPLOAD_FILES_ABORTED_BY_USER);
															final SyncError syncError = new SyncError();
															syncError.setI18nKey(SyncError.I18nErrorKeys.aborted_by_user);
															syncStatus.setSyncError(syncError);
															syncStatus.setHelperMessage("SH syncstop RU");
														}
														wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
														return;
													}

													// just to ensure they are existing
													preloadHelper.preloadSampleDataFiles(identity);

													// Clears the step and running flags directly rather
													// than calling resetPreferences, so SYNC_TYPE keeps
													// its value.
													preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP, null);
													preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);

													preferencesHelper.set(PreferencesHelper.PreferenceKey.TRIGGER_SYNC, false);
													// Written only on this path, after all three phases
													// have finished without a stop request.
													preferencesHelper.set(PreferencesHelper.PreferenceKey.LATEST_SUCCESSFUL_SYNC_DATE, Instant.now());

													// A fresh object that shadows the captured one, so
													// the final message carries only running 0 and the
													// helper message.
													final SyncStatus syncStatus = new SyncStatus();
													syncStatus.setRunning(0);
													syncStatus.setHelperMessage("SyncHelper syncDone full");
													wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
												}
											}
									);
								}
							}
					);
				}


				// Ends the chain: no delete or upload phase follows a replication error.
				public void onReplicationError(
						final CouchbaseReplicator checkRemoteCouchbaseJobsService,
						final SyncError syncError
				) {

					log.error("onReplicationError: {}",  syncError.getI18nKeyTranslated());

					if (!syncError.getI18nKeyTranslated().isBlank()) {
						// Appended with a " - " separator unless the same text is already present,
						// so repeated identical errors are stored once. A blank translation is
						// recorded as "Unknown error".
						preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Error: " + syncError.getI18nKeyTranslated(), " - ");
					} else {
						preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Unknown error", " - ");
					}
					// Only SYNC_RUNNING is cleared here; SYNC_CURRENT_STEP keeps its value of 1.
					preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);

					final Identity identity = identityService.getIdentity();
					// The gateway session and replicator are discarded so that the next startSync
					// builds them anew.
					syncGatewaySessionHelper.deleteSession(identity);
					couchbaseReplicatorHelper.deinit();

					// Reuses the start message captured from startSync, which is still step 1 and
					// SYNCING_DOCUMENTS, now with running 0 and the error.
					syncStartStatus.setRunning(0);
					syncStartStatus.setSyncError(syncError);
					syncStartStatus.setHelperMessage("onReplicationError");
					wsMessaging.convertAndSend("/topic/sync-status-partial", syncStartStatus);
				}
			}, "SyncHelper " + fromWhere);

		} finally {
			// This runs on every exit, including the early returns and the busy branch, so
			// justStarted cannot stay true.
			justStarted = false;
		}
	}

	/**
	 * Identity is being invalidated: stop any running sync.
	 */
	@EventListener
	public void onIdentityInvalidating(final IdentityInvalidatingEvent ignored) {
		log.info("SyncHelper: identity is being invalidated, stopping sync");
		// The same stop path as a user stop. It marks aborted_by_user only if something was
		// running.
		shouldStopSync();
	}

	public void shouldStopSync() {
		// Only the replicator is stopped directly. Delete and upload phases end when their
		// callbacks see SYNC_SHOULD_STOP at the next boundary.
		log.info("syncHelper shouldStopSync");
		// Look at the real signals, not just the SYNC_RUNNING bookkeeping flag, which can have
		// diverged from reality; "any true" counts as running.

		final boolean syncRunning = BooleanUtils.toBoolean(preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class, false));
		// These signals are read before the replicator is destroyed and SYNC_RUNNING is cleared,
		// so anythingRunning reflects the state at the moment of the call.
		final boolean attachmentPreloadRunning = BooleanUtils.toBoolean(preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, Boolean.class, false));
		final boolean replicatorBusy = couchbaseReplicatorHelper.isAlreadySyncing();

		// Only these three signals count here; background jobs and in-flight remote jobs, which
		// startSync also checks, are not included.
		final boolean anythingRunning = syncRunning || attachmentPreloadRunning || replicatorBusy;

		try {
			// Exceptions are swallowed so that the stop flags and the status message are still
			// written.
			couchbaseReplicatorHelper.destroyReplicatorIfExists();
		} catch (Exception ex) {
			// ignored, stopping continues anyway
		}
		// This flag stays set until the next startSync calls
		// setDefaultPreferenceHelperSettingsBeforeStartSync.
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, true);
		preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);

		final SyncStatus syncStatus = new SyncStatus();
		syncStatus.setRunning(0);
		// only mark as aborted-by-user when stop actually interrupted a running sync
		if (anythingRunning) {
			// Overwrites SYNC_ERROR, replacing any errors accumulated with
			// appendIfNotAlreadyContains.
			preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Stopped");
			final SyncError syncError = new SyncError();
			syncError.setI18nKey(SyncError.I18nErrorKeys.aborted_by_user);
			syncStatus.setSyncError(syncError);
		}
		syncStatus.setHelperMessage("shouldStopSync");
		wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
	}

	public SyncHelper(final PeriodicReplicateService periodicReplicateService,
			final RemoteFileJobDispatcherService remoteFileJobDispatcherService,
			final PreferencesHelper preferencesHelper, final CouchbaseReplicatorHelper couchbaseReplicatorHelper,
			final SyncGatewaySessionHelper syncGatewaySessionHelper, final IdentityService identityService,
			final PreloadHelper preloadHelper,
			final AttachmentPreloadJobDispatcherService attachmentPreloadJobDispatcherService,
			final LocalCouchbaseJobsService localCouchbaseJobsService, final BackgroundJobService backgroundJobService) {
		this.periodicReplicateService = periodicReplicateService;
		this.remoteFileJobDispatcherService = remoteFileJobDispatcherService;
		this.preferencesHelper = preferencesHelper;
		this.couchbaseReplicatorHelper = couchbaseReplicatorHelper;
		this.syncGatewaySessionHelper = syncGatewaySessionHelper;
		this.identityService = identityService;
		this.preloadHelper = preloadHelper;
		this.attachmentPreloadJobDispatcherService = attachmentPreloadJobDispatcherService;
		this.localCouchbaseJobsService = localCouchbaseJobsService;
		this.backgroundJobService = backgroundJobService;
	}
}
