/*
 * Runs startup and runtime housekeeping for the edge application as a Spring component. When its
 * own context signals ready, it reports the appType migration outcome, restores the saved appType
 * unless a migration decision is pending, resets sync and preload flags in the preferences store,
 * starts the run-once work and, in development, restarts the Electron shell. The
 * migrationOutcomeReported flag is shared by the ready handler and a scheduled retry, so the
 * outcome is sent at most once after it succeeds. Connectivity changes are pushed to WebSocket
 * subscribers, and any status other than ONLINE also stops the running sync and publishes an
 * aborted sync status.
 */
package de.solretec.teamversion.edge;

import de.solretec.teamversion.edge.common.EnvironmentUtil;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.config.AppTypeDataSourceService;
import de.solretec.teamversion.edge.config.AppTypeMigrationResult;
import de.solretec.teamversion.edge.config.DataSourceConfig;
import de.solretec.teamversion.edge.config.MigrationDecisionState;
import de.solretec.teamversion.edge.controller.websocket.response.ConnectivityStatus;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.event.ConnectivityChangedEvent;
import de.solretec.teamversion.edge.service.LogTransportService;
import de.solretec.teamversion.edge.service.RunOnceService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@MDCAware
public class AppLifecycleListener {

    private static final Logger log = LoggerFactory.getLogger(AppLifecycleListener.class);

    /**
     * Compared with the ready event's context so that a ready event from another context in the
     * hierarchy does not run the startup sequence a second time.
     */
    protected final ApplicationContext applicationContext;
    protected final PreferencesHelper preferencesHelper;
    protected final RunOnceService runOnceService;
    protected final EnvironmentUtil environmentUtil;
    protected final AppTypeDataSourceService appTypeDataSourceService;
    protected final LogTransportService logTransportService;
    /**
     * Becomes true once the outcome has been forwarded or needs no report. It is volatile so the
     * scheduler thread sees the write, while the synchronized reporter keeps the check and the set
     * together.
     */
    protected volatile boolean migrationOutcomeReported = false;

    /**
     * Formats the startup timestamp in a fixed zone, independent of the default zone that init
     * sets.
     */
    protected DateTimeFormatter formatter = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Europe/Berlin"));

    @Value("${app.timezone}")
    protected String timezone;

    @Value("${app.edge.path}")
    protected String edgePath;

    @Value("${app.electron.path}")
    protected String electronPath;

    /**
     * Kept as text and read with Boolean.parseBoolean, so any value other than "true" (in any
     * case) turns the automatic restart off.
     */
    @Value("${app.electron.should_restart_automatically_on_edge_rebuild}")
    protected String electronShouldRestartAutomaticallyOnEdgeRebuild;

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    @PostConstruct
    public void init() {
        // Sets the JVM default zone from app.timezone after injection, so later code that uses the
        // default zone follows the setting; TimeZone.getTimeZone falls back to GMT for an unknown
        // ID.
        TimeZone.setDefault(TimeZone.getTimeZone(this.timezone));
    }

    @EventListener
    public void onApplicationReady(final ApplicationReadyEvent event) {
        // Only the context this bean was created in runs the startup steps below.
        if (!event.getApplicationContext().equals(this.applicationContext)) {
            return;
        }

        // Report the migration outcome once; later attempts are retried by the scheduler
        reportMigrationOutcome();

        // While a decision is pending, restoreAppType is skipped entirely; the remaining startup
        // steps still run.
        if (MigrationDecisionState.isPending()) {
            log.warn("Startup: appType migration decision pending \u2014 skipping appType restore, waiting for user decision via /manage/migration-decision");
        } else {
            // Null when no appType was stored, and that null is passed to restoreAppType
            // unchanged.
            String savedAppType = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_TYPE, String.class, null);
            log.info("Startup: savedAppType from current DB = '{}', will detect/restore appType", savedAppType);

            appTypeDataSourceService.restoreAppType(savedAppType);
        }

        // The flags below are cleared on every start so that states persisted by an earlier run do
        // not carry over into this one.
        var latestStartupDate = Instant.now();
        preferencesHelper.set(PreferencesHelper.PreferenceKey.LATEST_STARTUP_DATE, latestStartupDate);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, false);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, false);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
        log.info("App startup date: {}", formatter.format(latestStartupDate));
        // Starts after the preference reset, so the run-once work sees the cleared flags.
        this.runOnceService.runAsync();
        // Called last because in development it blocks until the launched script's output streams
        // close.
        this.restartElectron();
    }

    /**
     * Reads the result that DataSourceConfig holds statically. A null result or a NOT_NEEDED
     * status counts as reported without sending anything. Otherwise the flag is set only when
     * forwardSingleMessage returns true, so a false return or an exception leaves it unset for the
     * next scheduled try. It is synchronized so the ready handler and the scheduler cannot forward
     * the outcome twice.
     */
    protected synchronized void reportMigrationOutcome() {
        if (migrationOutcomeReported) {
            return;
        }
        try {
            AppTypeMigrationResult result = DataSourceConfig.getMigrationResult();
            if (result == null || result.getStatus() == AppTypeMigrationResult.Status.NOT_NEEDED) {
                migrationOutcomeReported = true;
                return;
            }
            if (logTransportService.forwardSingleMessage(result.toGraylogMessage())) {
                migrationOutcomeReported = true;
                log.info("Reported appType migration outcome to Graylog: {} (appType={})", result.getStatus(), result.getAppType());
            }
        } catch (Exception e) {
            log.warn("Failed to report appType migration outcome to Graylog: {}", e.getMessage());
        }
    }

    /**
     * Runs with a fixed delay of app.log.transport.interval_ms measured after each run ends; once
     * the flag is set, each call returns at once.
     */
    @Scheduled(fixedDelayString = "${app.log.transport.interval_ms}")
    public void retryMigrationOutcomeReport() {
        reportMigrationOutcome();
    }

    /**
     * Acts only in the development profile and only when the restart property is true. It kills
     * running Electron processes and then starts the platform's start script with electronPath as
     * its argument. edgePath is joined to the script name directly, so "/opt/edge/" gives "bash
     * /opt/edge/runstart.sh <electronPath>" and needs the trailing separator.
     */
    public void restartElectron() {
        if (!environmentUtil.isDevelopment()) {
            return;
        }

        if (!Boolean.parseBoolean(this.electronShouldRestartAutomaticallyOnEdgeRebuild)) {
            return;
        }

        try {
            // Any os.name that starts with "windows" selects taskkill and the batch script; every
            // other system uses pkill and bash.
            boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
            Process proc = null;
            if (isWindows) { // Windows
                Runtime.getRuntime().exec("taskkill /F /IM electron.exe");
                proc = Runtime.getRuntime().exec(this.edgePath + "runstart.bat " + this.electronPath);
            } else { // macOS | Linux
                Runtime.getRuntime().exec("pkill -9 Electron");
                proc = Runtime.getRuntime().exec("bash " + this.edgePath + "runstart.sh " + this.electronPath);
            }

            assert proc != null;

            BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

            BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

            String s = null;
            // Standard output is read to its end before standard error, and each line is echoed to
            // the console with a prefix.
            while ((s = stdInput.readLine()) != null) {
                System.out.println("ELECTRON: " + s);
            }
            while ((s = stdError.readLine()) != null) {
                System.out.println("ELECTRON ERROR: " + s);
            }

        } catch (Exception e) {
            // A failure is only printed and logged, so startup continues.
            e.printStackTrace();
            log.error(e.toString());
        }
    }

    /**
     * Runs on the async executor, so the thread that publishes the event does not wait for the
     * WebSocket sends or the preference writes.
     */
    @Async
    @EventListener
    public void onConnectivityChanged(final ConnectivityChangedEvent event) {
        log.info("Connectivity changed to: {}", event.getStatus().name());
        ConnectivityStatus connectivityStatus = new ConnectivityStatus();
        connectivityStatus.setStatus(event.getStatus().name());
        // Every change is broadcast, ONLINE included; only other statuses lead to the sync abort
        // below.
        wsMessaging.convertAndSend("/topic/connectivity", connectivityStatus);
        if (event.getStatus() != ConnectivityMonitor.Status.ONLINE) {
            log.info("status is not online, setting sync running to false");

            // Passes the status name and " - " as separator to the helper's append-if-missing call
            // on the sync error text.
            preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, event.getStatus().name(), " - ");
            preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_RUNNING, false);
            // Both stop flags are set to true here, and nothing in this class clears them.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, true);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE, true);

            SyncStatus syncStatus = new SyncStatus();
            syncStatus.setState(SyncStatus.SyncStatusState.SYNC_ABORTED);
            // The partial status reports zero running items with state SYNC_ABORTED and carries
            // the no_network_connection i18n key for the client.
            syncStatus.setRunning(0);
            syncStatus.setHelperMessage("Connectivity changed to: " + event.getStatus().name());
            SyncError syncError = new SyncError();
            syncError.setI18nKey(SyncError.I18nErrorKeys.no_network_connection);
            syncStatus.setSyncError(syncError);
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
        }
    }

    public AppLifecycleListener(final ApplicationContext applicationContext, final PreferencesHelper preferencesHelper, final RunOnceService runOnceService,
            final EnvironmentUtil environmentUtil, final AppTypeDataSourceService appTypeDataSourceService,
            final LogTransportService logTransportService) {
        this.applicationContext = applicationContext;
        this.preferencesHelper = preferencesHelper;
        this.runOnceService = runOnceService;
        this.environmentUtil = environmentUtil;
        this.appTypeDataSourceService = appTypeDataSourceService;
        this.logTransportService = logTransportService;
    }
}
