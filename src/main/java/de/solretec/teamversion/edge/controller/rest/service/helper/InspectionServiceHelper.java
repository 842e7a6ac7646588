/*
 * Loads inspections from the team-scoped inspection repository and, through the
 * resolveRelationships overloads, fills in the inspector, the customer contact's deleted-company
 * flag, the inspection items, and optionally each item's list templates and lists. It also keeps
 * one metadata document per inspection, fetched or created on demand, which holds the
 * blocked-until-sync flag, the item count, the last preload date and the last time the inspection
 * or any child changed. Copying builds the copy and collects remote upload jobs as deferred
 * actions, saves the copy, runs those actions against the saved inspection and then copies the
 * items. Destroying collects remote delete jobs first, removes the metadata and the inspection,
 * runs the jobs and then destroys the items. Change tracking hands label values, files, reports
 * and signatures to the label value and file attachment helpers.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.AppContextHelper;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.controller.rest.service.AttachmentCopyService;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionContactMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.Owner;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemMetaData;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionMetaData;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemMetaDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionMetaDataRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorParams;
import de.solretec.teamversion.edge.data.repository.couchbase.common.PaginatorTyped;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class InspectionServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(InspectionServiceHelper.class);

    /**
     * Collaborators are set once by the constructor and are protected, so subclasses can use the
     * same repositories and helpers.
     */
    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final UserRepository  userRepo;
    protected final InspectionRepository  inspectionRepo;
    protected final InspectionItemRepository  inspectionItemRepo;
    protected final InspectionMetaDataRepository  inspectionMetaDataRepo;
    protected final InspectionItemMetaDataRepository  inspectionItemMetaDataRepo;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;
    protected final FileAttachmentServiceHelper  fileAttachmentServiceHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;
    protected final I18nHelper i18n;
    protected final LocaleHelper localeHelper;
    protected final AttachmentCopyService attachmentCopyService;

    public InspectionServiceHelper(final RemoteFileJobScheduler remoteFileJobScheduler, final UserRepository userRepo,
            final InspectionRepository inspectionRepo, final InspectionItemRepository inspectionItemRepo,
            final InspectionMetaDataRepository inspectionMetaDataRepo,
            final InspectionItemMetaDataRepository inspectionItemMetaDataRepo,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final LabelValueServiceHelper labelValueServiceHelper,
            final InspectionItemServiceHelper inspectionItemServiceHelper, final I18nHelper i18n,
            final LocaleHelper localeHelper, final AttachmentCopyService attachmentCopyService) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.userRepo = userRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionMetaDataRepo = inspectionMetaDataRepo;
        this.inspectionItemMetaDataRepo = inspectionItemMetaDataRepo;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.i18n = i18n;
        this.localeHelper = localeHelper;
        this.attachmentCopyService = attachmentCopyService;
    }

    /**
     * Get single inspection with inspection items and metadata in the identity's team.
     *
     * @param inspectionId String
     * @param identity     Identity
     * @return Inspection | null
     */
    public Inspection getSingleWithInspectionItems(String inspectionId, Identity identity) {
        // The scoped repository is also filtered by the identity's team id, so an id from another
        // team yields null; resolveRelationships returns early on null, so null passes straight
        // through to the caller.
        Inspection inspection = inspectionRepo.getScopedRepo(identity)
            .getSingleWithMetadata(inspectionId, identity.getTeam().getId());
        // Uses the five-flag overload so only the items are loaded, with neither list templates
        // nor lists resolved on them.
        this.resolveRelationships(inspection, identity, true, false, false);
        return inspection;
    }

    /**
     * Get single inspection with relationships and metadata in the identity's team.
     *
     * @param inspectionId String
     * @param identity     Identity
     * @return Inspection | null
     */
    public Inspection getSingleWithRelationships(String inspectionId, Identity identity) {
        Inspection inspection = inspectionRepo.getScopedRepo(identity)
            .getSingleWithMetadata(inspectionId, identity.getTeam().getId());
        // The four-argument overload reuses the template flag for lists, so passing true here
        // resolves the items together with both their list templates and their lists.
        this.resolveRelationships(inspection, identity, true, true);
        return inspection;
    }

    /**
     * Get single inspection with relationships and metadata, without inspection list templates.
     *
     * @param inspectionId String
     * @param identity     Identity
     * @return Inspection | null
     */
    public Inspection getSingleWithRelationshipsWithoutInspectionListTemplates(String inspectionId, Identity identity) {
        Inspection inspection = inspectionRepo.getScopedRepo(identity)
            .getSingleWithMetadata(inspectionId, identity.getTeam().getId());
        // Items and their lists are resolved, but list templates are skipped.
        this.resolveRelationships(inspection, identity, true, false, true);
        return inspection;
    }

    /**
     * Get single inspection with metadata but without inspection items.
     *
     * @param inspectionId String
     * @param identity     Identity
     * @return Inspection | null
     */
    public Inspection getSingleWithoutRelationships(String inspectionId, Identity identity) {
        Inspection inspection = inspectionRepo.getScopedRepo(identity)
            .getSingleWithMetadata(inspectionId, identity.getTeam().getId());
        // With items off, the remaining flags have no effect, so only the inspector and the
        // customer contact's deleted-company flag are resolved.
        resolveRelationships(inspection, identity, false, false);
        return inspection;
    }

    /**
     * Get all inspections with relationships in the identity's team.
     *
     * @param identity Identity
     * @return List<Inspection>
     */
    public List<Inspection> getAllWithRelationships(Identity identity) {
        List<Inspection> inspections = inspectionRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
        this.resolveRelationships(inspections, identity, true, true);
        return inspections;
    }

    /**
     * Get all inspections by inspector id without relationships in the identity's team.
     *
     * @param identity Identity
     * @return List<Inspection>
     */
    public List<Inspection> getAllByInspectorWithoutRelationships(Identity identity, User inspector) {
        // A null inspector selects the inspections with no inspector assigned; otherwise only
        // those whose inspector id equals this user's id are kept.
        Long identityId = inspector != null ? inspector.getId() : null;
        // Filtering happens in memory after every team inspection is loaded, and the result is the
        // unmodifiable list from Stream.toList, with no relationships resolved.
        List<Inspection> inspections =
            inspectionRepo
                .getScopedRepo(identity)
                .getAll(identity.getTeam().getId())
                .stream()
                .filter(inspection -> {
                    var inspectorId = inspection.getInspectorId();
                    if (identityId == null) {
                        return inspectorId == null;
                    } else {
                        return identityId.equals(inspectorId);
                    }
                })
                .toList();
        return inspections;
    }

    /**
     * Count inspections by inspector in the identity's team.
     *
     * @param identity Identity
     * @return Integer
     */
    public Integer getCountInspectionsByInspector(Identity identity, User inspector) {
        // A null inspector passes a null id to the count query instead of failing.
        return inspectionRepo.getScopedRepo(identity)
            .getCountInspectionsByInspectorId(identity.getTeam().getId(), inspector != null ? inspector.getId() : null);
    }

    /**
     * Count inspections in the identity's team.
     *
     * @param identity Identity
     * @return Integer
     */
    public Integer getCountInspectionsForTeam(Identity identity) {
        return inspectionRepo.getScopedRepo(identity).getCountInspectionsForTeam(identity.getTeam().getId());
    }

    /**
     * Get all sample inspections with most of the relationships.
     *
     * @param identity Identity
     * @return List<Inspection>
     */
    public List<Inspection> getAllSampleInspections(Identity identity) {
        List<Inspection> inspections = inspectionRepo.getScopedRepo(identity)
            .getAllSampleInspections(identity.getTeam().getId());
        // Samples get their items and the items' lists, but no list templates.
        this.resolveRelationships(inspections, identity, true, false, true);
        return inspections;
    }

    /**
     * Get many inspections with relationships in the identity's team.
     *
     * @param inspectionIds List<String>
     * @param identity      Identity
     * @return List<Inspection>
     */
    public List<Inspection> getManyWithRelationships(List<String> inspectionIds, Identity identity) {
        var inspectionRepoScoped = inspectionRepo.getScopedRepo(identity);
        List<Inspection> inspections = inspectionRepoScoped.getMany(inspectionIds, identity.getTeam().getId());
        this.resolveRelationships(inspections, identity, true, true);
        return inspections;
    }

    /**
     * Get paginated inspections with relationships in the identity's team.
     */
    public PaginatorTyped<Inspection> getPaginatedWithRelationships(PaginatorParams params, Identity identity) {
        var inspectionRepoScoped = inspectionRepo.getScopedRepo(identity);
        var paginatedResult = inspectionRepoScoped.getPaginated(params, identity.getTeam().getId());
        // Resolution sets fields on the inspection objects in the page's data, so the same
        // paginator is returned rather than a rebuilt one.
        this.resolveRelationships(paginatedResult.getData(), identity, true, true);
        return paginatedResult;
    }

    /**
     * Get paginated inspections without relationships in the identity's team.
     */
    public PaginatorTyped<Inspection> getPaginatedWithoutRelationships(PaginatorParams params, Identity identity) {
        // Highlighting is on by default for this overload.
        return getPaginatedWithoutRelationships(params, identity, true);
    }

    /**
     * Get paginated inspections without relationships in the identity's team.
     */
    public PaginatorTyped<Inspection> getPaginatedWithoutRelationships(PaginatorParams params,
                                                                       Identity identity,
                                                                       boolean highlight) {
        var inspectionRepoScoped = inspectionRepo.getScopedRepo(identity);
        var paginatedResult = inspectionRepoScoped.getPaginated(params, identity.getTeam().getId(), highlight);
        // Items are not loaded; each inspection on the page gets only its inspector and customer
        // contact check.
        this.resolveRelationships(paginatedResult.getData(), identity, false, false);
        return paginatedResult;
    }

    /**
     * Set inspection blocked until sync status.
     *
     * @param inspectionId           String
     * @param blockedUntilSyncStatus boolean
     */
    public void setInspectionBlockedUntilSync(String inspectionId, boolean blockedUntilSyncStatus) {
        // When no metadata exists, getOrCreateInspectionMetaData already saves an empty document,
        // so this path writes twice: once to create and once with the flag.
        var inspectionMetaData = getOrCreateInspectionMetaData(inspectionId);
        inspectionMetaData.setBlockedUntilSync(blockedUntilSyncStatus);
        inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Update inspection items count metadata by inspection id.
     *
     * @param inspectionId String
     * @return InspectionMetaData
     */
    public InspectionMetaData updateInspectionItemsCountMetadata(String inspectionId) {
        var inspectionMetaData = getOrCreateInspectionMetaData(inspectionId);
        // The count is re-read from the item repository each time rather than adjusted
        // incrementally, so it reflects whatever items the repository counts at this moment.
        var inspectionItemsCount = inspectionItemRepo.getCountByInspectionId(inspectionId);
        inspectionMetaData.setInspectionItemsCount(inspectionItemsCount);
        return inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Update inspection items count metadata by inspection id if metadata outdated.
     *
     * @param inspectionId String
     */
    public void saveableUpdateInspectionItemsCountMetadata(String inspectionId) {
        // Unlike updateInspectionItemsCountMetadata, this variant writes only when the stored
        // count differs, apart from the create-on-demand save that getOrCreateInspectionMetaData
        // may already have done.
        var inspectionMetaData = getOrCreateInspectionMetaData(inspectionId);
        int inspectionItemsCount = inspectionItemRepo.getCountByInspectionId(inspectionId);
        // The null check comes first so the comparison never unboxes a null count; for example, a
        // stored 3 and an actual 3 skip the save, while a stored null or 2 with an actual 3 stores
        // 3.
        if (
            inspectionMetaData.getInspectionItemsCount() == null
            || inspectionItemsCount != inspectionMetaData.getInspectionItemsCount()
        ) {
            inspectionMetaData.setInspectionItemsCount(inspectionItemsCount);
            inspectionMetaDataRepo.save(inspectionMetaData);
        }
    }

    /**
     * Update inspection items count metadata by inspection.
     *
     * @param inspection Inspection
     * @return Inspection
     */
    public Inspection updateInspectionItemsCountMetadata(Inspection inspection) {
        // Attaches the metadata returned by the save, so the inspection object carries the
        // refreshed count without another lookup.
        inspection.setInspectionMetaData(updateInspectionItemsCountMetadata(inspection.getId()));
        return inspection;
    }

    /**
     * Set the last preload date in the inspection metadata to now.
     *
     * @param inspectionId String
     */
    public void setLastPreloadDateToNow(String inspectionId) {
        var inspectionMetaData = getOrCreateInspectionMetaData(inspectionId);
        inspectionMetaData.setLastPreloadDate(Instant.now());
        inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Unset the last preload date in existing inspection metadata.
     *
     * @param inspection Inspection
     */
    public void unsetLastPreloadDate(Inspection inspection) {
        // Unlike the setters above, this never creates metadata; an inspection without a metadata
        // document is left untouched.
        var inspectionMetaDataList = inspectionMetaDataRepo.getByInspectionId(inspection.getId());
        var inspectionMetaData = inspectionMetaDataList.stream().findFirst().orElse(null);
        // The first element is taken before this check, but it is only used after the list is
        // known to be non-empty, so the null from orElse never reaches the setter.
        if (inspectionMetaDataList.isEmpty()) {
            // nothing to unset
            return;
        }
        inspectionMetaData.setLastPreloadDate(null);
        inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Set lastUpdatedAtIncludingChildren in the inspection metadata to now.
     *
     * @param inspectionId String
     */
    public void updateLastWholeInspectionUpdatedAt(String inspectionId) {
        // Sets the timestamp to the current time unconditionally, whereas the recalculate methods
        // below only move it forward.
        var inspectionMetaData = getOrCreateInspectionMetaData(inspectionId);
        inspectionMetaData.setLastUpdatedAtIncludingChildren(Instant.now());
        inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Recalculate and update lastUpdatedAtIncludingChildren in metadata
     *
     * @param inspectionId String
     * @param identity     Identity
     */
    public void recalculateLastWholeInspectionUpdatedAt(String inspectionId, Identity identity) {
        // getSingle is used without metadata because the overload below loads the metadata itself;
        // an inspection outside the team or missing makes this a no-op.
        Inspection inspection = inspectionRepo
            .getScopedRepo(identity)
            .getSingle(inspectionId, identity.getTeam().getId());
        if (inspection == null) {
            return;
        }
        recalculateLastWholeInspectionUpdatedAt(inspection);
    }

    /**
     * Recalculate and update lastUpdatedAtIncludingChildren in metadata
     *
     * @param inspection Inspection
     */
    public void recalculateLastWholeInspectionUpdatedAt(Inspection inspection) {
        // Getting the metadata first means a document is created even when no newer timestamp is
        // found.
        InspectionMetaData inspectionMetaData = getOrCreateInspectionMetaData(inspection.getId());
        InspectionItem lastUpdatedInspectionItem =
            inspectionItemRepo.getMostRecentUpdatedAtMetadataAlthoughIsDeletedByInspectionId(inspection.getId());

        // The result is the later of the inspection's own updatedAt and the newest item's
        // lastUpdatedAtIncludingChildren, so the inspection must have an updatedAt for the
        // comparisons to work.
        Instant lastUpdatedAt = inspection.getUpdatedAt();
        // The item time wins when it is equal to or later than the inspection time; for example,
        // an inspection updated at 10:00 with its newest item at 10:05 yields 10:05, while an item
        // at 09:50 leaves 10:00.
        if (
            lastUpdatedInspectionItem != null
            && lastUpdatedInspectionItem.getInspectionItemMetaData() != null
            && lastUpdatedInspectionItem.getInspectionItemMetaData()
                .getLastUpdatedAtIncludingChildren() != null
            && !lastUpdatedAt.isAfter(lastUpdatedInspectionItem.getInspectionItemMetaData()
                                          .getLastUpdatedAtIncludingChildren())
        ) {
            lastUpdatedAt = lastUpdatedInspectionItem.getInspectionItemMetaData()
                .getLastUpdatedAtIncludingChildren();
        }

        // The stored value only moves forward: with 10:05 computed and 10:10 already stored,
        // nothing is saved; with nothing stored or 10:00 stored, 10:05 is written.
        if (inspectionMetaData.getLastUpdatedAtIncludingChildren() == null
            || lastUpdatedAt.isAfter(inspectionMetaData.getLastUpdatedAtIncludingChildren())
        ) {
            inspectionMetaData.setLastUpdatedAtIncludingChildren(lastUpdatedAt);
            inspectionMetaDataRepo.save(inspectionMetaData);
        }
    }

    /**
     * Recalculate and update lastUpdatedAtIncludingChildren in metadata
     *
     * @param inspection Inspection
     */
    public void tempRecalculateLastWholeInspectionUpdatedAt(Inspection inspection, List<String> inspectionItemIds) {
        // Same rule as recalculateLastWholeInspectionUpdatedAt, but the candidate comes from the
        // item metadata of the given item ids rather than from a query over all items of the
        // inspection.
        InspectionMetaData inspectionMetaData = getOrCreateInspectionMetaData(inspection.getId());
        InspectionItemMetaData lastUpdatedInspectionItemMetaData =
        inspectionItemMetaDataRepo.getByLastUpdatedAtByInspectionItemIds(inspectionItemIds);

        Instant lastUpdatedAt = inspection.getUpdatedAt();
        // The item metadata time replaces the inspection's updatedAt when it is equal or later,
        // and that updatedAt must be non-null here.
        if (lastUpdatedInspectionItemMetaData != null
            && lastUpdatedInspectionItemMetaData.getLastUpdatedAtIncludingChildren() != null
            && !lastUpdatedAt.isAfter(lastUpdatedInspectionItemMetaData.getLastUpdatedAtIncludingChildren())
        ) {
            lastUpdatedAt = lastUpdatedInspectionItemMetaData.getLastUpdatedAtIncludingChildren();
        }

        // As above, a write happens only when nothing is stored yet or the computed time is
        // strictly later.
        if (inspectionMetaData.getLastUpdatedAtIncludingChildren() == null
            || lastUpdatedAt.isAfter(inspectionMetaData.getLastUpdatedAtIncludingChildren())
        ) {
            inspectionMetaData.setLastUpdatedAtIncludingChildren(lastUpdatedAt);
            inspectionMetaDataRepo.save(inspectionMetaData);
        }
    }

    /**
     * Get or create (and return) inspection metadata by inspection id.
     *
     * @param inspectionId String
     * @return InspectionMetaData
     */
    public InspectionMetaData getOrCreateInspectionMetaData(String inspectionId) {
        // Should several metadata documents exist for one inspection, only the first returned is
        // read or updated by the callers of this method.
        List<InspectionMetaData> inspectionMetaDataList = inspectionMetaDataRepo.getByInspectionId(inspectionId);
        InspectionMetaData inspectionMetaData = inspectionMetaDataList.stream().findFirst().orElse(null);
        if (inspectionMetaData == null) {
            // Creation saves at once, so callers always receive a persisted document they can
            // modify and save again.
            inspectionMetaData = createInspectionMetaData(inspectionId);
        }
        return inspectionMetaData;
    }

    /**
     * Create inspection metadata for given inspection id.
     *
     * @param inspectionId String
     * @return InspectionMetaData
     */
    private InspectionMetaData createInspectionMetaData(String inspectionId) {
        InspectionMetaData inspectionMetaData = new InspectionMetaData();
        inspectionMetaData.setInspectionId(inspectionId);
        // The instance returned by save is handed back rather than the local object, so any fields
        // set during saving reach the caller.
        return inspectionMetaDataRepo.save(inspectionMetaData);
    }

    /**
     * Destroy all inspection metadata of given inspection.
     *
     * @param inspection Inspection
     * @param identity   Identity
     */
    public void destroyInspectionMetaData(Inspection inspection, Identity identity) {
        // Every metadata document for the inspection is removed, not only the first, and the
        // acting user's id is passed to each destroy call.
        List<InspectionMetaData> inspectionMetaDataList = inspectionMetaDataRepo.getByInspectionId(inspection.getId());
        if (!inspectionMetaDataList.isEmpty()) {
            inspectionMetaDataList.forEach(inspectionMetaData -> {
                inspectionMetaDataRepo.destroy(inspectionMetaData, identity.getUser().getId());
            });
        }
    }

    /**
     * Get available inspection statuses
     *
     * @param identity Identity
     * @return List<String>
     */
    public List<String> getAvailableStatuses(Identity identity) {
        // Distinct statuses already stored on the team's inspections are merged with the built-in
        // ones below.
        List<String> statusesFound =
            inspectionRepo.getScopedRepo(identity).getStatusesDistinct(identity.getTeam().getId());
        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        List<String> defaultStatuses = getDefaultStatuses(userLocale);
        // Translations of the default statuses in every supported locale, used only to recognise
        // stored statuses that are defaults in some language.
        List<String> defaultStatusesForAllLocales = AppConstants.APP_SUPPORTED_LOCALES
                .stream()
                .map(Locale::forLanguageTag)
                .map(this::getDefaultStatuses)
                .flatMap(Collection::stream)
                .toList();

        // Result is the defaults in the user's locale plus stored custom statuses, deduplicated
        // and sorted case-insensitively; a stored status equal to a default's translation in
        // another supported locale is dropped, so the user sees a default only in their own
        // language.
        return Stream.concat(
            defaultStatuses.stream(),
            statusesFound.stream().filter(status -> !defaultStatusesForAllLocales.contains(status))
        )
            .distinct()
            .sorted(String::compareToIgnoreCase)
            .toList();
    }

    /**
     * Get default statuses translated for the given locale.
     *
     * @return List<String>
     */
    public List<String> getDefaultStatuses (Locale locale) {
        // The order here sets the order of the translated list, though getAvailableStatuses
        // re-sorts it alphabetically.
        List<String> statusKeys = List.of(
            "common.label_status_ordered",
            "common.label_status_in_preparation",
            "common.label_status_prepared",
            "common.label_status_in_progress",
            "common.label_status_completed"
        );
        // Each key is translated for the given locale, and getAvailableStatuses calls this once
        // per supported locale to collect every translation.
        return statusKeys.stream().map(statusKey -> i18n.translate(statusKey, locale)).toList();
    }

    /**
     * Resolve relationships with optional inspection items.
     *
     * @param inspections                List<Inspection>
     * @param identity                   Identity
     * @param withInspectionItems        boolean
     * @param withInspectionListTemplate boolean
     */
    public void resolveRelationships(
        List<Inspection> inspections,
        Identity identity,
        boolean withInspectionItems,
        boolean withInspectionListTemplate
    ) {
        // Each inspection is resolved in place, one after another, with the same flags.
        for (Inspection inspection : inspections) {
            resolveRelationships(inspection, identity, withInspectionItems, withInspectionListTemplate);
        }
    }

    /**
     * Resolve relationships with inspectionlists and optional inspection items.
     *
     * @param inspections                List<Inspection>
     * @param identity                   Identity
     * @param withInspectionItems        boolean
     * @param withInspectionListTemplate boolean
     */
    public void resolveRelationships(
        List<Inspection> inspections,
        Identity identity,
        boolean withInspectionItems,
        boolean withInspectionListTemplate,
        boolean withInspectionLists
    ) {
        // Same as the overload above, but with an explicit flag for inspection lists.
        for (Inspection inspection : inspections) {
            resolveRelationships(
                inspection,
                identity,
                withInspectionItems,
                withInspectionListTemplate,
                withInspectionLists
            );
        }
    }

    /**
     * Resolve relationships with optional inspection items.
     *
     * @param inspection                 Inspection
     * @param identity                   Identity
     * @param withInspectionItems        boolean
     * @param withInspectionListTemplate boolean
     */
    public void resolveRelationships(
        Inspection inspection,
        Identity identity,
        boolean withInspectionItems,
        boolean withInspectionListTemplate
    ) {
        // The template flag is passed twice, so with this overload list templates and lists are
        // always resolved together or not at all.
        resolveRelationships(
            inspection,
            identity,
            withInspectionItems,
            withInspectionListTemplate,
            withInspectionListTemplate
        );
    }

    /**
     * Resolve relationships with inspectionlists and optional inspection items.
     *
     * @param inspection                 Inspection
     * @param identity                   Identity
     * @param withInspectionItems        boolean
     * @param withInspectionListTemplate boolean
     */
    public void resolveRelationships(
        Inspection inspection,
        Identity identity,
        boolean withInspectionItems,
        boolean withInspectionListTemplate,
        boolean withInspectionLists
    ) {
        // A null inspection is allowed so single-fetch methods can pass a missing result straight
        // through.
        if (inspection == null) {
            return;
        }

        resolveInspector(inspection, identity);
        // mark the customer contact if its original company no longer exists
        Optional.ofNullable(inspection.getCustomerContact()).ifPresent(customerContact -> {
            // The customer repository is fetched from the application context on each call rather
            // than injected, so it is looked up only when a customer contact exists.
            CustomerRepository customerRepo = AppContextHelper.getBean(CustomerRepository.class);
            // The existence check uses the contact's company id within the inspection's own team,
            // and the flag is only ever set to true here, never cleared.
            if (!customerRepo.exists(customerContact.getCompanyId(), inspection.getTeamId())) {
                customerContact.setOriginalIsDeleted(true);
            }
        });
        // Templates and lists hang off the items, so both flags are ignored when items are not
        // loaded.
        if (withInspectionItems) {
            resolveInspectionItems(inspection);

            if (withInspectionListTemplate || withInspectionLists) {
                // Items still null after loading are treated as an empty list.
                Optional.ofNullable(inspection.getInspectionItems()).orElse(List.of()).forEach(inspectionItem -> {
                    if (withInspectionListTemplate) {
                        inspectionItemServiceHelper.resolveCurrentAndAvailableInspectionListTemplates(
                            inspectionItem,
                            identity.getTeam().getId()
                        );
                    }
                    if (withInspectionLists) {
                        inspectionItemServiceHelper.resolveInspectionLists(inspectionItem);
                    }
                });
            }
        }
    }

    /**
     * Adds inspector to inspection
     *
     * @param inspection Inspection
     * @param identity   Identity
     */
    public void resolveInspector(Inspection inspection, Identity identity) {
        // The lookup runs only when an inspector id exists and no inspector is attached yet, so
        // resolving the same inspection twice does not query again.
        if (inspection.getInspectorId() != null && inspection.getInspector() == null) {
            // A user id with no stored user gets an unknown-user placeholder built in the
            // identity's locale; because orElse evaluates its argument eagerly, the placeholder is
            // built even when the user is found.
            User inspector = userRepo
                    .findById(inspection.getInspectorId())
                    .map(UserMapper::toDomain)
                    .orElse(
                        UserMapper.makeUnknownUser(
                            inspection.getInspectorId(),
                            localeHelper.getLocale(identity.getLocale())
                        )
                    );
            inspection.setInspector(inspector);
        }
    }

    /**
     * Resolve metadata for inspection.
     *
     * @param inspection Inspection
     */
    public void resolveInspectionMetaData(Inspection inspection) {
        // Unlike getOrCreateInspectionMetaData, this never creates metadata and sets null when
        // none exists.
        List<InspectionMetaData> inspectionMetaDataList = inspectionMetaDataRepo.getByInspectionId(inspection.getId());
        InspectionMetaData inspectionMetaData = inspectionMetaDataList.stream().findFirst().orElse(null);
        inspection.setInspectionMetaData(inspectionMetaData);
    }

    /**
     * Resolve inspection items for inspection.
     *
     * @param inspection Inspection
     */
    public void resolveInspectionItems(Inspection inspection) {
        // Replaces any items already on the inspection with those freshly read for its id.
        inspection.setInspectionItems(inspectionItemRepo.getByInspectionId(inspection.getId()));
    }

    /**
     * Copy inspection with attachments.
     *
     * @param existingInspection   Inspection
     * @param owner                Owner
     * @param identity             Identity
     * @param exactCopy            boolean
     * @param loadingStatus        LoadingStatus
     * @return Inspection
     */
    public Inspection copyWithAttachments(
        Inspection existingInspection,
        Owner owner,
        Identity identity,
        boolean exactCopy,
        MissingAttachmentPolicy missingAttachmentPolicy,
        LoadingStatus loadingStatus
    ) {
        // The mapper builds the new inspection from the source, with exactCopy passed through to
        // it; identity is also handed over.
        Inspection copiedInspection = InspectionMapper.copy(existingInspection, exactCopy, identity);

        // Upload jobs need the saved inspection, which does not exist yet, so they are kept as
        // actions taking that inspection and run after the save.
        List<Consumer<Inspection>> schedules = new ArrayList<>();

        // Customer then contractor contacts are copied, a missing one is skipped, and the
        // resulting list replaces the copy's contacts.
        copiedInspection.setContacts(
            Stream
                .of(existingInspection.getCustomerContact(), existingInspection.getContractorContact())
                .filter(Objects::nonNull)
                .map(inspectionContact -> {
                    InspectionContact copiedInspectionContact = InspectionContactMapper.copy(inspectionContact);
                    if (inspectionContact.hasLogo()) {
                        // Contact logos are copied through a helper for the "companies" type,
                        // separate from the helper used for the inspection's own attachments.
                        AttachmentCopyHelper contactAttachmentCopyHelper = attachmentCopyService.getHelper(
                            "companies",
                            identity,
                            owner,
                            missingAttachmentPolicy,
                            loadingStatus
                        );
                        // The copy is cast to LogoAttachment and, unlike file attachments, is not
                        // checked for null before being set and scheduled.
                        var logo = (LogoAttachment) contactAttachmentCopyHelper.getAttachmentCopy(
                            inspectionContact.getLogo()
                        );
                        copiedInspectionContact.setLogo(logo);
                        // The logo upload also receives the copied contact, so the job can link
                        // the logo to that contact.
                        schedules.add(inspection -> {
                            remoteFileJobScheduler.scheduleRemoteUploadFileJob(logo, inspection, copiedInspectionContact);
                        });
                    }
                    return copiedInspectionContact;
                })
                .toList()
        );

        // One helper, keyed by the copied inspection's type, copies file attachments, signatures
        // and reports.
        AttachmentCopyHelper attachmentCopyHelper = attachmentCopyService.getHelper(
            copiedInspection.getEloquentType(),
            identity,
            owner,
            missingAttachmentPolicy,
            loadingStatus
        );
        Optional
            .ofNullable(existingInspection.getFileAttachments())
            .orElse(List.of())
            .forEach(fileAttachment -> {
                var attachmentCopy = attachmentCopyHelper.getAttachmentCopy(fileAttachment);
                // A null copy means the attachment could not be copied locally, so it is neither
                // added to the copy nor uploaded.
                if (attachmentCopy == null) {
                    return;
                }
                copiedInspection.addFileAttachment(attachmentCopy);
                // only push remote if local attachment loading was successful
                schedules.add(inspection -> {
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(attachmentCopy, inspection);
                });
            });
        // Signatures and reports are carried over only for an exact copy; other copies keep just
        // contacts, file attachments and items.
        if (exactCopy) {
            Optional
            .ofNullable(existingInspection.getSignatureCustomer())
            .ifPresent(signatureAttachment -> {
                // Signature copies are set and scheduled without a null check, so whatever the
                // helper returns is used as is.
                var attachmentCopy = attachmentCopyHelper.getAttachmentCopy(signatureAttachment);
                copiedInspection.setSignatureCustomer(attachmentCopy);
                schedules.add(inspection -> {
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        attachmentCopy,
                        inspection,
                        Attachment.Type.SIGNATURE_CUSTOMER
                    );
                });
            });
            Optional
            .ofNullable(existingInspection.getSignatureInspector())
            .ifPresent(signatureAttachment -> {
                var attachmentCopy = attachmentCopyHelper.getAttachmentCopy(signatureAttachment);
                copiedInspection.setSignatureInspector(attachmentCopy);
                schedules.add(inspection -> {
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(
                        attachmentCopy,
                        inspection,
                        Attachment.Type.SIGNATURE_INSPECTOR
                    );
                });
            });
            // Reports follow the same rule as file attachments: a null copy is skipped entirely.
            Optional.ofNullable(existingInspection.getReports()).orElse(List.of()).forEach(reportAttachment -> {
                var attachmentCopy = attachmentCopyHelper.getAttachmentCopy(reportAttachment);
                if (attachmentCopy == null) {
                    return;
                }
                copiedInspection.addReport(attachmentCopy);
                schedules.add(inspection -> {
                    // only push remote if local report loading was successful
                    remoteFileJobScheduler.scheduleRemoteUploadFileJob(attachmentCopy, inspection, Attachment.Type.REPORT);
                });
            });
        }
        // The copy is saved before any upload runs, so every deferred job receives a persisted
        // inspection.
        Inspection savedInspection = inspectionRepo.save(copiedInspection);
        // The saved instance gets the source's inspector object, so callers see the inspector
        // without another lookup.
        savedInspection.setInspector(existingInspection.getInspector());
        // push attachments to remote only after successful processing
        schedules.forEach(schedule -> schedule.accept(savedInspection));

        // Items are loaded from the repository only when the source has none attached, which also
        // covers a null list.
        if (CollectionUtils.isEmpty(existingInspection.getInspectionItems())) {
            resolveInspectionItems(existingInspection);
        }
        // Items are copied with the saved inspection as their parent and the same options, and the
        // returned list is attached to the result.
        List<InspectionItem> copiedInspectionItems = inspectionItemServiceHelper.copyWithAttachments(
            savedInspection,
            existingInspection.getInspectionItems(),
            owner,
            identity,
            exactCopy,
            missingAttachmentPolicy,
            loadingStatus
        );
        savedInspection.setInspectionItems(copiedInspectionItems);
        return savedInspection;
    }

    /**
     * Destroy inspections with attachments.
     *
     * @param inspections List<Inspection>
     * @param identity    Identity
     */
    public void destroyWithAttachments(List<Inspection> inspections, Identity identity) {
        // A null list destroys nothing.
        Optional.ofNullable(inspections).orElse(List.of()).forEach(inspectionItem -> {
            destroyWithAttachments(inspectionItem, identity);
        });
    }

    /**
     * Destroy inspection with attachments.
     *
     * @param inspection Inspection
     * @param identity   Identity
     */
    public void destroyWithAttachments(Inspection inspection, Identity identity) {
        // Remote delete jobs are only collected here and run after the inspection is destroyed,
        // but they read the attachments from the inspection object at the moment they run.
        List<Runnable> schedules = new ArrayList<>();
        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(inspection.getFileAttachments()));
        // Signatures are handed to the scheduler even when absent; this method does not check for
        // null before scheduling.
        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspection.getSignatureInspector()));
        schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(inspection.getSignatureCustomer()));
        // Each report gets its own delete job, and a null report list adds none.
        Optional.ofNullable(inspection.getReports()).orElse(List.of()).forEach(report -> {
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(report));
        });
        // Contact logos are scheduled only for contacts that exist, but a contact's logo itself is
        // passed without a null check.
        Optional.ofNullable(inspection.getCustomerContact()).ifPresent(customerContact -> {
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(customerContact.getLogo()));
        });
        Optional.ofNullable(inspection.getContractorContact()).ifPresent(contractorContact -> {
            schedules.add(() -> remoteFileJobScheduler.scheduleRemoteDeleteFileJob(contractorContact.getLogo()));
        });

        // Order: metadata, then the inspection document, then the remote deletes, and finally the
        // items with their own attachments.
        destroyInspectionMetaData(inspection, identity);
        inspectionRepo.destroy(inspection, identity.getUser().getId());
        schedules.forEach(Runnable::run);
        // Items are taken from the inspection object as given, so only items already attached to
        // it are destroyed here.
        inspectionItemServiceHelper.destroyWithAttachments(inspection.getInspectionItems(), identity);
    }

    /**
     * Track history changes in inspection that need to be saved as revisions.
     *
     * @param currentInspection  inspection (new version)
     * @param previousInspection inspection (old version)
     */
    public void trackChanges(Inspection currentInspection, Inspection previousInspection) {
        // Each helper receives the current inspection's id as the parent of the revisions it
        // records, one helper call per kind of child.
        trackLabelValuesChanges(currentInspection, previousInspection);
        trackFileAttachmentsChanges(currentInspection, previousInspection);
        trackReportsChanges(currentInspection, previousInspection);
        trackSignaturesChanges(currentInspection, previousInspection);
    }

    /**
     * Track label values to create revisions on Inspection.
     *
     * @param currentInspection  inspection (new version)
     * @param previousInspection inspection (old version)
     */
    protected void trackLabelValuesChanges(Inspection currentInspection, Inspection previousInspection) {
        String parentDocumentId = currentInspection.getId();
        // Null lists become empty lists so the helper always compares two lists; for example,
        // removing all label values compares an empty current list with the previous ones.
        List<LabelValue> currentLabelValues = Optional
            .ofNullable(currentInspection.getLabelValues())
            .orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional
            .ofNullable(previousInspection.getLabelValues())
            .orElse(new ArrayList<>());
        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    /**
     * Track file attachments to create revisions on Inspection.
     *
     * @param currentInspection  inspection (new version)
     * @param previousInspection inspection (old version)
     */
    protected void trackFileAttachmentsChanges(Inspection currentInspection, Inspection previousInspection) {
        String parentDocumentId = currentInspection.getId();
        // Same handling as label values, passed to the file attachment helper.
        List<FileAttachment> currentFileAttachments = Optional
            .ofNullable(currentInspection.getFileAttachments())
            .orElse(new ArrayList<>());
        List<FileAttachment> previousFileAttachments = Optional
                .ofNullable(previousInspection.getFileAttachments())
                .orElse(new ArrayList<>());
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }

    /**
     * Track reports to create revisions on Inspection.
     *
     * @param currentInspection  inspection (new version)
     * @param previousInspection inspection (old version)
     */
    protected void trackReportsChanges(Inspection currentInspection, Inspection previousInspection) {
        String parentDocumentId = currentInspection.getId();
        // Reports are viewed as FileAttachment so the same file attachment tracking can compare
        // them.
        List<FileAttachment> currentReports = Optional
            .ofNullable(currentInspection.getReports())
            .orElse(new ArrayList<>())
            .stream()
            .map(reportAttachment -> (FileAttachment) reportAttachment)
            .toList();
        List<FileAttachment> previousReports = Optional
            .ofNullable(previousInspection.getReports())
            .orElse(new ArrayList<>())
            .stream()
            .map(reportAttachment -> (FileAttachment) reportAttachment)
            .toList();
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentReports, previousReports);
    }

    /**
     * Track signatures create revisions on Inspection.
     *
     * @param currentInspection  inspection (new version)
     * @param previousInspection inspection (old version)
     */
    protected void trackSignaturesChanges(Inspection currentInspection, Inspection previousInspection) {
        String parentDocumentId = currentInspection.getId();
        // Customer then inspector signature, with missing ones dropped, giving a list of zero to
        // two entries for each version.
        List<FileAttachment> currentSignatures = Stream
            .of(currentInspection.getSignatureCustomer(), currentInspection.getSignatureInspector())
            .filter(Objects::nonNull)
            .map(signatureAttachment -> (FileAttachment) signatureAttachment)
            .toList();
        List<FileAttachment> previousSignatures = Stream
            .of(previousInspection.getSignatureCustomer(), previousInspection.getSignatureInspector())
            .filter(Objects::nonNull)
            .map(reportAttachment -> (FileAttachment) reportAttachment)
            .toList();
        // Signatures are tracked as plain file attachments, on the same path as files and reports.
        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentSignatures, previousSignatures);
    }

    /**
     * Serializes the inspection to JSON, or returns null when serialization fails.
     */
    public String getInspectionJson(Inspection inspection) {
        // A new ObjectMapper is built on every call, and JavaTimeModule is registered so Instant
        // fields can be written.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        try {
            return mapper.writeValueAsString(inspection);
        } catch (JsonProcessingException e) {
            // serialization failed, fall through to null
        }
        return null;
    }


}
