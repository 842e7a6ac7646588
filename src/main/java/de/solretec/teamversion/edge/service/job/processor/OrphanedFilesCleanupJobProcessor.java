/*
 * Deletes stored files that a job has recorded as orphaned: the job payload lists storage data
 * ids, each id is resolved through the storage service, and each file found is deleted and logged.
 * The job is marked running first, then completed when all deletions succeed, or failed when the
 * payload is missing or any lookup or deletion throws.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.params.OrphanedFileCleanupParams;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrphanedFilesCleanupJobProcessor extends AbstractJobProcessor {
    private static final Logger log = LoggerFactory.getLogger(OrphanedFilesCleanupJobProcessor.class);
    protected final StorageService storageService;

    public OrphanedFilesCleanupJobProcessor(JobData jobData, StorageService storageService, JobDataRepository jobDataRepository) {
        super(jobData, jobDataRepository);
        this.storageService = storageService;
    }

    @Override
    public void process() {
        markJobRunning();
        Optional
                .ofNullable(jobData.getPayloadAs(OrphanedFileCleanupParams.class))
                .ifPresentOrElse(params -> {
                    try {
                        getStorageDatas(params.getStorageDataIds())
                                .forEach(storageData -> {
                                    // Deletions run in order, so an exception on one file leaves
                                    // earlier files already deleted while the job is marked
                                    // failed.
                                    storageService.deleteFile(storageData);
                                    log.info("Cleared orphaned file: {}", storageData.getStorageFilePath());
                                });
                        markJobCompleted();
                    } catch (Exception e) {
                        log.error("Failed running job: {}", jobData.getId(), e);
                        markJobFailed("Encountered " + e.getClass().getSimpleName() + " with message: " + e.getMessage(),
                                e.getMessage());
                    }
                }, () -> {
                    log.error("Missing job params: {}", jobData);
                    markJobFailed("Missing job params", "Missing job params");
                });
    }

    /**
     * Ids with no stored entry are dropped by the null filter; a null id list throws inside
     * process's try block and so marks the job failed. The result is an unmodifiable list.
     */
    protected List<StorageData> getStorageDatas(List<Long> ids) {
        return ids.stream()
                .map(storageService::getById)
                .filter(Objects::nonNull)
                .toList();
    }

}
