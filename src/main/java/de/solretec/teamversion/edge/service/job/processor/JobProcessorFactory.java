/*
 * Builds job processors for the job queue, passing each one the services it needs out of this
 * Spring service's injected dependencies. Every factory method creates a new processor for the
 * given job data or list of job data and sets its maximum attempts from one shared field before
 * returning it. Some makers also take the caller's identity; the list processors for preload and
 * upload additionally receive the websocket template and sync status service.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.controller.websocket.service.SyncStatusResourceService;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.MetadataFanoutRepository;
import de.solretec.teamversion.edge.service.RemoteDeleteFileService;
import de.solretec.teamversion.edge.service.RemoteUploadFileService;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.preload.PreloadService;
import de.solretec.teamversion.edge.service.sync.SyncMetadataRecalculationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class JobProcessorFactory {

    protected final StorageService storageService;
    protected final RemoteUploadFileService remoteUploadFileService;
    protected final RemoteDeleteFileService remoteDeleteFileService;
    protected final JobDataRepository jobDataRepo;
    protected final MetadataFanoutRepository metadataFanoutRepo;
    protected final PreloadService preloadService;
    protected final PreferencesHelper preferencesHelper;
    protected final SyncStatusResourceService syncStatusResourceService;
    protected final SyncMetadataRecalculationService syncMetadataRecalculationService;

    /**
     * Field-injected rather than taken through the constructor, so it is set only after
     * construction; only the preload and upload list makers pass it on.
     */
    @Autowired
    private SimpMessagingTemplate wsMessaging;

    public JobProcessorFactory(final StorageService storageService,
                               final RemoteUploadFileService remoteUploadFileService,
                               final RemoteDeleteFileService remoteDeleteFileService,
                               final JobDataRepository jobDataRepo,
                               final MetadataFanoutRepository metadataFanoutRepo,
                               final PreloadService preloadService,
                               final PreferencesHelper preferencesHelper,
                               final SyncStatusResourceService syncStatusResourceService,
                               final SyncMetadataRecalculationService syncMetadataRecalculationService) {
        this.storageService = storageService;
        this.remoteUploadFileService = remoteUploadFileService;
        this.remoteDeleteFileService = remoteDeleteFileService;
        this.jobDataRepo = jobDataRepo;
        this.metadataFanoutRepo = metadataFanoutRepo;
        this.preloadService = preloadService;
        this.preferencesHelper = preferencesHelper;
        this.syncStatusResourceService = syncStatusResourceService;
        this.syncMetadataRecalculationService = syncMetadataRecalculationService;
    }

    /**
     * Shared by every maker; Integer.MAX_VALUE leaves the attempt count effectively unbounded
     * unless a subclass or caller changes this field before creating processors.
     */
    protected int maxAttempts = Integer.MAX_VALUE;

    /**
     * The fanout processor takes no identity and gets its database service from the application
     * context itself.
     */
    public InspectionFanoutJobProcessor makeInspectionFanoutJobProcessor(final JobData jobData) {
        InspectionFanoutJobProcessor jobProcessor = new InspectionFanoutJobProcessor(
                jobData,
                jobDataRepo,
                metadataFanoutRepo);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Needs the identity because the recalculation service works on behalf of a user.
     */
    public SyncMetadataRecalculationJobProcessor makeSyncMetadataRecalculationJobProcessor(
            final JobData jobData,
            final Identity identity) {
        SyncMetadataRecalculationJobProcessor jobProcessor = new SyncMetadataRecalculationJobProcessor(
                jobData,
                identity,
                jobDataRepo,
                syncMetadataRecalculationService);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Handles a single preload job; the list variant below batches several jobs and also reports
     * sync status.
     */
    public AttachmentPreloadJobProcessor makeAttachmentPreloadJobProcessor(final JobData jobData,
                                                                           final Identity identity) {
        AttachmentPreloadJobProcessor jobProcessor = new AttachmentPreloadJobProcessor(
                jobData,
                identity,
                preloadService,
                jobDataRepo);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Unlike the single-job maker, this one also passes preferences, the websocket template and
     * the sync status service, so progress can be reported while the list is processed.
     */
    public AttachmentPreloadJobListProcessor makeAttachmentPreloadJobListProcessor(final List<JobData> jobDataList,
                                                                                   final Identity identity) {
        AttachmentPreloadJobListProcessor jobProcessor = new AttachmentPreloadJobListProcessor(
                jobDataList,
                identity,
                preloadService,
                jobDataRepo,
                preferencesHelper,
                wsMessaging,
                syncStatusResourceService);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Single upload job with the identity it runs for and the upload service.
     */
    public RemoteUploadFileJobProcessor makeRemoteUploadFileJobProcessor(final JobData jobData,
                                                                         final Identity identity) {
        RemoteUploadFileJobProcessor jobProcessor = new RemoteUploadFileJobProcessor(
                jobData,
                identity,
                remoteUploadFileService,
                jobDataRepo);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Batched upload variant, wired with the same extra reporting dependencies as the preload list
     * processor.
     */
    public RemoteUploadFileJobListProcessor makeRemoteUploadFileJobListProcessor(final List<JobData> jobDataList,
                                                                                 final Identity identity) {
        RemoteUploadFileJobListProcessor jobProcessor = new RemoteUploadFileJobListProcessor(
                jobDataList,
                identity,
                remoteUploadFileService,
                jobDataRepo,
                preferencesHelper,
                wsMessaging,
                syncStatusResourceService);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Delete jobs receive local storage as well as the remote delete service.
     */
    public RemoteDeleteFileJobProcessor makeRemoteDeleteFileJobProcessor(final JobData jobData,
                                                                         final Identity identity) {
        RemoteDeleteFileJobProcessor jobProcessor = new RemoteDeleteFileJobProcessor(
                jobData,
                identity,
                storageService,
                remoteDeleteFileService,
                jobDataRepo);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * The delete list processor gets preferences but neither the websocket template nor the sync
     * status service.
     */
    public RemoteDeleteFileJobListProcessor makeRemoteDeleteFileJobListProcessor(final List<JobData> jobDataList,
                                                                                 final Identity identity) {
        RemoteDeleteFileJobListProcessor jobProcessor = new RemoteDeleteFileJobListProcessor(
                jobDataList,
                identity,
                storageService,
                remoteDeleteFileService,
                jobDataRepo,
                preferencesHelper);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

    /**
     * Cleanup runs without an identity and touches only local storage through the storage service.
     */
    public OrphanedFilesCleanupJobProcessor makeOrphanedFilesCleanupJobProcessor(final JobData jobData) {
        OrphanedFilesCleanupJobProcessor jobProcessor = new OrphanedFilesCleanupJobProcessor(
                jobData,
                storageService,
                jobDataRepo);
        jobProcessor.setMaxAttempts(maxAttempts);
        return jobProcessor;
    }

}
