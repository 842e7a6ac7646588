/*
 * Turns a preload candidate into a saved job record, so attachment preloading runs later instead
 * of during the call. The public method copies the candidate's matching properties into a params
 * object. The protected step then builds a SCHEDULED ATTACHMENT_PRELOAD job, tags it with the
 * attachment's remote path for the requested size, stores the params as payload and saves it
 * through the repository.
 */
package de.solretec.teamversion.edge.service.job.scheduler;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.JobData.Status;
import de.solretec.teamversion.edge.data.model.JobData.Type;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.job.params.AttachmentPreloadParams;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class AttachmentPreloadJobScheduler {

    private static final Logger log = LoggerFactory.getLogger(AttachmentPreloadJobScheduler.class);

    protected final JobDataRepository jobDataRepository;

    public void scheduleAttachmentPreloadJob(final PreloadCandidate preloadCandidate) {
        final AttachmentPreloadParams params = new AttachmentPreloadParams();
        // copyProperties is shallow and matches by property name, so only candidate properties
        // with a same-named setter on the params arrive. The size is handed on separately.
        BeanUtils.copyProperties(preloadCandidate, params);

        saveNewAttachmentPreloadJob(params, preloadCandidate.getSize());
    }

    protected void saveNewAttachmentPreloadJob(final AttachmentPreloadParams params, final SizeVariant size) {
        final JobData jobData = new JobData();
        jobData.setType(Type.ATTACHMENT_PRELOAD);
        jobData.setStatus(Status.SCHEDULED);
        // The params must hold an attachment after the copy, because the tag is that attachment's
        // remote path for the given size variant.
        jobData.setTag(params.getAttachment().getRemotePathBasedOnSizeVariant(size));
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = jobDataRepository.save(JobDataMapper.toEntity(jobData));

        log.info("Scheduled ATTACHMENT_PRELOAD job id: {}; payload: {}", savedEntity.getId(), jobData.getPayload());
    }
}
