/*
 * Runs a list of attachment-preload jobs in parallel on a fixed thread pool. Each task marks its
 * job RUNNING, reads the AttachmentPreloadParams payload, copies it into a PreloadCandidate, calls
 * preloadService, and records COMPLETED or FAILED through the base helpers. HTTP client errors
 * also push a MissingAttachment notice to the frontend. Every task that reaches its end sends an
 * empty message to /topic/reduce-jobs-left, and process() returns only after the executor has been
 * shut down.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.controller.websocket.response.MissingAttachment;
import de.solretec.teamversion.edge.controller.websocket.service.SyncStatusResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.job.params.AttachmentPreloadParams;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.BeanUtils;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.client.HttpClientErrorException;

@Slf4j
public class AttachmentPreloadJobListProcessor extends AbstractJobListProcessor {

    protected PreloadService preloadService;
    protected Identity identity;
    protected SyncStatusResourceService syncStatusResourceService;
    protected final List<JobData> jobDataList;
    protected final PreferencesHelper preferencesHelper;
    protected final SimpMessagingTemplate wsMessaging;

    public AttachmentPreloadJobListProcessor(List<JobData> jobData, Identity identity, PreloadService preloadService,
                                             JobDataRepository jobDataRepository, PreferencesHelper preferencesHelper,
                                             SimpMessagingTemplate wsMessaging, SyncStatusResourceService syncStatusResourceService) {
        super(jobDataRepository);
        this.preloadService = preloadService;
        this.identity = identity;
        this.jobDataList = jobData;
        this.preferencesHelper = preferencesHelper;
        this.syncStatusResourceService = syncStatusResourceService;
        this.wsMessaging = wsMessaging;
    }

    @Override
    public void process() {
        ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        // The stop preference is checked after each submit, so the job just submitted still runs,
        // and every job already queued runs too, because shutdownExecutor first uses a plain
        // shutdown. For example, with 10 jobs and the flag set after the fourth submit, jobs five
        // to ten are never submitted.
        for (JobData jobData : jobDataList) {
            // Up to eight tasks share preloadService, the repository and identity at once, and
            // each task changes only its own JobData.
            executorService.submit(() -> {
                markJobRunning(jobData);
                // A null payload goes to the else branch, which fails the job with "Missing job
                // params" in both reason fields.
                Optional.ofNullable(jobData.getPayloadAs(AttachmentPreloadParams.class))
                    .ifPresentOrElse(params -> {
                        try {
                            PreloadCandidate candidate = new PreloadCandidate();
                            // Copies the properties whose names match from the params onto the new
                            // candidate.
                            BeanUtils.copyProperties(params, candidate);
                            preloadService.preloadCandidate(candidate, identity);
                            markJobCompleted(jobData);

                        } catch (HttpClientErrorException e) {
                            log.error("HttpClientErrorException Failed running job: {}", jobData.getId());
                            log.error("Encountered {} with message: {} - {} - {}", e.getClass().getSimpleName(), e.getMessage(), e.getClass().getSimpleName(), e.getResponseBodyAsString());
                            // The reason gets the exception class and message, humanReadableReason
                            // gets the simple class name, and jsonErrorString gets the HTTP
                            // response body.
                            markJobFailed(jobData, "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(), e.getClass().getSimpleName(), e.getResponseBodyAsString());
                            // Only client HTTP errors send a missing-attachment notice; other
                            // failures just mark the job.
                            sendMissingFileToFrontend(jobData);
                        } catch (Exception e) {
                            log.error("Failed running job: {} -", jobData.getId(), e);
                            // Uses the overload without jsonErrorString, so any earlier error body
                            // on this JobData stays in place.
                            markJobFailed(jobData, "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(), e.getClass().getSimpleName());
                        }
                    }, () -> {
                        log.error("Missing job params: {}", jobData);
                        markJobFailed(jobData, "Missing job params", "Missing job params");
                    });
                // Sits outside the payload handling, so it runs after success, failure and missing
                // params alike.
                this.wsMessaging.convertAndSend("/topic/reduce-jobs-left", "");
            });

            // Reads false when the preference is not set, so processing goes on by default.
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
                log.debug("Sync - stopped after processing file");
                break;
            }
        }

        // Blocks until every submitted task has finished or the timeouts in shutdownExecutor run
        // out.
        shutdownExecutor(executorService);
    }

    private void sendMissingFileToFrontend(JobData jobData) {
        // Converts the raw payload again with the shared ObjectMapper; this line and the log line
        // below sit outside the try, so only failures while building or sending the notice are
        // caught as warnings.
        AttachmentPreloadParams attachmentParameters = Utils.getObjectMapper().convertValue(jobData.getPayload(), AttachmentPreloadParams.class);
        log.info("sending missing attachment to frontend - remotePath: {} Document_Id: {}", attachmentParameters.getAttachment().getRemotePath(), attachmentParameters.getParentId());
        try {
            MissingAttachment missingAttachment = new MissingAttachment();
            missingAttachment.setAttachmentId(attachmentParameters.getAttachment().get_id());
            missingAttachment.setParentId(attachmentParameters.getParentId());
            missingAttachment.setParentDocumentType(attachmentParameters.getParentDocumentType());
            // Uses the runtime class name of the attachment object as the file type.
            missingAttachment.setFileType(attachmentParameters.getAttachment().getClass().getSimpleName());
            this.syncStatusResourceService.sendMissingAttachment(missingAttachment, identity);
        } catch (Exception e) {
            // A failed send is only logged, so the job's FAILED status stays as it was.
            log.warn("Failed sending missing attachment via websocket: {}", e.getMessage());
        }
    }
}
