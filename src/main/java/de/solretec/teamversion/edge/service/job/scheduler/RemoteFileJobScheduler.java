/*
 * Turns attachment changes into saved background jobs: uploads become REMOTE_UPLOAD job records
 * and deletions become REMOTE_DELETE job records, each saved through JobDataRepository with status
 * SCHEDULED. For an upload, the attachment's StorageData is looked up through the matching helper.
 * Its id, file name and local path go into RemoteUploadFileParams, along with the parent
 * document's eloquent type and id, an inspection id derived from the parent, and, when given, the
 * property names and ids of an embedded child and grandchild. The shorter overloads fill in null
 * or FILEATTACHMENT and delegate to the fullest form. A deletion records the remote path plus the
 * generated thumbnail and compressed paths.
 */
package de.solretec.teamversion.edge.service.job.scheduler;

import de.solretec.teamversion.edge.controller.rest.service.helper.FileAttachmentServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.LogoAttachmentServiceHelper;
import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;
import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.service.IdentityService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.params.RemoteDeleteFileParams;
import de.solretec.teamversion.edge.service.job.params.RemoteUploadFileParams;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.NotImplementedException;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Spring bean whose final fields are injected through the constructor Lombok generates. Apart from
 * these injected services and the static logger, the class keeps no state between calls.
 */
@Service
@RequiredArgsConstructor
public class RemoteFileJobScheduler {

    private static final Logger log = LoggerFactory.getLogger(RemoteFileJobScheduler.class);

    /**
     * Every scheduled job, upload or delete, is saved through this repository by the two save
     * methods at the end of the class.
     */
    protected final JobDataRepository jobDataRepository;

    /**
     * Resolves a StorageData record to a local file, whose path becomes the upload job's filePath.
     */
    protected final StorageService storageService;

    /**
     * Looks up the StorageData behind a LogoAttachment, both for logo uploads and for logo
     * deletes.
     */
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    /**
     * Looks up the StorageData behind a FileAttachment, both for uploads and for deletes.
     */
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;

    /**
     * Gives the current user, whose isCmuUser flag decides whether the parent is cast to the CMU
     * model classes or the plain ones when deriving the inspection id.
     */
    protected final IdentityService identityService;


    /**
     * Job scheduling for Logo attachments
     *
     * @param attachment LogoAttachment attachment
     * @param parent     parent CouchbaseModel
     */
    public void scheduleRemoteUploadFileJob(LogoAttachment attachment,
                                            CouchbaseModel parent) {
        // Delegates with no child and no grandchild, so only the parent's eloquent type and id
        // locate the logo.
        this.scheduleRemoteUploadFileJob(attachment, parent, null, null);
    }

    /**
     * Job scheduling for Logo attachments
     *
     * @param attachment LogoAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     */
    public void scheduleRemoteUploadFileJob(LogoAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child) {
        // Delegates with no grandchild; the child's property name is resolved from the
        // parent/child class pair.
        this.scheduleRemoteUploadFileJob(attachment, parent, child, null);
    }

    /**
     * Job scheduling for Logo attachments
     *
     * @param attachment LogoAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     * @param grandChild grandChild CouchbaseEmbeddableModel
     */
    public void scheduleRemoteUploadFileJob(LogoAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child,
                                            CouchbaseEmbeddableModel grandChild) {

        // A null attachment is dropped silently, with no job and no log, whereas a missing parent
        // is logged.
        if (attachment == null) {
            return;
        }

        // The parent is required because its eloquent type and id are written into the params
        // below without further checks.
        if (parent == null) {
            log.warn("Could not schedule REMOTE_UPLOAD job - missing parent model!");
            return;
        }

        StorageData storageData;

        // Any exception from the helper aborts scheduling with a warning carrying the exception
        // message; the caller never sees the exception.
        try {
            storageData = this.logoAttachmentServiceHelper.getAttachmentStorageData(attachment);
        } catch (Exception e) {
            log.warn("Could not schedule REMOTE_UPLOAD job - {}", e.getMessage());
            return;
        }

        RemoteUploadFileParams params = new RemoteUploadFileParams();

        // fileattachmentId receives the storage file name, not an attachment id;
        // saveNewRemoteUploadFileJob reuses this same value as the job tag.
        params.setStorageDataId(storageData.getId());
        params.setFileattachmentId(storageData.getFileName());
        params.setFileattachmentPropertyName(RemoteUploadFileParams.AttachmentPropertyName.LOGO);

        params.setFileName(storageData.getFullFileName());
        // Local path of the stored file as StorageService resolves it.
        params.setFilePath(storageService.getFile(storageData).getPath());

        // Parent eloquent type and id identify the document that owns the logo.
        params.setParentEloquentType(parent.getEloquentType());
        params.setParentId(parent.getId());

        // Read once per call; it decides which model class the parent is cast to in the item and
        // list cases below.
        final boolean isCmuUser = identityService.getIdentity().getUser().isCmuUser();

        // resolve inspectionId
        // yes, it's a big mess :D
        if (!StringHelper.isNullOrEmptyString(parent.getEloquentType())
                && (
                parent.getEloquentType().equals("inspections")
                        || parent.getEloquentType().equals("inspection_items")
                        || parent.getEloquentType().equals("inspection_lists"))
        ) {

            // Set when the CMU cast of a list parent fails, so that the plain InspectionList
            // branch below runs as a fallback. Only the three eloquent types tested above reach
            // this switch; for any other type, or a null or empty one, inspectionId stays unset.
            boolean classCastException = false;

            switch (parent.getEloquentType()) {
                case "inspections":
                    // An inspection parent is its own inspection, so its id is used directly.
                    params.setInspectionId(parent.getId());
                    break;
                case "inspection_items":
                    if (isCmuUser) {
                        params.setInspectionId(((CMUInspectionItem) parent).getInspectionId());
                    } else {
                        params.setInspectionId(((InspectionItem) parent).getInspectionId());
                    }
                    break;
                case "inspection_lists":
                    if (isCmuUser) {

                        try {
                            // Example: for a CMU user whose parent is actually an InspectionList,
                            // this cast throws. The error is logged, the flag is set, and the
                            // plain branch below resolves the id instead.
                            final CMUInspectionList inspectionList = (CMUInspectionList) parent;

                            // Prefers the list's own inspection, then the inspection id of its
                            // inspection item. With neither, only a warning is logged and the job
                            // is still scheduled without an inspection id.
                            if (inspectionList.getInspection() != null) {
                                params.setInspectionId(inspectionList.getInspection().getId());
                            } else if (inspectionList.getInspectionItem() != null) {
                                params.setInspectionId(inspectionList.getInspectionItem().getInspectionId());
                            } else {
                                log.warn("Could not resolve inspectionId for inspectionList during scheduleRemoteUploadFileJob");
                            }
                        } catch (ClassCastException e) {
                            log.error("Could not cast parent to CMUInspectionList: {}", e.getMessage());
                            classCastException = true;
                        }
                    }

                    // Runs for non-CMU users, and for CMU users whose parent failed the CMU cast
                    // above.
                    if (!isCmuUser || classCastException) {

                        try {
                            final InspectionList inspectionList = (InspectionList) parent;

                            if (inspectionList.getInspection() != null) {
                                params.setInspectionId(inspectionList.getInspection().getId());
                            } else if (inspectionList.getInspectionItem() != null) {
                                params.setInspectionId(inspectionList.getInspectionItem().getInspectionId());
                            } else {
                                log.warn("Could not resolve inspectionId for inspectionList during scheduleRemoteUploadFileJob");
                            }
                        } catch (ClassCastException e) {
                            // If this cast also fails, only an error is logged and scheduling
                            // continues without an inspection id.
                            log.error("Could not cast parent to InspectionList: {}", e.getMessage());
                        }
                    }

                    break;
            }
        }

        // Owner id and type are copied from the attachment itself, not from the parent.
        params.setOwnerId(attachment.getOwnerId());
        params.setOwnerType(attachment.getOwnerType());

        // Remote storage path is taken from the attachment's remote path.
        params.setStorageFilePath(attachment.getRemotePath());
        // Logos are always flagged as thumbnailed and compressed. File attachments, by contrast,
        // set these flags only when the attachment carries a non-empty thumbnail or compressed
        // remote path.
        params.setThumbnailed(true);
        params.setCompressed(true);

        try {
            // The child name resolves only for recognised parent/child class pairs. An unmatched
            // pair throws, the catch below logs a warning, and no job is saved.
            if (child != null) {
                params.setChildPropertyName(this.resolveChildPropertyName(parent, child));
                params.setChildId(child.get_id());
            }

            if (grandChild != null) {
                // The child is passed as it stands. If child is null while grandChild is set, no
                // pairing matches, the resolver throws, and the job is skipped.
                params.setGrandChildPropertyName(this.resolveGrandChildPropertyName(parent, child, grandChild));
                params.setGrandChildId(grandChild.get_id());
            }
        } catch (Exception e) {
            log.warn("Could not schedule REMOTE_UPLOAD job - {}", e.getMessage());
            return;
        }

        // Reached only when the storage lookup and both name resolutions succeeded.
        saveNewRemoteUploadFileJob(params);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent) {
        // Defaults the type to FILEATTACHMENT, which the switch below maps to the FILEATTACHMENTS
        // property name.
        this.scheduleRemoteUploadFileJob(attachment, parent, null, null, Attachment.Type.FILEATTACHMENT);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param type       FileAttachment type
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent,
                                            Attachment.Type type) {
        // Delegates with no child or grandchild but keeps the caller's type, such as a signature
        // or report.
        this.scheduleRemoteUploadFileJob(attachment, parent, null, null, type);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child) {
        // Delegates with the default FILEATTACHMENT type and no grandchild.
        this.scheduleRemoteUploadFileJob(attachment, parent, child, null, Attachment.Type.FILEATTACHMENT);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     * @param type       FileAttachment type
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child,
                                            Attachment.Type type) {
        // Delegates with no grandchild, keeping the caller's type.
        this.scheduleRemoteUploadFileJob(attachment, parent, child, null, type);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     * @param grandChild grandChild CouchbaseEmbeddableModel
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child,
                                            CouchbaseEmbeddableModel grandChild) {
        // Delegates with the default FILEATTACHMENT type.
        this.scheduleRemoteUploadFileJob(attachment, parent, child, grandChild, Attachment.Type.FILEATTACHMENT);
    }

    /**
     * Job scheduling for generic attachments
     *
     * @param attachment FileAttachment attachment
     * @param parent     parent CouchbaseModel
     * @param child      child CouchbaseEmbeddableModel
     * @param grandChild grandChild CouchbaseEmbeddableModel
     * @param type       FileAttachment type
     */
    public void scheduleRemoteUploadFileJob(FileAttachment attachment,
                                            CouchbaseModel parent,
                                            CouchbaseEmbeddableModel child,
                                            CouchbaseEmbeddableModel grandChild,
                                            Attachment.Type type) {

        // A null attachment returns without scheduling a job or writing a log.
        if (attachment == null) {
            return;
        }

        StorageData storageData;

        try {
            // Any helper exception is logged as a warning and ends the call without a job.
            storageData = this.fileAttachmentServiceHelper.getAttachmentStorageData(attachment);
        } catch (Exception e) {
            log.warn("Could not schedule REMOTE_UPLOAD job - {}", e.getMessage());
            return;
        }

        RemoteUploadFileParams.AttachmentPropertyName attachmentPropertyName;

        // Maps the attachment type to the property the file belongs under: the two signature types
        // keep their names, REPORT becomes the plural REPORTS, and every other type, including
        // FILEATTACHMENT, falls through to FILEATTACHMENTS.
        switch (type) {
            case SIGNATURE_CUSTOMER:
                attachmentPropertyName = RemoteUploadFileParams.AttachmentPropertyName.SIGNATURE_CUSTOMER;
                break;
            case SIGNATURE_INSPECTOR:
                attachmentPropertyName = RemoteUploadFileParams.AttachmentPropertyName.SIGNATURE_INSPECTOR;
                break;
            case REPORT:
                attachmentPropertyName = RemoteUploadFileParams.AttachmentPropertyName.REPORTS;
                break;
            default:
                attachmentPropertyName = RemoteUploadFileParams.AttachmentPropertyName.FILEATTACHMENTS;
                break;
        }

        RemoteUploadFileParams params = new RemoteUploadFileParams();

        params.setStorageDataId(storageData.getId());
        // As in the logo variant, the storage file name doubles as the attachment id and, later,
        // as the job tag.
        params.setFileattachmentId(storageData.getFileName());
        params.setFileattachmentPropertyName(attachmentPropertyName);

        params.setFileName(storageData.getFullFileName());
        params.setFilePath(storageService.getFile(storageData).getPath());

        params.setParentEloquentType(parent.getEloquentType());
        params.setParentId(parent.getId());

        // Read once per call; it selects between the CMU and plain casts below.
        final boolean isCmuUser = identityService.getIdentity().getUser().isCmuUser();

        // resolve inspectionId
        // yes, it's a big mess :D
        if (!StringHelper.isNullOrEmptyString(parent.getEloquentType())
                && (
                parent.getEloquentType().equals("inspections")
                        || parent.getEloquentType().equals("inspection_items")
                        || parent.getEloquentType().equals("inspection_lists"))
        ) {

            // Flag that lets the plain InspectionList branch run when the CMU cast of a list
            // parent fails.
            boolean classCastException = false;

            switch (parent.getEloquentType()) {
                case "inspections":
                    // An inspection parent supplies its own id as the inspection id.
                    params.setInspectionId(parent.getId());
                    break;
                case "inspection_items":
                    if (isCmuUser) {
                        params.setInspectionId(((CMUInspectionItem) parent).getInspectionId());
                    } else {
                        params.setInspectionId(((InspectionItem) parent).getInspectionId());
                    }
                    break;
                case "inspection_lists":
                    if (isCmuUser) {

                        try {
                            // For a CMU user whose parent is not a CMUInspectionList, the cast
                            // throws, an error is logged, and the flag hands over to the plain
                            // branch below.
                            final CMUInspectionList inspectionList = (CMUInspectionList) parent;

                            // Order of preference: the list's inspection id, then its inspection
                            // item's inspection id; otherwise only a warning, and the job goes
                            // ahead without one.
                            if (inspectionList.getInspection() != null) {
                                params.setInspectionId(inspectionList.getInspection().getId());
                            } else if (inspectionList.getInspectionItem() != null) {
                                params.setInspectionId(inspectionList.getInspectionItem().getInspectionId());
                            } else {
                                log.warn("Could not resolve inspectionId for cmu inspectionList during scheduleRemoteUploadFileJob");
                            }
                        } catch (ClassCastException e) {
                            log.error("Could not cast parent to CMUInspectionList: {}", e.getMessage());
                            classCastException = true;
                        }
                    }

                    // Taken by non-CMU users, and by CMU users after a failed CMU cast.
                    if (!isCmuUser || classCastException) {

                        final InspectionList inspectionList = (InspectionList) parent;

                        if (inspectionList.getInspection() != null) {
                            params.setInspectionId(inspectionList.getInspection().getId());
                        } else if (inspectionList.getInspectionItem() != null) {
                            params.setInspectionId(inspectionList.getInspectionItem().getInspectionId());
                        } else {
                            log.warn("Could not resolve inspectionId for inspectionList during scheduleRemoteUploadFileJob");
                        }
                    }

                    break;
            }
        }

        params.setOwnerId(attachment.getOwnerId());
        params.setOwnerType(attachment.getOwnerType());

        params.setStorageFilePath(attachment.getRemotePath());

        // flag thumbnail and compressed variants if their remote paths are present
        if (attachment.getThumbnailRemotePath() != null
                && !attachment.getThumbnailRemotePath().isEmpty()) {

            // A null or empty thumbnail path leaves the flag at the params default. Example: a
            // thumbnail path of "a/t.jpg" with an empty compressed path sets thumbnailed to true
            // and leaves compressed unset.
            params.setThumbnailed(true);
        }

        if (attachment.getCompressedRemotePath() != null
                && !attachment.getCompressedRemotePath().isEmpty()) {

            params.setCompressed(true);
        }


        // Same child and grandchild resolution as for logos: an unmatched class pair becomes a
        // warning and no job is scheduled.
        try {
            if (child != null) {
                params.setChildPropertyName(this.resolveChildPropertyName(parent, child));
                params.setChildId(child.get_id());
            }

            if (grandChild != null) {
                params.setGrandChildPropertyName(this.resolveGrandChildPropertyName(parent, child, grandChild));
                params.setGrandChildId(grandChild.get_id());
            }
        } catch (Exception e) {
            log.warn("Could not schedule REMOTE_UPLOAD job - {}", e.getMessage());
            return;
        }

        // Reached only when the storage lookup and the name resolution succeeded.
        saveNewRemoteUploadFileJob(params);
    }

    /**
     * Schedules removal of a logo's remote files. A failed storage lookup is swallowed, so the
     * delete job is still scheduled, with a null storageDataId.
     */
    public void scheduleRemoteDeleteFileJob(LogoAttachment attachment) {

        if (attachment == null) {
            return;
        }

        Long storageDataId = null;

        try {
            storageDataId = this.logoAttachmentServiceHelper.getAttachmentStorageData(attachment).getId();
        } catch (Exception e) {
            // ignore
        }

        this.scheduleRemoteDeleteFileJob(attachment, storageDataId);
    }

    /**
     * A null list is ignored. Each element goes through the FileAttachment overload, which skips
     * null elements on its own.
     */
    public void scheduleRemoteDeleteFileJobs(List<FileAttachment> attachments) {
        Optional.ofNullable(attachments).ifPresent(
                items -> items.forEach(this::scheduleRemoteDeleteFileJob)
        );
    }

    /**
     * Same as the logo variant: a failed storage lookup leaves storageDataId null but still
     * schedules the delete job.
     */
    public void scheduleRemoteDeleteFileJob(FileAttachment attachment) {

        if (attachment == null) {
            return;
        }

        Long storageDataId = null;

        try {
            storageDataId = this.fileAttachmentServiceHelper.getAttachmentStorageData(attachment).getId();
        } catch (Exception e) {
            // ignore
        }

        this.scheduleRemoteDeleteFileJob(attachment, storageDataId);
    }

    /**
     * Shared by both delete overloads; storageDataId may be null, and it is stored as given.
     */
    public void scheduleRemoteDeleteFileJob(Attachment attachment, Long storageDataId) {

        if (attachment == null) {
            return;
        }

        RemoteDeleteFileParams params = new RemoteDeleteFileParams();

        params.setStorageDataId(storageDataId);
        params.setPath(attachment.getRemotePath());

        // add thumbnail and compressed paths
        params.setThumbnailPath(attachment.generateThumbnailRemotePath());
        // The thumbnail and compressed paths come from the attachment's generate methods, not from
        // the stored path fields that the upload path checks.
        params.setCompressedPath(attachment.generateCompressedRemotePath());

        saveNewRemoteDeleteFileJob(params);
    }

    /**
     * Wraps the params in a JobData of type REMOTE_UPLOAD with status SCHEDULED, stores them as
     * its payload, maps it to an entity and saves it. The logged id is read from the saved entity
     * the repository returns.
     */
    protected void saveNewRemoteUploadFileJob(RemoteUploadFileParams params) {
        JobData jobData = new JobData();

        jobData.setType(JobData.Type.REMOTE_UPLOAD);
        jobData.setStatus(JobData.Status.SCHEDULED);
        // Tags the job with the storage file name that was copied into fileattachmentId.
        jobData.setTag(params.getFileattachmentId());
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = this.jobDataRepository.save(JobDataMapper.toEntity(jobData));

        log.info("Scheduled REMOTE_UPLOAD job id: {}; payload: {}", savedEntity.getId(), jobData.getPayload());
    }

    /**
     * Builds and saves a REMOTE_DELETE job the same way, but with no tag, so delete jobs cannot be
     * looked up by file name.
     */
    protected void saveNewRemoteDeleteFileJob(RemoteDeleteFileParams params) {
        JobData jobData = new JobData();

        jobData.setType(JobData.Type.REMOTE_DELETE);
        jobData.setStatus(JobData.Status.SCHEDULED);
        jobData.setAsPayload(params);

        final JobDataEntity savedEntity = this.jobDataRepository.save(JobDataMapper.toEntity(jobData));
        log.info("Scheduled REMOTE_DELETE job id: {}; payload: {}", savedEntity.getId(), jobData.getPayload());
    }

    /**
     * Checks the parent/child class pairs in order and returns the first match. An
     * InspectionSection maps to "inspectionsections" under both InspectionList and
     * CMUInspectionList. An unmatched pair throws, and the upload methods turn that into a skipped
     * job.
     */
    protected String resolveChildPropertyName(CouchbaseModel parent,
                                              CouchbaseEmbeddableModel child) {

        if (parent instanceof Inspection
                && child instanceof InspectionContact
        ) {
            return "contacts";
        }

        if (parent instanceof InspectionItem
                && child instanceof InspectionItemProduct
        ) {
            return "inspectionItemProduct";
        }

        if (parent instanceof InspectionList
                && child instanceof InspectionSection
        ) {
            return "inspectionsections";
        }

        if (parent instanceof CMUInspection
                && child instanceof CMUInspectionContact
        ) {
            // The contact's customer flag picks the property: true gives "customer_contact", false
            // gives "contractor_contact".
            return ((CMUInspectionContact) child).getIsCustomer()
                    ? "customer_contact"
                    : "contractor_contact";
        }

        if (parent instanceof CMUInspectionList
                && child instanceof InspectionSection
        ) {
            return "inspectionsections";
        }

        // The IllegalArgumentException is caught by the catch (Exception) block in both upload
        // methods.
        throw new IllegalArgumentException("Could not resolve child property name");
    }

    /**
     * Supports only an InspectionPoint under an InspectionSection under either list class; both
     * pairings return "inspectionpoints".
     */
    protected String resolveGrandChildPropertyName(CouchbaseModel parent,
                                                   CouchbaseEmbeddableModel child,
                                                   CouchbaseEmbeddableModel grandChild) {

        if (
                parent instanceof InspectionList
                        && child instanceof InspectionSection
                        && grandChild instanceof InspectionPoint
        ) {
            return "inspectionpoints";
        }

        if (
                parent instanceof CMUInspectionList
                        && child instanceof InspectionSection
                        && grandChild instanceof InspectionPoint
        ) {
            return "inspectionpoints";
        }

        // NotImplementedException from commons-lang3 is a RuntimeException, so the upload methods'
        // catch (Exception) turns it into a warning and a skipped job.
        throw new NotImplementedException("Could not resolve grandChild property name");
    }
}
