/*
 * Dispatches scheduled orphaned-files cleanup jobs on a fixed delay, taking the lowest-id
 * scheduled job on each run. A run compacts the inherited task map, returns early when no user is
 * authenticated, reschedules stuck cleanup jobs and then queries the repository. The selected job
 * is marked dispatched, wrapped in a processor from the factory and submitted with the current MDC
 * map to this class's own single-thread executor. That executor is separate from the metadata
 * dispatcher's, so cleanup and metadata jobs can run at the same time.
 */
package de.solretec.teamversion.edge.service.job;

import com.google.common.util.concurrent.ListenableFuture;

import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.mdc.MDCAwareExecutorDecorator;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.job.processor.JobProcessorFactory;
import de.solretec.teamversion.edge.service.job.processor.OrphanedFilesCleanupJobProcessor;

import java.util.List;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.slf4j.MDC;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OrphanedFilesCleanupJobDispatcher extends AbstractJobDispatcherService {

    // Queue realized via one thread pool
    // one job processed at a time; however, possible of a job with high workload to starve other jobs
    // however, job runs on a background thread, so not blocking API processing
    protected static final MDCAwareExecutorDecorator EXECUTOR = new MDCAwareExecutorDecorator(Executors.newSingleThreadExecutor());

    protected final JobProcessorFactory jobProcessorFactory;
    protected final IdentityService identityService;

    @Override
    protected void shutdownExecutor() {
        EXECUTOR.shutdown();
    }

    @Override
    protected List<JobData.Type> shouldRescheduleStuckJobs() {
        // Only the cleanup type is handed to stuck-job handling, matching the single type dispatch
        // queries.
        return List.of(JobData.Type.ORPHANED_FILES_CLEANUP);
    }

    @MDCAware
    @Scheduled(fixedDelayString = "${app.job.dispatcher_interval_ms}")
    public void run() {
        // Happens on every scheduled run, before and regardless of the authentication check.
        compactExecutorTasks();
        if (!identityService.isAuthenticated()) {
            return; // no identity means no logged in user
        }
        dispatch();
    }

    protected void dispatch() {
        rescheduleStuckJobs(true);

        // A page of size 1 means at most one job is dispatched per run, and the next run starts
        // only after the configured delay has elapsed since this one finished.
        int bulkSize = 1; // at a time, run 1 of this job only

        // oldest scheduled jobs first
        List<JobData> jobDatas = jobDataRepository
                .findAllByStatusInAndTypeIn(
                        List.of(JobData.Status.SCHEDULED.name()),
                        List.of(JobData.Type.ORPHANED_FILES_CLEANUP.name()),
                        PageRequest.of(0, bulkSize, Sort.by("id").ascending())
                )
                .map(JobDataMapper::toDomain)
                .toList();
        jobDatas.forEach(this::dispatchOrphanedFilesCleanupJob);
    }

    protected void dispatchOrphanedFilesCleanupJob(JobData jobData) {
        log.info("Dispatching OrphanedFilesCleanupJob id: {}; payload: {}", jobData.getId(), jobData.getPayload());
        // Status is changed before submission, so a later run does not dispatch the same job again
        // while it waits for the thread.
        markJobDispatched(jobData);

        OrphanedFilesCleanupJobProcessor jobProcessor = jobProcessorFactory.makeOrphanedFilesCleanupJobProcessor(jobData);

        ListenableFuture future = EXECUTOR.submit(jobProcessor::process, null, MDC.getCopyOfContextMap());

        // Keyed by job id, so the task map holds at most one future per job id.
        executorTasks.put(jobData.getId(), future);
    }

    public OrphanedFilesCleanupJobDispatcher(final JobProcessorFactory jobProcessorFactory, final IdentityService identityService) {
        this.jobProcessorFactory = jobProcessorFactory;
        this.identityService = identityService;
    }
}
