/*
 * Runs two independent scheduled jobs that share state through PreferencesHelper. runPeriodic
 * polls the TRIGGER_SYNC preference, and when shouldStartSync accepts the current flags and
 * identity, run clears that flag and hands off to SyncHelper; runAsync takes the same path on an
 * async executor. checkIfUserShouldBeRemindedToSync compares the last successful sync and the last
 * reminder against configured thresholds. When a reminder is due, it stores the reminder time and
 * pushes a partial SyncStatus to the /topic/sync-status-partial WebSocket topic.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Periodically checks if sync needs to be triggered and reminds the user to sync.
 */
@Service
public class TriggerSyncService {

    private static final Logger log = LoggerFactory.getLogger(TriggerSyncService.class);

    protected final PreferencesHelper preferencesHelper;

    protected final SyncHelper syncHelper;

    protected final IdentityService identityService;

    /**
     * Minimum gap in minutes between two reminders. It is kept as text and parsed on each check
     * that gets past the guards, so a non-numeric value fails there with NumberFormatException.
     */
    @Value("${app.sync.sync_reminder.minutes_till_repeated_sync_reminder}")
    protected String minutesTillNewSyncDemand;

    /**
     * Hours a successful sync may age before the user is reminded; parsed the same way as the
     * minutes value.
     */
    @Value("${app.sync.sync_reminder.hours_till_sync_notification}")
    protected String hoursTillSyncNotification;

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    @MDCAware
    @Scheduled(fixedDelayString = "${app.sync.trigger_sync.interval_ms}")
    public void runPeriodic() {
        if (!shouldStartSync()) {
            return;
        }
        run();
    }

    /**
     * The first check waits 120000 ms (two minutes) after startup, then repeats the configured
     * delay after each run finishes.
     */
    @Scheduled(fixedDelayString = "${app.sync.sync_reminder.check_if_reminding_needed_interval_ms}", initialDelay = 120000)
    public void checkIfUserShouldBeRemindedToSync() {
        // No reminder while a sync runs; an absent SYNC_RUNNING entry counts as false.
        if (BooleanUtils.toBoolean(preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class, false))) {
            return;
        }

        final Identity identity = identityService.getIdentity();
        if (identity == null) {
            return;
        }

        if (identity.getUser() != null && identity.getUser().isCmuUser()) {
            return;
        }

        // A sync is already requested and runPeriodic will start it, so no reminder is sent.
        if (BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.TRIGGER_SYNC, Boolean.class))) {
            return;
        }

        final SyncStatus syncStatus = new SyncStatus();

        final Instant lastCompleteSync = preferencesHelper.get(PreferencesHelper.PreferenceKey.LATEST_SUCCESSFUL_SYNC_DATE, Instant.class);
        final Instant lastSyncReminder = preferencesHelper.get(PreferencesHelper.PreferenceKey.LAST_USER_REMINDER_TO_SYNC_DATE, Instant.class);
        // With neither a successful sync nor any earlier reminder, the user is reminded at once
        // without a day count, and the time is stored so the next reminder waits out the minutes
        // interval.
        if (lastCompleteSync == null && lastSyncReminder == null) {
            preferencesHelper.set(PreferencesHelper.PreferenceKey.LAST_USER_REMINDER_TO_SYNC_DATE, Instant.now());
            syncStatus.setRemindUserToSync(true);
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            return;
        }

        final Instant instantNow = Instant.now();

        final int minutesTillNewSyncDemandValue = Integer.parseInt(minutesTillNewSyncDemand);
        final int hoursTillSyncNotificationValue = Integer.parseInt(hoursTillSyncNotification);

        // First Sync is not completed yet
        // User did get a reminder earlier
        if (lastCompleteSync == null) {
            // The time must be strictly later than the reminder plus the interval: a reminder at
            // 10:00 with 30 minutes configured fires again on the first check after 10:30.
            if (instantNow.compareTo(lastSyncReminder.plus(minutesTillNewSyncDemandValue, ChronoUnit.MINUTES)) > 0) {
                preferencesHelper.set(PreferencesHelper.PreferenceKey.LAST_USER_REMINDER_TO_SYNC_DATE, Instant.now());
                syncStatus.setRemindUserToSync(true);
                wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            }
            return;
        }

        // At least one Sync was completed successfully,
        // but still no reminder was issued to the user
        if (lastSyncReminder == null) {
            // First reminder after a sync: with 24 hours configured and the last sync on Monday at
            // 09:00, the first check after Tuesday 09:00 reminds.
            if (instantNow.compareTo(lastCompleteSync.plus(hoursTillSyncNotificationValue, ChronoUnit.HOURS)) > 0) {

                preferencesHelper.set(PreferencesHelper.PreferenceKey.LAST_USER_REMINDER_TO_SYNC_DATE, Instant.now());
                syncStatus.setRemindUserToSync(true);
                // Counts whole days, truncated, so 47 hours since the sync gives 1.
                syncStatus.setDaysSinceLastSync((int) ChronoUnit.DAYS.between(lastCompleteSync, instantNow));

                wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            }
            return;
        }

        // A Complete sync has been executed successfully and a reminder has been issued
        if (instantNow.compareTo(lastCompleteSync.plus(hoursTillSyncNotificationValue, ChronoUnit.HOURS)) > 0 &&
                instantNow.compareTo(lastSyncReminder.plus(minutesTillNewSyncDemandValue, ChronoUnit.MINUTES)) > 0) {

            // Both thresholds have passed, so while no new sync succeeds, reminders repeat at most
            // once per minutes interval.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.LAST_USER_REMINDER_TO_SYNC_DATE, Instant.now());
            syncStatus.setRemindUserToSync(true);
            syncStatus.setDaysSinceLastSync((int) ChronoUnit.DAYS.between(lastCompleteSync, instantNow));

            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
        }
    }

    /**
     * Does the same as run, but Spring's async executor runs it, so the caller returns before the
     * sync starts.
     */
    @MDCAware
    @Async
    public void runAsync() {
        run();
    }

    public void run() {
        // Clearing the flag first makes shouldStartSync return false on later polls, so one
        // request starts one sync.
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.TRIGGER_SYNC);
        try {
            // Short pause before starting. An interrupt only restores the thread's interrupt
            // status, and the sync still starts.
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        syncHelper.startSync("TriggerSync");
    }

    /**
     * Returns true only when all of these hold: TRIGGER_SYNC is set, the team sample data import
     * has completed, no sync is running and an identity exists. The user must also not be a CMU
     * user whose INITIAL_SYNC_FOR_CURRENT_USER is false or absent. Any missing boolean preference
     * counts as false.
     */
    protected boolean shouldStartSync() {
        final boolean triggerSync = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.TRIGGER_SYNC, Boolean.class));

        if (!triggerSync) {
            return false;
        }

        final boolean teamSampleDataImportCompleted = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED, Boolean.class));
        final boolean syncAlreadyRunning = BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class));

        final Identity userIdentity = identityService.getIdentity();
        // True for a CMU user without a true INITIAL_SYNC_FOR_CURRENT_USER, which blocks the sync;
        // CMU users are synced only while that preference is true.
        final boolean isCmuAndHasAlreadySynced = userIdentity != null && userIdentity.getUser() != null
            && userIdentity.getUser().isCmuUser()
            && !BooleanUtils.toBoolean(preferencesHelper.get(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class));

        return !syncAlreadyRunning
            && teamSampleDataImportCompleted
            && userIdentity != null
            && !isCmuAndHasAlreadySynced
        ;
    }

    /**
     * The three collaborators are injected through the constructor; Spring field-injects the
     * WebSocket template.
     */
    public TriggerSyncService(final PreferencesHelper preferencesHelper, final SyncHelper syncHelper, final IdentityService identityService) {
        this.preferencesHelper = preferencesHelper;
        this.syncHelper = syncHelper;
        this.identityService = identityService;
    }

}
