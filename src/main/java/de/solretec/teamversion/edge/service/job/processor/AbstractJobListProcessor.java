/*
 * Shared base for processors that handle a batch of jobs: subclasses implement process(), and the
 * helpers here change a JobData's status and reason fields and then write it straight to the
 * repository through JobDataMapper.toEntity. Every mark and reschedule helper goes through one of
 * the two full updateJobStatus overloads, so each state change is persisted at once. rescheduleJob
 * turns a retry into FAILED once the attempt limit is reached. shutdownExecutor lets a subclass
 * block until the work it submitted to a pool is done.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;

@Data
@Slf4j
public abstract class AbstractJobListProcessor {

    protected final JobDataRepository jobDataRepository;
    /**
     * Fixed pool size that the list subclass passes to Executors.newFixedThreadPool, so at most
     * eight of its jobs run at the same time.
     */
    protected static final int THREAD_POOL_SIZE = 8;

    /**
     * Injected from configuration; rescheduleJob reads its own maxAttempts parameter, which
     * shadows this field, so a caller must pass the field in to apply the configured limit.
     */
    @Value("${app.job_list_processor.max_attempts}")
    protected Integer maxAttempts;

    public AbstractJobListProcessor(JobDataRepository jobDataRepository) {
        this.jobDataRepository = jobDataRepository;
    }

    public abstract void process();

    protected void markJobRunning(JobData jobData) {
        updateJobStatus(jobData, JobData.Status.RUNNING);
    }

    protected void markJobCompleted(JobData jobData) {
        updateJobStatus(jobData, JobData.Status.COMPLETED);
    }

    protected void markJobFailed(JobData jobData, String reason, String humanReadableReason) {
        updateJobStatus(jobData, JobData.Status.FAILED, reason, humanReadableReason);
    }

    protected void markJobFailed(JobData jobData, String reason, String humanReadableReason, String jsonErrorString) {
        updateJobStatus(jobData, JobData.Status.FAILED, reason, humanReadableReason, jsonErrorString);
    }

    /**
     * Example: with maxAttempts 3, attempted 3 gives FAILED with the fixed "Rescheduled too many
     * times" text and drops the given reason, while attempted 2 gives SCHEDULED. A null
     * maxAttempts never fails the job.
     */
    protected void rescheduleJob(JobData jobData, Integer maxAttempts, String reason, String humanReadableReason) {
        if (maxAttempts != null && jobData.getAttempted() >= maxAttempts) {
            updateJobStatus(jobData, JobData.Status.FAILED, "Rescheduled too many times", "Rescheduled too many times");
        } else {
            updateJobStatus(jobData, JobData.Status.SCHEDULED, reason, humanReadableReason);
        }
    }

    /**
     * Same cutoff as the overload above, but jsonErrorString is stored in both branches, so the
     * error detail survives even when the job fails for too many attempts.
     */
    protected void rescheduleJob(JobData jobData, Integer maxAttempts, String reason, String humanReadableReason, String jsonErrorString) {
        if (maxAttempts != null && jobData.getAttempted() >= maxAttempts) {
            updateJobStatus(jobData, JobData.Status.FAILED, "Rescheduled too many times", "Rescheduled too many times", jsonErrorString);
        } else {
            updateJobStatus(jobData, JobData.Status.SCHEDULED, reason, humanReadableReason, jsonErrorString);
        }
    }

    /**
     * Passes null reasons, so any earlier reason and humanReadableReason are wiped, for example
     * when a job moves back to RUNNING.
     */
    protected void updateJobStatus(JobData jobData, JobData.Status status) {
        updateJobStatus(jobData, status, null, null);
    }

    /**
     * The caller's JobData is changed in place before the save, so the object in memory matches
     * what was stored; jsonErrorString is not touched and keeps whatever value it had.
     */
    protected void updateJobStatus(JobData jobData, JobData.Status status, String reason, String humanReadableReason) {
        jobData.setStatus(status);
        jobData.setReason(reason);
        jobData.setHumanReadableReason(humanReadableReason);
        jobDataRepository.save(JobDataMapper.toEntity(jobData));
    }

    protected void updateJobStatus(JobData jobData, JobData.Status status, String reason, String humanReadableReason, String jsonErrorString) {
        jobData.setStatus(status);
        jobData.setReason(reason);
        jobData.setHumanReadableReason(humanReadableReason);
        jobData.setJsonErrorString(jsonErrorString);
        jobDataRepository.save(JobDataMapper.toEntity(jobData));
    }

    /**
     * shutdown stops new submissions but lets queued tasks finish. After 60 minutes shutdownNow
     * interrupts the running tasks and waits another 60, so this call can block for up to two
     * hours.
     */
    protected void shutdownExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(60, TimeUnit.MINUTES)) {
                log.warn("Executor did not terminate in the specified time.");
                executorService.shutdownNow();
                if (!executorService.awaitTermination(60, TimeUnit.MINUTES)) {
                    log.error("Executor did not terminate.");
                }
            }
        } catch (InterruptedException e) {
            log.error("Executor interrupted while waiting for termination.", e);
            executorService.shutdownNow();
            // Sets the interrupt flag again so code further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
