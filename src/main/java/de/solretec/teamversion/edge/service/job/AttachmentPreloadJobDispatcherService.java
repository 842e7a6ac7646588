/*
 * Runs on a fixed delay: each run takes up to 50 scheduled attachment-preload jobs from the
 * repository and submits them as one batch to a shared thread pool. Progress, completion and abort
 * states go to the websocket topic /topic/sync-status-partial. Before dispatching, each run passes
 * a chain of guards in a fixed order: authentication and activity, the discard-all preference, a
 * running sync, a stop request, missing identity or lost connectivity, and a batch still waiting.
 * State is shared through stored preferences such as ATTACHMENT_PRELOAD_RUNNING and
 * SYNC_SHOULD_STOP, and through the instance flag jobsHaveBeenDispatched.
 */
package de.solretec.teamversion.edge.service.job;

import com.google.common.util.concurrent.ListenableFuture;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.mdc.MDCAwareExecutorDecorator;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.websocket.response.SyncError;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.job.processor.AttachmentPreloadJobListProcessor;
import de.solretec.teamversion.edge.service.job.processor.AttachmentPreloadJobProcessor;
import de.solretec.teamversion.edge.service.job.processor.JobProcessorFactory;

import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AttachmentPreloadJobDispatcherService extends AbstractJobDispatcherService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentPreloadJobDispatcherService.class);

    /**
     * The pool size is the processor count held between 4 and 8: 2 processors give 4 threads, 6
     * give 6, and 16 give 8.
     */
    protected static final int EXECUTOR_THREADS_COUNT = Math.max(4, Math.min(8, Runtime.getRuntime().availableProcessors()));
    /**
     * Static, so every instance shares this pool; each submit below also passes a copy of the
     * caller's MDC map.
     */
    protected static final MDCAwareExecutorDecorator EXECUTOR = new MDCAwareExecutorDecorator(
            Executors.newFixedThreadPool(EXECUTOR_THREADS_COUNT)
    );

    protected final IdentityService identityService;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final JobProcessorFactory jobProcessorFactory;
    protected final InspectionServiceHelper inspectionServiceHelper;

    @Autowired
    private SimpMessagingTemplate wsMessaging;

    /**
     * True from the moment a batch is handed out until its completion or abort has been reported,
     * so each batch gets one final report.
     */
    protected boolean jobsHaveBeenDispatched = false;

    public void dispatchInstantly() {
        // Calling run on the container's bean rather than on this sends the call through any
        // Spring proxy, so annotations on run such as @MDCAware can apply; a plain self-call would
        // skip the proxy.
        AttachmentPreloadJobDispatcherService service = getContext().getBean(AttachmentPreloadJobDispatcherService.class);
        service.run();
    }

    @Override
    protected void shutdownExecutor() {
        // Shuts down the static pool, which nothing in this class recreates.
        EXECUTOR.shutdown();
    }

    @Override
    protected List<JobData.Type> shouldRescheduleStuckJobs() {
        // ATTACHMENT_PRELOAD is the only type handed to the inherited stuck-job handling.
        return List.of(JobData.Type.ATTACHMENT_PRELOAD);
    }

    /**
     * SCHEDULED plus DISPATCHED plus RUNNING; this total is reported as jobsLeft when a batch
     * starts.
     */
    public int getPendingJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.SCHEDULED.name(),
                        JobData.Status.DISPATCHED.name(),
                        JobData.Status.RUNNING.name()
                ),
                List.of(JobData.Type.ATTACHMENT_PRELOAD.name())
        );
    }

    public int getScheduledJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.SCHEDULED.name()
                ),
                List.of(JobData.Type.ATTACHMENT_PRELOAD.name())
        );
    }

    public int getDispatchedJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.DISPATCHED.name()
                ),
                List.of(JobData.Type.ATTACHMENT_PRELOAD.name())
        );
    }

    public int getRunningJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.RUNNING.name()
                ),
                List.of(JobData.Type.ATTACHMENT_PRELOAD.name())
        );
    }

    @MDCAware
    @Scheduled(fixedDelayString = "${app.job.dispatcher_interval_ms}", initialDelayString = "${app.job.dispatcher_interval_ms}")
    public void run() {
        // The inherited compaction runs before each dispatch so the task map is compacted before
        // dispatch reads it.
        compactExecutorTasks();
        dispatch();
    }

    protected void dispatch() {

        // Skips the run only when all three hold: no login, no batch outstanding and no active
        // task. An unauthenticated run with a batch outstanding continues so the identity check
        // below can abort and report it.
        if (!identityService.isAuthenticated() && !jobsHaveBeenDispatched && getActiveTasksCount() == 0) {
            return;
        }

        boolean discardAllPreloadJobs = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS, Boolean.class, false);
        // While discard-all is set nothing is dispatched; only the running flag is cleared.
        if (discardAllPreloadJobs) {
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
            return;
        }

        boolean syncIsRunning = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_RUNNING, Boolean.class, false);
        // Preloading waits while a sync is running and changes no state.
        if (syncIsRunning) {
            return;
        }

        // Read once, so the stop report and the offline checks below all use the same status.
        ConnectivityMonitor.Status connectivityStatus = this.connectivityMonitor.getStatus();

        boolean syncShouldStop = preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false);
        // A stop request is only reported if this dispatcher handed out work. While a user's stop
        // stands, no new batch is dispatched; starting a sync or closing the sync modal clears it.
        // A stop caused by going offline runs on to the checks below, and SYNC_SHOULD_STOP is
        // cleared when the next batch starts.
        if (syncShouldStop && jobsHaveBeenDispatched) {
            // Both counters are zero because the batch is over once the stop is reported.
            SyncStatus syncStatus = new SyncStatus();
            syncStatus.setRunning(0);
            syncStatus.setJobsLeft(0);

            // Online means the stop came from the user and carries the aborted_by_user key;
            // otherwise it is reported as a plain SYNC_ABORTED without an error.
            if (connectivityStatus == ConnectivityMonitor.Status.ONLINE) {
                syncStatus.setState(SyncStatus.SyncStatusState.PRELOADING_FILES_ABORTED_BY_USER);
                SyncError syncError = new SyncError();
                syncError.setI18nKey(SyncError.I18nErrorKeys.aborted_by_user);
                syncStatus.setSyncError(syncError);
            } else {
                syncStatus.setState(SyncStatus.SyncStatusState.SYNC_ABORTED);
            }
            syncStatus.setHelperMessage("APJDS 1");
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            // Clearing the flag keeps the next run from sending this report again while
            // SYNC_SHOULD_STOP is still set.
            jobsHaveBeenDispatched = false;
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
        }

        // With SYNC_SHOULD_STOP true and SYNC_SHOULD_STOP_BECAUSE_OFFLINE false the run ends here;
        // with both true it continues.
        if (syncShouldStop && !preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE, Boolean.class, false)) {
            return;
        }

        Identity identity = identityService.getIdentity();
        // The abort report is sent only if preloading was marked running; otherwise the same
        // condition simply returns below.
        if ((identity == null || connectivityStatus != ConnectivityMonitor.Status.ONLINE) && preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, Boolean.class, false)) {
            SyncStatus syncStatus = new SyncStatus();
            syncStatus.setState(SyncStatus.SyncStatusState.SYNC_ABORTED);

            SyncError syncError = new SyncError();
            if (identity == null) {
                // The " - " separator is appended only if the text is not already in SYNC_ERROR,
                // so repeated aborts add no duplicates.
                preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Identity NULL", " - ");
                // A missing identity discards the open preload jobs, while going offline leaves
                // them in place.
                discardAllOpenAttachmentPreloadJobs(false);
                syncError.setI18nKey(SyncError.I18nErrorKeys.unauthorized);
            } else {
                preferencesHelper.appendIfNotAlreadyContains(PreferencesHelper.PreferenceKey.SYNC_ERROR, "Not online", " - ");
                syncError.setI18nKey(SyncError.I18nErrorKeys.no_network_connection);
            }
            // Stuck-job handling runs only when jobs were handed out or tasks are still active.
            if (getDispatchedJobsCount() > 0 || getActiveTasksCount() > 0) {
                rescheduleStuckJobs(false);
            }
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
            jobsHaveBeenDispatched = false;

            syncStatus.setSyncError(syncError);
            syncStatus.setRunning(0);
            syncStatus.setJobsLeft(0);
            syncStatus.setHelperMessage("APJDS aborted");
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            return;
        }

        // Reached when preloading was not marked running: no identity or no connection means no
        // batch, without a report.
        if (identity == null || connectivityStatus != ConnectivityMonitor.Status.ONLINE) {
            return;
        }

        // Only DISPATCHED counts here; a batch whose jobs are still waiting holds back the next
        // one, but jobs already RUNNING do not.
        if (getDispatchedJobsCount() > 0) {
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, true);
            return;
        }

        rescheduleStuckJobs(true);
        // Takes at most 50 jobs per run; the rest stay SCHEDULED for later runs.
        List<JobData> jobDatas = jobDataRepository.findTop50ByStatusInAndTypeIn(
                List.of(
                        JobData.Status.SCHEDULED.name()
                ),
                List.of(
                        JobData.Type.ATTACHMENT_PRELOAD.name()
                )
        ).stream().map(JobDataMapper::toDomain).toList();

        // Detects the end of an outstanding batch: nothing dispatched or running and nothing left
        // to fetch. PRELOADING_FILES_DONE is then sent once.
        if (jobsHaveBeenDispatched &&
                getDispatchedJobsCount() == 0 &&
                getRunningJobsCount() == 0 &&
                jobDatas.isEmpty()) {
            log.info("All AttachmentPreloadJobs have been dispatched and finished. Setting sync running to false");
            jobsHaveBeenDispatched = false;
            SyncStatus syncStatus = new SyncStatus();
            syncStatus.setRunning(0);
            syncStatus.setJobsLeft(0);
            syncStatus.setState(SyncStatus.SyncStatusState.PRELOADING_FILES_DONE);
            syncStatus.setHelperMessage("APJDS 2");
            wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
        }
        // An empty fetch ends the run, whether or not a completion was just reported.
        if (jobDatas.isEmpty()) {
            preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, false);
            return;
        }

        jobsHaveBeenDispatched = true;
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_CURRENT_STEP);
        // Starting a batch clears both stop requests, so a stop that came from going offline no
        // longer blocks later runs.
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP);
        preferencesHelper.unset(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE);
        preferencesHelper.set(PreferencesHelper.PreferenceKey.ATTACHMENT_PRELOAD_RUNNING, true);
        SyncStatus syncStatus = new SyncStatus();
        syncStatus.setRunning(1);
        syncStatus.setState(SyncStatus.SyncStatusState.PRELOADING_FILES);
        syncStatus.setHelperMessage("APJDS");
        // Counted before the batch is marked dispatched; moving jobs from SCHEDULED to DISPATCHED
        // leaves this total unchanged anyway, since both are in the sum.
        syncStatus.setJobsLeft(getPendingJobsCount());
        wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

        preferencesHelper.set(PreferencesHelper.PreferenceKey.SYNC_TYPE, "jobs");
        dispatchAttachmentPreloadJobs(jobDatas, identity);
    }

    /**
     * Single-job variant: builds a processor for one job, submits it with no second Runnable and
     * tracks the future under the job's id.
     */
    protected void dispatchAttachmentPreloadJob(JobData jobData, Identity identity) {
        markJobDispatched(jobData);
        AttachmentPreloadJobProcessor jobProcessor = jobProcessorFactory.makeAttachmentPreloadJobProcessor(jobData, identity);
        ListenableFuture future = EXECUTOR.submit(jobProcessor::process, null, MDC.getCopyOfContextMap());
        executorTasks.put(jobData.getId(), future);
    }

    protected void dispatchAttachmentPreloadJobs(List<JobData> jobDataList, Identity identity) {
        log.info("Dispatching AttachmentPreloadJobs list: {}", jobDataList.size());
        // All jobs are marked dispatched before the submit, so the next run's dispatched-count
        // check holds back a second batch.
        jobDataList.forEach(this::markJobDispatched);
        AttachmentPreloadJobListProcessor jobProcessor = jobProcessorFactory.makeAttachmentPreloadJobListProcessor(jobDataList, identity);
        // The whole list goes to one processor; the second argument is a Runnable that compacts
        // the task map.
        ListenableFuture future = EXECUTOR.submit(jobProcessor::process, new Runnable() {
            @Override
            public void run() {
                compactExecutorTasks();
            }
        }, MDC.getCopyOfContextMap());
        // the whole batch is tracked under the list's hash code
        executorTasks.put((long) jobDataList.hashCode(), future);
    }

    /**
     * Four collaborators come in through the constructor; wsMessaging is injected into its field.
     */
    public AttachmentPreloadJobDispatcherService(
            final IdentityService identityService,
            final ConnectivityMonitor connectivityMonitor,
            final JobProcessorFactory jobProcessorFactory,
            final InspectionServiceHelper inspectionServiceHelper
    ) {
        this.identityService = identityService;
        this.connectivityMonitor = connectivityMonitor;
        this.jobProcessorFactory = jobProcessorFactory;
        this.inspectionServiceHelper = inspectionServiceHelper;
    }



}
