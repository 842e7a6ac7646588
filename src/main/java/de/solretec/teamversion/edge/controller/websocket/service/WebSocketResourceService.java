/*
 * Carries out sync commands arriving over WebSocket by updating stored preferences, driving
 * SyncHelper and discarding attachment preload jobs. Starting a sync records the CMU upload flag
 * and hands the origin to SyncHelper. Stopping flags the sync to stop and discards open preload
 * jobs when any were dispatched. Closing the sync dialog clears errors and stop flags and may
 * discard the jobs too.
 */
package de.solretec.teamversion.edge.controller.websocket.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.websocket.request.SyncSettings;
import de.solretec.teamversion.edge.service.job.AttachmentPreloadJobDispatcherService;
import de.solretec.teamversion.edge.service.job.RemoteFileJobDispatcherService;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WebSocketResourceService {

    private static final Logger log = LoggerFactory.getLogger(WebSocketResourceService.class);

    public void startSync(SyncSettings syncSettings) {
        // The flag is written before SyncHelper.startSync runs, so it is already stored when the
        // sync starts.
        this.preferencesHelper.set(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, syncSettings.isCmuUploadSync());
        this.syncHelper.startSync(syncSettings.getFromWhere());
    }

    public void closedSyncModal(SyncSettings syncSettings) {
        // Read before the unset calls below clear it; afterwards it would no longer show whether a
        // stop had been requested.
        Boolean syncShouldStop = this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false);

        this.syncHelper.resetError();
        this.syncHelper.resetPreferences();
        this.preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP);
        this.preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE);

        // Preload jobs are discarded only for non-CMU users whose sync had been asked to stop; the
        // null check guards the unboxing of the Boolean.
        if (!syncSettings.isCmuUser() && syncShouldStop != null && syncShouldStop) {
            this.remoteFileJobDispatcherService.discardAllOpenAttachmentPreloadJobs(true);
        }
    }

    public void stopSync() {
        log.info("Websocket stopping sync");

        this.syncHelper.shouldStopSync();

        // Discarding is skipped when the preload dispatcher reports no dispatched jobs.
        if (this.attachmentPreloadJobDispatcherService.getDispatchedJobsCount() > 0) {
            this.remoteFileJobDispatcherService.discardAllOpenAttachmentPreloadJobs(true);
        }
    }

    public void setBlockedInspectionIdToPreferenceHelper(String inspectionId) {
        // Adds the inspection ID to a single preference string, using " - " as the separator.
        this.preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS, inspectionId, " - ");
    }

    protected final SyncHelper syncHelper;
    protected final PreferencesHelper preferencesHelper;
    protected final AttachmentPreloadJobDispatcherService attachmentPreloadJobDispatcherService;
    protected final RemoteFileJobDispatcherService remoteFileJobDispatcherService;

    public WebSocketResourceService(
        final SyncHelper syncHelper,
        final PreferencesHelper preferencesHelper,
        final AttachmentPreloadJobDispatcherService attachmentPreloadJobDispatcherService,
        final RemoteFileJobDispatcherService remoteFileJobDispatcherService
    ) {
        this.syncHelper = syncHelper;
        this.preferencesHelper = preferencesHelper;
        this.attachmentPreloadJobDispatcherService = attachmentPreloadJobDispatcherService;
        this.remoteFileJobDispatcherService = remoteFileJobDispatcherService;
    }
}
