/*
 * Processes a single upload job. It marks the job running, reads the RemoteUploadFileParams
 * payload, uploads through RemoteUploadFileService and marks the job completed. A 422 client error
 * fails the job permanently. Other client errors, connectivity problems, any other exception and a
 * missing payload all reschedule the job through the inherited rescheduleJob with maxAttempts.
 * Unlike the list-based processor, it does not check a stop preference and sends no client
 * notifications.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.RemoteUploadFileService;
import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class RemoteUploadFileJobProcessor extends AbstractJobProcessor {

    private static final Logger log = LoggerFactory.getLogger(RemoteUploadFileJobProcessor.class);

    protected final RemoteUploadFileService remoteUploadFileService;
    protected final Identity identity;

    public RemoteUploadFileJobProcessor(JobData jobData,
                                        Identity identity, RemoteUploadFileService remoteUploadFileService,
                                        JobDataRepository jobDataRepository) {
        super(jobData, jobDataRepository);
        this.remoteUploadFileService = remoteUploadFileService;
        this.identity = identity;
    }

    @Override
    public void process() {
        // The job is marked running before its payload is read, so a job with a missing payload
        // also passes through RUNNING before it is rescheduled.
        markJobRunning();

        Optional.ofNullable(jobData.getPayloadAs(RemoteUploadFileParams.class))
                .ifPresentOrElse(
                        params -> {
                            try {
                                remoteUploadFileService.upload(params, identity);

                                markJobCompleted();
                            } catch (HttpConnectivityException e) {
                                log.info("Rescheduling job: {}", jobData.getId());
                                rescheduleJob(maxAttempts, "Encountered HttpConnectivityException " + e, e.getClass().getSimpleName());
                            } catch (ResourceAccessException rae) {
                                log.info("Rescheduling job: {}", jobData.getId());
                                rescheduleJob(maxAttempts, "Encountered ResourceAccessException " + rae, rae.getClass().getSimpleName());
                            } catch (HttpClientErrorException e) {
                                log.error("Error server response: {} - {}", jobData.getId(), e);
                                // A 422 reply fails the job without retry; only the exception
                                // message and type name are recorded, without the response body.
                                if (e.getStatusCode() == HttpStatus.UNPROCESSABLE_ENTITY) {
                                    markJobFailed(e.getMessage(), e.getClass().getSimpleName());
                                } else {
                                    // The numeric status is part of the recorded message, e.g.
                                    // "Encountered 404 - HttpClientErrorException with message:
                                    // …".
                                    rescheduleJob(maxAttempts,
                                            "Encountered " + e.getStatusCode().value() + " - " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                            e.getClass().getSimpleName());
                                }
                            } catch (Exception e) {
                                log.error("Failed running job: {} - {}", jobData.getId(), e);

                                rescheduleJob(maxAttempts,
                                        "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                        e.getClass().getSimpleName());
                            }
                        },
                        () -> {
                            log.error("Missing job params: {}", jobData);
                            // A null payload is retried like a transient error instead of being
                            // failed outright.
                            rescheduleJob(maxAttempts, "Missing job params", "Missing job params");
                        }
                );
    }
}
