/*
 * Runs a batch of remote-delete jobs in parallel on a pool of eight threads. Each job deletes a
 * file on the remote side and then removes up to three locally stored variants: full, thumbnail
 * and compressed. Every task first reads the SYNC_SHOULD_STOP preference and, if it is set, puts
 * the job back to SCHEDULED without running it. Otherwise the job is marked running and its
 * payload is parsed into RemoteDeleteFileParams. The outcome then decides, through the inherited
 * status helpers and maxAttempts, whether the job is completed or rescheduled; a remote "412
 * Precondition Failed" reply counts as completion.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.exception.HttpConnectivityException;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.RemoteDeleteFileService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.params.RemoteDeleteFileParams;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

public class RemoteDeleteFileJobListProcessor extends AbstractJobListProcessor {

    private static final Logger log = LoggerFactory.getLogger(RemoteDeleteFileJobListProcessor.class);

    protected final StorageService storageService;
    protected final RemoteDeleteFileService remoteDeleteFileService;
    protected final Identity identity;
    /**
     * The jobs to run, one pool task each; the constructor stores the caller's list reference as
     * given.
     */
    protected final List<JobData> jobDataList;
    protected final PreferencesHelper preferencesHelper;

    public RemoteDeleteFileJobListProcessor(List<JobData> jobDataList, Identity identity,
                                            StorageService storageService,
                                            RemoteDeleteFileService remoteDeleteFileService,
                                            JobDataRepository jobDataRepository,
                                            PreferencesHelper preferencesHelper) {
        super(jobDataRepository);
        this.jobDataList = jobDataList;
        this.storageService = storageService;
        this.remoteDeleteFileService = remoteDeleteFileService;
        this.identity = identity;
        this.preferencesHelper = preferencesHelper;
    }

    @Override
    public void process() {
        // A fresh pool is created on every process call, so at most eight jobs from this list run
        // at once and the rest wait in the pool's queue.
        ExecutorService executorService = Executors.newFixedThreadPool(8);

        for (JobData jobData : jobDataList) {

            executorService.submit(() -> {
                // The flag is read when the task starts running, not when it was submitted, so
                // jobs still queued when a stop is requested go back to SCHEDULED. Jobs already
                // past this check are not affected. An absent preference counts as false.
                if (preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.SYNC_SHOULD_STOP, Boolean.class, false)) {
                    log.debug("Sync stop requested - skipping queued delete job: {}", jobData.getId());
                    updateJobStatus(jobData, JobData.Status.SCHEDULED, "Sync aborted by user", "Sync aborted by user");
                    return;
                }
                // The job passes through RUNNING before its payload is checked, so a job with a
                // missing payload is also marked running before it is rescheduled.
                markJobRunning(jobData);

                // A null payload takes the second branch and is rescheduled with "Missing job
                // params".
                Optional.ofNullable(jobData.getPayloadAs(RemoteDeleteFileParams.class))
                        .ifPresentOrElse(
                                params -> {
                                    try {
                                        // The remote deletion comes first. Local variants are
                                        // removed only if it returns without throwing, so a failed
                                        // remote delete leaves the local files in place for the
                                        // retry.
                                        remoteDeleteFileService.delete(params, identity);

                                        // Each variant is looked up on its own, and a null lookup
                                        // result skips only that variant. For example, a job
                                        // without a thumbnail path still removes its full and
                                        // compressed files.
                                        Optional.ofNullable(getStorageData(params, SizeVariant.FULL)).ifPresent(storageService::deleteFile);
                                        Optional.ofNullable(getStorageData(params, SizeVariant.THUMBNAIL)).ifPresent(storageService::deleteFile);
                                        Optional.ofNullable(getStorageData(params, SizeVariant.COMPRESSED)).ifPresent(storageService::deleteFile);

                                        markJobCompleted(jobData);
                                    } catch (HttpConnectivityException e) {
                                        log.info("Rescheduling job: {}", jobData.getId());
                                        // Connectivity failures are retried through the inherited
                                        // rescheduleJob, bounded by maxAttempts.
                                        rescheduleJob(jobData, maxAttempts, "Encountered HttpConnectivityException " + e, e.getClass().getSimpleName());
                                    } catch (ResourceAccessException rae) {
                                        log.info("Rescheduling job: {}", jobData.getId());
                                        rescheduleJob(jobData, maxAttempts, "Encountered ResourceAccessException " + rae, rae.getClass().getSimpleName());
                                    } catch (HttpClientErrorException e) {
                                        // The 412 case is recognised by searching the exception's
                                        // message text, not by comparing the status code. Any
                                        // client error whose message lacks this exact phrase falls
                                        // to the else branch.
                                        if (e.getMessage() != null && e.getMessage().contains("412 Precondition Failed")) {
                                            log.info("Deleting Precondition failed, dont reschedule job, delete file locally");

                                            // This branch repeats the normal cleanup: local
                                            // variants are removed and the job is completed, with
                                            // no further retry.
                                            Optional.ofNullable(getStorageData(params, SizeVariant.FULL)).ifPresent(storageService::deleteFile);
                                            Optional.ofNullable(getStorageData(params, SizeVariant.THUMBNAIL)).ifPresent(storageService::deleteFile);
                                            Optional.ofNullable(getStorageData(params, SizeVariant.COMPRESSED)).ifPresent(storageService::deleteFile);

                                            markJobCompleted(jobData);
                                        } else {
                                            log.error("Failed running job: {}", jobData.getId(), e);
                                            // Any other client error is retried, and the message
                                            // records the exception type and its message.
                                            rescheduleJob(jobData, maxAttempts,
                                                    "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                                    e.getClass().getSimpleName());
                                        }
                                    } catch (Exception e) {
                                        log.error("Failed running job: {} - {}", jobData.getId(), e);

                                        rescheduleJob(jobData, maxAttempts,
                                                "Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                                e.getClass().getSimpleName());
                                    }
                                },
                                () -> {
                                    log.error("Missing job params: {}", jobData);
                                    rescheduleJob(jobData, maxAttempts, "Missing job params", "Missing job params");
                                }
                        );
            });
        }

        // Control reaches this line only after every job in the list has been submitted to the
        // pool.
        shutdownExecutor(executorService);
    }

    /**
     * Picks the path that belongs to the requested variant, splits it, and looks it up in the
     * "uploaded_files" store. FULL, and any value not listed in the switch, uses getPath.
     */
    public StorageData getStorageData(RemoteDeleteFileParams params, SizeVariant size) {
        String variantPath = switch (size) {
            case THUMBNAIL -> params.getThumbnailPath();
            case COMPRESSED -> params.getCompressedPath();
            default -> params.getPath();
        };
        String path = variantPath;

        // A null or empty variant path yields null, and the callers' Optional then skips that
        // variant.
        if (StringHelper.isNullOrEmptyString(path)) {
            return null;
        }

        // For "a/b/photo.jpg" the three parts are "a/b", "photo" and "jpg".
        String directoryPath = FilenameUtils.getFullPathNoEndSeparator(path);
        String fileName = FilenameUtils.getBaseName(path);
        String fileExtension = FilenameUtils.getExtension(path);

        return storageService.getByFilePathComponents("uploaded_files",
                directoryPath, fileName, fileExtension);
    }
}
