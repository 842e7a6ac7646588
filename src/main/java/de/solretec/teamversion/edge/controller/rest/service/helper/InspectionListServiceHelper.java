/*
 * Maintains inspection list documents for a team: it attaches the parent inspection item and
 * inspection, derives figures from the embedded sections, points and assessment lists, copies and
 * destroys lists together with their logo and point file attachments, and records change actions
 * between two versions of a list. The read-side helpers only walk the in-memory tree of sections
 * and points, and they treat a null collection at any level as empty. Copying builds the whole new
 * tree, saves it, resolves its relationships and only then runs the collected upload schedules,
 * because each upload job takes the saved list. Change tracking hands label values, file
 * attachments and logo to sibling helpers and stores section and point add/delete actions itself.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.ActionDataHelper;
import de.solretec.teamversion.edge.controller.rest.service.AttachmentCopyService;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionListMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionPointMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionSectionMapper;
import de.solretec.teamversion.edge.data.model.ActionData;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListAssessmentList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;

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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service whose collaborators all arrive through the constructor into final fields, so the
 * bean holds no mutable state of its own between calls.
 */
@Service
public class InspectionListServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(InspectionListServiceHelper.class);

    /**
     * Repositories used to load the parent item, inspection and inspector and to save or destroy
     * lists; protected, so subclasses see them directly.
     */
    protected final InspectionListRepository inspectionListRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionRepository inspectionRepo;
    protected final UserRepository userRepo;
    /**
     * Stores the section and point added/deleted actions emitted by trackSectionsAndPointsChanges.
     */
    protected final ActionDataHelper actionDataHelper;
    /**
     * Change-tracking delegates for label values, logo and point file attachments, each called
     * with the list document id as parent.
     */
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    /**
     * Gets upload jobs for copied attachments after a copy is saved and delete jobs after a list
     * is destroyed.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    /**
     * Hands out an AttachmentCopyHelper per attachment type, bound to the identity, owner,
     * missing-attachment policy and loading status of one copy run.
     */
    protected final AttachmentCopyService attachmentCopyService;

    public InspectionListServiceHelper(InspectionListRepository inspectionListRepo, InspectionItemRepository inspectionItemRepo, InspectionRepository inspectionRepo, UserRepository userRepo, ActionDataHelper actionDataHelper, LabelValueServiceHelper labelValueServiceHelper, LogoAttachmentServiceHelper logoAttachmentServiceHelper, FileAttachmentServiceHelper fileAttachmentServiceHelper, RemoteFileJobScheduler remoteFileJobScheduler, AttachmentCopyService attachmentCopyService) {
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionRepo = inspectionRepo;
        this.userRepo = userRepo;
        this.actionDataHelper = actionDataHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.attachmentCopyService = attachmentCopyService;
    }

    /**
     * Fills the transient parent chain of a list: loads its inspection item by inspectionItemId
     * within the caller's team, then that item's inspection through the identity-scoped repository
     * with metadata, then the inspector from the user repository. The list must already carry an
     * inspectionItemId. copyWithAttachments calls this on the freshly saved copy.
     */
    public void resolveRelationships(InspectionList inspectionList, Identity identity) {
        final Long teamId = identity.getTeam().getId();

        InspectionItem inspectionItem = this.inspectionItemRepo.getSingle(inspectionList.getInspectionItemId(), teamId);

        Inspection inspection = this.inspectionRepo.getScopedRepo(identity).getSingleWithMetadata(inspectionItem.getInspectionId(), teamId);
        // The inspector ends up null both when the inspection has no inspectorId and when no user
        // with that id is found, so callers cannot tell the two cases apart.
        inspection.setInspector(Optional.ofNullable(inspection.getInspectorId()).flatMap(id -> this.userRepo.findById(id).map(UserMapper::toDomain)).orElse(null));
        inspectionItem.setInspection(inspection);

        inspectionList.setInspectionItem(inspectionItem);
    }

    /**
     * Same chain as resolveRelationships, but both the item and the inspection are fetched with
     * the AlthoughIsDeleted lookups, and the inspection is loaded without the metadata variant.
     */
    public void resolveRelationshipsAlthoughIsDeleted(InspectionList inspectionList, Identity identity) {
        final Long teamId = identity.getTeam().getId();

        InspectionItem inspectionItem = this.inspectionItemRepo.getSingleAlthoughIsDeleted(inspectionList.getInspectionItemId(), teamId);

        Inspection inspection = this.inspectionRepo.getScopedRepo(identity).getSingleAlthoughIsDeleted(inspectionItem.getInspectionId(), teamId);
        inspection.setInspector(Optional.ofNullable(inspection.getInspectorId()).flatMap(id -> this.userRepo.findById(id).map(UserMapper::toDomain)).orElse(null));
        inspectionItem.setInspection(inspection);

        inspectionList.setInspectionItem(inspectionItem);
    }

    /**
     * Keeps only the assessment lists that at least one point references through assessmentListId,
     * in the list's own order; a point naming an id that matches no list contributes nothing, and
     * a list with no points yields an empty result.
     */
    public List<InspectionListAssessmentList> getUsedAssessmentLists(InspectionList inspectionList) {
        // Get all used assessment list ids
        Set<String> usedAssessmentListIds = this.getAllUsedAssessmentListIds(inspectionList);

        // Return all used assessment lists
        return Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of()).stream()
                .filter(assessmentList -> usedAssessmentListIds.contains(assessmentList.get_id()))
                .toList();
    }

    /**
     * Scans every point of every section for the smallest non-null deadline. Example: deadlines
     * 10:00, none and 08:00 give 08:00; if no point has a deadline the result is null.
     */
    public Instant getEarliestDeadline(InspectionList inspectionList) {
        Instant earliestDeadline = null;
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // The strict isAfter test keeps the first of several equal deadlines rather than
                // replacing it.
                if (inspectionPoint.getDeadline() != null && (earliestDeadline == null || earliestDeadline.isAfter(inspectionPoint.getDeadline()))) {
                    earliestDeadline = inspectionPoint.getDeadline();
                }
            }
        }
        return earliestDeadline;
    }

    /**
     * Counts points, not distinct assessments, whose referenced assessment has a positive grade.
     * Example: two points both pointing at the same grade-2 assessment and one at a grade-0
     * assessment give 2.
     */
    public int getDangerousAssessmentsCount(InspectionList inspectionList) {
        // Index all the existing assessments by assessment list id and assessment id
        Map<String, Map<String, Assessment>> assessmentListIdsWithAssessments = new HashMap<>();
        Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of()).forEach(assessmentList -> {
            Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of()).forEach(assessment -> {
                // The two-level index lets each point resolve its assessment with two hash lookups
                // instead of scanning every list per point; a later assessment with a repeated id
                // overwrites the earlier one.
                Map<String, Assessment> assessmentMap = assessmentListIdsWithAssessments.computeIfAbsent(assessmentList.get_id(), key -> new HashMap<>());
                assessmentMap.put(assessment.get_id(), assessment);
            });
        });

        int count = 0;
        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                // Points missing either the list id or the assessment id are not counted, and
                // neither are points whose ids resolve to nothing in the index.
                if (inspectionPoint.getAssessmentListId() != null && inspectionPoint.getAssessmentId() != null) {
                    Assessment assessment = Optional.ofNullable(assessmentListIdsWithAssessments.get(inspectionPoint.getAssessmentListId()))
                            .flatMap(assessmentMap -> Optional.ofNullable(assessmentMap.get(inspectionPoint.getAssessmentId())))
                            .orElse(null);

                    // A null grade is treated as 0, so only grades of 1 or more count.
                    if (assessment != null && ObjectUtils.defaultIfNull(assessment.getDangermentGrade(), 0) > 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Computes, over every assessment list that points reference, the highest-graded assessment
     * among the ids those points use, then keeps the best across lists. Unlike
     * getMostDangerousAssessment it ignores the stored mostDangerousAssessmentId.
     */
    public Assessment getMostDangerousUsedAssessment(InspectionList inspectionList) {
        Map<String, List<String>> usedAssessmentListIdsWithAssessmentIds = this.getAllUsedAssessmentListIdsWithAssessmentIds(inspectionList);

        // AtomicReference serves as a mutable holder because locals captured by the forEach lambda
        // must be effectively final.
        AtomicReference<Assessment> mostDangerousAssessment = new AtomicReference<>(null);
        // Starting at -1 lets a winner whose grade is null (mapped to -1) still be taken: -1 >=
        // -1, so the result is null only when no referenced list resolves to an assessment.
        AtomicReference<Integer> highestDangermentGrade = new AtomicReference<>(-1);
        usedAssessmentListIdsWithAssessmentIds.forEach((assessmentListId, assessmentIds) -> {
            Assessment mostDangerousAssessmentInList = getMostDangerousAssessmentFromAssessmentList(inspectionList, assessmentListId, assessmentIds);

            // With >= a later map entry wins ties, and HashMap iteration order is unspecified, so
            // which of two equally graded lists supplies the result is not fixed.
            if (mostDangerousAssessmentInList != null && ObjectUtils.defaultIfNull(mostDangerousAssessmentInList.getDangermentGrade(), -1) >= highestDangermentGrade.get()) {
                mostDangerousAssessment.set(mostDangerousAssessmentInList);
                highestDangermentGrade.set(ObjectUtils.defaultIfNull(mostDangerousAssessmentInList.getDangermentGrade(), -1));
            }
        });

        return mostDangerousAssessment.get();
    }

    /**
     * Looks up the assessment whose id is stored in mostDangerousAssessmentId, searching all
     * assessment lists in order and returning the first match. Returns null when the id is blank,
     * there are no lists, or nothing matches.
     */
    public Assessment getMostDangerousAssessment(InspectionList inspectionList) {
        if (Strings.isBlank(inspectionList.getMostDangerousAssessmentId()) || CollectionUtils.isEmpty(inspectionList.getAssessmentLists())) {
            return null;
        }

        return inspectionList
                .getAssessmentLists()
                .stream()
                .flatMap(assessmentList -> Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of()).stream())
                .filter(assessment -> inspectionList.getMostDangerousAssessmentId().equals(assessment.get_id()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Wires the given parent item and inspection onto the list, sets the new owner on the logo and
     * on every point file attachment, and saves the list with one call.
     */
    public void refreshChannelsAndAttachmentsOwner(InspectionList inspectionList, InspectionItem parentInspectionItem, Inspection parentInspection, Owner owner) {
        parentInspectionItem.setInspection(parentInspection);
        inspectionList.setInspectionItem(parentInspectionItem);
        // Only the logo and the point file attachments are re-owned; other parts of the list are
        // left unchanged.
        Optional.ofNullable(inspectionList.getLogo()).ifPresent(logo -> logo.setOwner(owner));

        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                for (FileAttachment fileAttachment : Optional.ofNullable(inspectionPoint.getFileAttachments()).orElse(List.of())) {
                    fileAttachment.setOwner(owner);
                }
            }
        }
        this.inspectionListRepo.save(inspectionList);
    }

    /**
     * Copies each list independently through the single-list overload, so each copy is saved and
     * its uploads scheduled on its own; a null input list yields an empty result.
     */
    public List<InspectionList> copyWithAttachments(InspectionItem parentInspectionItem, List<InspectionList> existingInspectionLists, Owner owner, Identity identity, boolean exactCopy, MissingAttachmentPolicy missingAttachmentPolicy, LoadingStatus loadingStatus) {
        return Optional.ofNullable(existingInspectionLists).orElse(List.of())
                .stream()
                .map(inspectionList -> this.copyWithAttachments(parentInspectionItem, inspectionList, owner, identity, exactCopy, missingAttachmentPolicy, loadingStatus))
                .collect(Collectors.toList());
    }

    /**
     * Builds a new list from the mapper copy, rebuilds every section and point, collects upload
     * jobs while copying attachments, saves once, resolves relationships and finally runs the
     * collected jobs. exactCopy goes to both the list and point mappers and also decides whether
     * point file attachments are copied at all.
     */
    public InspectionList copyWithAttachments(InspectionItem parentInspectionItem, InspectionList existingInspectionList, Owner owner, Identity identity, boolean exactCopy, MissingAttachmentPolicy missingAttachmentPolicy, LoadingStatus loadingStatus) {
        final InspectionList copiedInspectionList = InspectionListMapper.copy(existingInspectionList, identity, exactCopy);
        copiedInspectionList.setInspectionItem(parentInspectionItem);

        // The logo helper is keyed by the copied list's eloquent type, while point attachments
        // further down use a separate helper keyed "inspection_points".
        AttachmentCopyHelper inspectionListAttachmentCopyHelper = this.attachmentCopyService.getHelper(copiedInspectionList.getEloquentType(), identity, owner, missingAttachmentPolicy, loadingStatus);

        // Attachments schedule
        List<Consumer<InspectionList>> schedules = new ArrayList<>();

        // Logo attachment
        if (existingInspectionList.hasLogo()) {
            // The logo is copied whenever the source has one, regardless of exactCopy.
            LogoAttachment logoAttachmentCopy = inspectionListAttachmentCopyHelper.getAttachmentCopy(existingInspectionList.getLogo());
            copiedInspectionList.setLogo(logoAttachmentCopy);
            // Deferred as a consumer because the upload job takes the saved list, which only
            // exists after the save below.
            schedules.add((savedInspectionList) -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(logoAttachmentCopy, savedInspectionList));
        }

        // Sections / Points / Attachments
        AttachmentCopyHelper inspectionPointAttachmentCopyHelper = this.attachmentCopyService.getHelper("inspection_points", identity, owner, missingAttachmentPolicy, loadingStatus);
        List<InspectionSection> copiedInspectionSections = Optional
                .ofNullable(existingInspectionList.getInspectionSections())
                .orElse(List.of())
                .stream()
                .map(inspectionSection -> {
                    final InspectionSection copiedInspectionSection = InspectionSectionMapper.copy(inspectionSection);
                    final List<InspectionPoint> copiedInspectionPoints = Optional
                            .ofNullable(inspectionSection.getInspectionPoints())
                            .orElse(List.of())
                            .stream()
                            .map(inspectionPoint -> {
                                // The point mapper gets exactCopy as well, so what it keeps of the
                                // point can differ between the two modes.
                                final InspectionPoint copiedInspectionPoint = InspectionPointMapper.copy(inspectionPoint, exactCopy);

                                // Point attachments
                                if (exactCopy && inspectionPoint.hasFileAttachments()) {
                                    // Point file attachments are copied only for an exact copy;
                                    // otherwise no attachment is carried over by this block.
                                    inspectionPoint.getFileAttachments().forEach(fileAttachment -> {
                                        final FileAttachment fileAttachmentCopy = inspectionPointAttachmentCopyHelper.getAttachmentCopy(fileAttachment);

                                        // When the helper returns no copy, the attachment is left
                                        // off the copied point and no upload is scheduled for it;
                                        // the return ends only this forEach step.
                                        if (fileAttachmentCopy == null) {
                                            return;
                                        }

                                        copiedInspectionPoint.addFileAttachment(fileAttachmentCopy);
                                        // Besides the saved list, the job receives the copied
                                        // section and point that hold this attachment copy.
                                        schedules.add((savedInspectionList) -> this.remoteFileJobScheduler.scheduleRemoteUploadFileJob(fileAttachmentCopy, savedInspectionList, copiedInspectionSection, copiedInspectionPoint));
                                    });
                                }

                                return copiedInspectionPoint;
                            })
                            .toList();

                    // The copied section gets the freshly built point list instead of whatever the
                    // section mapper produced.
                    copiedInspectionSection.setInspectionPoints(copiedInspectionPoints);

                    return copiedInspectionSection;
                })
                .toList();

        // The whole tree is set before saving so one save persists sections, points and attachment
        // references together.
        copiedInspectionList.setInspectionSections(copiedInspectionSections);

        // Save document
        final InspectionList savedInspectionList = this.inspectionListRepo.save(copiedInspectionList);

        // Resolve relationships
        this.resolveRelationships(savedInspectionList, identity);

        // Schedule attachments
        schedules.forEach(schedule -> schedule.accept(savedInspectionList));

        // The returned list is the saved copy with its parent chain resolved and all collected
        // upload jobs already scheduled.
        return savedInspectionList;
    }

    /**
     * A null list is treated as empty; each entry is destroyed separately with the same identity.
     */
    public void destroyWithAttachments(List<InspectionList> InspectionLists, Identity identity) {
        Optional.ofNullable(InspectionLists).orElse(List.of()).forEach(item -> this.destroyWithAttachments(item, identity));
    }

    /**
     * Gathers the logo and all point file attachments from the in-memory list, destroys the
     * document on behalf of the acting user, and only then schedules remote deletes. If destroy
     * throws, no delete jobs are scheduled.
     */
    public void destroyWithAttachments(InspectionList inspectionList, Identity identity) {
        LogoAttachment logoAttachment = inspectionList.getLogo();
        List<FileAttachment> fileAttachments = new ArrayList<>();

        for (InspectionSection inspectionSection : Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of())) {
            for (InspectionPoint inspectionPoint : Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of())) {
                if (inspectionPoint.hasFileAttachments()) {
                    fileAttachments.addAll(inspectionPoint.getFileAttachments());
                }
            }
        }

        // The acting user's id goes to the repository along with the list.
        this.inspectionListRepo.destroy(inspectionList, identity.getUser().getId());

        this.remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment);
        this.remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(fileAttachments);
    }

    /**
     * Runs the list-level label value comparison first, then sections and points (which include
     * per-point label values and file attachments), then the logo.
     */
    public void trackChanges(InspectionList currentInspectionList, InspectionList previousInspectionList) {
        this.trackLabelValuesChanges(currentInspectionList, previousInspectionList);
        this.trackSectionsAndPointsChanges(currentInspectionList, previousInspectionList);
        this.trackLogoChanges(currentInspectionList, previousInspectionList);
    }

    /**
     * Delegates straight to the repository with the list id; identity is not consulted here or in
     * getInspectionItemId.
     */
    public String getInspectionItemIdAlthoughIsDeleted(String inspectionListId, Identity identity) {
        return this.inspectionListRepo.getParentInspectionItemIdAlthoughIsDeleted(inspectionListId);
    }

    public String getInspectionItemId(String inspectionListId, Identity identity) {
        return this.inspectionListRepo.getParentInspectionItemId(inspectionListId);
    }

    /**
     * Passes the current and previous logos, either of which may be null, to the logo helper under
     * the current list's id.
     */
    protected void trackLogoChanges(InspectionList currentInspectionList, InspectionList previousInspectionList) {
        String parentDocumentId = currentInspectionList.getId();
        LogoAttachment currentLogo = Optional.ofNullable(currentInspectionList.getLogo()).orElse(null);
        LogoAttachment previousLogo = Optional.ofNullable(previousInspectionList.getLogo()).orElse(null);

        this.logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    /**
     * Finds the assessment list with the given id and returns its highest-graded assessment,
     * limited to assessmentIds when that list is non-empty. Example: grades null, 2 and 2 give the
     * first grade-2 assessment, since nullsFirst ranks null below every grade and max keeps the
     * earlier of equal elements. Returns null when the list is missing or ends up empty.
     */
    protected Assessment getMostDangerousAssessmentFromAssessmentList(InspectionList inspectionList, String assessmentListId, List<String> assessmentIds) {
        // Get the assessment list
        InspectionListAssessmentList assessmentList = Optional.ofNullable(inspectionList.getAssessmentLists()).orElse(List.of())
                .stream()
                .filter(assessList -> assessList.get_id().equals(assessmentListId))
                .findFirst()
                .orElse(null);

        if (assessmentList == null) {
            return null;
        }

        // Filter assessments by the given assessment ids, if any
        List<Assessment> assessments = Optional.ofNullable(assessmentList.getAssessments()).orElse(List.of());
        // A null or empty id list means every assessment in the list is a candidate.
        if (!CollectionUtils.isEmpty(assessmentIds)) {
            assessments = assessments.stream()
                    .filter(assessment -> assessmentIds.contains(assessment.get_id()))
                    .toList();
        }
        return assessments
                .stream()
                .max(Comparator.comparing(Assessment::getDangermentGrade, Comparator.nullsFirst(Comparator.naturalOrder())))
                .orElse(null);
    }

    /**
     * Groups the assessment ids that points reference by their assessment list id, skipping points
     * that lack either id. Duplicates are kept: two points using assessment A in list L give L ->
     * [A, A].
     */
    protected Map<String, List<String>> getAllUsedAssessmentListIdsWithAssessmentIds(InspectionList inspectionList) {
        Map<String, List<String>> assessmentListIdsWithAssessmentIds = new HashMap<>();
        Optional.ofNullable(inspectionList.getInspectionSections()).orElse(List.of()).forEach(inspectionSection -> {
            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (inspectionPoint.getAssessmentListId() != null && inspectionPoint.getAssessmentId() != null) {
                    List<String> assessmentIds = assessmentListIdsWithAssessmentIds.computeIfAbsent(inspectionPoint.getAssessmentListId(), key -> new ArrayList<>());
                    assessmentIds.add(inspectionPoint.getAssessmentId());
                }
            });
        });

        return assessmentListIdsWithAssessmentIds;
    }

    /**
     * Collects the distinct assessment list ids referenced by any point; unlike the grouping
     * above, a point only needs the list id to be included.
     */
    protected Set<String> getAllUsedAssessmentListIds(InspectionList inspectionList) {
        Set<String> assessmentListIds = new HashSet<>();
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
     * Null label value lists are replaced by new empty ArrayLists before being handed to the label
     * value helper under the list's id.
     */
    protected void trackLabelValuesChanges(InspectionList currentInspectionList, InspectionList previousInspectionList) {
        String parentDocumentId = currentInspectionList.getId();
        List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionList.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionList.getLabelValues()).orElse(new ArrayList<>());

        this.labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    /**
     * Indexes sections and points of both versions by their embedded _id, then makes three passes:
     * added, deleted, and changed within points present in both. Collectors.toMap throws
     * IllegalStateException if two sections, or two points anywhere in one version, share an id.
     */
    protected void trackSectionsAndPointsChanges(InspectionList currentInspectionList, InspectionList previousInspectionList) {
        String parentDocumentId = currentInspectionList.getId();
        List<InspectionSection> currentInspectionSections = Optional.ofNullable(currentInspectionList.getInspectionSections()).orElse(List.of());
        List<InspectionSection> previousInspectionSections = Optional.ofNullable(previousInspectionList.getInspectionSections()).orElse(List.of());
        Map<String, InspectionSection> currentInspectionSectionsById = currentInspectionSections.stream().collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        Map<String, InspectionSection> previousInspectionSectionsById = previousInspectionSections.stream().collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        // Points are indexed across all sections, so a point moved from one section to another is
        // reported neither as added nor as deleted.
        Map<String, InspectionPoint> currentInspectionPointsById = currentInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));
        Map<String, InspectionPoint> previousInspectionPointsById = previousInspectionSections.stream()
                .map(InspectionSection::getInspectionPoints)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(AbstractCouchbaseEmbeddableModel::get_id, item -> item));

        // Check for added sections and points
        currentInspectionSections.forEach(inspectionSection -> {
            // A section whose id is absent from the previous version is stored as added, and its
            // points are still checked one by one below.
            if (!previousInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                this.actionDataHelper.storeAction(ActionData.Type.INSPECTION_SECTION_ADDED, parentDocumentId, inspectionSection.get_id());
            }

            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (!previousInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                    // An added point is recorded with the section it now belongs to.
                    this.actionDataHelper.storeActionForInspectionPoints(ActionData.Type.INSPECTION_POINT_ADDED, inspectionSection.get_id(), inspectionPoint.get_id(), parentDocumentId);
                }
            });
        });

        // Check for deleted sections and points
        previousInspectionSections.forEach(inspectionSection -> {
            if (!currentInspectionSectionsById.containsKey(inspectionSection.get_id())) {
                this.actionDataHelper.storeAction(ActionData.Type.INSPECTION_SECTION_DELETED, parentDocumentId, inspectionSection.get_id());
            }

            Optional.ofNullable(inspectionSection.getInspectionPoints()).orElse(List.of()).forEach(inspectionPoint -> {
                if (!currentInspectionPointsById.containsKey(inspectionPoint.get_id())) {
                    // A deleted point is recorded with the section it belonged to in the previous
                    // version.
                    this.actionDataHelper.storeActionForInspectionPoints(ActionData.Type.INSPECTION_POINT_DELETED, inspectionSection.get_id(), inspectionPoint.get_id(), parentDocumentId);
                }
            });
        });

        // Check for changes in existing sections and points
        currentInspectionSections.forEach(currentInspectionSection -> {
            // Only points whose current section already existed are compared, so a known point now
            // sitting in a newly added section gets no label value or attachment comparison.
            if (previousInspectionSectionsById.containsKey(currentInspectionSection.get_id())) {
                Optional.ofNullable(currentInspectionSection.getInspectionPoints()).orElse(List.of()).forEach(currentInspectionPoint -> {
                    if (previousInspectionPointsById.containsKey(currentInspectionPoint.get_id())) {
                        InspectionPoint previousInspectionPoint = previousInspectionPointsById.get(currentInspectionPoint.get_id());
                        this.trackInspectionPointLabelValueChanges(currentInspectionPoint, previousInspectionPoint, parentDocumentId);
                        this.trackInspectionPointFileAttachmentsChanges(currentInspectionPoint, previousInspectionPoint, parentDocumentId);
                    }
                });
            }
        });
    }

    /**
     * Point label values are tracked under the list document id, not the point id, with null lists
     * treated as empty.
     */
    protected void trackInspectionPointLabelValueChanges(InspectionPoint currentInspectionPoint, InspectionPoint previousInspectionPoint, String parentDocumentId) {
        List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionPoint.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionPoint.getLabelValues()).orElse(new ArrayList<>());

        this.labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    /**
     * Point file attachments are likewise compared under the list document id, with null lists
     * treated as empty.
     */
    protected void trackInspectionPointFileAttachmentsChanges(InspectionPoint currentInspectionPoint, InspectionPoint previousInspectionPoint, String parentDocumentId) {
        List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentInspectionPoint.getFileAttachments()).orElse(new ArrayList<>());
        List<FileAttachment> previousFileAttachments = Optional.ofNullable(previousInspectionPoint.getFileAttachments()).orElse(new ArrayList<>());

        this.fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }
}
