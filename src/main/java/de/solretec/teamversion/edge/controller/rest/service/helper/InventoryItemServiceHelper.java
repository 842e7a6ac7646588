/*
 * Supports inventory items with several operations: it builds status lists, fills in related
 * customer, product and template objects from stored ids, recomputes the next inspection date, and
 * deletes items whose product or customer no longer exists. Deletion removes each item through its
 * repository and then schedules removal of its logo and file attachments. Change tracking compares
 * a current and a previous item and hands label values, file attachments and logo to their own
 * helpers. The class holds no mutable state of its own. The only shared state is the product map
 * that the list overload of resolveRelationships passes to every item it resolves.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.LocaleHelper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.job.scheduler.RemoteFileJobScheduler;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class InventoryItemServiceHelper {
    private static final Logger log = LoggerFactory.getLogger(InventoryItemServiceHelper.class);


    protected final RemoteFileJobScheduler remoteFileJobScheduler;
    protected final FileAttachmentServiceHelper fileAttachmentServiceHelper;
    protected final LabelValueServiceHelper labelValueServiceHelper;
    protected final LogoAttachmentServiceHelper logoAttachmentServiceHelper;

    protected final CustomerRepository customerRepo;
    protected final ProductRepository productRepo;
    protected final InspectionListTemplateRepository inspectionListTemplateRepo;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;

    protected final InventoryItemRepository inventoryItemRepo;
    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionRepository inspectionRepo;

    protected final I18nHelper i18n;
    protected final LocaleHelper localeHelper;


    /**
     * Merges the distinct statuses stored on the team's inventory items (through the
     * identity-scoped repository) and inspection items. It drops every status that equals a
     * default label in any supported locale and then adds the defaults in the user's locale. For
     * example, a German user whose team has stored an English default label and a custom
     * "Calibrating" gets the German defaults plus "Calibrating", without the English label.
     */
    public List<String> getAvailableStatuses(Identity identity) {
        Long teamId = identity.getTeam().getId();
        List<String> inventoryItemsStatusesFound = inventoryItemRepo.getScopedRepo(identity).getStatusesDistinct(teamId);
        List<String> inspectionsItemsStatusesFound = inspectionItemRepo.getStatusesDistinct(teamId);

        List<String> statusesFound = Stream.of(inventoryItemsStatusesFound, inspectionsItemsStatusesFound)
                .flatMap(Collection::stream)
                .distinct()
                .toList();

        Locale userLocale = localeHelper.getLocale(identity.getLocale());
        List<String> defaultStatuses = getDefaultStatuses(userLocale);
        // Collects defaults from all locales so that a default saved under another language is not
        // listed beside its translation in the user's language.
        List<String> defaultStatusesForAllLocales = AppConstants.APP_SUPPORTED_LOCALES.stream()
                .map(Locale::forLanguageTag)
                .map(this::getDefaultStatuses)
                .flatMap(Collection::stream)
                .toList();

        // The distinct step is case-sensitive, so "other" and "Other" both survive unless one of
        // them is a default; sorting then places them next to each other.
        return Stream.concat(
                defaultStatuses.stream(),
                statusesFound.stream().filter(status -> !defaultStatusesForAllLocales.contains(status))
        )
                .distinct()
                .sorted(String::compareToIgnoreCase)
                .toList();
    }

    /**
     * Translates six fixed keys for the given locale, and the result keeps the order of the key
     * list.
     */
    public List<String> getDefaultStatuses(Locale locale) {
        List<String> statusKeys = List.of(
                "common.label_operational",
                "common.label_ready_to_use",
                "common.label_malfunction",
                "common.label_retired",
                "common.label_disposed",
                "common.label_other"
        );

        return statusKeys.stream()
                .map(statusKey -> i18n.translate(statusKey, locale))
                .toList();
    }

    /**
     * One map is shared across the whole list, so items with the same productId trigger a single
     * product lookup.
     */
    public void resolveRelationships(List<InventoryItem> inventoryItems, Identity identity, boolean withInspectionListTemplates) {
        Map<String, Product> idToProductMap = new HashMap<>();

        for (InventoryItem inventoryItem : inventoryItems) {
            resolveRelationships(inventoryItem, identity, withInspectionListTemplates, idToProductMap);
        }
    }

    /**
     * Passes a null map, which turns off product caching for this single item.
     */
    public void resolveRelationships(InventoryItem inventoryItem, Identity identity, boolean withInspectionListTemplates) {
        resolveRelationships(inventoryItem, identity, withInspectionListTemplates, null);
    }

    /**
     * A null item is ignored. Customer and inspection list templates are loaded by their ids
     * within the identity's team. When an id or the template id list is null, the matching field
     * on the item is left as it was.
     */
    public void resolveRelationships(InventoryItem inventoryItem, Identity identity, boolean withInspectionListTemplates, Map<String, Product> idToProductMap) {
        if (inventoryItem == null) {
            return;
        }

        Optional.ofNullable(inventoryItem.getCustomerId())
                .ifPresent(customerId -> inventoryItem.setCustomer(customerRepo.getSingle(customerId, identity.getTeam().getId())));

        resolveProduct(inventoryItem, identity, idToProductMap);

        if (withInspectionListTemplates) {
            Optional.ofNullable(inventoryItem.getInspectionListTemplatesIds())
                    .ifPresent(inspectionListTemplateIds -> inventoryItem.setInspectionListTemplates(inspectionListTemplateRepo.getMany(inspectionListTemplateIds, identity.getTeam().getId())));
        }
    }

    /**
     * On a cache hit the product is set without querying the repository. On a miss the repository
     * is queried. A null result leaves the item's product untouched and is not cached, so a
     * product that is missing is looked up again for every item that references it.
     */
    public void resolveProduct(InventoryItem inventoryItem, Identity identity, Map<String, Product> idToProductMap) {
        if (inventoryItem == null || inventoryItem.getProductId() == null) {
            return;
        }

        if (idToProductMap != null && idToProductMap.containsKey(inventoryItem.getProductId())) {
            inventoryItem.setProduct(idToProductMap.get(inventoryItem.getProductId()));
            return;
        }

        Product product = productRepo.getSingle(inventoryItem.getProductId(), identity.getTeam().getId());
        if (product != null) {
            inventoryItem.setProduct(product);
            if (idToProductMap != null) {
                idToProductMap.put(inventoryItem.getProductId(), product);
            }
        }
    }

    /**
     * The last inspection date is set even when it is null. The next date is recomputed only when
     * both the date and an interval are present; otherwise the stored next date stays unchanged.
     */
    public void setLastInspectionDateAndRecalculateNextInspectionDate(InventoryItem inventoryItem, Instant lastInspectionDate, boolean withSave) {
        inventoryItem.setLastInspectionDate(lastInspectionDate);

        if (lastInspectionDate != null && inventoryItem.getInspectionInterval() != null) {
            InspectionInterval.Unit intervalUnit = inventoryItem.getInspectionInterval().getUnit();
            Integer intervalValue = inventoryItem.getInspectionInterval().getValue();

            // Days and weeks are added as fixed 24-hour days on the instant, so an interval value
            // of 2 weeks adds 14 days. Months and years are added in system-default-zone local
            // time, so calendar lengths apply: one month added to the 31st of a month that
            // precedes a 30-day month lands on the 30th.
            Instant nextInspectionDate = switch (intervalUnit) {
                case DAY -> lastInspectionDate.plus(intervalValue, ChronoUnit.DAYS);
                case WEEK -> lastInspectionDate.plus(intervalValue * 7L, ChronoUnit.DAYS);
                case MONTH -> {
                    LocalDateTime lastInspectionDateLocal = LocalDateTime.ofInstant(lastInspectionDate, ZoneId.systemDefault());
                    LocalDateTime nextInspectionDateLocal = lastInspectionDateLocal.plusMonths(intervalValue);
                    yield nextInspectionDateLocal.atZone(ZoneId.systemDefault()).toInstant();
                }
                case YEAR -> {
                    LocalDateTime lastInspectionDateLocal = LocalDateTime.ofInstant(lastInspectionDate, ZoneId.systemDefault());
                    LocalDateTime nextInspectionDateLocal = lastInspectionDateLocal.plusYears(intervalValue);
                    yield nextInspectionDateLocal.atZone(ZoneId.systemDefault()).toInstant();
                }
            };

            inventoryItem.setNextInspectionDate(nextInspectionDate);
        }

        // Passing false lets the caller persist the item together with other changes.
        if (withSave) {
            inventoryItemRepo.save(inventoryItem);
        }
    }

    /**
     * Loads the given ids within the team and keeps only items whose non-blank product id or
     * customer id no longer exists. Blank ids never count as missing. Each item can cost up to two
     * exists queries.
     */
    public void compactInventoryItems(List<String> inventoryItemsIds, Identity identity) {
        if (CollectionUtils.isEmpty(inventoryItemsIds)) {
            return;
        }

        Long teamId = identity.getTeam().getId();
        List<InventoryItem> inventoryItemsToDelete = inventoryItemRepo.getMany(inventoryItemsIds, teamId).stream()
                .filter(inventoryItem -> {
                    boolean associatedProductMissing = Strings.isNotBlank(inventoryItem.getProductId()) && !productRepo.exists(inventoryItem.getProductId(), teamId);
                    boolean associatedCustomerMissing = Strings.isNotBlank(inventoryItem.getCustomerId()) && !customerRepo.exists(inventoryItem.getCustomerId(), teamId);
                    return associatedProductMissing || associatedCustomerMissing;
                })
                .toList();

        log.info("Compacting {}", inventoryItemsToDelete.stream().map(AbstractCouchbaseModel::getId).toList());
        destroyWithAttachments(inventoryItemsToDelete, identity);
    }

    /**
     * Only ids that the product repository no longer returns are treated as deleted. For example,
     * with deletedProductIds [p1, p2] and p2 still found, only the items of p1 are destroyed.
     */
    public void compactInventoryItemsForDeletedProducts(List<String> deletedProductIds, Identity identity) {
        if (CollectionUtils.isEmpty(deletedProductIds)) {
            return;
        }

        Long teamId = identity.getTeam().getId();
        List<String> productIds = productRepo.getMany(deletedProductIds, teamId).stream().map(AbstractCouchbaseModel::getId).toList();

        List<String> confirmedDeletedProductIds = deletedProductIds.stream().filter(deletedProductId -> !productIds.contains(deletedProductId)).toList();
        List<InventoryItem> inventoryItems = inventoryItemRepo.getByProductIds(confirmedDeletedProductIds, teamId);

        log.info("Compacting {}", inventoryItems.stream().map(AbstractCouchbaseModel::getId).toList());
        destroyWithAttachments(inventoryItems, identity);
    }

    /**
     * Same confirmation step as for products: customer ids that are still found are excluded
     * before items are looked up and destroyed.
     */
    public void compactInventoryItemsForDeletedCustomers(List<String> deletedCustomerIds, Identity identity) {
        if (CollectionUtils.isEmpty(deletedCustomerIds)) {
            return;
        }

        Long teamId = identity.getTeam().getId();
        List<String> customerIds = customerRepo.getMany(deletedCustomerIds, teamId).stream().map(AbstractCouchbaseModel::getId).toList();

        List<String> confirmedDeletedCustomerIds = deletedCustomerIds.stream().filter(deletedCustomerId -> !customerIds.contains(deletedCustomerId)).toList();
        List<InventoryItem> inventoryItems = inventoryItemRepo.getByCustomerIds(confirmedDeletedCustomerIds, teamId);

        log.info("Compacting {}", inventoryItems.stream().map(AbstractCouchbaseModel::getId).toList());
        destroyWithAttachments(inventoryItems, identity);
    }

    /**
     * A null list is treated as empty.
     */
    public void destroyWithAttachments(List<InventoryItem> inventoryItems, Identity identity) {
        Optional.ofNullable(inventoryItems).orElse(List.of()).forEach(item -> {
            destroyWithAttachments(item, identity);
        });
    }

    /**
     * The logo and attachments are read before the item is destroyed. Remote deletion is scheduled
     * only after destroy returns, so if destroy throws, no remote file deletion is scheduled. The
     * acting user's id is passed to destroy.
     */
    public void destroyWithAttachments(InventoryItem inventoryItem, Identity identity) {
        LogoAttachment logoAttachment = inventoryItem.getLogo();
        List<FileAttachment> fileAttachments = inventoryItem.getFileAttachments();

        inventoryItemRepo.destroy(inventoryItem, identity.getUser().getId());

        remoteFileJobScheduler.scheduleRemoteDeleteFileJob(logoAttachment);
        remoteFileJobScheduler.scheduleRemoteDeleteFileJobs(fileAttachments);
    }

    /**
     * Label values are handled first, then file attachments, then the logo. Both items must be
     * non-null because getters are called on each of them.
     */
    public void trackChanges(InventoryItem currentInventoryItem, InventoryItem previousInventoryItem) {
        trackLabelValuesChanges(currentInventoryItem, previousInventoryItem);
        trackFileAttachmentsChanges(currentInventoryItem, previousInventoryItem);
        trackLogoChanges(currentInventoryItem, previousInventoryItem);
    }

    protected void trackLogoChanges(InventoryItem currentInventoryItem, InventoryItem previousInventoryItem) {
        String parentDocumentId = currentInventoryItem.getId();

        LogoAttachment currentLogo = Optional.ofNullable(currentInventoryItem.getLogo()).orElse(null);
        LogoAttachment previousLogo = Optional.ofNullable(previousInventoryItem.getLogo()).orElse(null);

        logoAttachmentServiceHelper.trackChanges(parentDocumentId, currentLogo, previousLogo);
    }

    protected void trackLabelValuesChanges(InventoryItem currentInventoryItem, InventoryItem previousInventoryItem) {
        String parentDocumentId = currentInventoryItem.getId();

        // Null lists become empty lists, so an item that had no label values before reports every
        // current label value as added.
        List<LabelValue> currentLabelValues = Optional.ofNullable(currentInventoryItem.getLabelValues()).orElse(new ArrayList<>());
        List<LabelValue> previousLabelValues = Optional.ofNullable(previousInventoryItem.getLabelValues()).orElse(new ArrayList<>());

        labelValueServiceHelper.trackChanges(parentDocumentId, currentLabelValues, previousLabelValues);
    }

    protected void trackFileAttachmentsChanges(InventoryItem currentInventoryItem, InventoryItem previousInventoryItem) {
        String parentDocumentId = currentInventoryItem.getId();

        // Same null-to-empty handling as for label values, applied before the file attachment
        // helper compares the lists by content.
        List<FileAttachment> currentFileAttachments = Optional.ofNullable(currentInventoryItem.getFileAttachments()).orElse(new ArrayList<>());
        List<FileAttachment> previousFileAttachments = Optional.ofNullable(previousInventoryItem.getFileAttachments()).orElse(new ArrayList<>());

        fileAttachmentServiceHelper.trackChanges(parentDocumentId, currentFileAttachments, previousFileAttachments);
    }

    public InventoryItemServiceHelper(final RemoteFileJobScheduler remoteFileJobScheduler,
            final FileAttachmentServiceHelper fileAttachmentServiceHelper,
            final LabelValueServiceHelper labelValueServiceHelper,
            final LogoAttachmentServiceHelper logoAttachmentServiceHelper, final CustomerRepository customerRepo,
            final ProductRepository productRepo, final InspectionListTemplateRepository inspectionListTemplateRepo,
            final InspectionItemServiceHelper inspectionItemServiceHelper,
            final InventoryItemRepository inventoryItemRepo, final InspectionItemRepository inspectionItemRepo,
            final InspectionRepository inspectionRepo, final I18nHelper i18n, final LocaleHelper localeHelper) {
        this.remoteFileJobScheduler = remoteFileJobScheduler;
        this.fileAttachmentServiceHelper = fileAttachmentServiceHelper;
        this.labelValueServiceHelper = labelValueServiceHelper;
        this.logoAttachmentServiceHelper = logoAttachmentServiceHelper;
        this.customerRepo = customerRepo;
        this.productRepo = productRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inventoryItemRepo = inventoryItemRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionRepo = inspectionRepo;
        this.i18n = i18n;
        this.localeHelper = localeHelper;
    }
}
