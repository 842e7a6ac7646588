/*
 * Schedules deletion of stored files, given their remote paths. Each path is split into directory,
 * base name and extension and looked up through the storage service with the fixed value
 * "uploaded_files". Paths without a match are dropped, and the ids of the matches become the
 * payload of one SCHEDULED ORPHANED_FILES_CLEANUP job saved through the repository. No job is
 * written when the input is empty or no path resolves.
 */
package de.solretec.teamversion.edge.service.job.scheduler;

import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.JobData.Status;
import de.solretec.teamversion.edge.data.model.JobData.Type;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.params.OrphanedFileCleanupParams;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class OrphanedFilesCleanupJobScheduler {

    private static final Logger log = LoggerFactory.getLogger(OrphanedFilesCleanupJobScheduler.class);

    protected final JobDataRepository jobDataRepository;

    protected final StorageService storageService;

    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    public void scheduleOrphanedFilesCleanupJob(final List<String> remotePaths) {
        if (CollectionUtils.isEmpty(remotePaths)) {
            return;
        }

        // Ids keep the input order, and a path that resolves to nothing is skipped silently, so
        // three paths with one unknown give two ids. Duplicate paths that resolve are not merged,
        // so they give repeated ids.
        final List<Long> storageDataIds = remotePaths.stream()
            .map(this::getStorageData)
            .filter(Objects::nonNull)
            .map(StorageData::getId)
            .toList();

        // This second check is needed because every lookup may have failed, and it avoids saving a
        // job with an empty id list.
        if (CollectionUtils.isEmpty(storageDataIds)) {
            return;
        }

        final OrphanedFileCleanupParams params = new OrphanedFileCleanupParams();
        params.setStorageDataIds(storageDataIds);

        saveNewRemoteDeleteFileJob(params);
    }

    protected StorageData getStorageData(final String remotePath) {
        // For "a/b/photo.jpg" this gives directory "a/b", name "photo" and extension "jpg". For
        // "archive.tar.gz" the name is "archive.tar" and the extension is "gz", and a path with no
        // directory gives an empty directory string.
        final String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        final String fileName = FilenameUtils.getBaseName(remotePath);
        final String fileExtension = FilenameUtils.getExtension(remotePath);

        return storageService.getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension);
    }

    protected void saveNewRemoteDeleteFileJob(final OrphanedFileCleanupParams params) {
        final JobData jobData = new JobData();
        jobData.setType(Type.ORPHANED_FILES_CLEANUP);
        jobData.setStatus(Status.SCHEDULED);
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = jobDataRepository.save(JobDataMapper.toEntity(jobData));

        log.info("Scheduled ORPHANED_FILES_CLEANUP job id: {}; payload: {}", savedEntity.getId(), jobData.getPayload());
    }
}
