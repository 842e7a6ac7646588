/*
 * Recalculates stored metadata for every inspection and inspection item of a team in a throttled
 * background pass and pushes progress to websocket subscribers. The main method first loads
 * lightweight inspection and item records. It then runs an item pass (most dangerous assessment,
 * last whole-item update time), compacts the database, runs an inspection pass (item count, last
 * whole-inspection update time) and compacts again. Both passes poll the job service's stop flag
 * and sleep periodically; the method returns false when stopped or interrupted and true when done.
 * Progress is reported through one BackgroundLastDispatchedJob instance, reused across calls and
 * attached to the caller's status object.
 */
package de.solretec.teamversion.edge.service.job.processor;

import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionServiceHelper;
import de.solretec.teamversion.edge.controller.websocket.response.backgroundjob.BackgroundJobStatus;
import de.solretec.teamversion.edge.controller.websocket.response.backgroundjob.BackgroundLastDispatchedJob;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionMetaData;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.service.couchbase.CouchbaseDbService;
import de.solretec.teamversion.edge.service.job.BackgroundJobService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

@Component
public class BackgroundJobProcessor {

    private static final Logger log = LoggerFactory.getLogger(BackgroundJobProcessor.class);

    private final InspectionRepository inspectionRepo;
    private final InspectionItemRepository inspectionItemRepo;
    private final InspectionItemServiceHelper inspectionItemServiceHelper;
    private final InspectionServiceHelper inspectionServiceHelper;
    private final SimpMessagingTemplate wsMessaging;
    /**
     * Created once per processor instance and mutated by every progress send, so values left by an
     * earlier call (for example totalDocuments) stay visible until overwritten.
     */
    private final BackgroundLastDispatchedJob lastDispatchedJob;
    private final CouchbaseDbService couchbaseDbService;
    private final BackgroundJobService backgroundJobService;

    // throttle time between processing documents in the background loops.
    protected Integer threadSleepTimeDuringBackgroundLoops_ms = 5;

    @Autowired
    public BackgroundJobProcessor(@Lazy InspectionRepository inspectionRepo,
        @Lazy InspectionItemRepository inspectionItemRepo,
        @Lazy InspectionItemServiceHelper inspectionItemServiceHelper,
        @Lazy InspectionServiceHelper inspectionServiceHelper,
        @Lazy SimpMessagingTemplate wsMessaging,
        @Lazy CouchbaseDbService couchbaseDbService,
        @Lazy BackgroundJobService backgroundJobService) {
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionServiceHelper = inspectionServiceHelper;
        this.wsMessaging = wsMessaging;
        this.couchbaseDbService = couchbaseDbService;
        this.backgroundJobService = backgroundJobService;
        this.lastDispatchedJob = new BackgroundLastDispatchedJob();
    }

    /**
     * Runs both passes over one combined list; the identity's team id scopes the inspection query,
     * and status and jobType are only used for the progress messages.
     */
    public boolean updateAllMetadataInspectionsInspectionItems(final Identity identity, final BackgroundJobStatus status, final BackgroundJobService.JobType jobType) {

        log.info("BackgroundJobProcessor - Starting metadata update for all inspections and inspection items.");
        long start_total = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        // fetch all Inspection documents of the team from the database
        List<Inspection> inspections = inspectionRepo.getAllWithIdAndUpdatedAtOnly(identity.getTeam().getId());
        log.info("BackgroundJobProcessor - Retrieved {} inspections in {} ms", inspections.size(), System.currentTimeMillis() - start);

        // Holds inspections first, then each inspection's items in load order, so both passes can
        // walk one list and pick their type with instanceof.
        List<Object> allObjects = new ArrayList<>();
        allObjects.addAll(inspections);
        // Kept so the inspection pass can hand each inspection its item ids without querying the
        // repository again; an inspection with no items maps to an empty list.
        Map<String, List<String>> inspectionIdToInspectionItemIds = new HashMap<>();
        start = System.currentTimeMillis();
        for (Inspection inspection : inspections) {
            // collect the inspection items of each inspection and add them to allObjects
            List<InspectionItem> inspectionItems = inspectionItemRepo.getAllWithIdAndUpdatedAtAndDeletedAtOnly(inspection.getId());
            allObjects.addAll(inspectionItems);
            inspectionIdToInspectionItemIds.put(inspection.getId(), inspectionItems.stream().map(AbstractCouchbaseModel::getId).collect(Collectors.toList()));
        }
        // The item count is derived rather than counted, e.g. 3 inspections with 4, 0 and 2 items
        // give 9 - 3 = 6.
        log.info("BackgroundJobProcessor - Retrieved {} inspection items in {} ms", allObjects.size() - inspections.size(), System.currentTimeMillis() - start);

        // The total includes inspections as well as items, matching the counter below once both
        // passes finish.
        lastDispatchedJob.setTotalDocuments(allObjects.size());
        log.info("Total objects to process in BackgroundJobProcessor: {}", allObjects.size());
        start = System.currentTimeMillis();

        // Shared by both passes: the item pass counts only items and the inspection pass continues
        // from there, e.g. 6 items end the first pass at 6 and 3 inspections end the second at 9,
        // equal to the total.
        int processedDocuments = 0;
        for (Object obj : allObjects) {

            // First loop through all InspectionItems to calculate their metadata and the most_dangerous assessmentLevel in case it changed
            if (obj instanceof InspectionItem) {
                InspectionItem inspectionItem = (InspectionItem) obj;

                // recalculate which assessment level is the most dangerous one and update inspection item's metadata accordingly
                if (inspectionItem.getDeletedAt() == null) {
                    inspectionItemServiceHelper.updateMostDangerousAssessmentMetadata(inspectionItem);
                }
                
                inspectionItemServiceHelper.recalculateLastWholeInspectionItemUpdatedAt(inspectionItem);

            } else if (obj instanceof Inspection) {
                // nothing to do here yet
                continue;
            }

            // Only items reach this point in the first pass, because inspections leave through the
            // continue above.
            processedDocuments++;
            // Progress goes out every 25 items while the stop check and sleep run every 10, so at
            // 50 both happen.
            if(processedDocuments % 25 == 0) {
                updateAndSendLastDispatchedJobStatus(status, jobType, processedDocuments);
            }
            if(processedDocuments % 10 == 0) {
                // Check if stop was requested
                if (backgroundJobService.isStopRequested()) {
                    log.info("BackgroundJobProcessor: stop requested, exiting loop gracefully");
                    // Returning here skips both compactions and the whole inspection pass, so
                    // inspection metadata stays as it was.
                    return false;
                }
                // We don't want to use all system resources for this background job => sleep
                try {
                    Thread.sleep(threadSleepTimeDuringBackgroundLoops_ms);
                } catch (InterruptedException e) {
                    log.info("BackgroundJobProcessor interrupted during sleep, stopping gracefully");
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // the calling thread can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        log.info("BackgroundJobProcessor - Completed metadata update for all inspection items. Duration: {} ms", System.currentTimeMillis() - start);

        // now we can cleanup the database to free up space
        couchbaseDbService.compactDatabase();

        // Resets the timer so the duration logged after this loop covers only the inspection pass.
        start = System.currentTimeMillis();
        for (Object obj : allObjects) {

            if (obj instanceof Inspection) {
                Inspection inspection = (Inspection) obj;
                // Works only from the inspection id, while the next call gets the inspection
                // object plus its item ids collected during loading.
                inspectionServiceHelper.saveableUpdateInspectionItemsCountMetadata(inspection.getId());
                // recalculate last whole inspection updatedAt. This usually just depends on the inspection items related to this inspection
                inspectionServiceHelper.tempRecalculateLastWholeInspectionUpdatedAt(inspection, inspectionIdToInspectionItemIds.get(inspection.getId()));

            } else if(obj instanceof InspectionItem) {
                    continue; // nothing to do here anymore
            }

            // Only inspections reach this point in the second pass, since items leave through the
            // continue above.
            processedDocuments++;

            // The thresholds apply to the running total, not the inspection count, e.g. with 6
            // items the first inspection brings it to 7 and the first progress message in this
            // pass goes out at 10.
            if(processedDocuments % 10 == 0) {
                updateAndSendLastDispatchedJobStatus(status, jobType, processedDocuments);
            }

            // A stop request is noticed at every fifth document here, more often than in the item
            // pass.
            if(processedDocuments % 5 == 0) {
                // Check if stop was requested
                if (backgroundJobService.isStopRequested()) {
                    log.info("BackgroundJobProcessor: stop requested, exiting loop gracefully");
                    return false;
                }
                // We don't want to use all system resources for this background job => sleep
                try {
                    Thread.sleep(threadSleepTimeDuringBackgroundLoops_ms);
                } catch (InterruptedException e) {
                    log.info("BackgroundJobProcessor interrupted during sleep, stopping gracefully");
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        log.info("BackgroundJobProcessor - Completed metadata update for all inspections. Duration: {} ms", System.currentTimeMillis() - start);

        log.info("BackgroundJobProcessor - Completed metadata update for all inspections and inspection items. Duration: {} ms", System.currentTimeMillis() - start_total);

        // now we can cleanup the database to free up space
        couchbaseDbService.compactDatabase();

        // True is returned only after both passes and both compactions ran without a stop or
        // interrupt.
        return true;
    }

    public void updateInspectionItemsCountMetadataIfNotExisting(final Inspection inspection) {
        // Prefers metadata already attached to the inspection and asks the helper to get or create
        // it only when none is attached.
        InspectionMetaData inspectionMetaData = inspection.getInspectionMetaData() != null ? inspection.getInspectionMetaData() : inspectionServiceHelper.getOrCreateInspectionMetaData(inspection.getId());

        if (inspectionMetaData.getInspectionItemsCount() == null) {
            // update the inspection items count metadata of the inspection
            inspectionServiceHelper.updateInspectionItemsCountMetadata(inspection);
        }

        // update the inspection items count metadata of the inspection
        inspectionServiceHelper.updateInspectionItemsCountMetadata(inspection);
    }

    /**
     * Null processed or total counts leave the previous values in the shared lastDispatchedJob.
     * Each call marks the status as having active jobs, the job as not completed, and broadcasts
     * the whole status to the background-job-status topic.
     */
    public void updateAndSendLastDispatchedJobStatus(final BackgroundJobStatus status, final BackgroundJobService.JobType jobType, final Integer processedDocuments, final Integer totalDocuments) {
        status.setActiveJobs(true);
        lastDispatchedJob.setName(jobType.name());
        if (processedDocuments != null) {
            lastDispatchedJob.setProcessedDocuments(processedDocuments);
        }
        if (totalDocuments != null) {
            lastDispatchedJob.setTotalDocuments(totalDocuments);
        }
        lastDispatchedJob.setCompleted(false);
        status.setLastDispatchedJob(lastDispatchedJob);
        wsMessaging.convertAndSend("/topic/background-job-status", status);
    }

    /**
     * Sends without touching either count, so the last stored counts are broadcast again under the
     * given job name.
     */
    public void updateAndSendLastDispatchedJobStatus(final BackgroundJobStatus status, final BackgroundJobService.JobType jobType) {
        updateAndSendLastDispatchedJobStatus(status, jobType, null, null);
    }

    /**
     * Updates only the processed count; the total stays whatever was last set, such as the value
     * stored at the start of the metadata update.
     */
    public void updateAndSendLastDispatchedJobStatus(final BackgroundJobStatus status, final BackgroundJobService.JobType jobType, final Integer processedDocuments) {
        updateAndSendLastDispatchedJobStatus(status, jobType, processedDocuments, null);
    }

}
