/*
 * Base for processors that each own one JobData, given at construction; every helper acts on that
 * held job and saves it to the repository at once. A subclass's process() calls markJobRunning
 * first and then one of the completed, failed or reschedule helpers, with updateJobProgress for
 * steps in between.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public abstract class AbstractJobProcessor {

    protected final JobDataRepository jobDataRepository;
    protected JobData jobData;
    protected Integer maxAttempts;

    public AbstractJobProcessor(JobData jobData, JobDataRepository jobDataRepository) {
        this.jobDataRepository = jobDataRepository;
        this.jobData = jobData;
    }

    public abstract void process();

    protected void markJobRunning() {
        updateJobStatus(JobData.Status.RUNNING);
    }

    protected void markJobCompleted() {
        updateJobStatus(JobData.Status.COMPLETED);
    }

    protected void markJobFailed(String reason, String humanReadableReason) {
        updateJobStatus(JobData.Status.FAILED, reason, humanReadableReason);
    }

    /**
     * Same cutoff as in the list base: with maxAttempts 2 and attempted 2 the job fails with a
     * fixed reason, and a null limit always reschedules.
     */
    protected void rescheduleJob(Integer maxAttempts, String reason, String humanReadableReason) {
        if (maxAttempts != null && jobData.getAttempted() >= maxAttempts) {
            updateJobStatus(JobData.Status.FAILED, "Rescheduled too many times", "Rescheduled too many times");
        } else {
            updateJobStatus(JobData.Status.SCHEDULED, reason, humanReadableReason);
        }
    }

    protected void updateJobStatus(JobData.Status status) {
        // Null reasons clear any previous failure text on the held job.
        updateJobStatus(status, null, null);
    }

    protected void updateJobStatus(JobData.Status status, String reason, String humanReadableReason) {
        jobData.setStatus(status);
        jobData.setReason(reason);
        jobData.setHumanReadableReason(humanReadableReason);
        jobDataRepository.save(JobDataMapper.toEntity(jobData));
    }

    /**
     * Only progress changes, and the status stays as it is; each call is a separate repository
     * write.
     */
    protected void updateJobProgress(int progress) {
        jobData.setProgress(progress);
        jobDataRepository.save(JobDataMapper.toEntity(jobData));
    }
}
