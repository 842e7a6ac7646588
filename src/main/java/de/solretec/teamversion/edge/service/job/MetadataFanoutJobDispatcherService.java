/*
 * Dispatches the oldest scheduled inspection-fanout or sync-metadata-recalculation job on a fixed
 * delay, one job per run. Each run first compacts the inherited task map, stops if no user is
 * authenticated, reschedules stuck jobs, then fetches at most one job by ascending id. The job is
 * marked dispatched, turned into a processor by the factory and submitted with the current MDC map
 * to a single background thread. Its future is stored under the job id in the inherited
 * executorTasks map.
 */
package de.solretec.teamversion.edge.service.job;

import com.google.common.util.concurrent.ListenableFuture;

import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.common.mdc.MDCAwareExecutorDecorator;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.job.processor.InspectionFanoutJobProcessor;
import de.solretec.teamversion.edge.service.job.processor.JobProcessorFactory;
import de.solretec.teamversion.edge.service.job.processor.SyncMetadataRecalculationJobProcessor;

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
public class MetadataFanoutJobDispatcherService extends AbstractJobDispatcherService {

    // Queue realized via one thread pool
    // one job processed at a time; however, possible of a job with high workload to starve other jobs
    // however, job runs on a background thread, so not blocking API processing
    protected static final MDCAwareExecutorDecorator EXECUTOR = new MDCAwareExecutorDecorator(Executors.newSingleThreadExecutor());

    protected final IdentityService identityService;
    protected final JobProcessorFactory jobProcessorFactory;

    @Override
    protected void shutdownExecutor() {
        EXECUTOR.shutdown();
    }

    @Override
    protected List<JobData.Type> shouldRescheduleStuckJobs() {
        // Must match the type filter in dispatch so that stuck jobs of both handled types are
        // picked up again.
        return List.of(JobData.Type.INSPECTION_FANOUT, JobData.Type.SYNC_METADATA_RECALCULATION);
    }

    @MDCAware
    @Scheduled(fixedDelayString = "${app.job.dispatcher_interval_ms}")
    public void run() {
        // Runs before the authentication check, so the task map is compacted even while nobody is
        // logged in.
        compactExecutorTasks();
        if (!identityService.isAuthenticated()) {
            return; // no identity means no logged in user
        }
        dispatch();
    }

    protected void dispatch() {
        rescheduleStuckJobs(true);

        // With page 0 of size 1 sorted by id ascending, scheduled ids 7 and 9 yield only 7 on this
        // run; 9 waits for a later run.
        int bulkSize = 1; // at a time, run 1 of this job only

        // oldest scheduled jobs first
        List<JobData> jobDatas = jobDataRepository
                .findAllByStatusInAndTypeIn(
                        List.of(JobData.Status.SCHEDULED.name()),
                        List.of(JobData.Type.INSPECTION_FANOUT.name(), JobData.Type.SYNC_METADATA_RECALCULATION.name()),
                        PageRequest.of(0, bulkSize, Sort.by("id").ascending())
                )
                .map(JobDataMapper::toDomain)
                .toList();
        jobDatas.forEach(jobData -> {
            // The query returns only the two handled types, so every job that is not a sync
            // recalculation takes the inspection branch.
            if (jobData.getType() == JobData.Type.SYNC_METADATA_RECALCULATION) {
                dispatchSyncMetadataRecalculationJob(jobData);
            } else {
                dispatchInspectionFanoutJob(jobData);
            }
        });
    }

    protected void dispatchInspectionFanoutJob(JobData jobData) {
        log.info("Dispatching InspectionFanoutJob id: {}; payload: {}", jobData.getId(), jobData.getPayload());
        // Marked before the processor is built and submitted, so the same job is not fetched as
        // scheduled on the next run.
        markJobDispatched(jobData);

        InspectionFanoutJobProcessor jobProcessor = jobProcessorFactory.makeInspectionFanoutJobProcessor(jobData);

        // A Runnable with a null result, so the future completes with null once process returns.
        ListenableFuture future = EXECUTOR.submit(jobProcessor::process, null, MDC.getCopyOfContextMap());

        executorTasks.put(jobData.getId(), future);
    }

    protected void dispatchSyncMetadataRecalculationJob(JobData jobData) {
        Identity identity = identityService.getIdentity();

        // A job left here is still the oldest scheduled one, so the next run fetches it again.
        if (identity == null || identity.getUser() == null) {
            return; // job stays scheduled until an identity with a user is available
        }

        log.info("Dispatching SyncMetadataRecalculationJob id: {}", jobData.getId());
        markJobDispatched(jobData);

        // The identity is read once and handed to the processor, so the job runs with the identity
        // that was current at dispatch.
        SyncMetadataRecalculationJobProcessor jobProcessor = jobProcessorFactory.makeSyncMetadataRecalculationJobProcessor(jobData, identity);

        ListenableFuture future = EXECUTOR.submit(jobProcessor::process, null, MDC.getCopyOfContextMap());

        executorTasks.put(jobData.getId(), future);
    }

    public MetadataFanoutJobDispatcherService(final IdentityService identityService, final JobProcessorFactory jobProcessorFactory) {
        this.identityService = identityService;
        this.jobProcessorFactory = jobProcessorFactory;
    }
}
