/*
 * Maintains CMU inspection list documents. It links a list to its parent item and inspection, and
 * derives summary values from the points in its sections: earliest deadline, used assessment
 * lists, most dangerous assessment and dangerous count. It deep-copies lists with their logo and
 * file attachments, deletes them with their stored files, and records change actions by diffing a
 * current list against a previous one. The copy path builds the new sections and points,
 * recomputes the summaries on the copy, saves it, and only then runs deferred upload jobs, because
 * each job needs the saved list. Upload and remote delete jobs run only when the
 * IS_CMU_UPLOAD_SYNC preference is true, and it defaults to false. Collections read from a list,
 * section or point are treated as empty when null.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.common.PreferencesHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.mapper.couchbase.CMUInspectionListMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionPointMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionSectionMapper;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.CMUInspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CMUInspectionRepository;
import de.solretec.teamversion.edge.service.StorageService;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring-managed bean built through the constructor at the end; its fields hold only the injected
 * collaborators, so no per-call state is kept between methods.
 */
@Service
public class CMUInspectionListServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(CMUInspectionListServiceHelper.class);
    /**
     * Loads, saves and destroys the inspection list documents themselves; it is the only
     * repository this class saves through.
     */
    protected final CMUInspectionListRepository inspectionListRepo;
    /**
     * Read only, to load the parent item by id and team when relationships are resolved.
     */
    protected final CMUInspectionItemRepository inspectionItemRepo;
    /**
     * Read only, to load the inspection that owns the parent item, scoped by team.
     */
    protected final CMUInspectionRepository inspectionRepo;
    protected final UserRepository userRepo;
    /**
     * Records ADDED and DELETED actions for sections and points during change tracking.
     */
    protected final ActionDataHelper actionDataHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    /**
     * Receives the deferred upload and remote delete jobs, but only when the sync preference is
     * on.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    /**
     * Removes the locally stored files of attachments and logos during destroy.
     */
    protected final StorageService storageService;
    /**
     * Read on each copy and destroy to decide whether remote jobs are scheduled; a missing
     * preference counts as false.
     */
    protected final PreferencesHelper preferencesHelper;
    /**
     * Used only when date label values are added to a list from its template.
     */
    protected final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper;

    /**
     * Fills the transient parent links. The item is fetched first because the inspection id is
     * read from it, and both lookups are scoped to the caller's team. The list must carry an
     * inspection item id, the identity must have a team, and the item lookup must find a document.
     */
    public void resolveRelationships(CMUInspectionList inspectionList, Identity identity) {
        final Long teamId = identity.getTeam().getId();
        final CMUInspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionList.getInspectionItemId(), teamId);
        inspectionList.setInspectionItem(inspectionItem);

        final CMUInspection inspection = inspectionRepo.getSingle(inspectionItem.getInspectionId(), teamId);
        inspectionItem.setInspection(inspection);
    }

    /**
     * Null input is treated as an empty list; each element is resolved with its own two lookups,
     * so n lists cost 2n repository reads.
     */
    public void resolveRelationships(List<CMUInspectionList> inspectionLists, Identity identity) {
        Optional.ofNullable(inspectionLists)
                .orElse(List.of())
                .forEach(inspectionList -> this.resolveRelationships(inspectionList, identity));
    }

    /**
     * Get only assessment lists that are actually being used within inspection points
     */
    public List<InspectionListAssessmentList> getUsedAssessmentLists(CMUInspectionList inspectionList) {
        // Ids come from every point that names an assessment list, even one with no chosen
        // assessment, so a list referenced only that way is still kept.
        final Set<String> usedAssessmentListIds = this.getAllUsedAssessmentListIds(inspectionList);
        // Keeps the order of the stored lists; for example, stored lists A, B, C with points
        // referencing C and A yield [A, C].
        return Optional.ofNullable(inspectionList.getAssessmentLists())
                .orElse(List.of())
                .stream()
                .filter(assessmentList -> usedAssessmentListIds.contains(assessmentList.get_id()))
                .toList();
    }

    /**
     * Get earliest deadline
     */
    public Instant getEarliestDeadline(CMUInspectionList inspectionList) {
        // Stays null when no point has a deadline, and that null is what a copy stores as its
        // earliest deadline.
        Instant earliestDeadline = null;
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // Strict comparison: on equal deadlines the first one met is kept. For points with
                // times t=5, t=3, t=3, the value from the second point is returned.
                if (
                        inspectionPoint.getDeadline() != null
                        && (earliestDeadline == null || earliestDeadline.isAfter(inspectionPoint.getDeadline()))
                ) {
                    earliestDeadline = inspectionPoint.getDeadline();
                }
            }
        }
        return earliestDeadline;
    }

    /**
     * Get the count of all assessments that are dangerous
     */
    public int getDangerousAssessmentsCount(CMUInspectionList inspectionList) {
        // Compile all possible used assessments
        final Map<String, Map<String, Assessment>> assessmentListIdsWithAssessments = new HashMap<>();
        // Index of list id to assessment id to assessment. If one list holds two assessments with
        // the same id, the later one replaces the earlier.
        Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of()).forEach(assessmentList -> Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of()).forEach(assessment -> {
            final Map<String, Assessment> assessmentMap = assessmentListIdsWithAssessments.computeIfAbsent(assessmentList.get_id(), key -> new HashMap<>());
            assessmentMap.put(assessment.get_id(), assessment);
        }));

        int count = 0;
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // A point counts only when it names both a list and an assessment.
                if (inspectionPoint.getAssessmentListId() == null || inspectionPoint.getAssessmentId() == null) {
                    continue;
                }
                // References to a list or assessment that is not present resolve to null and are
                // not counted.
                Assessment assessment = Optional.ofNullable(assessmentListIdsWithAssessments.get(inspectionPoint.getAssessmentListId())).flatMap(assessmentMap -> Optional.ofNullable(assessmentMap.get(inspectionPoint.getAssessmentId()))).orElse(null);
                // A null grade is treated as 0, so only grades above zero count. Each point counts
                // on its own, so two points pointing at the same grade-2 assessment give 2.
                if (assessment != null && ObjectUtils.defaultIfNull(assessment.getDangermentGrade(), 0) > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Get most dangerous assessment that is across all used assessment lists
     */
    public Assessment getMostDangerousUsedAssessment(CMUInspectionList inspectionList) {
        // List id mapped to the assessment ids chosen on points; it is a HashMap, so lists are
        // visited in no set order.
        final Map<String, List<String>> usedAssessmentListIdsWithAssessmentIds = this.getAllUsedAssessmentListIdsWithAssessmentIds(inspectionList);
        final AtomicReference<Assessment> mostDangerousAssessment = new AtomicReference<>(null);
        // Starts at -1 so the first candidate always wins, even when its grade is null, because a
        // null grade is also read as -1.
        final AtomicReference<Integer> highestDangermentGrade = new AtomicReference<>(-1);
        usedAssessmentListIdsWithAssessmentIds.forEach((assessmentListId, assessmentIds) -> {
            final Assessment mostDangerousAssessmentInList = this.getMostDangerousAssessmentFromAssessmentList(inspectionList, assessmentListId, assessmentIds);
            if (mostDangerousAssessmentInList == null) {
                return;
            }
            // Using >= lets a later list replace an equal grade, so on ties the result depends on
            // map iteration order. Example: best grades A=3, B=5, C=5 return B or C, never A.
            if (ObjectUtils.defaultIfNull(mostDangerousAssessmentInList.getDangermentGrade(), -1) >= highestDangermentGrade.get()) {
                mostDangerousAssessment.set(mostDangerousAssessmentInList);
                highestDangermentGrade.set(ObjectUtils.defaultIfNull(mostDangerousAssessmentInList.getDangermentGrade(), -1));
            }
        });
        // Null when no point references a present list that has matching assessments.
        return mostDangerousAssessment.get();
    }

    /**
     * Get most dangerous assessment
     */
    public Assessment getMostDangerousAssessment(CMUInspectionList inspectionList) {
        // Reads the id stored on the list rather than recomputing it; a blank id or no assessment
        // lists yields null.
        if (Strings.isBlank(inspectionList.getMostDangerousAssessmentId())) {
            return null;
        }
        if (CollectionUtils.isEmpty(inspectionList.getAssessmentLists())) {
            return null;
        }
        // Searches every stored list, not only used ones, and returns the first assessment whose
        // id matches, in list order.
        return inspectionList.getAssessmentLists().stream()
                .map(assessmentList -> Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of()))
                .flatMap(Collection::stream)
                .filter(assessment -> inspectionList.getMostDangerousAssessmentId().equals(assessment.get_id()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Relinks the list to the given item and inspection in memory and moves the logo and every
     * point attachment to the new owner. Only the list is saved; the item and inspection are not
     * written here.
     */
    public void refreshChannelsAndAttachmentsOwner(CMUInspectionList inspectionList, CMUInspectionItem parentInspectionItem, CMUInspection parentInspection, Owner owner) {
        parentInspectionItem.setInspection(parentInspection);
        inspectionList.setInspectionItem(parentInspectionItem);
        Optional.ofNullable(inspectionList.getLogo()).ifPresent(logo -> logo.setOwner(owner));

        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                for (FileAttachment fileAttachment : Optional.ofNullable(inspectionPoint.getFileAttachments()).orElse(List.of())) {
                    fileAttachment.setOwner(owner);
                }
            }
        }
        inspectionListRepo.save(inspectionList);
    }

    public List<CMUInspectionList> copyWithAttachments(
            CMUInspectionItem parentInspectionItem,
            List<CMUInspectionList> existingInspectionLists,
            Owner owner,
            Identity identity,
            boolean exactCopy
    ) {
        // Null means no lists. Each element is copied and saved in turn, and the result keeps the
        // input order.
        return Optional.ofNullable(existingInspectionLists)
                .orElse(List.of())
                .stream()
                .map(inspectionList -> copyWithAttachments(parentInspectionItem, inspectionList, owner, identity, exactCopy))
                .collect(Collectors.toList());
    }

    public CMUInspectionList copyWithAttachments(
            CMUInspectionItem parentInspectionItem,
            CMUInspectionList existingInspectionList,
            Owner owner,
            Identity identity,
            boolean exactCopy
    ) {
        // The mapper decides which fields carry over for exactCopy; the copy is then pointed at
        // the new parent item by both object and id.
        CMUInspectionList copiedInspectionList = CMUInspectionListMapper.copy(existingInspectionList, identity, exactCopy);
        copiedInspectionList.setInspectionItem(parentInspectionItem);
        copiedInspectionList.setInspectionItemId(parentInspectionItem.getId());

        // Upload jobs are collected as callbacks and run after the save, since each one needs the
        // saved list as its target.
        List<Consumer<CMUInspectionList>> schedules = new ArrayList<>();

        // The logo is copied whether or not exactCopy is set.
        if (existingInspectionList.hasLogo()) {
            LogoAttachment logoAttachmentCopy = logoAttachmentServiceHelper.copyAttachment(existingInspectionList.getLogo(), owner);
            copiedInspectionList.setLogo(logoAttachmentCopy);
            schedules.add(savedInspectionList -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionList));
        }

        final List<InspectionSection> copiedInspectionSections = Optional.ofNullable(existingInspectionList.getInspectionSections())
                .orElse(List.of())
                .stream()
                .map(inspectionSection -> {
                    final InspectionSection copiedInspectionSection = InspectionSectionMapper.copy(inspectionSection);
                    final List<InspectionPoint> copiedInspectionPoints = Optional.ofNullable(inspectionSection.getInspectionPoints())
                            .orElse(List.of())
                            .stream()
                            .map(inspectionPoint -> {
                                final InspectionPoint copiedInspectionPoint = InspectionPointMapper.copy(inspectionPoint, exactCopy);
                                // File attachments are copied only for an exact copy; otherwise
                                // this method adds none to the copied point.
                                if (exactCopy && inspectionPoint.hasFileAttachments()) {
                                    inspectionPoint.getFileAttachments().forEach(fileAttachment -> {
                                        FileAttachment fileAttachmentCopy = fileAttachmentServiceHelper.copyAttachment(fileAttachment, owner);
                                        copiedInspectionPoint.addFileAttachment(fileAttachmentCopy);
                                        // The callback captures the copied section and point so
                                        // the job can locate the attachment inside the saved list.
                                        schedules.add(savedInspectionList -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionList, copiedInspectionSection, copiedInspectionPoint));
                                    });
                                }

                                return copiedInspectionPoint;
                            }).toList();
                    copiedInspectionSection.setInspectionPoints(copiedInspectionPoints);
                    return copiedInspectionSection;
                }).toList();
        copiedInspectionList.setInspectionSections(copiedInspectionSections);

        // Loads the item and inspection by the new item id and replaces the in-memory parent set
        // above with the stored one. The parent item must therefore already be saved with an id.
        this.resolveRelationships(copiedInspectionList, identity);
        // The summaries are derived again from the copied points rather than taken from the source
        // list.
        copiedInspectionList.setEarliestDeadline(this.getEarliestDeadline(copiedInspectionList));
        // Trimming to used lists happens before the two assessment summaries, so they only see
        // referenced lists.
        copiedInspectionList.setAssessmentLists(this.getUsedAssessmentLists(copiedInspectionList));
        copiedInspectionList.setMostDangerousAssessment(this.getMostDangerousUsedAssessment(copiedInspectionList));
        copiedInspectionList.setDangerousAssessmentsCount(this.getDangerousAssessmentsCount(copiedInspectionList));

        final CMUInspectionList savedInspectionList = inspectionListRepo.save(copiedInspectionList);

        // Without the sync preference the callbacks are dropped, so this method schedules no
        // remote upload for the copied files.
        if (this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            schedules.forEach(schedule -> schedule.accept(savedInspectionList));
        }
        return savedInspectionList;
    }

    /**
     * Null means nothing to delete; each list is destroyed on its own.
     */
    public void destroyWithAttachments(List<CMUInspectionList> InspectionLists, Identity identity) {
        Optional.ofNullable(InspectionLists)
                .orElse(List.of())
                .forEach(item -> this.destroyWithAttachments(item, identity));
    }

    public void destroyWithAttachments(CMUInspectionList inspectionList, Identity identity) {
        // Captured before the destroy call so the remote delete job can still be given the logo
        // afterwards.
        LogoAttachment logoAttachment = inspectionList.getLogo();
        List<FileAttachment> fileAttachments = new ArrayList<>();

        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                if (inspectionPoint.hasFileAttachments()) {
                    // Each attachment is collected for the remote delete job and its local file is
                    // removed. A missing storage entry is only logged; any other exception stops
                    // the whole destroy before the document is removed.
                    inspectionPoint.getFileAttachments().forEach(fileAttachment -> {
                        fileAttachments.add(fileAttachment);
                        try {
                            final StorageData attachmentFile = this.fileAttachmentServiceHelper.getAttachmentStorageData(fileAttachment);
                            storageService.deleteFile(attachmentFile);
                        } catch (EntityNotFoundException e) {
                            log.warn("customer contact logo deletion failed: ", e);
                        }
                    });
                }
            }
        }

        if (inspectionList.getLogo() != null) {
            try {
                final StorageData logoStorageData = this.logoAttachmentServiceHelper.getAttachmentStorageData(inspectionList.getLogo());
                storageService.deleteFile(logoStorageData);
            } catch (EntityNotFoundException e) {
                // a missing logo is only logged as a warning
                log.warn("customer contact logo deletion failed: ", e);
            }
        }

        // The document is destroyed on behalf of the acting user, after the local files have been
        // deleted.
        inspectionListRepo.destroy(inspectionList, identity.getUser().getId());

        // Remote deletes are scheduled only when the sync preference is on; otherwise only local
        // files and the document are removed.
        if (this.preferencesHelper.getOrDefault(PreferencesHelper.PreferenceKey.IS_CMU_UPLOAD_SYNC, Boolean.class, false)) {
            this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment);
            this.remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(fileAttachments);
        }
    }

    /**
     * Deletes the stored file of one attachment only if it exists, so calls after the first do
     * nothing. The document holding the attachment is not changed.
     */
    public void destroyAttachment(FileAttachment fileAttachment) {
        try {
            final StorageData reportStorageData = this.fileAttachmentServiceHelper.getAttachmentStorageData(fileAttachment);
            if (!storageService.fileExists(reportStorageData)) {
                return;
            }
            storageService.deleteFile(reportStorageData);
        } catch (EntityNotFoundException e) {
            log.warn("Report deletion failed: ", e);
        }
    }

    /**
     * Compares a saved list with its previous state in three steps and records actions. The
     * previous list must not be null, since each step reads from it.
     */
    public void trackChanges(CMUInspectionList currentInspectionList, CMUInspectionList previousInspectionList) {
        this.trackLabelValuesChanges(currentInspectionList, previousInspectionList);
        this.trackSectionsAndPointsChanges(currentInspectionList, previousInspectionList);
        this.trackLogoChanges(currentInspectionList, previousInspectionList);
    }

    /**
     * Looks the list up by id within the identity's scope and returns null instead of throwing
     * when it is not found.
     */
    public String getInspectionItemId(final String inspectionListId, final Identity identity) {
        CMUInspectionList inspectionList = inspectionListRepo.getSingle(inspectionListId, identity);
        if (inspectionList == null) {
            // just log a warning and return
            log.warn("getInspectionItemId - Cannot get inspection list " + inspectionListId);
            return null;
        }
        return inspectionList.getInspectionItemId();
    }

    /**
     * Passes both logos as they are, null when absent, and lets the logo helper decide what
     * changed under the list id.
     */
    protected void trackLogoChanges(CMUInspectionList currentInspectionList, CMUInspectionList previousInspectionList) {
        final String parentDocumentId = currentInspectionList.getId();
        final LogoAttachment currentLogo = Optional.ofNullable(currentInspectionList.getLogo()).orElse(null);
        final LogoAttachment previousLogo = Optional.ofNullable(previousInspectionList.getLogo()).orElse(null);
        logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    /**
     * Finds the list by id among the stored lists and returns its highest-graded assessment,
     * limited to the given ids; null grades sort lowest. Example: grades [null, 2, 4] with ids for
     * the first two gives the grade-2 assessment.
     */
    protected Assessment getMostDangerousAssessmentFromAssessmentList(CMUInspectionList inspectionList, String assessmentListId, List<String> assessmentIds) {
        final InspectionListAssessmentList assessmentList = Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of())
                .stream()
                .filter(assessList -> assessList.get_id().equals(assessmentListId))
                .findFirst()
                .orElse(null);
        if (assessmentList == null) {
            return null;
        }
        List<Assessment> assessments = Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of());
        // An empty or null id list means every assessment in the list is a candidate.
        if (!CollectionUtils.isEmpty(assessmentIds)) {
            assessments = assessments.stream().filter(assessment -> assessmentIds.contains(assessment.get_id())).toList();
        }
        return assessments.stream().max(Comparator.comparing(Assessment::getDangermentGrade, Comparator.nullsFirst(Comparator.naturalOrder()))).orElse(null);
    }

    /**
     * Maps each list id to the assessment ids chosen on points, in point order. Duplicates are
     * kept, so two points on the same assessment add it twice. Points missing either id are
     * skipped.
     */
    protected Map<String, List<String>> getAllUsedAssessmentListIdsWithAssessmentIds(CMUInspectionList inspectionList) {
        final Map<String, List<String>> assessmentListIdsWithAssessmentIds = new HashMap<>();
        Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())
                .forEach(inspectionSection -> Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())
                        .forEach(inspectionPoint -> {
                            if (inspectionPoint.getAssessmentListId() != null && inspectionPoint.getAssessmentId() != null) {
                                List<String> assessmentIds = assessmentListIdsWithAssessmentIds.computeIfAbsent(inspectionPoint.getAssessmentListId(), key -> new ArrayList<>());
                                assessmentIds.add(inspectionPoint.getAssessmentId());
                            }
                        }));
        return assessmentListIdsWithAssessmentIds;
    }

    /**
     * Unlike the map above, this also takes points that name a list but no assessment.
     */
    protected Set<String> getAllUsedAssessmentListIds(CMUInspectionList inspectionList) {
        final Set<String> assessmentListIds = new HashSet<>();
        Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of()).forEach(inspectionSection -> {
            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (inspectionPoint.getAssessmentListId() != null) {
                    assessmentListIds.add(inspectionPoint.getAssessmentListId());
                }
            });
        });
        return assessmentListIds;
    }

    /**
     * Label values of the list itself; null on either side becomes an empty list before the label
     * value helper compares them.
     */
    protected void trackLabelValuesChanges(CMUInspectionList currentInspectionList, CMUInspectionList previousInspectionList) {
        final String parentDocumentId = currentInspectionList.getId();
        final List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionList.getLabelValues()).orElse(new ArrayList<>());
        final List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionList.getLabelValues()).orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    protected void trackSectionsAndPointsChanges(
            CMUInspectionList currentInspectionList,
            CMUInspectionList previousInspectionList
    ) {
        final String parentDocumentId = currentInspectionList.getId();
        final List<InspectionSection> currentInspectionSections = Optional.ofNullable(currentInspectionList.getInspectionSections()).orElse(List.of());
        final List<InspectionSection> previousInspectionSections = Optional.ofNullable(previousInspectionList.getInspectionSections()).orElse(List.of());
        // Collectors.toMap throws IllegalStateException on a repeated key. Section ids, and point
        // ids across all sections, must therefore be unique within each list.
        final Map<String, InspectionSection> currentInspectionSectionsById = currentInspectionSections.stream().collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        final Map<String, InspectionSection> previousInspectionSectionsById = previousInspectionSections.stream().collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));

        // Points are keyed across all sections, so a point moved to another section is recorded as
        // neither added nor deleted.
        final Map<String, InspectionPoint> currentInspectionPointsById = currentInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        final Map<String, InspectionPoint> previousInspectionPointsById = previousInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));

        // First pass: sections and points present now but not before become ADDED actions; points
        // are checked even inside a newly added section.
        currentInspectionSections.forEach(inspectionSection -> {
            if (!previousInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                actionDataHelper.storeAction(ActionData.Type.INSPECTION_SECTION_ADDED, parentDocumentId, inspectionSection.get_id());
            }

            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (!previousInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                    actionDataHelper.storeActionForInspectionPoints(ActionData.Type.INSPECTION_POINT_ADDED, inspectionSection.get_id(), inspectionPoint.get_id(), parentDocumentId);
                }
            });
        });

        // Second pass mirrors the first and records DELETED actions for sections and points that
        // are gone.
        previousInspectionSections.forEach(inspectionSection -> {
            if (!currentInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                actionDataHelper.storeAction(ActionData.Type.INSPECTION_SECTION_DELETED, parentDocumentId, inspectionSection.get_id());
            }

            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (!currentInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                    actionDataHelper.storeActionForInspectionPoints(ActionData.Type.INSPECTION_POINT_DELETED, inspectionSection.get_id(), inspectionPoint.get_id(), parentDocumentId);
                }
            });
        });

        // Third pass compares contents only where both the section id and the point id existed
        // before. For example, a kept point moved into a newly added section is skipped here.
        currentInspectionSections.forEach(currentInspectionSection -> {
            if (!previousInspectionSectionsById.containsKey(currentInspectionSection.get_id())) {
                return;
            }

            Optional.ofNullable(currentInspectionSection.getInspectionPoints()).orElse(List.of())
                    .forEach(currentInspectionPoint -> {
                        if (!previousInspectionPointsById.containsKey(currentInspectionPoint.get_id())) {
                            return;
                        }

                        // The previous point may come from a different section than the current
                        // one.
                        InspectionPoint previousInspectionPoint = previousInspectionPointsById.get(currentInspectionPoint.get_id());

                        // Label value and attachment changes are recorded against the list id, not
                        // the point id.
                        trackInspectionPointLabelValueChanges(currentInspectionPoint, previousInspectionPoint, parentDocumentId);
                        trackInspectionPointFileAttachmentsChanges(currentInspectionPoint, previousInspectionPoint, parentDocumentId);
                    });
        });
    }

    /**
     * Null label value lists on either point become empty lists, so a point that gained its first
     * values is still compared.
     */
    protected void trackInspectionPointLabelValueChanges(
            InspectionPoint currentInspectionPoint,
            InspectionPoint previousInspectionPoint,
            String parentDocumentId
    ) {
        final List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionPoint.getLabelValues()).orElse(new ArrayList<>());
        final List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionPoint.getLabelValues()).orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    /**
     * Same null handling as for label values; the file attachment helper decides which attachments
     * were added or removed.
     */
    protected void trackInspectionPointFileAttachmentsChanges(
            InspectionPoint currentInspectionPoint,
            InspectionPoint previousInspectionPoint,
            String parentDocumentId
    ) {
        final List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentInspectionPoint.getFileAttachments()).orElse(new ArrayList<>());
        final List<FileAttachment> previousFileAttachments = Optional.ofNullable(previousInspectionPoint.getFileAttachments()).orElse(new ArrayList<>());
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }

    /**
     * Returns the same instance, changed in place; null in gives null out.
     */
    public CMUInspectionList addDateLabelValuesToInspectionListIfNotExisting(CMUInspectionList il, boolean shouldSave) {
        if (il == null) {
            return null;
        }

        // The template helper decides from the package name and the current label values whether
        // date values are needed.
        final var isUseLabelValuesTemplate = this.inspectionListTemplateServiceHelper
                .checkIfInspectionListTemplateShouldHaveDateLabelValues(il.getPackageName(), il.getLabelValues());

        if (!isUseLabelValuesTemplate) {
            return il;
        }

        final List<String> labelValuesToAdd = this.inspectionListTemplateServiceHelper.getLabelsForRequiredDateLabelValues(il.getPackageName(), il.getLanguage());
        log.info("adding date labelvalues to inspectionList: {} - LVs: {}", il.getTitle(), labelValuesToAdd);
        // A null label value list is replaced by a new mutable list, which is set back on the list
        // below.
        final List<LabelValue> labelValues = Optional.ofNullable(il.getLabelValues()).orElse(new ArrayList<>());

        // Adds one date-typed entry per returned label, each with a fresh unique id and parent
        // OWNER, editable only through inspection list templates.
        labelValuesToAdd.forEach(label -> {
            final LabelValue temp = new LabelValue();
            temp.set_id(Utils.getUniqueId());
            temp.setLabel(label);
            temp.setValueType("date");
            temp.setParentIs(LabelValue.Parent.OWNER);
            temp.setTemplate(false);
            temp.setLabelEditableBy(LabelValue.EditableBy.INSPECTION_LIST_TEMPLATES);
            temp.setValueEditableBy(LabelValue.EditableBy.INSPECTION_LIST_TEMPLATES);
            labelValues.add(temp);
        });

        il.setLabelValues(labelValues);
        // Without shouldSave the caller must persist the change.
        if (shouldSave) {
            inspectionListRepo.save(il);
        }
        return il;
    }

    /**
     * Called by Spring with every collaborator; none is checked for null here.
     */
    public CMUInspectionListServiceHelper(
            final CMUInspectionListRepository inspectionListRepo,
            final CMUInspectionItemRepository inspectionItemRepo,
            final CMUInspectionRepository inspectionRepo,
            final UserRepository userRepo,
            final ActionDataHelper actionDataHelper,
            final LabelValueServiceHelper labelValueServiceHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final RemoteFileJobScheduler remoteFileJobScheduler,
            final StorageService storageService,
            final PreferencesHelper preferencesHelper,
            final InspectionListTemplateServiceHelper inspectionListTemplateServiceHelper
    ) {
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionRepo = inspectionRepo;
        this.userRepo = userRepo;
        this.actionDataHelper = actionDataHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.storageService = storageService;
        this.preferencesHelper = preferencesHelper;
        this.inspectionListTemplateServiceHelper = inspectionListTemplateServiceHelper;
    }
}
