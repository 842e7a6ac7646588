/*
 * Processes one attachment-preload job on the caller's thread. It marks the job RUNNING, reads its
 * AttachmentPreloadParams, copies them into a PreloadCandidate and preloads it for the given
 * identity, then records COMPLETED, or FAILED for any exception. Unlike the list variant, it sends
 * no websocket messages.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.job.params.AttachmentPreloadParams;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;

@Slf4j
public class AttachmentPreloadJobProcessor extends AbstractJobProcessor {

    protected PreloadService preloadService;
    protected Identity identity;

    public AttachmentPreloadJobProcessor(JobData jobData, Identity identity, PreloadService preloadService, JobDataRepository jobDataRepository) {
        super(jobData, jobDataRepository);
        this.preloadService = preloadService;
        this.identity = identity;
    }

    @Override
    public void process() {
        markJobRunning();
        // A null payload skips the preload and fails the job with "Missing job params".
        Optional.ofNullable(jobData.getPayloadAs(AttachmentPreloadParams.class))
            .ifPresentOrElse(params -> {
                try {
                    PreloadCandidate candidate = new PreloadCandidate();
                    BeanUtils.copyProperties(params, candidate);

                    preloadService.preloadCandidate(candidate, identity);
                    markJobCompleted();

                } catch (Exception e) {
                    log.error("Failed running job: {} - {}", jobData.getId(), e);
                    // The reason holds the exception class and message, and humanReadableReason
                    // holds only the simple class name.
                    markJobFailed("Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(), e.getClass().getSimpleName());
                }
            }, () -> {
                log.error("Missing job params: {}", jobData);
                markJobFailed("Missing job params", "Missing job params");
            });
    }
}
