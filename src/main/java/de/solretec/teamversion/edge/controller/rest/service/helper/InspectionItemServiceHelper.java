/*
 * Maintains one metadata document per inspection item, holding the most dangerous assessment
 * across the item's inspection lists and a forward-moving "last updated including children"
 * timestamp. It also loads the inspection, list templates and inspection lists onto items that
 * have already been read. It copies and destroys items together with their attachments and
 * inspection lists. The metadata read-check-write methods run inside a lock stripe picked from the
 * item id, and getOrCreateInspectionItemMetaData creates a missing document or collapses
 * duplicates. Copying saves the new item first, then runs the deferred upload jobs, copies the
 * lists through InspectionListServiceHelper and last refreshes the copy's metadata.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.controller.rest.service.AttachmentCopyService;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemProductMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Assessment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemMetaData;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemMetaDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class InspectionItemServiceHelper {
    private static final Logger log = LoggerFactory.getLogger(InspectionItemServiceHelper.class);
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionRepository inspectionRepo;
    protected final InspectionListRepository inspectionListRepo;
    protected final UserRepository userRepo;
    /**
     * Per-list work is delegated here: resolving a list's assessment and deadline, and copying,
     * re-owning and destroying lists.
     */
    protected final InspectionListServiceHelper inspectionListServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final InspectionItemMetaDataRepository inspectionItemMetaDataRepo;
    protected final AttachmentCopyService attachmentCopyService;
    /**
     * Number of lock objects; item ids are spread over these stripes, so two different ids can
     * share a stripe and then simply wait for each other.
     */
    private static final int METADATA_LOCK_STRIPES = 64;
    /**
     * Filled once per instance at construction, so the same id maps to the same lock object for
     * the lifetime of this bean.
     */
    private final Object[] metadataLocks = createMetadataLocks();

    /**
     * Loads the item by id for the caller's identity and then runs the item-based variant below.
     */
    public void updateMostDangerousAssessmentMetadata(String inspectionItemId, Identity identity) {
        InspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionItemId, identity);
        // A missing item only produces a warning; its metadata document is not read, created or
        // changed.
        if (inspectionItem == null) {
            log.warn("updateMostDangerousAssessment - Cannot get inspectionItem " + inspectionItemId);
            return;
        }
        updateMostDangerousAssessmentMetadata(inspectionItem);
    }

    /**
     * Maps replicated document IDs (inspections, inspection items, inspection lists) to the IDs of the
     * inspection items they belong to, so each affected item is refreshed once.
     */
    public Set<String> getInspectionItemIdsAffectedByReplicatedDocs(final Collection<String> replicatedDocIds) {
        // A LinkedHashSet drops duplicate item ids while keeping the order in which they were
        // first found, so each affected item is returned once.
        final Set<String> inspectionItemIds = new LinkedHashSet<>();

        // Null or empty input yields an empty, modifiable set rather than null.
        if (CollectionUtils.isEmpty(replicatedDocIds)) {
            return inspectionItemIds;
        }

        // Each document id is classified by its type prefix, the type value followed by "::"; ids
        // matching none of the three prefixes are ignored.
        final String inspectionListPrefix = CouchbaseDocumentType.INSPECTION_LIST.eloquentTypeValue + "::";
        final String inspectionItemPrefix = CouchbaseDocumentType.INSPECTION_ITEM.eloquentTypeValue + "::";
        final String inspectionPrefix = CouchbaseDocumentType.INSPECTION.eloquentTypeValue + "::";

        // The input is de-duplicated first, so a document id replicated several times triggers at
        // most one repository lookup.
        for (final String docId : new LinkedHashSet<>(replicatedDocIds)) {
            if (docId == null) {
                continue;
            }

            // An inspection list maps to its parent item, looked up even if the list is deleted,
            // so deleting a list still refreshes its item.
            if (docId.startsWith(inspectionListPrefix)) {
                final String inspectionItemId = inspectionListRepo.getParentInspectionItemIdAlthoughIsDeleted(docId);
                // A list whose parent item id is null or blank contributes nothing.
                if (inspectionItemId == null || inspectionItemId.isBlank()) {
                    continue;
                }
                inspectionItemIds.add(inspectionItemId);
                continue;
            }

            // An inspection item id is taken as it is, with no repository call and no check for
            // deletion.
            if (docId.startsWith(inspectionItemPrefix)) {
                inspectionItemIds.add(docId);
                continue;
            }

            // An inspection expands to all of its items; the repository loads only id, updatedAt
            // and deletedAt, and items with deletedAt set are skipped. A null result is treated as
            // an empty list.
            if (docId.startsWith(inspectionPrefix)) {
                Optional.ofNullable(inspectionItemRepo.getAllWithIdAndUpdatedAtAndDeletedAtOnly(docId))
                        .orElse(List.of())
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(inspectionItem -> inspectionItem.getDeletedAt() == null)
                        .map(AbstractCouchbaseModel::getId)
                        .filter(Objects::nonNull)
                        .forEach(inspectionItemIds::add);
            }
        }

        return inspectionItemIds;
    }

    private static Object[] createMetadataLocks() {
        /**
         * Striped locks guarding the read-check-write cycles on inspection item metadata. They are held per
         * instance; as a Spring singleton every writer goes through the same instance.
         */
        final Object[] locks = new Object[METADATA_LOCK_STRIPES];
        // Each slot gets its own plain Object monitor; any shared instance would make stripes
        // contend with each other.
        for (int i = 0; i < locks.length; i++) {
            locks[i] = new Object();
        }
        return locks;
    }

    protected Object metadataLock(final String inspectionItemId) {
        // floorMod keeps the index in 0..63 even for negative hash codes: a hash of -7 maps to
        // stripe 57. A null id hashes to 0 and uses stripe 0.
        return metadataLocks[Math.floorMod(Objects.hashCode(inspectionItemId), METADATA_LOCK_STRIPES)];
    }

    /**
     * Recomputes the most dangerous assessment from the item's inspection lists and saves the
     * metadata only when the result differs from what is stored.
     */
    public void updateMostDangerousAssessmentMetadata(final InspectionItem inspectionItem) {
        // The nested getOrCreateInspectionItemMetaData call locks the same stripe again; Java
        // monitors are reentrant, so the thread does not block on itself.
        synchronized (metadataLock(inspectionItem.getId())) {
            final InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItem.getId());

            final Assessment previousMostDangerousAssessment = inspectionItemMetaData.getMostDangerousAssessment();
            final Assessment newMostDangerousAssessment = getMostDangerousAssessment(inspectionItem.getId());

            // Neither an old nor a new assessment exists, so there is nothing to write.
            if (previousMostDangerousAssessment == null && newMostDangerousAssessment == null) {
                return;
            }

            // When the stored assessment matches the new one, the save is skipped to avoid a
            // needless document write.
            if (previousMostDangerousAssessment != null && previousMostDangerousAssessment.isSameAssessment(newMostDangerousAssessment)) {
                return;
            }

            // Reached when an assessment first appears, changes, or disappears; in the last case
            // the stored assessment is cleared to null.
            inspectionItemMetaData.setMostDangerousAssessment(newMostDangerousAssessment);
            inspectionItemMetaDataRepo.save(inspectionItemMetaData);
        }
    }

    /**
     * Read path for an item's metadata document: it returns the single existing document, creates
     * one when none exists, or merges duplicates into one.
     */
    public InspectionItemMetaData getOrCreateInspectionItemMetaData(final String inspectionItemId) {
        // Holding the stripe lock makes the lookup and the create one step for callers in this
        // process, so two of them cannot both see "none" and both insert.
        synchronized (metadataLock(inspectionItemId)) {
            /** Creates the metadata if none exists yet; returns it directly if there is exactly one. */
            final List<InspectionItemMetaData> existing = Optional.ofNullable(
                            inspectionItemMetaDataRepo.getByInspectionItemId(inspectionItemId))
                    .orElse(List.of())
                    .stream()
                    .filter(Objects::nonNull)
                    .toList();
            // A null result from the repository and null entries are both treated as absent, so
            // this case saves a fresh document holding only the item id.
            if (existing.isEmpty()) {
                return createInspectionItemMetaData(inspectionItemId);
            }
            if (existing.size() == 1) {
                return existing.get(0);
            }
            /** Concurrent inserts can leave several metadata documents per item. Merge them into one
             * canonical document and delete the others. */
            return this.mergeDuplicateInspectionItemMetaData(inspectionItemId, existing);
        }
    }

    /**
     * Merges all given duplicates into the one with the lowest id, recalculating its metadata, and deletes
     * the surplus documents.
     */
    protected InspectionItemMetaData mergeDuplicateInspectionItemMetaData(final String inspectionItemId,
                                                                          final List<InspectionItemMetaData> duplicates) {
        // Sorting by id with nulls last picks the same survivor no matter what order the
        // repository returns: for ids "m2" and "m1", "m1" is kept and "m2" deleted.
        final List<InspectionItemMetaData> sorted = duplicates.stream()
                .sorted(Comparator.comparing(AbstractCouchbaseModel::getId,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        final InspectionItemMetaData kept = sorted.get(0);
        // The survivor takes the latest non-null timestamp of all duplicates; for duplicates
        // holding t1, null and t3 with t3 later, it becomes t3. If all are null it stays null.
        kept.setLastUpdatedAtIncludingChildren(
                sorted.stream()
                        .map(InspectionItemMetaData::getLastUpdatedAtIncludingChildren)
                        .filter(Objects::nonNull)
                        .max(Comparator.naturalOrder())
                        .orElse(null)
        );
        // The assessment is recomputed from the inspection lists rather than copied from one
        // duplicate, since the duplicates may disagree.
        kept.setMostDangerousAssessment(getMostDangerousAssessment(inspectionItemId));
        // The survivor is saved before any delete, so a failure while deleting never leaves the
        // item without a metadata document.
        final InspectionItemMetaData saved = inspectionItemMetaDataRepo.save(kept);
        // Delete the surplus documents; a failed delete is only logged.
        for (final InspectionItemMetaData duplicate : sorted.subList(1, sorted.size())) {
            try {
                inspectionItemMetaDataRepo.delete(duplicate.getId(), null, null, false);
            } catch (Exception e) {
                log.error("Could not delete duplicate inspection item metadata {} of item {}",
                        duplicate.getId(), inspectionItemId, e);
            }
        }
        // The logged count includes the kept document: merging three documents logs 3.
        log.info("Merged {} duplicate inspection item metadata documents of item {} into {}",
                sorted.size(), inspectionItemId, kept.getId());
        return saved;
    }

    /**
     * Saves a new metadata document holding only the item id. It takes no lock itself;
     * getOrCreateInspectionItemMetaData calls it with the stripe held.
     */
    private InspectionItemMetaData createInspectionItemMetaData(String inspectionItemId) {
        final InspectionItemMetaData inspectionItemMetaData = new InspectionItemMetaData();
        inspectionItemMetaData.setInspectionItemId(inspectionItemId);
        return inspectionItemMetaDataRepo.save(inspectionItemMetaData);
    }

    /**
     * Sets the timestamp to the current time without the forward-only check the recalculate
     * methods use.
     */
    public void updateLastWholeInspectionItemUpdatedAt(String inspectionItemId) {
        synchronized (metadataLock(inspectionItemId)) {
            final InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItemId);
            inspectionItemMetaData.setLastUpdatedAtIncludingChildren(Instant.now());
            inspectionItemMetaDataRepo.save(inspectionItemMetaData);
        }
    }

    /**
     * Fetches the item even if it is deleted, so a deleted item's timestamp can still be
     * recalculated.
     */
    public void recalculateLastWholeInspectionItemUpdatedAt(String inspectionItemId, Identity identity) {
        final InspectionItem inspectionItem = inspectionItemRepo.getSingleAlthoughIsDeleted(inspectionItemId, identity);
        if (inspectionItem == null) {
            log.warn("recalculateLastWholeInspectionItemUpdatedAt - Cannot get inspectionItem " + inspectionItemId);
            return;
        }
        recalculateLastWholeInspectionItemUpdatedAt(inspectionItem);
    }

    public void recalculateLastWholeInspectionItemUpdatedAt(final InspectionItem inspectionItem) {
        // Only the most recently updated list of the item is needed, including deleted lists, so
        // deleting a list also counts as a change.
        final InspectionList lastUpdatedInspectionList = inspectionListRepo.
                getMostRecentUpdatedAtByInspectionItemIdAlthoughIsDeleted(inspectionItem.getId());

        // lastUpdatedInspectionList is null if there is no InspectionList yet
        final Instant lastUpdatedAt = lastUpdatedInspectionList != null && lastUpdatedInspectionList.getUpdatedAt() != null
                && !inspectionItem.getUpdatedAt().isAfter(lastUpdatedInspectionList.getUpdatedAt())
                ? lastUpdatedInspectionList.getUpdatedAt() : inspectionItem.getUpdatedAt();

        // Monotonic: only ever move the timestamp forward, so an older snapshot must not overwrite a fresher value.
        // Synchronized per item id so the read-check-write is indivisible under concurrency.
        synchronized (metadataLock(inspectionItem.getId())) {
            final InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItem.getId());
            // A strict isAfter means an equal timestamp causes no save.
            if (inspectionItemMetaData.getLastUpdatedAtIncludingChildren() == null
                    || lastUpdatedAt.isAfter(inspectionItemMetaData.getLastUpdatedAtIncludingChildren())) {
                inspectionItemMetaData.setLastUpdatedAtIncludingChildren(lastUpdatedAt);
                inspectionItemMetaDataRepo.save(inspectionItemMetaData);
            }
        }
    }

    /**
     * Recalculates the item's timestamp from a given set of changed lists, not from all of its
     * lists.
     */
    public void recalculateLastWholeInspectionItemUpdatedAtBasedOnChangedInspectionLists(final String inspectionItemId,
                                                                                         final List<String> inspectionListIds,
                                                                                         final Identity identity) {
        // The lookup uses only the team id, so it finds only an item that is not deleted; a
        // deleted item is handled in the branch below.
        final InspectionItem inspectionItem = inspectionItemRepo.getSingle(inspectionItemId, identity.getTeam().getId());
        if (inspectionItem == null) {
            // For a deleted item, the timestamp is set to its deletedAt directly, without the
            // forward-only comparison used further down. If the item is not found at all, nothing
            // changes.
            InspectionItem deletedInspectionItem = inspectionItemRepo.getSingleAlthoughIsDeleted(inspectionItemId, identity);
            if (deletedInspectionItem != null) {
                synchronized (metadataLock(inspectionItemId)) {
                    InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItemId);
                    inspectionItemMetaData.setLastUpdatedAtIncludingChildren(deletedInspectionItem.getDeletedAt());
                    inspectionItemMetaDataRepo.save(inspectionItemMetaData);
                }
            }
            return;
        }

        // The repository picks the most recently updated of the given list ids within the team;
        // the result is null when none of them is found.
        final InspectionList inspectionList = inspectionListRepo.getMostRecentUpdatedAt(inspectionListIds, identity.getTeam().getId());
        final Instant moreRecentDate = inspectionList != null && inspectionList.getUpdatedAt().compareTo(inspectionItem.getUpdatedAt()) > 0
                ? inspectionList.getUpdatedAt() : inspectionItem.getUpdatedAt();

        // Monotonic: only ever move the timestamp forward. Synchronized per item id like
        // updateLastWholeInspectionItemUpdatedAt so the check-then-write is atomic under concurrency.
        synchronized (metadataLock(inspectionItemId)) {
            final InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItemId);
            // The forward-only check again: compareTo > 0 writes only a strictly later time, so
            // replaying an older change leaves the stored value alone.
            if (inspectionItemMetaData.getLastUpdatedAtIncludingChildren() == null
                    || moreRecentDate.compareTo(inspectionItemMetaData.getLastUpdatedAtIncludingChildren()) > 0) {
                inspectionItemMetaData.setLastUpdatedAtIncludingChildren(moreRecentDate);
                inspectionItemMetaDataRepo.save(inspectionItemMetaData);
            }
        }
    }

    /**
     * Scans the item's inspection lists and keeps the assessment with the highest dangerment
     * grade.
     */
    public Assessment getMostDangerousAssessment(String inspectionItemId) {
        Assessment mostDangerousAssessment = null;
        // Starting at -1 means an assessment whose grade is null, counted as -1, is still taken
        // when no graded one has been seen.
        int highestDangermentGrade = -1;

        // The repository is asked for the lists carrying only their assessment data, which is all
        // this scan reads.
        final List<InspectionList> inspectionLists = inspectionListRepo.getByInspectionItemIdMostDangerousAssessmentOnly(inspectionItemId);

        for (final InspectionList inspectionList : inspectionLists) {

            Assessment inspectionListMostDangerousAssessment = inspectionList.getMostDangerousAssessment();

            // the mostDangerousAssessment may not be filled although its id is set;
            // resolve it and keep it on the inspection list
            if (inspectionListMostDangerousAssessment == null && inspectionList.getMostDangerousAssessmentId() != null) {
                inspectionListMostDangerousAssessment = inspectionListServiceHelper.getMostDangerousAssessment(inspectionList);
                // The resolved assessment is stored on the in-memory list object only; nothing is
                // saved here.
                inspectionList.setMostDangerousAssessment(inspectionListMostDangerousAssessment);
            }

            if (inspectionListMostDangerousAssessment != null) {
                int dangermentGrade = ObjectUtils.defaultIfNull(inspectionListMostDangerousAssessment.getDangermentGrade(), -1);
                // take the new one if the danger is higher or equal,
                // so that for the same danger the later inspection list wins
                if (dangermentGrade >= highestDangermentGrade) {
                    mostDangerousAssessment = inspectionListMostDangerousAssessment;
                    highestDangermentGrade = dangermentGrade;
                }
            }
        }
        return mostDangerousAssessment;
    }

    public Instant getEarliestDeadline(final InspectionItem inspectionItem) {
        // Asks each inspection list for its own earliest deadline, drops nulls and takes the
        // smallest Instant. The result is null when there are no lists or no deadlines.
        return Optional.ofNullable(inspectionItem.getInspectionLists())
                .orElse(List.of())
                .stream()
                .map(inspectionListServiceHelper::getEarliestDeadline)
                .filter(Objects::nonNull)
                .sorted()
                .findFirst()
                .orElse(null);
    }

    /**
     * Null input is treated as an empty list; each item goes through the single-item variant.
     */
    public void resolveMetadata(final List<InspectionItem> inspectionItems, final Identity identity) {
        Optional.ofNullable(inspectionItems)
                .orElse(List.of())
                .forEach(inspectionItem -> resolveMetadata(inspectionItem, identity));
    }

    /**
     * Reading metadata through getOrCreateInspectionItemMetaData may itself save a new document,
     * or merge duplicates, as a side effect.
     */
    public void resolveMetadata(final InspectionItem inspectionItem, final Identity identity) {
        InspectionItemMetaData inspectionItemMetaData = getOrCreateInspectionItemMetaData(inspectionItem.getId());
        inspectionItem.setInspectionItemMetaData(inspectionItemMetaData);
    }

    public void resolveRelationships(final List<InspectionItem> inspectionItems,
                                     final Identity identity,
                                     boolean withRelations) {
        // One cache shared by the whole batch, so items of the same inspection load that
        // inspection and its inspector only once.
        Map<String, Inspection> idToInspectionMap = new HashMap<>();
        Optional.ofNullable(inspectionItems)
                .orElse(List.of())
                .forEach(inspectionItem -> resolveRelationships(inspectionItem, identity, withRelations, idToInspectionMap));
    }

    /**
     * Removes items in place through the iterator, so the caller's list must support removal. It
     * is meant to run after the inspection has been resolved, when a null getInspection() means
     * none was found.
     */
    public void removeInspectionItemsWithoutInspection(List<InspectionItem> inspectionItems) {
        Iterator<InspectionItem> iterator = inspectionItems.iterator();
        while (iterator.hasNext()) {
            InspectionItem inspectionItem = iterator.next();
            if (inspectionItem.getInspection() == null) {
                iterator.remove();
            }
        }
    }

    public void resolveRelationships(final InspectionItem inspectionItem,
                                     final Identity identity,
                                     boolean withRelations) {
        resolveRelationships(inspectionItem, identity, withRelations, null);
    }

    public void resolveRelationships(final InspectionItem inspectionItem,
                                     final Identity identity,
                                     boolean withRelations,
                                     Map<String, Inspection> idToInspectionMap) {
        // The inspection is always resolved; templates and inspection lists cost extra queries and
        // are loaded only when withRelations is true.
        resolveInspection(inspectionItem, identity, idToInspectionMap);
        if (withRelations) {
            resolveCurrentAndAvailableInspectionListTemplates(inspectionItem, identity.getTeam().getId());
            resolveInspectionLists(inspectionItem);
        }
    }

    public void resolveInspection(final InspectionItem inspectionItem,
                                  final Identity identity) {
        resolveInspection(inspectionItem, identity, null);
    }

    public void resolveInspection(final InspectionItem inspectionItem,
                                  final Identity identity,
                                  final Map<String, Inspection> idToInspectionMap) {
        // containsKey decides a cache hit. Only non-null inspections are ever put into the cache,
        // so an inspection not found earlier is queried again for each item.
        if (idToInspectionMap != null && idToInspectionMap.containsKey(inspectionItem.getInspectionId())) {
            inspectionItem.setInspection(idToInspectionMap.get(inspectionItem.getInspectionId()));
            return;
        }

        // Loaded through the repository scoped to the identity and restricted to its team, with
        // the metadata joins the inspection repository supplies.
        final Inspection inspection = inspectionRepo.getScopedRepo(identity)
                .getSingleWithMetadataNoDefaultJoins(inspectionItem.getInspectionId(),
                        identity.getTeam().getId(),
                        inspectionRepo.getMetadataLeftJoinArray());

        if (inspection != null) {
            // The inspector is loaded from the user repository and mapped to the domain type; a
            // missing inspector id or an unknown user leaves the inspector null.
            inspection.setInspector(Optional.ofNullable(inspection.getInspectorId())
                    .flatMap(id -> userRepo.findById(id)
                            .map(UserMapper::toDomain))
                    .orElse(null));

            inspectionItem.setInspection(inspection);
            if (idToInspectionMap != null) {
                idToInspectionMap.put(inspectionItem.getInspectionId(), inspection);
            }
        }
    }

    /**
     * Like resolveInspection but also finds deleted inspections; it uses no cache and not the
     * identity-scoped repository.
     */
    public void resolveInspectionAlthoughIsDeleted(final InspectionItem inspectionItem,
                                                   final Identity identity) {
        final Inspection inspection = inspectionRepo.getSingleAlthoughIsDeleted(
                inspectionItem.getInspectionId(),
                identity.getTeam().getId()
        );

        if (inspection != null) {
            inspection.setInspector(Optional.ofNullable(inspection.getInspectorId())
                    .flatMap(id -> userRepo.findById(id)
                            .map(UserMapper::toDomain))
                    .orElse(null));

            inspectionItem.setInspection(inspection);
        }
    }

    public void resolveCurrentAndAvailableInspectionListTemplates(final InspectionItem inspectionItem, final Long teamId) {
        // A null id list leaves the matching template field untouched instead of setting it to an
        // empty result.
        Optional.ofNullable(inspectionItem.getInspectionListTemplatesIds()).ifPresent(ids ->
                inspectionItem.setInspectionListTemplates(inspectionListTemplateRepo.getMany(ids, teamId))
        );
        Optional.ofNullable(inspectionItem.getAvailableInspectionListTemplatesIds()).ifPresent(ids ->
                inspectionItem.setAvailableInspectionListTemplates(inspectionListTemplateRepo.getMany(ids, teamId))
        );
    }

    /**
     * Replaces any lists already on the item with those loaded by the item id.
     */
    public void resolveInspectionLists(final InspectionItem inspectionItem) {
        inspectionItem.setInspectionLists(
                inspectionListRepo.getByInspectionItemId(inspectionItem.getId())
        );
    }

    /**
     * Points the item at a new parent inspection and gives every attachment of the item, of its
     * product and of its lists the new owner, then saves the item.
     */
    public void refreshChannelsAndAttachmentsOwner(InspectionItem inspectionItem, Inspection parentInspection, Owner owner) {
        inspectionItem.setInspection(parentInspection);

        Optional.ofNullable(inspectionItem.getLogo()).ifPresent(logo -> logo.setOwner(owner));

        Optional.ofNullable(inspectionItem.getFileAttachments()).orElse(List.of())
                .forEach(fileAttachment -> fileAttachment.setOwner(owner));

        Optional.ofNullable(inspectionItem.getProduct()).ifPresent(product -> {
            Optional.ofNullable(product.getLogo()).ifPresent(logo -> logo.setOwner(owner));

            Optional.ofNullable(product.getFileAttachments()).orElse(List.of())
                    .forEach(fileAttachment -> fileAttachment.setOwner(owner));
        });

        // Each list is re-owned through the list helper before the item is saved.
        Optional.ofNullable(inspectionItem.getInspectionLists())
                .orElse(List.of())
                .forEach(inspectionList -> inspectionListServiceHelper.refreshChannelsAndAttachmentsOwner(
                        inspectionList, inspectionItem, parentInspection, owner
                ));

        inspectionItemRepo.save(inspectionItem);
    }

    /**
     * Null input copies nothing and returns an empty list; each item is copied independently under
     * the same parent, owner and options.
     */
    public List<InspectionItem> copyWithAttachments(final Inspection parentInspection,
                                                    final List<InspectionItem> existingInspectionItems,
                                                    final Owner owner,
                                                    final Identity identity,
                                                    final boolean exactCopy,
                                                    final MissingAttachmentPolicy missingAttachmentPolicy,
                                                    final LoadingStatus loadingStatus) {
        return Optional.ofNullable(existingInspectionItems)
                .orElse(List.of())
                .stream()
                .map(inspectionItem -> copyWithAttachments(
                        parentInspection, inspectionItem, owner, identity, exactCopy, missingAttachmentPolicy, loadingStatus))
                .collect(Collectors.toList());
    }

    public InspectionItem copyWithAttachments(final Inspection parentInspection,
                                              final InspectionItem existingInspectionItem,
                                              final Owner owner,
                                              final Identity identity,
                                              final boolean exactCopy,
                                              final MissingAttachmentPolicy missingAttachmentPolicy,
                                              final LoadingStatus loadingStatus) {

        // The mapper produces the new item, with exactCopy passed through; the new id is taken
        // from its result.
        final InspectionItem copiedInspectionItem = InspectionItemMapper.copy(existingInspectionItem, exactCopy, identity);
        // The copy gets its own metadata document right away, saved before the item itself.
        final InspectionItemMetaData copiedInspectionItemMetaData = createInspectionItemMetaData(copiedInspectionItem.getId());

        // For an exact copy the source item's assessment is read; this may itself create a
        // metadata document for the source.
        if (exactCopy) {
            final InspectionItemMetaData existingInspectionItemMetaData = getOrCreateInspectionItemMetaData(existingInspectionItem.getId());
            copiedInspectionItemMetaData.setMostDangerousAssessment(existingInspectionItemMetaData.getMostDangerousAssessment());
        }

        copiedInspectionItem.setInspectionId(parentInspection.getId());
        copiedInspectionItem.setInspection(parentInspection);

        // One copy helper is shared by every attachment of this item, both the item's own and the
        // product's.
        final AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
                "inspection_items", identity, owner, missingAttachmentPolicy, loadingStatus);

        // Upload jobs need the saved item, so they are collected here and run only after
        // inspectionItemRepo.save below.
        final List<Consumer<InspectionItem>> schedules = new ArrayList<>();
        // The embedded product is copied with its logo and file attachments; an item without a
        // product keeps a null product.
        copiedInspectionItem.setProduct(Optional.ofNullable(existingInspectionItem.getProduct()).map(existingProduct -> {
            final InspectionItemProduct copiedProduct = InspectionItemProductMapper.copy(existingProduct);

            if (existingProduct.hasLogo()) {
                final LogoAttachment productLogoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingProduct.getLogo());
                copiedProduct.setLogo(productLogoAttachmentCopy);
                // The product upload job gets both the saved item and the saved item's product, so
                // it points at the persisted product copy.
                schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        productLogoAttachmentCopy, savedInspectionItem, savedInspectionItem.getProduct()
                ));
            }

            if (existingProduct.hasFileAttachments()) {
                existingProduct.getFileAttachments().forEach(fileAttachment -> {
                    final FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                    // A file attachment whose copy is null is left out of the product and gets no
                    // upload job.
                    if (fileAttachmentCopy == null) {
                        // Nur das einzelne Attachment skippen, nicht den gesamten Kopiervorgang
                        return;
                    }
                    copiedProduct.addFileAttachment(fileAttachmentCopy);
                    schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                            fileAttachmentCopy, savedInspectionItem, savedInspectionItem.getProduct()
                    ));
                });
            }

            return copiedProduct;
        }).orElse(null));

        // The item's own logo and file attachments follow the same pattern, with upload jobs that
        // receive only the saved item.
        if (existingInspectionItem.hasLogo()) {
            final LogoAttachment logoAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(existingInspectionItem.getLogo());
            copiedInspectionItem.setLogo(logoAttachmentCopy);
            schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                    logoAttachmentCopy, savedInspectionItem
            ));
        }

        if (existingInspectionItem.hasFileAttachments()) {
            existingInspectionItem.getFileAttachments().forEach(fileAttachment -> {
                final FileAttachment fileAttachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                if (fileAttachmentCopy == null) {
                    // Nur das einzelne Attachment skippen, nicht den gesamten Kopiervorgang
                    return;
                }
                copiedInspectionItem.addFileAttachment(fileAttachmentCopy);
                schedules.add(savedInspectionItem -> remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        fileAttachmentCopy, savedInspectionItem
                ));
            });
        }

        final InspectionItem savedInspectionItem = inspectionItemRepo.save(copiedInspectionItem);
        // The parent is set again on the instance returned by save, so the item handed to the list
        // copy and to the caller always carries it.
        savedInspectionItem.setInspection(parentInspection);

        // Jobs run in the order they were collected: product logo, product files, item logo, item
        // files.
        schedules.forEach(schedule -> schedule.accept(savedInspectionItem));

        // If the source item's lists were not loaded, they are fetched now so they are still
        // copied; this changes the source object.
        if (CollectionUtils.isEmpty(existingInspectionItem.getInspectionLists())) {
            resolveInspectionLists(existingInspectionItem);
        }

        // Lists are copied under the saved item, so they refer to the new item id.
        final List<InspectionList> copiedInspectionLists = inspectionListServiceHelper.copyWithAttachments(
                savedInspectionItem,
                existingInspectionItem.getInspectionLists(),
                owner,
                identity,
                exactCopy,
                missingAttachmentPolicy,
                loadingStatus
        );

        savedInspectionItem.setInspectionLists(copiedInspectionLists);

        // Once the lists exist, the copy's assessment is recomputed from them and its timestamp is
        // set to now.
        updateMostDangerousAssessmentMetadata(savedInspectionItem.getId(), identity);
        updateLastWholeInspectionItemUpdatedAt(savedInspectionItem.getId());

        return savedInspectionItem;
    }

    /**
     * Null input destroys nothing; each item is destroyed together with its attachments and lists.
     */
    public void destroyWithAttachments(final List<InspectionItem> inspectionItems,
                                       final Identity identity) {
        Optional.ofNullable(inspectionItems)
                .orElse(List.of())
                .forEach(item -> destroyWithAttachments(item, identity));
    }

    public void destroyWithAttachments(final InspectionItem inspectionItem,
                                       final Identity identity) {
        // The item's logo and file delete jobs are deferred as Runnables and run only after the
        // item is destroyed.
        final List<Runnable> schedules = new ArrayList<>();

        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspectionItem.getLogo()));
        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(inspectionItem.getFileAttachments()));

        // The product's delete jobs are scheduled at once, before the item is destroyed.
        Optional.ofNullable(inspectionItem.getProduct()).ifPresent(embeddedProduct -> {
            remoteFileJobScheduler.scheduleRemoteDeleteFileJob(embeddedProduct.getLogo());
            remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(embeddedProduct.getFileAttachments());
        });

        /**
         * The id of the deleting user is passed along with the inspection item.
         */
        inspectionItemRepo.destroy(inspectionItem, identity.getUser().getId());

        // The deferred lambdas read the item's logo and file attachments at this moment, after
        // destroy has returned.
        schedules.forEach(Runnable::run);

        // The lists are loaded by item id and destroyed after the item itself.
        final List<InspectionList> inspectionLists = inspectionListRepo.getByInspectionItemId(inspectionItem.getId());
        inspectionListServiceHelper.destroyWithAttachments(inspectionLists, identity);
    }

    /**
     * Records the changes between two states of an item for its label values, file attachments and
     * logo, all keyed by the current item's id.
     */
    public void trackChanges(final InspectionItem currentInspectionItem, final InspectionItem previousInspectionItem) {
        trackLabelValuesChanges(currentInspectionItem, previousInspectionItem);
        trackFileAttachmentsChanges(currentInspectionItem, previousInspectionItem);
        trackLogoChanges(currentInspectionItem, previousInspectionItem);
    }

    protected void trackLogoChanges(final InspectionItem currentInspectionItem, final InspectionItem previousInspectionItem) {
        final String parentDocumentId = currentInspectionItem.getId();
        // A missing logo is passed on as null, unlike the list fields below, which become empty
        // lists.
        final LogoAttachment currentLogo = Optional.ofNullable(currentInspectionItem.getLogo()).orElse(null);
        final LogoAttachment previousLogo = Optional.ofNullable(previousInspectionItem.getLogo()).orElse(null);
        logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    protected void trackLabelValuesChanges(final InspectionItem currentInspectionItem, final InspectionItem previousInspectionItem) {
        final String parentDocumentId = currentInspectionItem.getId();
        // Null label value lists become empty, modifiable lists, so the label value helper never
        // receives null.
        final List<LabelValue> currentLabelValues = Optional.ofNullable(currentInspectionItem.getLabelValues()).orElse(new ArrayList<>());
        final List<LabelValue> previousLabelValues = Optional.ofNullable(previousInspectionItem.getLabelValues()).orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    protected void trackFileAttachmentsChanges(final InspectionItem currentInspectionItem, final InspectionItem previousInspectionItem) {
        final String parentDocumentId = currentInspectionItem.getId();
        // The same null-to-empty handling for file attachments before the file attachment helper
        // compares them.
        final List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentInspectionItem.getFileAttachments()).orElse(new ArrayList<>());
        final List<FileAttachment> previousFileAttachments = Optional.ofNullable(previousInspectionItem.getFileAttachments()).orElse(new ArrayList<>());
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }

    /**
     * Looks up the parent inspection id even if the item is deleted.
     */
    public String getInspectionIdAlthoughIsDeleted(final String inspectionItemId, final Identity identity) {
        return inspectionItemRepo.getParentInspectionIdAlthoughIsDeleted(inspectionItemId);
    }

    public String getInventoryItemId(final String inspectionItemId, final Identity identity) {
        final InspectionItem inspectionItem = inspectionItemRepo.getSingleAlthoughIsDeleted(inspectionItemId, identity);
        // An item missing even among deleted items gives null and a warning.
        if (inspectionItem == null) {
            log.warn("getInventoryItemId - Cannot get inspection item " + inspectionItemId);
            return null;
        }

        return inspectionItem.getInventoryItemId();
    }

    /**
     * Spring injects every collaborator through this constructor; all of them are final fields.
     */
    public InspectionItemServiceHelper(final RemoteFileJobScheduler remoteFileJobScheduler, final InspectionListTemplateRepository inspectionListTemplateRepo, final InspectionItemRepository inspectionItemRepo, final InspectionRepository inspectionRepo, final InspectionListRepository inspectionListRepo, final UserRepository userRepo, final InspectionListServiceHelper inspectionListServiceHelper, final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final FileAttachmentServiceHelper fileAttachmentServiceHelper, final LabelValueServiceHelper labelValueServiceHelper, final InspectionItemMetaDataRepository inspectionItemMetaDataRepo, final AttachmentCopyService attachmentCopyService) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionListRepo = inspectionListRepo;
        this.userRepo = userRepo;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.inspectionItemMetaDataRepo = inspectionItemMetaDataRepo;
        this.attachmentCopyService = attachmentCopyService;
    }
}
