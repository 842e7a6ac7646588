/*
 * Processes a single remote-delete job. It marks the job running, reads the RemoteDeleteFileParams
 * payload, deletes the file remotely, removes the matching locally stored full-size file and marks
 * the job completed. Every failure, and a missing payload, reschedules the job through the
 * inherited rescheduleJob with maxAttempts. Unlike the list-based processor, it does not check a
 * stop preference, does not touch thumbnail or compressed variants, and gives no special treatment
 * to a 412 reply.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.RemoteDeleteFileService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.params.RemoteDeleteFileParams;

import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

public class RemoteDeleteFileJobProcessor extends AbstractJobProcessor {

    private static final Logger log = LoggerFactory.getLogger(RemoteDeleteFileJobProcessor.class);

    protected final StorageService storageService;
    protected final RemoteDeleteFileService remoteDeleteFileService;
    protected final Identity identity;

    public RemoteDeleteFileJobProcessor(JobData jobData,
                                        Identity identity, StorageService storageService,
                                        RemoteDeleteFileService remoteDeleteFileService,
                                        JobDataRepository jobDataRepository) {
        super(jobData, jobDataRepository);
        this.storageService = storageService;
        this.remoteDeleteFileService = remoteDeleteFileService;
        this.identity = identity;
    }

    @Override
    public void process() {
        // The job is set to running before its payload is read, so a job with a missing payload
        // also passes through RUNNING before it is rescheduled.
        markJobRunning();

        Optional.ofNullable(jobData.getPayloadAs(RemoteDeleteFileParams.class))
                .ifPresentOrElse(
                        params -> {
                            try {
                                // Local cleanup runs only after the remote delete returns without
                                // throwing; a remote failure leaves the local file for the retry.
                                remoteDeleteFileService.delete(params, identity);

                                // A null lookup result skips the local delete, and the job is
                                // still completed.
                                Optional.ofNullable(getStorageData(params)).ifPresent(storageService::deleteFile);

                                markJobCompleted();
                            } catch (HttpConnectivityException e) {
                                log.info("Rescheduling job: {}", jobData.getId());
                                rescheduleJob(maxAttempts, "Encountered HttpConnectivityException " + e, e.getClass().getSimpleName());
                            } catch (ResourceAccessException rae) {
                                log.info("Rescheduling job: {}", jobData.getId());
                                rescheduleJob(maxAttempts, "Encountered ResourceAccessException " + rae, rae.getClass().getSimpleName());
                            } catch (Exception e) {
                                log.error("Failed running job: {} - {}", jobData.getId(), e);

                                rescheduleJob(maxAttempts,
                                        "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                        e.getClass().getSimpleName());
                            }
                        },
                        () -> {
                            // A null payload is retried like a transient error instead of being
                            // failed outright.
                            log.error("Missing job params: {}", jobData);
                            rescheduleJob(maxAttempts, "Missing job params", "Missing job params");
                        }
                );
    }

    /**
     * Splits the job's main path into directory, base name and extension and looks the file up in
     * the "uploaded_files" store. For "docs/report.pdf" the lookup uses "docs", "report" and
     * "pdf".
     */
    public StorageData getStorageData(RemoteDeleteFileParams params) {
        String path = params.getPath();

        String directoryPath = FilenameUtils.getFullPathNoEndSeparator(path);
        String fileName = FilenameUtils.getBaseName(path);
        String fileExtension = FilenameUtils.getExtension(path);

        return storageService.getByFilePathComponents("uploaded_files",
                directoryPath, fileName, fileExtension);
    }
}
