/*
 * Gathers the attachments reachable from an inspection, has PreloadService preload them, and waits
 * until each one has finished preloading or the timeout passes. collectItemsToLoad fills three
 * caller-owned collections in place: items, lists keyed by id, and attachments. loadAttachments
 * then starts preloading for the inspection, its items and the distinct lists. After that it polls
 * checkPreloadStatus in a busy loop. The options record decides which optional logos and file
 * attachments are gathered and which size variant is preloaded.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItemProduct;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionList;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionPoint;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionSection;
import de.solretec.teamversion.edge.data.model.couchbase.LogoAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;
import de.solretec.teamversion.edge.service.preload.PreloadService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class InspectionAttachmentsHelper {

    /**
     * Starts preloading and reports per-attachment status; it is the only collaborator and is
     * injected through the Lombok-generated constructor.
     */
    protected final PreloadService preloadService;

    /**
     * Returns null if any attachment is still pending when the timeout passes. Attachments that
     * ended in PRELOAD_FAILED are left out, so a non-null result may be shorter than what was
     * collected. If nothing was collected, it returns an empty list without polling. The result
     * comes from a HashSet, so its order is unspecified.
     */
    public List<Attachment> loadAttachments(
            Inspection inspection,
            Identity identity,
            InspectionAttachmentsLoadingOptions options)
    {
        val inspectionItems = new ArrayList<InspectionItem>();
        val inspectionListsMap = new HashMap<String, InspectionList>();
        val attachments = new ArrayList<Attachment>();
        collectItemsToLoad(inspection, inspectionItems, inspectionListsMap, attachments, options);

        // Preloading is told to skip non-images exactly when non-image attachments were not
        // requested.
        val loadImagesOnly = !options.loadNonImageAttachments();
        preloadService.preloadAttachmentsIfNeeded(inspection, options.sizeVariant(), loadImagesOnly, identity);
        preloadService.preloadAttachmentsIfNeeded(inspectionItems, options.sizeVariant(), loadImagesOnly, identity);
        preloadService.preloadAttachmentsIfNeeded(inspectionListsMap.values().stream().toList(), options.sizeVariant(), loadImagesOnly, identity);

        // The same attachment may be collected more than once (e.g. a list shared by several items)
        Map<String, Attachment> attachmentsToLoadMap = attachments.stream().collect(Collectors.toMap(Attachment::get_id, a -> a, (first, second) -> first));
        // Duplicate ids collapse here, so each attachment is polled once. The map above keeps the
        // first instance seen for each id.
        Set<String> idsToLoad = attachments.stream().map(Attachment::get_id).collect(Collectors.toSet());
        Set<String> loadedIds = new HashSet<>();
        Set<String> failedIds = new HashSet<>();
        // Absolute deadline in epoch millis, for example now plus 5000 for a 5 s timeout.
        // timeoutMillis is unboxed here, so it must not be null.
        val timeout = System.currentTimeMillis() + options.timeoutMillis();

        // Poll the preload status until every attachment is done or the timeout is reached
        while(!idsToLoad.isEmpty() && System.currentTimeMillis() < timeout) {
            for(val id : idsToLoad) {
                val status = preloadService.checkPreloadStatus(attachmentsToLoadMap.get(id), options.sizeVariant());
                if (status == PreloadService.PreloadStatus.PRELOADED) {
                    loadedIds.add(id);
                } else if (status == PreloadService.PreloadStatus.PRELOAD_FAILED){
                    failedIds.add(id);
                }
            }
            // Removal happens after the for-each finishes because changing idsToLoad while
            // iterating it would throw ConcurrentModificationException.
            idsToLoad.removeAll(loadedIds);
            idsToLoad.removeAll(failedIds);

            // A spin hint rather than a sleep, so the loop keeps polling at full CPU until done or
            // timed out.
            Thread.onSpinWait();
        }

        if (!idsToLoad.isEmpty()) {
            return null;
        }

        return loadedIds.stream().map(attachmentsToLoadMap::get).toList();
    }

    /**
     * The contractor and customer logos and both signatures are added whenever present, whatever
     * the options say. The other logos and file attachments depend on their flags. Items are
     * appended once per occurrence.
     */
    private void collectItemsToLoad(
            Inspection inspection,
            ArrayList<InspectionItem> inspectionItemsToLoad,
            HashMap<String, InspectionList> inspectionListsToLoadMap,
            ArrayList<Attachment> attachmentsToLoad,
            InspectionAttachmentsLoadingOptions options)
    {
        {
            val contractor = inspection.getContractorContact();
            if (contractor != null) {
                val contractorLogo = contractor.getLogo();
                if (contractorLogo != null) {
                    attachmentsToLoad.add(contractorLogo);
                }
            }
        }

        {
            val customer = inspection.getCustomerContact();
            if (customer != null) {
                val customerLogo = customer.getLogo();
                if (customerLogo != null) {
                    attachmentsToLoad.add(customerLogo);
                }
            }
        }

        // Inspector signature
        {
            val inspectorSignature = inspection.getSignatureInspector();
            if (inspectorSignature != null) {
                attachmentsToLoad.add(inspectorSignature);
            }
        }

        // Customer signature
        {
            val customerSignature = inspection.getSignatureCustomer();
            if (customerSignature != null) {
                attachmentsToLoad.add(customerSignature);
            }
        }

        // Inspection attachments
        if (options.loadInspectionImages() || options.loadNonImageAttachments()) {
            val inspectionAttachments = inspection.getFileAttachments();
            if (inspectionAttachments != null) {
                val filteredInspectionAttachments = filterAttachments(inspectionAttachments, options.loadInspectionImages(), options.loadNonImageAttachments());
                attachmentsToLoad.addAll(filteredInspectionAttachments);
            }
        }

        // Inspection item
        val inspectionItems = inspection.getInspectionItems();
        if (inspectionItems == null) {
            // With no items, lists and inspection points are never reached, but the
            // inspection-level attachments gathered above still load.
            return;
        }
        for (val inspectionItem : inspectionItems) {

            inspectionItemsToLoad.add(inspectionItem);

            // Inspection item logo
            if (options.loadInspectionItemLogo()) {
                val inspectionItemLogo = inspectionItem.getLogo();
                if (inspectionItemLogo != null) {
                    attachmentsToLoad.add(inspectionItemLogo);
                }
            }

            // Inspection item attachments
            if (options.loadInspectionItemImages() || options.loadNonImageAttachments()) {
                val inspectionItemAttachments = inspectionItem.getFileAttachments();
                if (inspectionItemAttachments != null) {
                    val filteredInspectionItemAttachments = filterAttachments(inspectionItemAttachments, options.loadInspectionItemImages(), options.loadNonImageAttachments());
                    attachmentsToLoad.addAll(filteredInspectionItemAttachments);
                }
            }

            // Product related to inspection item
            val product = inspectionItem.getProduct();
            if (product != null) {

                // Product logo
                if (options.loadProductLogo()) {
                    val productLogo = product.getLogo();
                    if (productLogo != null) {
                        attachmentsToLoad.add(product.getLogo());
                    }
                }

                // Product attachments
                if (options.loadProductImages() || options.loadNonImageAttachments()) {
                    val productAttachments = product.getFileAttachments();
                    if (productAttachments != null) {
                        val filteredProductAttachments = filterAttachments(productAttachments, options.loadProductImages(), options.loadNonImageAttachments());
                        attachmentsToLoad.addAll(filteredProductAttachments);
                    }
                }
            }

            // Inspection list related to inspection item
            val inspectionLists = inspectionItem.getInspectionLists();
            if (inspectionLists == null) {
                continue;
            }
            for (val inspectionList : inspectionLists) {

                // Lists are de-duplicated by id for preloading. Their logo and point attachments
                // are still added on every occurrence, which is why loadAttachments merges
                // duplicate ids.
                if (!inspectionListsToLoadMap.containsKey(inspectionList.get_id())) {
                    inspectionListsToLoadMap.put(inspectionList.get_id(), inspectionList);
                }

                // Inspection list logo
                if (options.loadInspectionListLogo()) {
                    val inspectionListLogo = inspectionList.getLogo();
                    if (inspectionListLogo != null) {
                        attachmentsToLoad.add(inspectionListLogo);
                    }
                }

                // Inspection point attachments
                val inspectionSections = inspectionList.getInspectionSections();
                if (inspectionSections == null) {
                    continue;
                }
                for (val inspectionSection : inspectionSections) {
                    val inspectionPoints = inspectionSection.getInspectionPoints();
                    if (inspectionPoints == null) {
                        continue;
                    }

                    for (val inspectionPoint : inspectionPoints) {
                        val inspectionPointAttachments = inspectionPoint.getFileAttachments();
                        if (inspectionPointAttachments != null) {
                            // Inspection point images are included regardless of any image flag;
                            // only non-images depend on the options.
                            val filteredInspectionPointAttachments = filterAttachments(inspectionPointAttachments, true, options.loadNonImageAttachments());
                            attachmentsToLoad.addAll(filteredInspectionPointAttachments);
                        }
                    }
                }
            }
        }
    }

    /**
     * With both flags true, the given list is returned as is rather than copied. For [img, pdf],
     * (true, false) gives [img] and (false, true) gives [pdf]. With both flags false, the result
     * is an empty list.
     */
    private List<FileAttachment> filterAttachments(List<FileAttachment> attachments, boolean includeImages, boolean includeNonImages) {

        if (includeImages && includeNonImages) {
            return attachments;
        } else if (includeImages) {
            return attachments.stream().filter(FileAttachment::isImage).toList();
        } else if (includeNonImages) {
            return attachments.stream().filter(f -> !f.isImage()).toList();
        }

        return Collections.emptyList();
    }
}
