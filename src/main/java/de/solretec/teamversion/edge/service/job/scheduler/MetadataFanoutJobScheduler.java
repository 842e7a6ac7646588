/*
 * Records background jobs for metadata work instead of doing that work during the call. Each
 * public method ignores a null or empty id list, wraps the ids in a params object for its job
 * type, and saves a SCHEDULED job of that type with the params as payload. The inspection variant
 * hands the save to a protected method, while the recalculation variant builds and saves its job
 * inline. Neither sets a tag.
 */
package de.solretec.teamversion.edge.service.job.scheduler;

import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.JobData.Status;
import de.solretec.teamversion.edge.data.model.JobData.Type;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.job.params.InspectionFanoutParams;
import de.solretec.teamversion.edge.service.job.params.SyncMetadataRecalculationParams;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@RequiredArgsConstructor
public class MetadataFanoutJobScheduler {

    private static final Logger log = LoggerFactory.getLogger(MetadataFanoutJobScheduler.class);

    protected final JobDataRepository jobDataRepository;

    public void scheduleInspectionFanoutJob(final List<String> inspectionIds) {
        // A null or empty list writes no job at all, so callers can pass whatever they collected
        // without checking it first.
        if (CollectionUtils.isEmpty(inspectionIds)) {
            return;
        }

        final InspectionFanoutParams params = new InspectionFanoutParams();
        params.setInspectionIds(inspectionIds);

        saveNewInspectionFanoutJob(params);
    }

    public void scheduleSyncMetadataRecalculationJob(final List<String> documentIds) {
        if (CollectionUtils.isEmpty(documentIds)) {
            return;
        }

        final SyncMetadataRecalculationParams params = new SyncMetadataRecalculationParams();
        params.setDocumentIds(documentIds);

        final JobData jobData = new JobData();
        jobData.setType(Type.SYNC_METADATA_RECALCULATION);
        jobData.setStatus(Status.SCHEDULED);
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = jobDataRepository.save(JobDataMapper.toEntity(jobData));

        // Only the id count is logged, not the payload, so a list of 500 documents logs "500"
        // rather than every id.
        log.info("Scheduled SYNC_METADATA_RECALCULATION job id: {}; documentIds: {}", savedEntity.getId(),
            documentIds.size());
    }

    /**
     * Expects params whose id list the public method has already checked is not empty.
     */
    protected void saveNewInspectionFanoutJob(final InspectionFanoutParams params) {
        final JobData jobData = new JobData();
        jobData.setType(Type.INSPECTION_FANOUT);
        jobData.setStatus(Status.SCHEDULED);
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = jobDataRepository.save(JobDataMapper.toEntity(jobData));

        log.info("Scheduled INSPECTION_FANOUT job id: {}; payload: {}", savedEntity.getId(), jobData.getPayload());
    }
}
