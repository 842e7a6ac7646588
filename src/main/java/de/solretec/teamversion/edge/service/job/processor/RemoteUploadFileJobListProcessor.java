/*
 * Uploads a batch of files in parallel on a pool of eight threads. Each job calls
 * RemoteUploadFileService.upload and is then completed, failed or rescheduled depending on what
 * was thrown. Most failures are also reported to clients: a MissingAttachment is built from the
 * job params and sent through SyncStatusResourceService. Every task that gets past the stop check
 * ends by sending an empty message to "/topic/reduce-jobs-left". The SYNC_SHOULD_STOP preference
 * is read both inside each task and in the submit loop, so a stop request returns queued jobs to
 * SCHEDULED and also ends further submission.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.common.exception.ValidationException;
import de.solretec.teamversion.edge.controller.websocket.response.MissingAttachment;
import de.solretec.teamversion.edge.controller.websocket.service.SyncStatusResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.RemoteUploadFileService;
import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class RemoteUploadFileJobListProcessor extends AbstractJobListProcessor {

    private static final Logger log = LoggerFactory.getLogger(RemoteUploadFileJobListProcessor.class);

    protected final RemoteUploadFileService remoteUploadFileService;
    protected final Identity identity;
    /**
     * The jobs to process, in submission order; the constructor stores the caller's list reference
     * unchanged.
     */
    protected final List<JobData> jobDataList;
    protected final PreferencesHelper preferencesHelper;
    protected final SimpMessagingTemplate wsMessaging;
    protected SyncStatusResourceService syncStatusResourceService;

    public RemoteUploadFileJobListProcessor(List<JobData> jobDataList, Identity identity,
                                            RemoteUploadFileService remoteUploadFileService,
                                            JobDataRepository jobDataRepository,
                                            PreferencesHelper preferencesHelper,
                                            SimpMessagingTemplate wsMessaging,
                                            SyncStatusResourceService syncStatusResourceService) {
        super(jobDataRepository);
        this.jobDataList = jobDataList;
        this.remoteUploadFileService = remoteUploadFileService;
        this.identity = identity;
        this.preferencesHelper = preferencesHelper;
        this.wsMessaging = wsMessaging;
        this.syncStatusResourceService = syncStatusResourceService;
    }

    @Override
    public void process() {
        // A new pool is created on each process call, so at most eight uploads run at the same
        // time.
        ExecutorService executorService = Executors.newFixedThreadPool(8);

        for (JobData jobData : jobDataList) {

            executorService.submit(() -> {
                // The flag is read when the task actually starts, so jobs already queued in the
                // pool are returned to SCHEDULED instead of uploading. Such tasks return before
                // the websocket message below.
                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
                    log.debug("Sync stop requested - skipping queued upload job: {}", jobData.getId());
                    updateJobStatus(jobData, JobData.Status.SCHEDULED, "Sync aborted by user", "Sync aborted by user");
                    return;
                }

                // RUNNING is set before the payload is checked, so a job with a missing payload
                // also passes through this state before it is rescheduled.
                markJobRunning(jobData);

                Optional.ofNullable(jobData.getPayloadAs(RemoteUploadFileParams.class))
                        .ifPresentOrElse(
                                params -> {
                                    try {
                                        remoteUploadFileService.upload(params, identity);

                                        markJobCompleted(jobData);
                                    } catch (HttpConnectivityException e) {
                                        log.info("Rescheduling job: {}", jobData.getId());
                                        rescheduleJob(jobData, maxAttempts, "Encountered HttpConnectivityException " + e, e.getClass().getSimpleName());
                                    } catch (ResourceAccessException rae) {
                                        log.info("Rescheduling job: {} - {}", jobData.getId(), rae);
                                        rescheduleJob(jobData, maxAttempts, "Encountered ResourceAccessException " + rae, rae.getClass().getSimpleName());
                                    } catch (HttpClientErrorException e) {
                                        log.error("Error server response: {} - ", jobData.getId(), e);
                                        // A 422 reply fails the job permanently; any other client
                                        // error is retried within maxAttempts.
                                        if (e.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
                                            markJobFailed(jobData, e.getMessage(), e.getClass().getSimpleName(), e.getResponseBodyAsString());
                                        } else {
                                            rescheduleJob(jobData, maxAttempts,
                                                    "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                                    e.getClass().getSimpleName(), e.getResponseBodyAsString());
                                        }
                                        // The client is notified for both outcomes, after the job
                                        // status has already been written, with the raw response
                                        // body as the error text.
                                        setUploadErrorReasonForPreferenceHelper(e.getResponseBodyAsString(), params);
                                    } catch (ValidationException e) {
                                        log.error("Validation exception: {}", jobData.getId(), e);
                                        // A ValidationException is not retried, and the
                                        // notification carries only the exception's simple class
                                        // name.
                                        markJobFailed(jobData, e.getMessage(), e.getClass().getSimpleName());
                                        setUploadErrorReasonForPreferenceHelper(e.getClass().getSimpleName(), params);
                                    } catch (Exception e) {
                                        log.error("Failed running job: {}", jobData.getId(), e);

                                        rescheduleJob(jobData, maxAttempts,
                                                "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                                e.getClass().getSimpleName());
                                        // Unexpected exceptions are retried, and the client is
                                        // told the exception's simple class name.
                                        setUploadErrorReasonForPreferenceHelper(e.getClass().getSimpleName(), params);
                                    }
                                },
                                () -> {
                                    // A missing payload is rescheduled without any client
                                    // notification, because there are no params to build a
                                    // MissingAttachment from.
                                    log.error("Missing job params: {}", jobData);
                                    rescheduleJob(jobData, maxAttempts, "Missing job params", "Missing job params");
                                }
                        );

                // Runs after success, failure and missing params alike, so the topic gets exactly
                // one empty message per job that passed the stop check.
                wsMessaging.convertAndSend("/topic/reduce-jobs-left", "");

            });

            // Checked right after each submit, not after the submitted job has finished. Once the
            // flag is set, the remaining list entries are never submitted, and this processor
            // leaves their status untouched.
            if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
                log.debug("Sync - stopped after processing file");
                break;
            }
        }

        shutdownExecutor(executorService);
    }

    /**
     * Builds a MissingAttachment from the job params and sends it to clients for this identity.
     * Any exception raised while building or sending is logged as a warning and swallowed, so the
     * job status already written by the caller stands.
     */
    private void setUploadErrorReasonForPreferenceHelper(String jsonErrorString, RemoteUploadFileParams params) {
        log.warn("setUploadErrorReasonForPreferenceHelper, params: {}", params);
        try {
            MissingAttachment missingAttachment = new MissingAttachment();
            missingAttachment.setAttachmentId(params.getFileattachmentId());
            missingAttachment.setParentId(params.getParentId());
            // The parent's type is translated into a document type by the sync status service
            // before it is sent.
            missingAttachment.setParentDocumentType(syncStatusResourceService.eloquentTypeToDocumentType(params.getParentEloquentType()));
            missingAttachment.setFileType(params.getFileattachmentPropertyName().getValue());
            missingAttachment.setErrorMessage(jsonErrorString);

            syncStatusResourceService.sendUploadFileError(missingAttachment, identity);
        } catch (Exception e) {
            log.warn("Failed sending upload attachment error via websocket: {}", e.getMessage());
        }
    }
}
