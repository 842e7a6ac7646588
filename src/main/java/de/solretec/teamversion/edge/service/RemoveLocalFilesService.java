/*
 * Deletes local copies of attachment files for inspections, inspection items and inspection lists
 * once they no longer wait for upload. For each model, the matching preload candidate factory
 * lists candidates for the full, compressed and thumbnail size variants. Each candidate's
 * attachment remote path is then mapped to a storage entry in the uploaded_files area. A file is
 * deleted only when that entry exists, its file is on disk and no scheduled, dispatched or running
 * remote upload job is tagged with its file name. Deletion counts are summed from candidates up to
 * the model list.
 */
package de.solretec.teamversion.edge.service;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.preload.PreloadCandidate;
import de.solretec.teamversion.edge.service.preload.factory.InspectionItemPreloadCandidatesFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionListPreloadCandidateFactory;
import de.solretec.teamversion.edge.service.preload.factory.InspectionPreloadCandidateFactory;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.COMPRESSED;
import static de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant.THUMBNAIL;

@Service
@RequiredArgsConstructor
public class RemoveLocalFilesService {

    private static final Logger log = LoggerFactory.getLogger(RemoveLocalFilesService.class);

    protected final StorageService storageService;
    protected final JobDataRepository jobDataRepository;

    protected final InspectionPreloadCandidateFactory inspectionPreloadCandidateFactory;
    protected final InspectionItemPreloadCandidatesFactory inspectionItemPreloadCandidatesFactory;
    protected final InspectionListPreloadCandidateFactory inspectionListPreloadCandidateFactory;

    /**
     * A null list counts as empty and gives 0; otherwise the per-model results are added up in
     * list order.
     */
    public <T extends CouchbaseModel> int removeLocalFilesIfUploaded(List<T> models, Identity identity) {
        // The AtomicInteger serves as a mutable counter that the lambda can update; the loop
        // itself runs sequentially.
        AtomicInteger filesRemoved = new AtomicInteger();
        Optional.ofNullable(models).orElse(List.of()).forEach(
            model -> filesRemoved.addAndGet(removeLocalFilesIfUploaded(model, identity))
        );
        return filesRemoved.get();
    }

    public <T extends CouchbaseModel> int removeLocalFilesIfUploaded(T model, Identity identity){
        // A null model returns -1, which a caller can tell apart from zero deleted files.
        if(model == null){
            return -1;
        }

        List<PreloadCandidate> preloadCandidates;
        if(model instanceof Inspection i){
            // The FULL list is extended in place with the other two variants, so the factory must
            // return a mutable list; addAll keeps any duplicate candidates.
            preloadCandidates = inspectionPreloadCandidateFactory.getCandidates(i, SizeVariant.FULL, identity);
            preloadCandidates.addAll(inspectionPreloadCandidateFactory.getCandidates(i, COMPRESSED, identity));
            preloadCandidates.addAll(inspectionPreloadCandidateFactory.getCandidates(i, THUMBNAIL, identity));
        } else if(model instanceof InspectionItem ii){
            preloadCandidates = inspectionItemPreloadCandidatesFactory.getCandidates(ii, SizeVariant.FULL, identity);
            preloadCandidates.addAll(inspectionItemPreloadCandidatesFactory.getCandidates(ii, COMPRESSED, identity));
            preloadCandidates.addAll(inspectionItemPreloadCandidatesFactory.getCandidates(ii, THUMBNAIL, identity));
        } else if(model instanceof InspectionList il){
            preloadCandidates = inspectionListPreloadCandidateFactory.getCandidates(il, SizeVariant.FULL, identity);
            preloadCandidates.addAll(inspectionListPreloadCandidateFactory.getCandidates(il, COMPRESSED, identity));
            preloadCandidates.addAll(inspectionListPreloadCandidateFactory.getCandidates(il, THUMBNAIL, identity));
        } else {
            // Any other model type stops the call with an exception before anything is deleted.
            throw new NotImplementedException("Remove local files not implemented for given CouchbaseModel: "+model.getClass().getSimpleName());
        }

        return removeLocalFilesIfUploaded(preloadCandidates);
    }

    /**
     * The list must not be null. The count includes only files that existed locally and had no
     * scheduled, dispatched or running upload job.
     */
    public int removeLocalFilesIfUploaded(List<PreloadCandidate> preloadCandidates) {
        AtomicInteger attachmentsRemoved = new AtomicInteger();
        preloadCandidates.forEach(candidate -> {
            Attachment attachment = candidate.getAttachment();

            // A null result means the attachment has no local storage entry for this size variant,
            // and the candidate is skipped.
            final StorageData storageData = getAttachmentStorageData(attachment, candidate.getSize());
            // A file still waiting for or in upload keeps its local copy, so the job can read it.
            if (storageData != null && storageService.fileExists(storageData) && !hasScheduledOrRunningUploadJob(storageData)) {
                // Counted before the delete call, so the count reflects the files chosen for
                // deletion.
                attachmentsRemoved.getAndIncrement();
                storageService.deleteFile(storageData);
            }
        });
        return attachmentsRemoved.get();
    }

    /**
     * Looks up the local storage entry of the uploaded file that belongs to the attachment's remote path.
     */
    protected StorageData getAttachmentStorageData(Attachment attachment, SizeVariant size){
        // The remote path is chosen by size variant, so the same attachment is looked up once per
        // variant.
        final String remotePath = attachment.getRemotePathBasedOnSizeVariant(size);

        // For example, a remote path a/b/photo.jpg splits into directory a/b, name photo and
        // extension jpg; a path without a directory gives an empty directory part.
        final String directoryPath = FilenameUtils.getFullPathNoEndSeparator(remotePath);
        final String fileName = FilenameUtils.getBaseName(remotePath);
        final String fileExtension = FilenameUtils.getExtension(remotePath);

        // The lookup is restricted to the uploaded_files area and matches all three path parts.
        return storageService.getByFilePathComponents("uploaded_files", directoryPath, fileName, fileExtension);
    }

    /**
     * The storage entry must be non-null; removeLocalFilesIfUploaded checks this before calling.
     */
    protected boolean hasScheduledOrRunningUploadJob(final StorageData storageData){
        // Jobs still to run or running count. A job is matched by its tag being equal to the
        // storage file name, and only the presence of such a job matters.
        return jobDataRepository.findFirstByStatusInAndTypeInAndTagOrderByIdDesc(
            List.of(JobData.Status.SCHEDULED.name(), JobData.Status.DISPATCHED.name(), JobData.Status.RUNNING.name()),
            List.of(JobData.Type.REMOTE_UPLOAD.name()),
            storageData.getFileName()
        ).isPresent();
    }
}
