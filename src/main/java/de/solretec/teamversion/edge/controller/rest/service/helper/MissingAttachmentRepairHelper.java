/*
 * Repairs a stored document whose attachment references point at files that cannot be loaded. It
 * loads the document's attachments through the preload service, takes the IDs reported missing,
 * strips matching logo, file, signature and report references, and saves the document only when
 * something was removed. repairAttachments is the entry point and repair dispatches on the model's
 * concrete type. For an Inspection, repair recurses into its resolved items, which in turn recurse
 * into their resolved inspection lists. Each level yields a RepairResult, and these are merged so
 * the final response reports distinct attachment IDs seen, distinct IDs missing, and the total
 * number of references removed.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.common.AppConstants;
import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.controller.rest.response.RepairAttachmentsResponse;
import de.solretec.teamversion.edge.controller.rest.response.factory.CommonResponseFactory;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.Company;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasFileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.HasLogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.couchbase.ReportAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.ContractorRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.CustomerRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionListTemplateRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.preload.LoadingStatus;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service with every collaborator constructor-injected into a final field,
 * so an instance keeps no per-request state between calls.
 */
@Service
public class MissingAttachmentRepairHelper {

    /**
     * Supplies attachment loading and loading status; loadAttachments uses it for every repaired
     * document, including each nested one.
     */
    private final PreloadService preloadService;

    /**
     * Repositories that persist a repaired document; the one chosen depends on the model's type
     * and, for companies, on the company type.
     */
    private final ContractorRepository contractorRepo;
    private final CustomerRepository customerRepo;
    private final ProductRepository productRepo;
    private final InventoryItemRepository inventoryItemRepo;
    private final InspectionListTemplateRepository inspectionListTemplateRepo;
    private final InspectionListRepository inspectionListRepo;
    private final InspectionItemRepository inspectionItemRepo;
    private final InspectionRepository inspectionRepo;

    /**
     * Resolve linked documents before a repair so that nested lists, items and products are
     * present to be walked and recursed into.
     */
    private final InspectionItemServiceHelper inspectionItemServiceHelper;
    private final InspectionServiceHelper inspectionServiceHelper;
    private final InspectionListServiceHelper inspectionListServiceHelper;

    /**
     * Runs the repair and wraps the merged counts in a localized success response; an unsupported
     * model type still yields a success response with all three counts at zero.
     */
    public ResponseEntity<?> repairAttachments(AbstractCouchbaseModel model, Identity identity) {
        RepairResult result = repair(model, identity);
        return createResponse(result, identity);
    }

    /**
     * Requests full-size attachments for the model, waits until loading finishes or the configured
     * timeout passes, then reads their status. That status, not the raw list, supplies both the
     * complete and the missing ID sets that repair uses.
     */
    private LoadingStatus loadAttachments(AbstractCouchbaseModel model, Identity identity) {

        List<Attachment> attachments = preloadService.preloadAttachmentsIfNeeded(model, SizeVariant.FULL, false, identity);
        preloadService.spinWaitForLoadingWithTimeout(attachments, AppConstants.ATTACHMENTS_LOADING_TIMEOUT_MILLIS);
        return preloadService.getLoadingStatus(attachments);
    }

    /**
     * Each branch loads attachments after any relationship resolution, removes references whose
     * IDs are in that load's missing set, and saves through the type's repository only when
     * removedCount is positive, so a document with nothing missing is never written.
     */
    private RepairResult repair(AbstractCouchbaseModel model, Identity identity) {

        if (model instanceof Company company) {
            LoadingStatus loadingStatus = loadAttachments(company, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(company, missingIds);
            // A company is saved only for the CONTRACTOR or CUSTOMER type; for any other type the
            // in-memory removal is not written, though it still counts toward removedCount.
            if (removedCount > 0) {
                if (company.getType() == Company.Type.CONTRACTOR) {
                    contractorRepo.save(company);
                } else if (company.getType() == Company.Type.CUSTOMER) {
                    customerRepo.save(company);
                }
            }
            return new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
        }

        if (model instanceof Product product) {
            LoadingStatus loadingStatus = loadAttachments(product, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(product, missingIds);
            // Logo and file attachment removals add up; for example, a missing logo plus two
            // missing file attachments gives removedCount 3 and a single save.
            removedCount += repairFileAttachments(product, missingIds);
            if (removedCount > 0) {
                productRepo.save(product);
            }
            return new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
        }

        if (model instanceof InventoryItem inventoryItem) {
            LoadingStatus loadingStatus = loadAttachments(inventoryItem, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(inventoryItem, missingIds);
            removedCount += repairFileAttachments(inventoryItem, missingIds);
            if (removedCount > 0) {
                inventoryItemRepo.save(inventoryItem);
            }
            return new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
        }

        if (model instanceof InspectionListTemplate inspectionListTemplate) {
            LoadingStatus loadingStatus = loadAttachments(inspectionListTemplate, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(inspectionListTemplate, missingIds);
            if (removedCount > 0) {
                inspectionListTemplateRepo.save(inspectionListTemplate);
            }
            return new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
        }

        if (model instanceof InspectionList inspectionList) {

            // Resolution runs before loading and before the section walk, so both see whatever
            // relationships it fills in.
            inspectionListServiceHelper.resolveRelationships(inspectionList, identity);
            LoadingStatus loadingStatus = loadAttachments(inspectionList, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(inspectionList, missingIds);
            // File attachments are repaired per inspection point across all sections; a null
            // section or point list is skipped rather than causing a failure.
            List<InspectionSection> sections = inspectionList.getInspectionSections();
            if (sections != null) {
                for (InspectionSection section : sections) {
                    List<InspectionPoint> points = section.getInspectionPoints();
                    if (points != null) {
                        for (InspectionPoint point : points) {
                            removedCount += repairFileAttachments(point, missingIds);
                        }
                    }
                }
            }
            if (removedCount > 0) {
                inspectionListRepo.save(inspectionList);
            }
            return new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
        }

        if (model instanceof InspectionItem inspectionItem) {

            // The inspection and the inspection lists are resolved first; the lists obtained here
            // are the ones recursed into after this item is saved.
            inspectionItemServiceHelper.resolveInspection(inspectionItem, identity);
            inspectionItemServiceHelper.resolveInspectionLists(inspectionItem);
            LoadingStatus loadingStatus = loadAttachments(inspectionItem, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairLogo(inspectionItem, missingIds);
            removedCount += repairFileAttachments(inspectionItem, missingIds);
            // The embedded product is checked against the same missing set as the item, and its
            // removals are saved with the item, not through the product repository.
            InspectionItemProduct product = inspectionItem.getProduct();
            if (product != null) {
                removedCount += repairLogo(product, missingIds);
                removedCount += repairFileAttachments(product, missingIds);
            }
            if (removedCount > 0) {
                inspectionItemRepo.save(inspectionItem);
            }
            // Each list's repair loads its own attachments and saves itself; its result is merged
            // here, with ID sets unioned and removal counts added.
            RepairResult result = new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
            List<InspectionList> inspectionsLists = inspectionItem.getInspectionLists();
            if (inspectionsLists != null) {
                for (InspectionList inspectionList : inspectionsLists) {
                    result = result.sum(repair(inspectionList, identity));
                }
            }
            return result;
        }

        if (model instanceof Inspection inspection) {

            // Items are resolved before loading so the recursion below has them; each item then
            // repeats its own resolution, load and save.
            inspectionServiceHelper.resolveInspectionItems(inspection);
            LoadingStatus loadingStatus = loadAttachments(inspection, identity);
            HashSet<String> missingIds = loadingStatus.getMissingAttachmentIds();
            int removedCount = repairFileAttachments(inspection, missingIds);
            // Contact logos and the two signatures each add one removal; signatures are cleared by
            // setting null, while contact logos use removeLogo.
            InspectionContact customer = inspection.getCustomerContact();
            if (customer != null) {
                LogoAttachment customerLogo = customer.getLogo();
                if (customerLogo != null && missingIds.contains(customerLogo.get_id())) {
                    customer.removeLogo();
                    removedCount++;
                }
            }
            InspectionContact contractor = inspection.getContractorContact();
            if (contractor != null) {
                LogoAttachment contractorLogo = contractor.getLogo();
                if (contractorLogo != null && missingIds.contains(contractorLogo.get_id())) {
                    contractor.removeLogo();
                    removedCount++;
                }
            }
            SignatureAttachment customerSignature = inspection.getSignatureCustomer();
            if (customerSignature != null && missingIds.contains(customerSignature.get_id())) {
                inspection.setSignatureCustomer(null);
                removedCount++;
            }
            SignatureAttachment inspectorSignature = inspection.getSignatureInspector();
            if (inspectorSignature != null && missingIds.contains(inspectorSignature.get_id())) {
                inspection.setSignatureInspector(null);
                removedCount++;
            }
            List<ReportAttachment> reports = inspection.getReports();
            if (reports != null) {
                // Reports are iterated over a copy because removeReport may change the list
                // returned by getReports, which would disturb iteration over that list directly.
                ArrayList<ReportAttachment> reportsCopy = new ArrayList<>(reports);
                for (ReportAttachment report : reportsCopy) {
                    if (missingIds.contains(report.get_id())) {
                        inspection.removeReport(report);
                        removedCount++;
                    }
                }
            }
            if (removedCount > 0) {
                inspectionRepo.save(inspection);
            }
            // Example: the inspection sees IDs {a,b} with b missing, and one item sees {b,c} with
            // c missing and removes one reference; merged, the response shows 3 IDs, 2 missing and
            // the summed removals.
            RepairResult result = new RepairResult(loadingStatus.getAttachmentsIds(), missingIds, removedCount);
            List<InspectionItem> inspectionItems = inspection.getInspectionItems();
            if (inspectionItems != null) {
                for (InspectionItem inspectionItem : inspectionItems) {
                    result = result.sum(repair(inspectionItem, identity));
                }
            }
            return result;
        }

        // Any other model type is left untouched and contributes nothing to the counts.
        return RepairResult.empty();
    }

    /**
     * Returns 1 when the logo's ID is in the missing set and the logo was removed, otherwise 0,
     * including when there is no logo.
     */
    private int repairLogo(HasLogoAttachment model, Set<String> missingIds) {
        LogoAttachment logo = model.getLogo();
        if (logo != null && missingIds.contains(logo.get_id())) {
            model.removeLogo();
            return 1;
        }
        return 0;
    }

    /**
     * Returns how many file attachments were removed; a null list gives 0. Iterating a copy keeps
     * removal through the model from disturbing the loop, and an entry with a missing ID is
     * counted once for each time it appears in the copy.
     */
    private int repairFileAttachments(HasFileAttachment model, Set<String> missingIds) {
        List<FileAttachment> attachments = model.getFileAttachments();
        if (attachments == null) {
            return 0;
        }
        int removedCount = 0;
        ArrayList<FileAttachment> attachmentsCopy = new ArrayList<>(attachments);
        for (FileAttachment attachment : attachmentsCopy) {
            if (missingIds.contains(attachment.get_id())) {
                model.removeFileAttachment(attachment);
                removedCount++;
            }
        }
        return removedCount;
    }

    /**
     * The response carries only sizes: distinct attachment IDs, distinct missing IDs and the
     * removal total.
     */
    private ResponseEntity<?> createResponse(RepairResult result, Identity identity) {
        RepairAttachmentsResponse responseData =
            new RepairAttachmentsResponse(
                result.attachmentIds.size(),
                result.missingAttachmentIds.size(),
                result.removedCount
            );
        return CommonResponseFactory.getAttachmentsRepairSuccessResponse(responseData, identity.getLocale());
    }

    /**
     * Summary of one repair, possibly merged from nested repairs; the sets hold distinct IDs, so
     * an attachment shared by a parent and a child is counted once in the ID totals.
     */
    private record RepairResult(
        HashSet<String> attachmentIds,
        HashSet<String> missingAttachmentIds,
        int removedCount
    ) {

        /**
         * Creates fresh sets on every call, so no two results share a set.
         */
        static RepairResult empty() {
            return new RepairResult(new HashSet<>(), new HashSet<>(), 0);
        }

        /**
         * Builds new sets instead of adding into either operand, so neither input result changes;
         * removal counts are simply added.
         */
        RepairResult sum(RepairResult other) {
            HashSet<String> attachmentIds = new HashSet<>(this.attachmentIds);
            attachmentIds.addAll(other.attachmentIds);
            HashSet<String> missingAttachmentIds = new HashSet<>(this.missingAttachmentIds);
            missingAttachmentIds.addAll(other.missingAttachmentIds);
            return new RepairResult(attachmentIds, missingAttachmentIds, removedCount + other.removedCount);
        }
    }

    public MissingAttachmentRepairHelper(
        final PreloadService preloadService,
        final ContractorRepository contractorRepo,
        final CustomerRepository customerRepo,
        final ProductRepository productRepo,
        final InventoryItemRepository inventoryItemRepo,
        final InspectionListTemplateRepository inspectionListTemplateRepo,
        final InspectionListRepository inspectionListRepo,
        final InspectionItemRepository inspectionItemRepo,
        final InspectionRepository inspectionRepo,
        final InspectionItemServiceHelper inspectionItemServiceHelper,
        final InspectionServiceHelper inspectionServiceHelper,
        final InspectionListServiceHelper inspectionListServiceHelper
    ) {
        this.preloadService = preloadService;
        this.contractorRepo = contractorRepo;
        this.customerRepo = customerRepo;
        this.productRepo = productRepo;
        this.inventoryItemRepo = inventoryItemRepo;
        this.inspectionListTemplateRepo = inspectionListTemplateRepo;
        this.inspectionListRepo = inspectionListRepo;
        this.inspectionItemRepo = inspectionItemRepo;
        this.inspectionRepo = inspectionRepo;
        this.inspectionItemServiceHelper = inspectionItemServiceHelper;
        this.inspectionServiceHelper = inspectionServiceHelper;
        this.inspectionListServiceHelper = inspectionListServiceHelper;
    }
}
