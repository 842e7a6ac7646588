/*
 * Schedules and runs the app's remote upload and remote delete file jobs on a shared thread pool,
 * in batches of up to 50 read from the job repository. run checks identity, connectivity and, if
 * asked, Couchbase replication acknowledgement before calling dispatch. dispatch reschedules stuck
 * jobs, discards conflicting upload/delete pairs and submits one list processor per batch. When a
 * batch is full it passes a callback that calls dispatch again, so batches run one after another.
 * Only the last task to finish in the inherited executorTasks map publishes a websocket status,
 * records error reasons under SYNC_ERROR and runs the caller's doAfter.
 */
package de.solretec.teamversion.edge.service.job;

import com.google.common.util.concurrent.ListenableFuture;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.healthcheck.ConnectivityMonitor;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.mdc.MDCAwareExecutorDecorator;
import de.solretec.teamversion.edge.controller.websocket.response.SyncStatus;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseReplicatorService;
import de.solretec.teamversion.edge.service.job.params.RemoteDeleteFileParams;
import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;
import de.solretec.teamversion.edge.service.job.processor.JobProcessorFactory;
import de.solretec.teamversion.edge.service.job.processor.RemoteDeleteFileJobListProcessor;
import de.solretec.teamversion.edge.service.job.processor.RemoteDeleteFileJobProcessor;
import de.solretec.teamversion.edge.service.job.processor.RemoteUploadFileJobListProcessor;
import de.solretec.teamversion.edge.service.job.processor.RemoteUploadFileJobProcessor;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContextAware;
import org.springframework.data.domain.Sort;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class RemoteFileJobDispatcherService extends AbstractJobDispatcherService implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(RemoteFileJobDispatcherService.class);
    /**
     * Pool size is four threads per available processor, so an 8-core machine gets 32 threads.
     */
    protected static final int EXECUTOR_THREADS_COUNT = Runtime.getRuntime().availableProcessors() * 4;
    /**
     * Set by dispatch to true when the last query returned a full batch. Completion callbacks read
     * it so they skip the "done" status while another batch is still coming.
     */
    protected boolean dispatcherWillDispatchAgain = false;
    /**
     * Static, so every instance of this class shares one pool, and shutdownExecutor stops it for
     * all of them. The decorator's submit takes an MDC context map, which lets worker logs keep
     * the dispatching thread's diagnostic context.
     */
    protected static final MDCAwareExecutorDecorator EXECUTOR = new MDCAwareExecutorDecorator(
            Executors.newFixedThreadPool(EXECUTOR_THREADS_COUNT)
    );
    protected final IdentityService identityService;
    protected final ConnectivityMonitor connectivityMonitor;
    protected final CouchbaseReplicatorService couchbaseReplicatorService;
    protected final StorageService storageService;
    protected final JobProcessorFactory jobProcessorFactory;

    /**
     * Field-injected, unlike the constructor-injected collaborators below. It is used only to push
     * SyncStatus messages to the partial sync-status topic.
     */
    @Autowired
    private SimpMessagingTemplate wsMessaging;

    /**
     * Dispatch queries compare each job's dispatchedAt against this value. A SCHEDULED job
     * dispatched after the latest dispatchInstantly call stays out of the current chain of
     * re-dispatches until the next call moves this instant forward.
     */
    protected Instant lastDispatchedInstantlyAt = Instant.now(); // Only jobs not dispatched since this instant are picked up

    public void dispatchInstantly(JobData.Type type, boolean dontStartUnlessAllPendingDocumentsHaveBeenSynced, Runnable doAfter) {
        RemoteFileJobDispatcherService service = getContext().getBean(
                RemoteFileJobDispatcherService.class
        );

        lastDispatchedInstantlyAt = Instant.now();

        service.run(
                type,
                dontStartUnlessAllPendingDocumentsHaveBeenSynced,
                doAfter
        );
    }

    /**
     * Pending means SCHEDULED or DISPATCHED, for both remote file job types together. RUNNING jobs
     * are not counted here.
     */
    public int getPendingJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.SCHEDULED.name(),
                        JobData.Status.DISPATCHED.name()
                ),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    /**
     * Pending delete jobs only. dispatchRemoteDeleteFileJobList reads this before it marks its
     * batch dispatched, so the published number includes the batch about to run.
     */
    public int getPendingDeleteJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.SCHEDULED.name(),
                        JobData.Status.DISPATCHED.name()
                ),
                List.of(JobData.Type.REMOTE_DELETE.name())
        );
    }

    public int getPendingUploadJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.SCHEDULED.name(),
                        JobData.Status.DISPATCHED.name()
                ),
                List.of(JobData.Type.REMOTE_UPLOAD.name())
        );
    }

    /**
     * Jobs handed to the pool but not yet RUNNING, for both remote types.
     */
    public int getDispatchedJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(JobData.Status.DISPATCHED.name()),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    /**
     * In flight means DISPATCHED or RUNNING. It differs from the pending count, which uses
     * SCHEDULED and DISPATCHED.
     */
    public int getInFlightJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(
                        JobData.Status.DISPATCHED.name(),
                        JobData.Status.RUNNING.name()
                ),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    /**
     * Passes true to the inherited rescheduler, while dispatch passes false before every batch.
     * The flag separates recovery of jobs left over from earlier app starts from the routine
     * check.
     */
    public void rescheduleStuckJobsFromPreviousAppStarts() {
        rescheduleStuckJobs(true);
    }

    public boolean getDispatcherWillDispatchAgain() {
        return dispatcherWillDispatchAgain;
    }

    public int getScheduledJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(JobData.Status.SCHEDULED.name()),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    /**
     * Counts SCHEDULED remote jobs that have never been attempted. The upload list dispatch uses
     * it as the progress total, so retried jobs don't inflate the number shown.
     */
    public int getFirstTimeScheduledJobsCount() {
        return jobDataRepository.getCountByStatusAndTypeAndAttemptedZero(
                List.of(JobData.Status.SCHEDULED.name()),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    public int getRunningJobsCount() {
        return jobDataRepository.getCountByStatusAndType(
                List.of(JobData.Status.RUNNING.name()),
                List.of(
                        JobData.Type.REMOTE_DELETE.name(),
                        JobData.Type.REMOTE_UPLOAD.name()
                )
        );
    }

    @Override
    protected void shutdownExecutor() {
        EXECUTOR.shutdown();
    }

    @Override
    protected List<JobData.Type> shouldRescheduleStuckJobs() {
        return List.of(
                JobData.Type.REMOTE_UPLOAD,
                JobData.Type.REMOTE_DELETE
        );
    }

    @MDCAware
    public void run(final JobData.Type type, final boolean dontStartUnlessAllPendingDocumentsHaveBeenSynced, final Runnable doAfter) {
        // Prunes executorTasks before the size is logged below, so the log shows tasks still live.
        compactExecutorTasks();

        Identity identity = identityService.getIdentity();
        ConnectivityMonitor.Status connectivityStatus = connectivityMonitor.getStatus();

        if (identity != null && connectivityStatus == ConnectivityMonitor.Status.ONLINE) {
            if (dontStartUnlessAllPendingDocumentsHaveBeenSynced) {
                // Only checked when the caller asks for it. Without an acknowledged document sync,
                // remote file jobs are not started in this round at all.
                if (!couchbaseReplicatorService.documentSyncAcknowledged(identity)) {
                    log.debug("Awaiting couchbase replication acknowledge...");
                    // The helper's name says an existing entry is not added again, so repeated
                    // runs while waiting leave one "Awaiting replication acknowledge" entry joined
                    // by " - ".
                    preferencesHelper.appendIfNotAlreadyContains(
                            PreferencesHelper.PreferenceKey.SYNC_ERROR,
                            "Awaiting replication acknowledge",
                            " - "
                    );
                    if (doAfter != null) {
                        doAfter.run();
                    }
                    return;
                }
            }

            log.debug("Dispatch " + executorTasks.size() + " - Type: " + type);

            dispatch(identity, type, doAfter);
        } else {
            // Only one reason is recorded per call: a missing identity takes precedence over being
            // offline.
            if (identity == null) {
                preferencesHelper.appendIfNotAlreadyContains(
                        PreferencesHelper.PreferenceKey.SYNC_ERROR,
                        "Identity NULL",
                        " - "
                );
            } else if (connectivityStatus != ConnectivityMonitor.Status.ONLINE) {
                preferencesHelper.appendIfNotAlreadyContains(
                        PreferencesHelper.PreferenceKey.SYNC_ERROR,
                        "Not online",
                        " - "
                );
            }

            if (doAfter != null) {
                doAfter.run();
            }
        }
    }

    /**
     * Handles one batch of the given type. Re-dispatches for later batches call this method
     * directly, so the identity, connectivity and replication checks in run happen once per chain,
     * not once per batch.
     */
    protected void dispatch(Identity identity, JobData.Type type, Runnable doAfter) {
        // Both clean-ups run before the query, so jobs discarded as mutually exclusive are no
        // longer SCHEDULED and never get into the batch.
        rescheduleStuckJobs(false);
        discardMutuallyExclusiveJobs();

        // SYNC_SHOULD_STOP defaults to false when unset. When it is true, no batch is fetched and
        // control goes straight to the doAfter handling at the end.
        if (!preferencesHelper.getOrDefault(
                PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP,
                Boolean.class,
                false
        )) {
            // Must match the Top50 limit in the repository query name. A result of exactly this
            // size is read as "more may remain".
            int maxNumJobs = 50;
            // Continuation for a full batch. It re-enters dispatch with the same identity, type
            // and final doAfter, so the caller's callback only travels with the last, partial
            // batch.
            Runnable reExecuteDispatch = () -> dispatch(identity, type, doAfter);

            List<JobData> jobDatas = jobDataRepository.findTop50ByStatusInAndTypeInAndDispatchedAtNullOrBefore(
                    List.of(JobData.Status.SCHEDULED.name()),
                    List.of(type.name()),
                    lastDispatchedInstantlyAt // dispatchedAt is NULL or before this instant
            ).stream().map(JobDataMapper::toDomain).toList();
            // With 120 scheduled uploads the batches are 50, 50 and 20. The first two get
            // reExecuteDispatch as their completion and the third gets doAfter. With exactly 50,
            // one more dispatch finds none and reaches the tail below.
            boolean moreJobsInQueue = jobDatas.size() == maxNumJobs;

            this.dispatcherWillDispatchAgain = moreJobsInQueue;

            // Arrow cases do not fall through. A case whose filtered list is empty leaves the
            // switch and continues to the tail below, just as when nothing was fetched.
            switch (type) {
                case REMOTE_UPLOAD -> {
                    // Keeps only jobs of the case's own type before the batch goes to the list
                    // processor.
                    List<JobData> uploadJobs = jobDatas
                            .stream()
                            .filter(jobData -> jobData.getType() == JobData.Type.REMOTE_UPLOAD)
                            .toList();

                    if (uploadJobs.size() > 0) {
                        dispatchRemoteUploadFileJobList(uploadJobs, identity, moreJobsInQueue ? reExecuteDispatch : doAfter);
                        return;
                    }
                }

                case REMOTE_DELETE -> {
                    List<JobData> uploadJobs = jobDatas
                            .stream()
                            .filter(jobData -> jobData.getType() == JobData.Type.REMOTE_DELETE)
                            .toList();

                    if (uploadJobs.size() > 0) {
                        dispatchRemoteDeleteFileJobList(uploadJobs, identity, moreJobsInQueue ? reExecuteDispatch : doAfter);
                        return;
                    }
                }
            }
        }

        // Reached when stopping or when no matching jobs were found. doAfter runs here only if no
        // submitted task is left; otherwise the last task's completion callback runs it.
        dispatcherWillDispatchAgain = false;
        if (executorTasks.size() <= 0 && doAfter != null) {
            doAfter.run();
        }
    }

    /**
     * Resolves conflicts among SCHEDULED remote jobs that point at the same storage entry. When a
     * group has both an upload and a delete, every job in the group is discarded and its local
     * files are removed. Groups with only uploads or only deletes are left as they are.
     */
    protected void discardMutuallyExclusiveJobs() {
        // Sorting by id ascending keeps each group's jobs in creation-id order, which is also the
        // order they are discarded and logged in.
        List<JobData> jobDatas = jobDataRepository.findAllByStatus(
                        JobData.Status.SCHEDULED.name(),
                        Sort.by("id").ascending()
                ).stream()
                .map(JobDataMapper::toDomain)
                .filter(jobData -> List.of(
                        JobData.Type.REMOTE_UPLOAD,
                        JobData.Type.REMOTE_DELETE
                ).contains(jobData.getType()))
                .toList();

        // Collectors.groupingBy throws NullPointerException on a null key, so the
        // isAssociatedWithStorageData filter must come first. It keeps only jobs whose
        // getJobDataStorageDataId is non-null.
        Map<Long, List<JobData>> jobDatasGroupedByStorageDataId = jobDatas.stream()
                .filter(this::isAssociatedWithStorageData)
                .collect(
                        Collectors.groupingBy(
                                this::getJobDataStorageDataId,
                                Collectors.mapping(
                                        jobData -> jobData,
                                        Collectors.toList()
                                )
                        )
                );

        jobDatasGroupedByStorageDataId.forEach((storageDataId, jobDataGroup) -> {
            // definition of a rule for discarding all remote jobs that are mutually exclusive
            boolean hasRemoteUploadJob = jobDataGroup.stream()
                    .anyMatch(jobData -> jobData.getType() == JobData.Type.REMOTE_UPLOAD);
            boolean hasRemoteDeleteJob = jobDataGroup.stream()
                    .anyMatch(jobData -> jobData.getType() == JobData.Type.REMOTE_DELETE);

            // Example: upload job 7 and delete job 9 both target storageDataId 42. Both are
            // discarded, job 9's compressed and thumbnail paths are deleted, and then storage 42
            // is deleted. A group holding two uploads is skipped.
            if (hasRemoteUploadJob && hasRemoteDeleteJob) { // found mutually exclusive jobs
                // job discarding

                jobDataGroup.forEach(jobData -> {
                    log.info("Discarding job with id: {} and payload: {}", jobData.getId(), jobData.getPayload());
                    markJobDiscarded(jobData, "Mutually exclusive jobs for the same storageDataId");
                });

                // Delete compressed and thumbnail files referenced by the delete jobs
                jobDataGroup.forEach(jobData -> {
                    if (jobData.getType() == JobData.Type.REMOTE_DELETE) {
                        // Only delete payloads carry these derived file paths. Null or empty paths
                        // are skipped so deleteFile is never asked for a blank path.
                        RemoteDeleteFileParams params = jobData.getPayloadAs(RemoteDeleteFileParams.class);

                        if (!StringHelper.isNullOrEmptyString(params.getCompressedPath())) {
                            storageService.deleteFile(params.getCompressedPath());
                        }

                        if (!StringHelper.isNullOrEmptyString(params.getThumbnailPath())) {
                            storageService.deleteFile(params.getThumbnailPath());
                        }
                    }
                });

                // Delete storage by storageDataId
                storageService.deleteFile(storageDataId);
            }
        });
    }

    /**
     * Returns false for any other job type, a payload that cannot be read as the type's params
     * (null), or params without a storageDataId.
     */
    protected boolean isAssociatedWithStorageData(JobData jobData) {
        if (jobData.getType() == JobData.Type.REMOTE_UPLOAD) {
            return Optional.ofNullable(
                            jobData.<RemoteUploadFileParams>getPayloadAs(RemoteUploadFileParams.class)
                    )
                    .map(params -> params.getStorageDataId() != null)
                    .orElse(false);
        } else if (jobData.getType() == JobData.Type.REMOTE_DELETE) {
            return Optional.ofNullable(
                            jobData.<RemoteDeleteFileParams>getPayloadAs(RemoteDeleteFileParams.class)
                    )
                    .map(params -> params.getStorageDataId() != null)
                    .orElse(false);
        }

        return false;
    }

    /**
     * Mirrors isAssociatedWithStorageData but returns the id itself. It is used as the grouping
     * key only after that filter, so inside discardMutuallyExclusiveJobs it never yields null.
     */
    protected Long getJobDataStorageDataId(JobData jobData) {
        if (jobData.getType() == JobData.Type.REMOTE_UPLOAD) {
            return Optional.ofNullable(
                            jobData.<RemoteUploadFileParams>getPayloadAs(RemoteUploadFileParams.class)
                    )
                    .map(RemoteUploadFileParams::getStorageDataId)
                    .orElse(null);
        } else if (jobData.getType() == JobData.Type.REMOTE_DELETE) {
            return Optional.ofNullable(
                            jobData.<RemoteDeleteFileParams>getPayloadAs(RemoteDeleteFileParams.class)
                    )
                    .map(RemoteDeleteFileParams::getStorageDataId)
                    .orElse(null);
        }
        return null;
    }

    /**
     * Single-job variant: the job is marked dispatched before submission, and its own id is the
     * executorTasks key.
     */
    protected void dispatchRemoteUploadFileJob(JobData jobData, Identity identity, final Runnable doAfter) {
        log.info("Dispatching RemoteUploadFileJob id: {}; payload: {}", jobData.getId(), jobData.getPayload());

        markJobDispatched(jobData);

        RemoteUploadFileJobProcessor jobProcessor = jobProcessorFactory.makeRemoteUploadFileJobProcessor(
                jobData,
                identity
        );
        // The first argument is the work. The anonymous Runnable is the completion callback, which
        // prunes finished entries. Only when none remain does this, the last task, report errors
        // and run doAfter, so concurrent tasks don't each trigger it.
        ListenableFuture future = EXECUTOR.submit(
                jobProcessor::process,
                new Runnable() {
                    @Override
                    public void run() {
                        compactExecutorTasks();

                        if (executorTasks.size() <= 0) {
                            // A job ending FAILED, or put back to SCHEDULED for retry, is reported
                            // only if it carries a non-blank human-readable reason.
                            if ((jobData.getStatus() == JobData.Status.FAILED || jobData.getStatus() == JobData.Status.SCHEDULED)
                                && !StringUtils.isBlank(jobData.getHumanReadableReason())
                            ) {
                                preferencesHelper.appendIfNotAlreadyContains(
                                        PreferencesHelper.PreferenceKey.SYNC_ERROR,
                                        jobData.getHumanReadableReason(),
                                        " - "
                                );
                            }

                            if (doAfter != null) {
                                doAfter.run();
                            }
                        }
                    }
                },
                MDC.getCopyOfContextMap()
        );

        executorTasks.put(jobData.getId(), future);
    }

    /**
     * Submits a whole batch as one task to a single list processor. It first publishes a partial
     * sync status with the number of jobs left.
     */
    protected void dispatchRemoteUploadFileJobList(List<JobData> jobDataList, Identity identity, final Runnable doAfter) {
        log.info("Dispatching RemoteUploadFileJobList items: {};", jobDataList.size() + " - " + doAfter);

        SyncStatus syncStatus = new SyncStatus();
        // Falls back to the batch size when no never-attempted jobs remain, for example a batch of
        // 12 retries shows 12 instead of 0.
        int jobsCount = getFirstTimeScheduledJobsCount();

        if (jobsCount == 0) {
            jobsCount = jobDataList.size();
        }

        syncStatus.setJobsLeft(jobsCount);
        syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_UPLOAD_FILES);
        syncStatus.setHelperMessage("RJFDS upload dispatch");

        wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

        // Every job is marked dispatched before the task is submitted, so the processor only sees
        // jobs that the repository already records as handed off.
        jobDataList.forEach(this::markJobDispatched);

        RemoteUploadFileJobListProcessor jobProcessor = jobProcessorFactory.makeRemoteUploadFileJobListProcessor(
                jobDataList,
                identity
        );
        ListenableFuture<?> task = EXECUTOR.submit(
                jobProcessor::process,
                new Runnable() {
                    @Override
                    public void run() {
                        compactExecutorTasks();

                        if (executorTasks.size() <= 0) {
                            // While another full batch is queued, the "done" message with zero
                            // jobs left is withheld, so clients don't see a false finish between
                            // batches.
                            if (!getDispatcherWillDispatchAgain()) {
                                SyncStatus syncStatus = new SyncStatus();
                                syncStatus.setJobsLeft(0);
                                syncStatus.setHelperMessage("RJFDS upload done");

                                wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
                            }

                            // The set drops duplicate reasons, so five jobs failing for the same
                            // reason add it once, joined with " - ".
                            Set<String> errors = new HashSet<>();

                            jobDataList.stream()
                                    .filter(jobData ->
                                            (jobData.getStatus() == JobData.Status.FAILED
                                            || jobData.getStatus() == JobData.Status.SCHEDULED)
                                            && !StringUtils.isBlank(jobData.getHumanReadableReason())
                                    )
                                    .forEach(jobData -> errors.add(
                                            jobData.getHumanReadableReason()
                                    ));

                            preferencesHelper.appendIfNotAlreadyContains(
                                    PreferencesHelper.PreferenceKey.SYNC_ERROR,
                                    errors.stream().collect(Collectors.joining(" - ")),
                                    " - "
                            );

                            if (doAfter != null) {
                                doAfter.run();
                            }
                        }
                    }
                },
                MDC.getCopyOfContextMap()
        );

        // A list task has no single job id, so the list's hashCode, widened to long, serves as its
        // executorTasks key.
        this.executorTasks.put((long) jobDataList.hashCode(), task);
    }

    /**
     * Same flow as the upload list dispatch, but progress is the count of all pending delete jobs,
     * taken before this batch is marked dispatched.
     */
    protected void dispatchRemoteDeleteFileJobList(List<JobData> jobDataList, Identity identity, final Runnable doAfter) {
        log.info("Dispatching RemoteDeleteFileJobList items: {};", jobDataList.size() + " - " + doAfter);

        SyncStatus syncStatus = new SyncStatus();

        syncStatus.setJobsLeft(getPendingDeleteJobsCount());
        syncStatus.setState(SyncStatus.SyncStatusState.REMOTE_DELETE_FILES);
        syncStatus.setHelperMessage("RJFDS delete dispatch");

        wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);

        // Batch jobs leave SCHEDULED before the task is submitted.
        jobDataList.forEach(jobData -> markJobDispatched(jobData));

        RemoteDeleteFileJobListProcessor jobProcessor = jobProcessorFactory.makeRemoteDeleteFileJobListProcessor(
                jobDataList,
                identity
        );
        ListenableFuture future = EXECUTOR.submit(
                jobProcessor::process,
                new Runnable() {
                    @Override
                    public void run() {
                        compactExecutorTasks();

                        if (executorTasks.size() <= 0) {
                            if (!getDispatcherWillDispatchAgain()) {
                                SyncStatus syncStatus = new SyncStatus();
                                syncStatus.setJobsLeft(0);
                                syncStatus.setHelperMessage("RJFDS delete done");

                                wsMessaging.convertAndSend("/topic/sync-status-partial", syncStatus);
                            }

                            Set<String> errors = new HashSet<>();

                            jobDataList.stream()
                                    .filter(jobData ->
                                            (jobData.getStatus() == JobData.Status.FAILED
                                            || jobData.getStatus() == JobData.Status.SCHEDULED)
                                            && !StringUtils.isBlank(jobData.getHumanReadableReason())
                                    )
                                    .forEach(jobData -> errors.add(
                                            jobData.getHumanReadableReason()
                                    ));

                            preferencesHelper.appendIfNotAlreadyContains(
                                    PreferencesHelper.PreferenceKey.SYNC_ERROR,
                                    errors.stream().collect(Collectors.joining(" - ")),
                                    " - "
                            );

                            if (doAfter != null) {
                                doAfter.run();
                            }
                        }
                    }
                },
                MDC.getCopyOfContextMap()
        );

        // Keyed the same way as upload batches, by the list's hashCode widened to long.
        executorTasks.put((long) jobDataList.hashCode(), future);
    }

    /**
     * Single-job delete variant, built the same way as dispatchRemoteUploadFileJob but with the
     * delete processor.
     */
    protected void dispatchRemoteDeleteFileJob(JobData jobData, Identity identity, final Runnable doAfter) {
        log.info("Dispatching RemoteDeleteFileJob id: {}; payload: {}", jobData.getId(), jobData.getPayload());

        markJobDispatched(jobData);

        RemoteDeleteFileJobProcessor jobProcessor = jobProcessorFactory.makeRemoteDeleteFileJobProcessor(
                jobData,
                identity
        );
        ListenableFuture future = EXECUTOR.submit(
                jobProcessor::process,
                new Runnable() {
                    @Override
                    public void run() {
                        compactExecutorTasks();

                        if (executorTasks.size() <= 0) {
                            if ((jobData.getStatus() == JobData.Status.FAILED || jobData.getStatus() == JobData.Status.SCHEDULED)
                                && !StringUtils.isBlank(jobData.getHumanReadableReason())
                            ) {
                                preferencesHelper.appendIfNotAlreadyContains(
                                        PreferencesHelper.PreferenceKey.SYNC_ERROR,
                                        jobData.getHumanReadableReason(),
                                        " - "
                                );
                            }

                            if (doAfter != null) {
                                doAfter.run();
                            }
                        }
                    }
                },
                MDC.getCopyOfContextMap()
        );

        executorTasks.put(jobData.getId(), future);
    }

    /**
     * Spring supplies these five collaborators through the constructor. The repository,
     * preferences helper and executor task map come from the parent class.
     */
    public RemoteFileJobDispatcherService(
            final IdentityService identityService,
            final ConnectivityMonitor connectivityMonitor,
            final CouchbaseReplicatorService couchbaseReplicatorService,
            final StorageService storageService,
            final JobProcessorFactory jobProcessorFactory
    ) {
        this.identityService = identityService;
        this.connectivityMonitor = connectivityMonitor;
        this.couchbaseReplicatorService = couchbaseReplicatorService;
        this.storageService = storageService;
        this.jobProcessorFactory = jobProcessorFactory;
    }
}
