/*
 * Performs one-time maintenance and setup for the logged-in identity. run() first resets sync
 * error state and preferences and discards open attachment preload jobs, and stops there if nobody
 * is logged in. A user with the "cmu" app type gets a check that system templates and assessment
 * lists exist, and bundled sample data is imported from the classpath when they do not; every
 * other user gets sample data files preloaded instead. After that, run() repairs documents with
 * broken channels, schedules a metadata catch-up, handles a replication-interruption marker and
 * initialises metadata tables, with most steps guarded by boolean preferences so they happen once
 * across restarts. Three atomic fields share run and stop state between the thread inside run()
 * and callers of requestStop() or forceStop(), and the long loops poll the stop flag between
 * documents.
 */
package de.solretec.teamversion.edge.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.XmlCmuImportHelper;
import de.solretec.teamversion.edge.common.XmlImportHelper;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.config.AppTypeContextHolder;
import de.solretec.teamversion.edge.config.DataSourceConfig;
import de.solretec.teamversion.edge.controller.rest.request.AssessmentListImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.InspectionListTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.TextTemplateImportRequest;
import de.solretec.teamversion.edge.controller.rest.request.XmlInspectionParseRequest;
import de.solretec.teamversion.edge.controller.rest.request.type.ImportConflictStrategy;
import de.solretec.teamversion.edge.controller.rest.service.AssessmentListResourceService;
import de.solretec.teamversion.edge.controller.rest.service.InspectionListTemplateResourceService;
import de.solretec.teamversion.edge.controller.rest.service.TextTemplateResourceService;
import de.solretec.teamversion.edge.controller.rest.service.helper.AssessmentListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionListTemplateServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.xml.XmlTextTemplate;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;
import de.solretec.teamversion.edge.service.job.RemoteFileJobDispatcherService;
import de.solretec.teamversion.edge.service.preload.PreloadHelper;
import de.solretec.teamversion.edge.service.sync.ReplicationInterruptionMarker;
import de.solretec.teamversion.edge.service.sync.SyncHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * The {@link RunOnceService} has the method run() which performs one-time
 * maintenance and setup tasks for the logged in user.
 */
@Service
public class RunOnceService {

    private static final Logger log = LoggerFactory.getLogger(RunOnceService.class);

    /**
     * True only while some thread is inside run(): it is set on entry and cleared in the finally
     * block. requestStop() reads it so that a stop request made while idle is ignored.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Cooperative stop flag that run() and the repair and import steps poll between units of work.
     * It is cleared both on entry to run() and in its finally block, so a stale request never
     * aborts a later run.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * The thread currently executing run(), or null when no run is active; forceStop() reads it to
     * deliver an interrupt.
     */
    private final AtomicReference<Thread> workerThread = new AtomicReference<>();

    /**
     * Reads the atomic flag, so any thread can call this to see whether a run is currently in
     * progress.
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Only sets the flag while a run is active, because run() clears the flag on entry and an
     * earlier request would have no effect anyway.
     */
    public void requestStop() {
        if (running.get()) {
            log.info("RunOnceService: stop requested");
            stopRequested.set(true);
        }
    }

    /**
     * Sets the same {@link #stopRequested} flag as {@link #requestStop()} and
     * additionally interrupts the worker thread, so that a blocking call
     * currently in flight can be torn down.
     */
    public void forceStop() {
        // Unlike requestStop(), the flag is set even when idle; the next run() clears it on entry,
        // so this has no lasting effect when no run is active.
        stopRequested.set(true);
        Thread t = workerThread.get();
        // Null when no run is in progress, in which case only the flag is set and nothing is
        // interrupted.
        if (t != null) {
            log.warn("RunOnceService: force-stop requested — interrupting worker thread {}", t.getName());
            t.interrupt();
        }
    }

    /**
     * Collaborators injected through the constructor and never reassigned; run() and its private
     * steps read them.
     */
    protected final IdentityService identityService;
    protected final PreferencesHelper preferencesHelper;
    protected final UserRepository userRepository;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper;
    protected final AssessmentListServiceHelper assessmentListServiceHelper;
    protected final PreloadHelper preloadHelper;
    protected final RemoteFileJobDispatcherService remoteFileJobDispatcherService;
    protected final SyncHelper syncHelper;
    protected final InspectionServiceHelper inspectionServiceHelper;
    protected final BackgroundJobService backgroundJobService;
    protected final XmlCmuImportHelper xmlCmuImportHelper;
    protected final XmlImportHelper xmlImportHelper;
    protected final InspectionListTemplateResourceService inspectionListTemplateResourceService;
    protected final AssessmentListResourceService assessmentListResourceService;
    protected final TextTemplateResourceService textTemplateResourceService;
    protected final ResourceLoader resourceLoader;
    protected final SimpMessagingTemplate wsMessaging;
    protected final CouchbaseDbService couchbaseDbService;
    protected final ReplicationInterruptionMarker replicationInterruptionMarker;

    @MDCAware
    @Async
    public void runAsync() {
        this.run();
    }

    /**
     * Executes the steps in a fixed order, so later steps see the preferences written by earlier
     * ones; for example the cmu presence check may reset INITIAL_REPLICATION_COMPLETED, which then
     * makes checkForBrokenChannels defer in the same run.
     */
    public void run() {

        log.info("running runOnce Service");

        // Track the worker thread so forceStop() can interrupt it
        running.set(true);
        // Clear any earlier stop request before work begins, so a flag left by forceStop() while
        // idle does not abort this run.
        stopRequested.set(false);
        // Register this thread so that forceStop() can interrupt a blocking call made by any of
        // the steps below.
        workerThread.set(Thread.currentThread());
        // The try/finally resets the state fields on every exit path, including the early return
        // when no user is logged in and any exception thrown by a step.
        try {

        // reset the lastSyncError
        syncHelper.resetError();

        // reset preferences to their initial values where needed
        syncHelper.resetPreferences();

        // This runs before the identity check, so preload jobs are discarded even when nobody is
        // logged in, together with the two resets above.
        remoteFileJobDispatcherService.discardAllOpenAttachmentPreloadJobs(false);

        // do not run, if no user is logged in
        if (identityService.getIdentity() == null || stopRequested.get()) {
            // no user logged in, run once service finished
            return;
        }

        // is user cmu user
        final String currentAppType = AppTypeContextHolder.getAppType();
        // Both the context app type and the user flag must say cmu. The literal is on the left of
        // equals, so a null app type yields false and the else branch runs.
        if ("cmu".equals(currentAppType) && identityService.getIdentity().getUser().isCmuUser()) {
            // The check returns false only when the system template count or the assessment list
            // count is null or zero. In that case it has already reset the import preferences, so
            // the local import below will run; when both counts are positive the import and
            // date-label steps are skipped.
            boolean localSampleDataImported = cmu_ensureThatSystemTemplatesAndAssessmentListsArePresent(identityService.getIdentity());
            if (! localSampleDataImported) {
                // Logs a diagnostic immediately before the import and never throws.
                logIfSiblingDataExists();
                // Imports first so that the templates it creates are included when date label
                // values are added in the next step.
                cmu_importLocalSampleData(identityService.getIdentity());
                cmu_addDateLabelValuesToAllInspectionListTemplates(identityService.getIdentity());
            }
        } else {
            // preload sample data files
            checkForSampleDataFilesPreloaded(identityService.getIdentity());
        }

        // repair any documents whose channels lack a team_leaders_ entry
        checkForBrokenChannels(identityService.getIdentity());

        // schedule a one-time recalculation of inspection item metadata
        scheduleOneTimeInspectionItemMetadataCatchUp(identityService.getIdentity());

        // handle a marker left behind by an interrupted previous run
        replicationInterruptionMarker.handleMarkerFromPreviousRun(identityService.getIdentity());

        // Runs last, after the repairs and the marker handling, for every logged-in user type.
        backgroundJobService.initMetadataTables(identityService.getIdentity());

        } finally {
            // Clearing the thread reference before the flags means forceStop() cannot target this
            // thread once its run has ended; Thread.interrupted() then clears any interrupt flag
            // that arrived during the run.
            workerThread.set(null);
            running.set(false);
            stopRequested.set(false);
            // Clear any interrupted status that might have leaked through
            // if the last interrupted call escaped into our finally.
            Thread.interrupted();
        }

    }

    /**
     * One-time repair for non-cmu users: every inspection item, then every inspection list, of the
     * team, including deleted ones, whose channels lack a team_leaders_ entry is passed to its
     * helper and saved again. The completion preference is written only after both loops finish,
     * so a stop request part-way through makes the next run repeat the whole scan.
     */
    private void checkForBrokenChannels(Identity identity) {
        if (identity == null) {
            return;
        }
        // CMU users are skipped
        if (identity.getUser().isCmuUser()) {
            return;
        }

        // The default of false means that a missing preference counts as "not yet done".
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.CHECK_BROKEN_CHANNELS, Boolean.class, false)) {
            log.info("checkForBrokenChannels - already done");
            return;
        }

        // defer the repair until the initial replication has completed
        final Boolean initialReplicationCompleted = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, Boolean.class, false);
        // Deferred rather than marked done, so the check is repeated on each run until the initial
        // replication has completed.
        if (!initialReplicationCompleted) {
            log.info("checkForBrokenChannels - initial replication not completed yet, deferring");
            return;
        }

        log.info("checkForBrokenChannels start");

        // Both counters carry over into the list loop, so the second log line reports cumulative
        // totals; for example, 10 items with 2 broken and then 5 lists with 1 broken give
        // "Searched 15 - Updated 3".
        int itemsSearched = 0;
        int itemsUpdated = 0;

        // InspectionItems
        List<InspectionItem> inspectionItems = inspectionItemRepo.getAllAlthoughIsDeletedWithoutJoins(identity.getTeam().getId());
        // The stop flag is checked before each document; an early return leaves
        // CHECK_BROKEN_CHANNELS unset.
        for (InspectionItem inspectionItem : inspectionItems) {
            if (stopRequested.get()) {
                return;
            }

            itemsSearched++;
            // The helper receives the item before the save, so the saved document reflects
            // whatever the helper sets on it.
            if (hasBrokenChannels(inspectionItem.getChannels())) {
                inspectionItemServiceHelper.resolveInspectionAlthoughIsDeleted(inspectionItem, identity);
                try {
                    // The counter is increased before the save is attempted, so "Updated" also
                    // counts documents whose save threw an exception.
                    itemsUpdated++;
                    // save the item as a system change
                    couchbaseDbService.runAsSystemChange(() ->
                            inspectionItemRepo.saveAlthoughIsDeleted(inspectionItem));
                } catch (Exception e) {
                    // A failing document is logged and skipped, and the scan continues; such
                    // failures do not stop the completion flag from being set at the end.
                    log.debug("checkForBrokenChannels - error: " + inspectionItem.getId() + " - " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        log.info("checkForBrokenChannels finished with inspection items - Searched in total documents: " + itemsSearched + " - Updated: " + itemsUpdated);

        // InspectionLists
        List<InspectionList> inspectionLists = inspectionListRepo.getAllAlthoughIsDeleted(identity.getTeam().getId());
        // Checked again after loading the lists, because loading all of them may take long enough
        // for a stop to arrive meanwhile.
        if (stopRequested.get()) {
            return;
        }

        for (InspectionList inspectionList : inspectionLists) {
            if (stopRequested.get()) {
                return;
            }

            itemsSearched++;
            // The same rule as for items; lists go through their own helper to resolve
            // relationships before the system-change save.
            if (hasBrokenChannels(inspectionList.getChannels())) {
                inspectionListServiceHelper.resolveRelationshipsAlthoughIsDeleted(inspectionList, identity);
                try {
                    itemsUpdated++;
                    couchbaseDbService.runAsSystemChange(() ->
                            inspectionListRepo.saveAlthoughIsDeleted(inspectionList));
                } catch (Exception e) {
                    log.debug("checkForBrokenChannels - error: " + inspectionList.getId() + " - " + e.toString());
                    e.printStackTrace();
                }
            }
        }

        // Reached only when both loops completed without a stop request.
        preferencesHelper.set(PreferencesHelper.PreferenceKey.CHECK_BROKEN_CHANNELS, true);

        log.info("checkForBrokenChannels finished with inspection lists - Searched in total documents: " + itemsSearched + " - Updated: " + itemsUpdated);
    }

    /**
     * Marks once, for non-cmu users, that existing users need a full metadata recalculation on
     * their next sync. INITIAL_SYNC_FOR_CURRENT_USER defaults to true, so when that preference is
     * missing the user counts as never having synced and no recalculation is requested. The
     * scheduled flag is written in both cases, so this decision is made only once.
     */
    private void scheduleOneTimeInspectionItemMetadataCatchUp(Identity identity) {
        // CMU users are skipped
        if (identity == null || identity.getUser() == null || identity.getUser().isCmuUser()) {
            return;
        }

        // When this flag is already set, the method ends here and never reads the sync
        // preferences.
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INSPECTION_ITEM_METADATA_CATCH_UP_SCHEDULED, Boolean.class, false)) {
            return;
        }

        // users who have already synced before get a full metadata recalculation on their next sync
        Boolean initialSyncForCurrentUser = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, Boolean.class, true);
        if (!initialSyncForCurrentUser) {
            log.info("scheduleOneTimeInspectionItemMetadataCatchUp - scheduling full inspection item metadata recalculation");
            // A later sync reads this flag; it is set here only for a user whose initial sync has
            // already taken place.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION, true);
        }

        preferencesHelper.set(PreferencesHelper.PreferenceKey.INSPECTION_ITEM_METADATA_CATCH_UP_SCHEDULED, true);
    }

    /**
     * Returns true when the list is null or contains no channel starting with "team_leaders_". For
     * example, ["team_3", "team_leaders_3"] gives false, while ["team_3"] or an empty list gives
     * true.
     */
    private boolean hasBrokenChannels(List<String> channels) {

        boolean foundTeamLeadersChannel = false;

        if (channels == null) {
            return true;
        }

        for (String channel : channels) {
            // Stops at the first match, since one team leaders channel is enough for the document
            // to count as intact.
            if (channel.startsWith("team_leaders_")) {
                foundTeamLeadersChannel = true;
                break;
            }
        }

        if (! foundTeamLeadersChannel) {
            return true;
        }
        return false;
    }

    // make sure that all templates and assessment lists are present
    private boolean cmu_ensureThatSystemTemplatesAndAssessmentListsArePresent(Identity identity) {

        // True means "no action needed". A null identity or a non-cmu user never triggers the
        // preference reset below.
        if (identity == null) {
            return true;
        } else if (! identity.getUser().isCmuUser()) {
            // return true to indicate that for all non-cmu users, sampling does not need to be repeated
            return true;
        }

        // Both counts are scoped to the identity's team, and both must be non-zero for the data to
        // count as present.
        Integer count_ilt = inspectionListTemplateServiceHelper.getCountSystemInspectionListTemplates(identity.getTeam().getId());
        Integer count_al = assessmentListServiceHelper.getCountAssessmentLists(identity.getTeam().getId());
        log.info("cmu_ensureThatSystemTemplatesAndAssessmentListsArePresent. count_ilt: {}, count_al: {}", count_ilt, count_al);

        // A null count is treated the same as zero; for example, count_ilt 12 and count_al 0 still
        // leads to the reset.
        if (count_ilt == null || count_ilt == 0 || count_al == null || count_al == 0) {

            log.info("countSystemInspectionListTemplates or getCountAssessmentLists is 0, triggering sync again");

            // Clearing both import flags makes cmu_importLocalSampleData see "nothing imported"
            // and import again in the same run.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.CMU_LOCAL_SAMPLE_DATA_IMPORTED, false);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED, false);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.SAMPLE_DATA_FILES_PRELOADED, false);
            // The remaining resets make the next sync behave as a first sync;
            // INITIAL_REPLICATION_COMPLETED being false also makes checkForBrokenChannels defer.
            preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER, true);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.LATEST_SUCCESSFUL_SYNC_DATE, null);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.INITIAL_REPLICATION_COMPLETED, false);
            // False tells run() to log the sibling-data diagnostic, import the local sample data
            // and add the date label values.
            return false;
        }

        return true;
    }
    /**
     * One-time step for cmu users that passes every inspection list template of the team to the
     * helper. Stop is checked once before the loop; after the loop starts, all templates are
     * processed and the preference is then set so the step is not repeated.
     */
    private void cmu_addDateLabelValuesToAllInspectionListTemplates(Identity identity) {

        if (identity == null) {
            return;
        } else if (! identity.getUser().isCmuUser()) {
            return;
        }

        // check if inspection list templates have already been migrated
        if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.CMU_ADDED_DATE_LABEL_VALUES_TO_ALL_ILT, Boolean.class, false)) {
            return;
        }

        if (stopRequested.get()) {
            return;
        }

        log.info("cmu_addDateLabelValuesToAllInspectionListTemplates");

        // get all templates of the team
        List<InspectionListTemplate> inspectionListTemplates = inspectionListTemplateRepo.getAll(identity.getTeam().getId());
        
        log.info("checking {} InspectionListTemplates", inspectionListTemplates.size());
        for (InspectionListTemplate inspectionListTemplate: inspectionListTemplates) {
            // Each template is handled on its own by the helper, which both adds the date label
            // values and saves the template.
            inspectionListTemplateServiceHelper.addDateLabelValuesToInspectionListTemplateIfNotExistingAndSave(inspectionListTemplate);
        }

        preferencesHelper.set(PreferencesHelper.PreferenceKey.CMU_ADDED_DATE_LABEL_VALUES_TO_ALL_ILT, true);
    }

    /**
     * Non-cmu path in run(); the preloading itself is delegated to PreloadHelper, with only a null
     * identity short-circuited here.
     */
    private void checkForSampleDataFilesPreloaded(Identity identity) {

        if (identity == null) {
            return;
        }

        preloadHelper.preloadSampleDataFiles(identity);
    }

    /**
     * Runs immediately before the cmu sample-data import and logs a warning
     * if the flat-layout DB or the DB in the {@code team/} subdirectory exists.
     */
    private void logIfSiblingDataExists() {
        // Builds two candidate database file paths from DataSourceConfig: H2_NAME plus ".mv.db"
        // directly in H2_PATH, and the same name in a "team" subdirectory. Any exception is logged
        // at debug level and swallowed, so this diagnostic never prevents the import that follows.
        try {
            java.io.File h2Dir = new java.io.File(DataSourceConfig.H2_PATH);
            java.io.File flatDb = new java.io.File(h2Dir, DataSourceConfig.H2_NAME + ".mv.db");
            java.io.File teamDb = new java.io.File(new java.io.File(h2Dir, "team"), DataSourceConfig.H2_NAME + ".mv.db");
            // File.length() returns 0 for a file that does not exist, so the logged sizes stay
            // valid when only one of the two files is present.
            if (flatDb.exists() || teamDb.exists()) {
                log.warn(
                    "cmu sample-data import is about to run while sibling data exists — "
                        + "flatDb={} ({} bytes), teamDb={} ({} bytes). "
                        + "If the user reports missing data, check docs/apptype-migration-support-notes.md",
                    flatDb.exists(), flatDb.length(),
                    teamDb.exists(), teamDb.length()
                );
            }
        } catch (Exception e) {
            log.debug("logIfSiblingDataExists failed: {}", e.getMessage());
        }
    }

    /**
     * Imports the bundled sample data for a cmu user unless it is already present for this same
     * user. The condition works as follows: both flags false leads to an import; imported true
     * with a stored user id equal to the current one skips the import; a stored id that differs
     * from the current one leads to an import whatever the flags say. A stored id that is null
     * never equals the current id, so the import also runs in that case.
     */
    private void cmu_importLocalSampleData(Identity identity) {
        if (identity == null || ! identity.getUser().isCmuUser()) {
            return;
        }

        if (stopRequested.get()) {
            return;
        }

        // String.valueOf turns the id into text so that it can be compared with the String
        // preference written at the end of a successful import.
        String currentUserId = String.valueOf(identity.getUser().getId());

        String importedUserId = preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.CMU_LOCAL_SAMPLE_DATA_IMPORTED_USER_ID,
                String.class,
                null);

        final boolean imported = preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.CMU_LOCAL_SAMPLE_DATA_IMPORTED,
                Boolean.class,
                false);

        boolean importedFromServer = preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.TEAM_SAMPLE_DATA_IMPORT_COMPLETED,
                Boolean.class,
                false);

        // import if nothing has been imported yet or the imported data belongs to another user
        if ((!imported && !importedFromServer) || !currentUserId.equals(importedUserId)) {
            log.info("cmu_importLocalSampleData start");

            // A partial sync status with running set to 1 is pushed over WebSocket before the
            // import; the finally block sends running set to 0, so subscribers see the end even
            // when an exception occurs.
            SyncStatus syncStatus = new SyncStatus();
            syncStatus.setRunning(1);
            syncStatus.setState(SyncStatus.SyncStatusState.IMPORTING_SAMPLE_DATA);
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

            try {
                // Order matters: assessment lists and templates go in before the inspections that
                // may refer to them. Each import method catches its own per-file and resolution
                // errors, so the outer catch only sees exceptions thrown outside them.
                importAssessmentLists(identity);
                importInspectionListTemplates(identity);
                importTextTemplates(identity);
                importInspections(identity);

                // These flags are written even when some individual files failed, because those
                // failures are caught and logged inside the import methods.
                preferencesHelper.set(PreferencesHelper.PreferenceKey.CMU_LOCAL_SAMPLE_DATA_IMPORTED, true);
                // Storing the user id means that a different cmu user logging in later fails the
                // id comparison and gets the sample data imported again.
                preferencesHelper.set(PreferencesHelper.PreferenceKey.CMU_LOCAL_SAMPLE_DATA_IMPORTED_USER_ID, currentUserId);
            } catch (Exception e) {
                log.error("Error importing local sample data", e);
            } finally {
                syncStatus.setRunning(0);
                wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            }
        }
    }

    /**
     * Resolves every XML file under sample_data/<language>/assessment_lists on all classpath roots
     * ("classpath*:") and imports each one as a sample document. The mapper ignores unknown XML
     * properties, so extra elements do not fail deserialisation.
     */
    private void importAssessmentLists(Identity identity) {
        try {
            Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                    .getResources("classpath*:/sample_data/" + getSampleDataLanguage() + "/assessment_lists/*.xml");
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            for (Resource resource : resources) {
                try {
                    AssessmentListImportRequest request = xmlMapper.readValue(resource.getInputStream(), AssessmentListImportRequest.class);
                    // OVERWRITE: when the document already exists, the sample version replaces it.
                    request.setHandleConflict(ImportConflictStrategy.OVERWRITE);
                    request.setIsSampleDocument(true);
                    assessmentListResourceService.importDocument(request, identity);
                } catch (Exception e) {
                    // A single bad file is logged and skipped; the remaining files are still
                    // imported.
                    log.error("Failed to import assessment list: " + resource.getFilename(), e);
                }
            }
        } catch (IOException e) {
            // Only a failure to resolve the resource pattern ends up here, and it skips just this
            // category; run() continues with the template import.
            log.error("Failed to import assessment options", e);
        }
    }

    /**
     * Same flow as importAssessmentLists, applied to the inspection_list_templates folder and with
     * conflicts also resolved by overwriting.
     */
    private void importInspectionListTemplates(Identity identity) {
        try {
            Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                    .getResources("classpath*:/sample_data/" + getSampleDataLanguage() + "/inspection_list_templates/*.xml");
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            for (Resource resource : resources) {
                try {
                    InspectionListTemplateImportRequest request = xmlMapper.readValue(resource.getInputStream(), InspectionListTemplateImportRequest.class);
                    request.setHandleConflict(ImportConflictStrategy.OVERWRITE);
                    request.setIsSampleDocument(true);
                    inspectionListTemplateResourceService.importDocument(request, identity);
                } catch (Exception e) {
                    log.error("Failed to import ILT: " + resource.getFilename(), e);
                }
            }
        } catch (IOException e) {
            log.error("Failed to import inspection list templates", e);
        }
    }

    /**
     * Unlike the other two XML imports, each file is first parsed into XmlTextTemplate and then
     * copied field by field into a request built with the builder.
     */
    private void importTextTemplates(Identity identity) {
        try {
            Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                    .getResources("classpath*:/sample_data/" + getSampleDataLanguage() + "/text_templates/*.xml");
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            for (Resource resource : resources) {
                try {
                    // parse the raw xml into XmlTextTemplate and map its fields into the import request
                    var xmlTextTemplate = xmlMapper.readValue(resource.getInputStream(), XmlTextTemplate.class);

                    // KEEP_OLD: an existing text template is left as it is, whereas assessment
                    // lists and templates are overwritten.
                    var request = TextTemplateImportRequest.builder()
                            .cqsId(xmlTextTemplate.getCqsId())
                            .text(xmlTextTemplate.getText())
                            .group(xmlTextTemplate.getGroup())
                            .language(xmlTextTemplate.getLanguage())
                            .handleConflict(ImportConflictStrategy.KEEP_OLD)
                            .build();
                    request.setIsSampleDocument(true);
                    textTemplateResourceService.importDocument(request, identity);
                } catch (Exception e) {
                    log.error("Failed to import TextTemplate: " + resource.getFilename(), e);
                }
            }
        } catch (IOException e) {
            log.error("Failed to import text templates", e);
        }
    }

    private void importInspections(Identity identity) {
        try {
            Resource[] resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader)
                    .getResources("classpath*:/sample_data/" + getSampleDataLanguage() + "/inspections/*.pr.cqs");
            for (Resource resource : resources) {
                File tempDir = unzipResourceToTempDir(resource);
                // A null result means extraction failed and has already been logged, so that
                // archive is skipped.
                if (tempDir != null) {
                    try {
                        // Only top-level files whose names end in ".xml", in any letter case, are
                        // imported; files in subdirectories are ignored by this filter.
                        File[] files = tempDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
                        if (files != null && files.length > 0) {
                            final int totalFiles = files.length;
                            for (int i = 0; i < totalFiles; ++i) {
                                XmlInspectionParseRequest xmlInspectionParseRequest = new XmlInspectionParseRequest();
                                xmlInspectionParseRequest.setZipFileLocation(tempDir.getAbsolutePath());
                                xmlInspectionParseRequest.setInspectionToParse(files[i].getName());
                                // Counts down to 1 over the run: with 3 XML files the requests
                                // carry 3, 2 and 1.
                                xmlInspectionParseRequest.setCountInspectionsLeft(totalFiles - i);
                                // The package type is read from the extracted directory and is the
                                // same for every file of one archive.
                                xmlInspectionParseRequest.setXmlPackageType(xmlImportHelper.getPackageTypeFromInfoCqs(tempDir.getAbsolutePath()));
                                xmlInspectionParseRequest.setIsSampleDocument(true);
                                xmlCmuImportHelper.createInspectionFromXmlImport(xmlInspectionParseRequest, identity);
                            }
                        }
                    } catch (Exception e) {
                        log.error("Failed to import Inspection: " + resource.getFilename(), e);
                    } finally {
                        try {
                            // The directory is deleted whether the import succeeded or failed, and
                            // a failed delete is ignored.
                            org.apache.commons.io.FileUtils.deleteDirectory(tempDir);
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.error("Failed to import inspections", e);
        }
    }

    /**
     * Picks the sample_data subfolder. The stored locale defaults to "en", and any value not in
     * APP_SUPPORTED_LOCALES also maps to "en"; for example, a supported "de" selects
     * sample_data/de/.
     */
    private String getSampleDataLanguage() {
        String appLocale = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.APP_LOCALE, String.class, "en");

        // fall back to english if the locale is not supported
        if (AppConstants.APP_SUPPORTED_LOCALES.contains(appLocale)) {
            return appLocale;
        } else {
            return "en";
        }
    }

    /**
     * Extracts a zip resource into a new timestamped directory and returns it, or returns null on
     * an IOException. Because importInspections deletes each directory before it unzips the next
     * archive, two archives that get the same second-resolution name never share files.
     */
    private File unzipResourceToTempDir(Resource resource) {

        try {
            String appDataDir = "";

            // on windows, the temp dir is placed inside %APPDATA%/solretec-teamversion-electron/tmp/{timestamp};
            // on other systems a relative tmp/{timestamp} dir is used
            if (SystemUtils.IS_OS_WINDOWS) {
                // On Windows the directory is built under the user's roaming AppData folder; on
                // any other OS the prefix stays empty, so "tmp/..." is relative to the working
                // directory.
                appDataDir = System.getProperty("user.home") + "\\AppData\\Roaming\\cheqsite-teamversion-electron\\";
            }

            // The format resolves to seconds; for example, an extraction started at 14:03:07 on
            // some day produces a folder named tmp/ followed by that date and 140307.
            String folderLocation = appDataDir + "tmp/" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            File tempDir = new File(folderLocation);
            tempDir.mkdirs();

            try (ZipInputStream zis = new ZipInputStream(resource.getInputStream())) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // Entry names are resolved relative to the temporary directory, so the
                    // archive's internal folder structure is kept.
                    File newFile = new File(tempDir, entry.getName());
                    if (entry.isDirectory()) {
                        newFile.mkdirs();
                    } else {
                        // Parent directories are created for each file, since an archive may list
                        // a file without a separate entry for its folder.
                        newFile.getParentFile().mkdirs();
                        // Copies the bytes of the current entry only, because ZipInputStream
                        // signals end of stream at the entry boundary; REPLACE_EXISTING lets a
                        // repeated name overwrite the earlier one.
                        Files.copy(zis, newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            return tempDir;
        } catch (IOException e) {
            log.error("Failed to unzip resource " + resource.getFilename(), e);
            // Null tells importInspections to skip this archive.
            return null;
        }
    }

    /**
     * Constructor injection: every collaborator is passed in once and stored in a final field.
     */
    public RunOnceService(
            final IdentityService identityService,
            final PreferencesHelper preferencesHelper,
            final UserRepository userRepository,
            final InspectionItemRepository inspectionItemRepo,
            final InspectionItemServiceHelper inspectionItemServiceHelper,
            final InspectionListRepository inspectionListRepo,
            final InspectionListServiceHelper inspectionListServiceHelper,
            final InspectionListTemplateRepository inspectionListTemplateRepo,
            final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper,
            final AssessmentListServiceHelper assessmentListServiceHelper,
            final PreloadHelper preloadHelper,
            final RemoteFileJobDispatcherService remoteFileJobDispatcherService,
            final SyncHelper syncHelper,
            final InspectionServiceHelper inspectionServiceHelper,
            final BackgroundJobService backgroundJobService,
            final XmlCmuImportHelper xmlCmuImportHelper,
            final XmlImportHelper xmlImportHelper,
            final InspectionListTemplateResourceService inspectionListTemplateResourceService,
            final AssessmentListResourceService assessmentListResourceService,
            final TextTemplateResourceService textTemplateResourceService,
            final ResourceLoader resourceLoader,
            final SimpMessagingTemplate wsMessaging,
            final CouchbaseDbService couchbaseDbService,
            final ReplicationInterruptionMarker replicationInterruptionMarker) {
        this.identityService = identityService;
        this.preferencesHelper = preferencesHelper;
        this.userRepository = userRepository;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionListTemplateServiceHelper = inspectionListTemplateServiceHelper;
        this.assessmentListServiceHelper = assessmentListServiceHelper;
        this.preloadHelper = preloadHelper;
        this.remoteFileJobDispatcherService = remoteFileJobDispatcherService;
        this.syncHelper = syncHelper;
        this.inspectionServiceHelper = inspectionServiceHelper;
        this.backgroundJobService = backgroundJobService;
        this.xmlCmuImportHelper = xmlCmuImportHelper;
        this.xmlImportHelper = xmlImportHelper;
        this.inspectionListTemplateResourceService = inspectionListTemplateResourceService;
        this.assessmentListResourceService = assessmentListResourceService;
        this.textTemplateResourceService = textTemplateResourceService;
        this.resourceLoader = resourceLoader;
        this.wsMessaging = wsMessaging;
        this.couchbaseDbService = couchbaseDbService;
        this.replicationInterruptionMarker = replicationInterruptionMarker;
    }
}
