package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.service.couchbase.replicator.CouchbaseReplicatorHelper;
import de.solretec.teamversion.edge.service.job.AttachmentPreloadJobDispatcherService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class AppSwitchReadinessService {

    private static final Logger log = LoggerFactory.getLogger(AppSwitchReadinessService.class);

    private static final String WS_TOPIC = "/topic/app-switch-status";
    /**
     * 250 ms divides both 2000 and MAX_WAIT_MS evenly, which the progress check below depends on.
     */
    private static final int POLL_INTERVAL_MS = 250;
    /** Upper bound for waiting on active operations to go idle. */
    private static final int MAX_WAIT_MS = 30_000;

    /**
     * READY is also returned on a forced timeout, so it does not prove the system went idle.
     */
    public enum Result { READY, TIMEOUT }

    private final PreferencesHelper preferencesHelper;
    private final CouchbaseReplicatorHelper couchbaseReplicatorHelper;
    private final BackgroundJobService backgroundJobService;
    private final SyncHelper syncHelper;
    private final RunOnceService runOnceService;
    private final SimpMessagingTemplate wsMessaging;

    /**
     * The field is injected lazily instead of through the constructor; the proxy resolves the
     * dispatcher on first use.
     */
    @Lazy
    @Autowired
    private AttachmentPreloadJobDispatcherService attachmentPreloadDispatcher;

    /**
     * Returns {@code true} when no blocking operations (sync, background jobs,
     * attachment preload, replicator, or startup tasks) are currently active.
     * This is a non-blocking read-only check.
     */
    public boolean isReadyForSwitch() {
        // All five checks run up front, so the debug line can report every busy source, not just
        // the first.
        boolean syncRunning = isSyncRunning();
        boolean replicatorBusy = isReplicatorBusy();
        boolean jobsActive = isBackgroundJobActive();
        boolean preloadRunning = isAttachmentPreloadRunning();
        boolean runOnceActive = isRunOnceServiceActive();

        // The system counts as ready only when all five sources are idle at once.
        boolean ready = !syncRunning && !replicatorBusy && !jobsActive && !preloadRunning && !runOnceActive;
        if (!ready) {
            log.debug("isReadyForSwitch=false — sync={}, replicator={}, jobs={}, preload={}, runOnce={}",
                    syncRunning, replicatorBusy, jobsActive, preloadRunning, runOnceActive);
        }
        return ready;
    }

    /**
     * Blocks until the system is idle (sync stopped, background jobs stopped, etc.)
     * or the bounded wait elapses.
     * <p>
     * Returns {@link Result#READY} if the system went idle in time, or
     * {@link Result#TIMEOUT} if it did not.
     */
    public Result prepareForSwitch() {
        // Without forcing, a stuck operation makes the caller get TIMEOUT.
        return prepareForSwitch(false);
    }

    /**
     * Like {@link #prepareForSwitch()} but when {@code forceAfterTimeout} is true a
     * timeout does not abort the caller: instead the stuck operations are
     * force-stopped best-effort and {@link Result#READY} is returned.
     * <p>
     * The timeout path sends a TIMEOUT websocket status.
     */
    public Result prepareForSwitch(boolean forceAfterTimeout) {
        // Quick log of current status
        log.info("prepareForSwitch: checking readiness — sync={}, replicator={}, jobs={}, preload={}, runOnce={}",
                isSyncRunning(), isReplicatorBusy(), isBackgroundJobActive(),
                isAttachmentPreloadRunning(), isRunOnceServiceActive());

        // If system is already idle, return early
        if (isReadyForSwitch()) {
            log.info("prepareForSwitch: system is already idle");
            sendStatus("READY", "System is ready for switch");
            return Result.READY;
        }

        log.info("prepareForSwitch: system is not idle, stopping operations...");
        sendStatus("PREPARING", "Preparing to switch — stopping active operations");

        // When forcing, pause attachment preload dispatch so only the in-flight batch drains.
        if (forceAfterTimeout && isAttachmentPreloadRunning()) {
            log.info("prepareForSwitch: pausing preload dispatch (DISCARDING_ALL_PRELOAD_JOBS=true) so only the in-flight batch drains");
            preferencesHelper.set(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, true);
        }

        // Stop sync if running or the replicator is busy
        if (isSyncRunning() || isReplicatorBusy()) {
            log.info("prepareForSwitch: stopping sync and replicator");
            sendStatus("STOPPING_SYNC", "Stopping sync operations");
            try {
                // Errors are logged and swallowed, so the later stop steps and the wait still run.
                syncHelper.shouldStopSync();
            } catch (Exception e) {
                log.warn("prepareForSwitch: error stopping sync: {}", e.getMessage());
            }
        }

        // Stop background jobs
        if (isBackgroundJobActive()) {
            log.info("prepareForSwitch: stopping background jobs");
            sendStatus("STOPPING_JOBS", "Stopping background jobs");
            try {
                backgroundJobService.stopAllJobs();
            } catch (Exception e) {
                log.warn("prepareForSwitch: error stopping background jobs: {}", e.getMessage());
            }
        }

        // Request RunOnceService to stop
        if (isRunOnceServiceActive()) {
            log.info("prepareForSwitch: requesting RunOnceService to stop");
            sendStatus("STOPPING_TASKS", "Stopping startup tasks (sample data import, preload)");
            // This is only a request; the loop below waits until isRunning() turns false.
            runOnceService.requestStop();
        }

        // Bounded wait for everything to go idle, reporting progress every 2 seconds.
        long waited = 0;
        // waited counts sleep time only, not the time spent in checks, so the real elapsed time
        // can exceed 30 s. At most 120 polls run (30000 / 250).
        while (!isReadyForSwitch() && waited < MAX_WAIT_MS) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restore the interrupt flag for the caller. The final readiness check below still
                // runs with waited below the limit.
                Thread.currentThread().interrupt();
                log.warn("prepareForSwitch: interrupted while waiting");
                break;
            }
            waited += POLL_INTERVAL_MS;

            // Fires at 2000, 4000, … ms, every eighth poll. This only works while POLL_INTERVAL_MS
            // divides 2000. Integer division reports 2s, 4s, and so on.
            if (waited % 2000 == 0) {
                log.info("prepareForSwitch: still waiting ({}ms elapsed) — sync={}, replicator={}, jobs={}, preload={}, runOnce={}",
                        waited, isSyncRunning(), isReplicatorBusy(), isBackgroundJobActive(),
                        isAttachmentPreloadRunning(), isRunOnceServiceActive());
                sendStatus("PREPARING", "Waiting for operations to finish (" + (waited / 1000) + "s)");
            }
        }

        // One last check after the loop, so operations that went idle on the final poll still
        // yield READY.
        if (isReadyForSwitch()) {
            log.info("prepareForSwitch: system is now idle after {}ms", waited);
            sendStatus("READY", "System is ready for switch");
            return Result.READY;
        }

        log.warn("prepareForSwitch: timed out after {}ms — sync={}, replicator={}, jobs={}, preload={}, runOnce={}",
                waited, isSyncRunning(), isReplicatorBusy(), isBackgroundJobActive(),
                isAttachmentPreloadRunning(), isRunOnceServiceActive());

        if (forceAfterTimeout) {
            log.warn("prepareForSwitch: proceeding despite timeout — force-stopping stuck operations");
            // READY is returned even if forceStopRemaining leaves operations active; that case is
            // only logged.
            forceStopRemaining();
            sendStatus("READY", "Proceeding after force-stopping stuck operations");
            return Result.READY;
        }

        sendStatus("TIMEOUT", "Timed out waiting for operations to complete — switch refused");
        return Result.TIMEOUT;
    }

    /**
     * Best-effort force-stop used only when the graceful wait times out.
     * <p>
     * Stops background jobs, force-stops the RunOnceService and stops sync/replicator;
     * an error is logged if operations are still active afterwards.
     */
    private void forceStopRemaining() {
        // Each step has its own try, so a failure in one does not skip the others.
        try {
            if (isBackgroundJobActive()) {
                backgroundJobService.stopAllJobs();
            }
        } catch (Exception e) {
            log.warn("forceStopRemaining: error stopping background jobs: {}", e.getMessage());
        }
        try {
            // Runs unconditionally, unlike the background-job stop above.
            runOnceService.forceStop();
        } catch (Exception e) {
            log.warn("forceStopRemaining: error force-stopping RunOnceService: {}", e.getMessage());
        }
        try {
            syncHelper.shouldStopSync();
        } catch (Exception e) {
            log.warn("forceStopRemaining: error stopping sync/replicator: {}", e.getMessage());
        }
        // This check only logs and does not change the caller's result.
        if (isBackgroundJobActive() || isRunOnceServiceActive() || isReplicatorBusy()) {
            log.error("forceStopRemaining: operations still active after force-stop (jobs={}, runOnce={}, replicator={}) — proceeding per force contract; a stuck native call may write to the previous appType DB",
                    isBackgroundJobActive(), isRunOnceServiceActive(), isReplicatorBusy());
        }
    }

    private boolean isSyncRunning() {
        try {
            return BooleanUtils.toBoolean(
                    preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class, false));
        } catch (Exception e) {
            log.warn("isSyncRunning: could not read SYNC_RUNNING, assuming busy: {}", e.getMessage());
            // An unreadable preference counts as busy, so it holds off the switch until the
            // timeout.
            return true;
        }
    }

    private boolean isReplicatorBusy() {
        return couchbaseReplicatorHelper.isAlreadySyncing();
    }

    private boolean isBackgroundJobActive() {
        return backgroundJobService.hasActiveJobs();
    }

    /**
     * True while attachment preload is running, as signalled by either:
     * <ul>
     *   <li>The preference {@code ATTACHMENT_PRELOAD_RUNNING} (assumed true if it
     *       cannot be read).</li>
     *   <li>The dispatcher's pending-task counter being above zero.</li>
     * </ul>
     */
    private boolean isAttachmentPreloadRunning() {
        boolean preferenceRunning;
        try {
            preferenceRunning = BooleanUtils.toBoolean(
                    preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, Boolean.class, false));
        } catch (Exception e) {
            log.warn("isAttachmentPreloadRunning: could not read ATTACHMENT_PRELOAD_RUNNING, assuming busy: {}", e.getMessage());
            preferenceRunning = true;
        }
        // Either signal counts as running. The preference can be false while dispatched tasks are
        // still pending.
        return preferenceRunning || attachmentPreloadDispatcher.getPendingTasksCount() > 0;
    }

    private boolean isRunOnceServiceActive() {
        return runOnceService.isRunning();
    }

    private void sendStatus(String status, String message) {
        log.info("app-switch-status: {} — {}", status, message);
        // Map.of throws NullPointerException on a null status or message.
        wsMessaging.convertAndSend(WS_TOPIC, Map.of("status", status, "message", message));
    }

    /**
     * Constructor injection for the final fields; only the preload dispatcher is injected
     * separately.
     */
    public AppSwitchReadinessService(
            final PreferencesHelper preferencesHelper,
            final CouchbaseReplicatorHelper couchbaseReplicatorHelper,
            final BackgroundJobService backgroundJobService,
            final SyncHelper syncHelper,
            final RunOnceService runOnceService,
            final SimpMessagingTemplate wsMessaging) {
        this.preferencesHelper = preferencesHelper;
        this.couchbaseReplicatorHelper = couchbaseReplicatorHelper;
        this.backgroundJobService = backgroundJobService;
        this.syncHelper = syncHelper;
        this.runOnceService = runOnceService;
        this.wsMessaging = wsMessaging;
    }
}
