/*
 * Maps the items of an imported XML inspection onto the team's inventory items and product
 * templates. buildPreview matches each XML item to stored inventory items and flags those with
 * several candidates or no product. Only when such items exist does it load the customer's
 * inventory and the team's products, and ask findBestMatchingProduct for a scored product
 * suggestion per template-less item. The two count methods read those flags, and buildPreview uses
 * them to decide whether to load the data. applyInventoryTemplate later links an inspection item
 * and its inventory item to a chosen product. It merges label values and inspection list template
 * ids in both directions, then saves the changed product, the inventory item and the inspection
 * item in that order.
 */
package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.controller.rest.service.helper.InspectionItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.InventoryItemServiceHelper;
import de.solretec.teamversion.edge.controller.rest.service.helper.ProductServiceHelper;
import de.solretec.teamversion.edge.data.mapper.couchbase.InspectionItemProductMapper;
import de.solretec.teamversion.edge.data.mapper.couchbase.LabelValueMapper;
import de.solretec.teamversion.edge.data.model.Identity;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionListTemplate;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.Product;
import de.solretec.teamversion.edge.data.model.xml.XmlInspection;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItem;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionItemHelper;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionList;
import de.solretec.teamversion.edge.data.model.xml.XmlInspectionListHelper;
import de.solretec.teamversion.edge.data.repository.couchbase.InspectionItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.InventoryItemRepository;
import de.solretec.teamversion.edge.data.repository.couchbase.ProductRepository;
import de.solretec.teamversion.edge.service.response.XmlImportMappingInventoryItemsTemplatesResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.validator.internal.util.StringHelper;
import org.springframework.stereotype.Component;

import static de.solretec.teamversion.edge.common.Utils.getUniqueId;
import static java.util.Optional.ofNullable;
import static org.hibernate.validator.internal.util.StringHelper.isNullOrEmptyString;

/**
 * Lombok builds a constructor taking every final field below, and Spring injects them through it.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class XmlImportInventoryMappingHelper {

    protected final XmlInspectionItemHelper xmlInspectionItemHelper;
    protected final XmlInspectionListHelper xmlInspectionListHelper;

    protected final InventoryItemRepository inventoryItemRepo;
    protected final InventoryItemServiceHelper inventoryItemServiceHelper;

    protected final InspectionItemRepository inspectionItemRepo;
    protected final InspectionItemServiceHelper inspectionItemServiceHelper;

    protected final ProductRepository productRepo;
    protected final ProductServiceHelper productServiceHelper;

    /**
     * Each preview Item keeps the position of its XML item, and later steps use that itemIndex to
     * look back into xmlInspectionItems and singleMatchingInventoryItems, so the list must not be
     * reordered between the two loops. When suggestions are needed, identity must carry a team,
     * because its id scopes the inventory and product queries.
     */
    public XmlImportMappingInventoryItemsTemplatesResponse.Preview buildPreview(XmlInspection xmlInspection, boolean isRacksInspection, String customerId, Identity identity) {
        List<XmlImportMappingInventoryItemsTemplatesResponse.Item> items = new ArrayList<>();
        // A missing item list is treated as empty, which yields a preview with no items that
        // returns early because both counts are zero.
        List<XmlInspectionItem> xmlInspectionItems = ofNullable(xmlInspection.getXmlInspectionItems()).orElse(List.of());
        // Holds only the items with exactly one matching inventory item, keyed by index, so the
        // suggestion loop can take label values from the stored item instead of the XML.
        Map<Integer, InventoryItem> singleMatchingInventoryItems = new HashMap<>();
        for (int index = 0; index < xmlInspectionItems.size(); index++) {
            XmlInspectionItem xmlInspectionItem = xmlInspectionItems.get(index);
            // Preparation runs on the XML item before the lookup, so any change it makes is seen
            // by the lookup and by the fields copied below.
            xmlInspectionItemHelper.prepareForInventoryItemMatching(xmlInspectionItem, isRacksInspection, identity);
            List<InventoryItem> matchingInventoryItems = xmlInspectionItemHelper.findMatchingInventoryItems(xmlInspectionItem.getInventoryNumber(), xmlInspectionItem.getSerialNumber(), customerId, identity);
            XmlImportMappingInventoryItemsTemplatesResponse.Item item = new XmlImportMappingInventoryItemsTemplatesResponse.Item();
            item.setItemIndex(index);
            item.setInventoryNumber(xmlInspectionItem.getInventoryNumber());
            item.setSerialNumber(xmlInspectionItem.getSerialNumber());
            item.setLocation(xmlInspectionItem.getLocation());
            item.setStatus(xmlInspectionItem.getStatus());
            // Candidate ids are listed only for ambiguous items; with zero or one match the list
            // is empty, so countItemsWithAmbiguousInventoryItems counts only real ambiguities.
            item.setMatchingInventoryItemIds(matchingInventoryItems.size() > 1 ? matchingInventoryItems.stream().map(InventoryItem::getId).toList() : List.of());
            InventoryItem matchingInventoryItem = matchingInventoryItems.size() == 1 ? matchingInventoryItems.get(0) : null;
            item.setInventoryItemId(matchingInventoryItem == null ? null : matchingInventoryItem.getId());
            // Examples: no match gives true; one match without productId gives true; one match
            // with a product gives false; three matches give false, because an ambiguous item gets
            // no template suggestion until it is resolved.
            item.setWithoutInventoryTemplate(matchingInventoryItems.size() <= 1 && (matchingInventoryItem == null || matchingInventoryItem.getProductId() == null));
            if (matchingInventoryItem != null) {
                singleMatchingInventoryItems.put(index, matchingInventoryItem);
            }
            items.add(item);
        }
        XmlImportMappingInventoryItemsTemplatesResponse.Preview preview = new XmlImportMappingInventoryItemsTemplatesResponse.Preview();
        preview.setItems(items);
        preview.setInventoryItems(new ArrayList<>());
        preview.setProducts(new ArrayList<>());
        preview.setAutomaticAssignments(new ArrayList<>());

        // Only prepare and pre-suggest automatic assignments if further assignments are required
        if (countItemsWithAmbiguousInventoryItems(preview) == 0 && countItemsWithoutInventoryTemplates(preview) == 0) {
            return preview;
        }

        // Load relevant data from database
        List<InventoryItem> customerInventoryItems = StringHelper.isNullOrEmptyString(customerId) ? new ArrayList<>() : inventoryItemRepo.getScopedRepo(identity).getAll(identity.getTeam().getId(), customerId, null, null);
        inventoryItemServiceHelper.resolveRelationships(customerInventoryItems, identity, true);
        for (InventoryItem inventoryItem : customerInventoryItems) {
            // This issues one count query per customer inventory item.
            inventoryItem.setCountInspectionItems(inspectionItemRepo.getCountByInventoryItemId(inventoryItem.getId()));
        }

        // Every team product is resolved because findBestMatchingProduct reads each product's
        // inspection list templates and label values.
        List<Product> allProducts = productRepo.getScopedRepo(identity).getAll(identity.getTeam().getId());
        allProducts.forEach(product -> productServiceHelper.resolveRelationships(product, identity, true));

        // Determine best matching product for every item without inventory template and store suggestions inside the automaticAssignments field
        List<XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments> automaticAssignments = new ArrayList<>();
        for (XmlImportMappingInventoryItemsTemplatesResponse.Item item : items) {
            if (!item.isWithoutInventoryTemplate()) {
                continue;
            }
            XmlInspectionItem xmlInspectionItem = xmlInspectionItems.get(item.getItemIndex());
            InventoryItem matchingInventoryItem = singleMatchingInventoryItems.get(item.getItemIndex());

            List<LabelValue> labelValues = new ArrayList<>();
            // A single matched item without a product supplies its stored label values. With no
            // match, the XML item's own label values and those of each of its inspection lists are
            // pooled instead.
            if (matchingInventoryItem != null) {
                labelValues.addAll(ofNullable(matchingInventoryItem.getLabelValues()).orElse(List.of()));
            } else {
                labelValues.addAll(ofNullable(xmlInspectionItem.getLabelValues()).orElse(List.of()));
                ofNullable(xmlInspectionItem.getInspectionLists()).orElse(List.of()).forEach(inspectionList -> labelValues.addAll(ofNullable(inspectionList.getLabelValues()).orElse(List.of())));
            }
            List<String> inspectionListTemplateIds = new ArrayList<>();
            for (XmlInspectionList xmlInspectionList : ofNullable(xmlInspectionItem.getInspectionLists()).orElse(List.of())) {
                // A list whose template lookup throws is logged and skipped, so one bad list does
                // not abort the preview; a null template is also skipped.
                try {
                    InspectionListTemplate template = xmlInspectionListHelper.getInspectionListTemplate(xmlInspectionList, identity);
                    if (template != null) {
                        inspectionListTemplateIds.add(template.getId());
                    }
                } catch (Exception e) {
                    log.warn("finding inspection list template for inventory template suggestion failed", e);
                }
            }
            XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments automaticAssignment = findBestMatchingProduct(labelValues, inspectionListTemplateIds, allProducts);
            // A null result means no product scored above zero, so this item gets no suggestion.
            if (automaticAssignment != null) {
                automaticAssignment.setItemIndex(item.getItemIndex());
                automaticAssignments.add(automaticAssignment);
            }
        }
        // These lists are filled only on this path; on the early return they stay the empty lists
        // set above.
        preview.setInventoryItems(customerInventoryItems);
        preview.setProducts(allProducts);
        preview.setAutomaticAssignments(automaticAssignments);
        return preview;
    }

    /**
     * Relies on getMatchingInventoryItemIds being non-null, which buildPreview ensures by setting
     * an empty list when there is no ambiguity.
     */
    public int countItemsWithAmbiguousInventoryItems(XmlImportMappingInventoryItemsTemplatesResponse.Preview preview) {
        return (int) preview.getItems().stream().filter(item -> item.getMatchingInventoryItemIds().size() > 1).count();
    }

    public int countItemsWithoutInventoryTemplates(XmlImportMappingInventoryItemsTemplatesResponse.Preview preview) {
        return (int) preview.getItems().stream().filter(XmlImportMappingInventoryItemsTemplatesResponse.Item::isWithoutInventoryTemplate).count();
    }

    /**
     * Scores every product against the item's label values and template ids, picks the highest
     * getTotalScore, and returns null for an empty product list or a zero best score. Example:
     * label value "ACME Drill X200", product name "Drill", manufacturer "ACME", model "X200",
     * empty category gives 9. One shared template adds 3, and two matching product labels add 4.
     */
    protected XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments findBestMatchingProduct(List<LabelValue> labelValues, List<String> inspectionListTemplateIds, List<Product> products) {
        List<XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments> scores = new ArrayList<>();
        // Label values may hold null values; the match below skips them.
        List<String> allLabelValueValues = labelValues.stream().map(LabelValue::getValue).toList();

        products.forEach(product -> {
            XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments currentCheck = new XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments();
            currentCheck.setProductId(product.getId());

            // Calculate score based on name, manufacturer, model and category
            int specificScore = 0;
            // A field matches when it appears case-insensitively inside any label value, so model
            // "X200" matches "Model X200-B". Each of the four fields counts once at most, capping
            // this part at 12, and null or empty fields are skipped.
            for (String productValue : Arrays.asList(product.getName(), product.getManufacturer(), product.getModel(), product.getCategory())) {
                if (!StringHelper.isNullOrEmptyString(productValue) && allLabelValueValues.stream().anyMatch(
                        labelValueValue -> !StringHelper.isNullOrEmptyString(labelValueValue) && labelValueValue.toLowerCase().contains(productValue.toLowerCase())
                )) {
                    specificScore += 3;
                }
            }
            currentCheck.setMatchingProductSpecificValuesScore(specificScore);

            // Calculate score for each matching inspection list template
            ofNullable(product.getInspectionListTemplates()).orElse(List.of()).forEach(productTemplate -> {
                // Each product template whose id is among the item's template ids adds 3.
                if (productTemplate.getId() != null && inspectionListTemplateIds.contains(productTemplate.getId())) {
                    currentCheck.setInspectionListTemplateScore(currentCheck.getInspectionListTemplateScore() + 3);
                }
            });

            // Add points for every product label value whose label (and value, if both are set) matches one of the label values
            ofNullable(product.getLabelValues()).orElse(List.of()).forEach(productLabelValue -> {
                // Labels compare case-insensitively. The values must also match unless either side
                // is empty, in which case the label alone is enough. Each product label value adds
                // 2 at most once, however many item label values match it.
                if (!StringHelper.isNullOrEmptyString(productLabelValue.getLabel()) && labelValues.stream().anyMatch(
                        labelValue -> !StringHelper.isNullOrEmptyString(labelValue.getLabel()) && Objects.equals(productLabelValue.getLabel().toLowerCase(), labelValue.getLabel().toLowerCase()) && (StringHelper.isNullOrEmptyString(productLabelValue.getValue()) || StringHelper.isNullOrEmptyString(labelValue.getValue()) || Objects.equals(productLabelValue.getValue().toLowerCase(), labelValue.getValue().toLowerCase())
                        ))) {
                    currentCheck.setMatchingLabelValuesScore(currentCheck.getMatchingLabelValuesScore() + 2);
                }
            });

            scores.add(currentCheck);
        });

        XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments best = scores.stream().max(Comparator.comparingInt(XmlImportMappingInventoryItemsTemplatesResponse.AutomaticAssignments::getTotalScore)).orElse(null);
        if (best == null || best.getTotalScore() == 0) {
            return null;
        }

        // Dividing after selection turns the chosen product's points back into counts, so 9
        // specific points become 3 fields and 4 label points become 2 labels. The template score
        // stays in points.
        best.setMatchingLabelValuesScore(best.getMatchingLabelValuesScore() / 2);
        best.setMatchingProductSpecificValuesScore(best.getMatchingProductSpecificValuesScore() / 3);
        return best;
    }

    /**
     * With a null or unknown productId only the inspection item's label values and list templates
     * are merged into the inventory item before both are saved. inventoryItem must have a mutable
     * template id list when it already has one, because ids are appended to it in place.
     */
    public void applyInventoryTemplate(InspectionItem inspectionItem, InventoryItem inventoryItem, String productId, Identity identity) {
        inspectionItemServiceHelper.resolveRelationships(inspectionItem, identity, false);

        if (productId != null) {
            // The lookup is scoped to the caller's team; a null result silently skips the product
            // linkage.
            Product product = productRepo.getSingle(productId, identity.getTeam().getId());

            if (product != null) {
                // Remove product label values from inventory item when it already refers to a product
                if (inventoryItem.getProductId() != null) {
                    // Dropping the old link and its product-editable labels keeps the previous
                    // product's label values from being merged into the new product below.
                    inventoryItem.setProductId(null);
                    inventoryItem.setProduct(null);

                    ofNullable(inventoryItem.getLabelValues()).ifPresent(labelValues -> {
                        inventoryItem.setLabelValues(labelValues.stream().filter(labelValue -> labelValue.getLabelEditableBy() != LabelValue.EditableBy.PRODUCTS).collect(Collectors.toList()));
                    });
                }

                // Inventory item refers to product to establish relationship
                Product savedProduct = null;

                // Copy "fixed" label values from inventory item to product where the product has no or a different value. Also copy "editable" label values from product to inventory item.
                if (product.getLabelValues() != null && !product.getLabelValues().isEmpty()) {

                    // "Fixed" label values
                    if (inventoryItem.getLabelValues() != null && !inventoryItem.getLabelValues().isEmpty()) { // Only if there are values on inventory item
                        // Each inventory label value is cloned by serialization and given a fresh
                        // id. This list therefore holds no objects shared with the item's current
                        // list, and it is what finally stays on the inventory item.
                        List<LabelValue> inventoryItemLabelValues = new ArrayList<>(inventoryItem.getLabelValues().stream().map(SerializationUtils::clone).peek(lv -> lv.set_id(getUniqueId())).toList()); // Those remain on inventory item
                        Optional.of(product).map(Product::getLabelValues).ifPresent(productLabelValues -> {

                            // Iterate over all the "fixed" label values AND assign values to the product which have none or a different one
                            productLabelValues.stream().filter(productLabelValue -> productLabelValue.getValueEditableBy() == LabelValue.EditableBy.PRODUCTS).forEach(productLabelValue -> {
                                List<LabelValue> lvToRemoveFromInventoryItem = new ArrayList<>();
                                inventoryItemLabelValues.stream().filter(inventoryItemLabelValue -> Objects.equals(inventoryItemLabelValue.getLabel(), productLabelValue.getLabel())).findFirst().ifPresent(inventoryItemLabelValue -> {
                                    if (isNullOrEmptyString(productLabelValue.getValue()) || inventoryItemLabelValue.getValue() != null && !inventoryItemLabelValue.getValue().equals(productLabelValue.getValue())) {
                                        productLabelValue.setValue(inventoryItemLabelValue.getValue());
                                        lvToRemoveFromInventoryItem.add(inventoryItemLabelValue);
                                    }
                                });
                                inventoryItemLabelValues.removeAll(lvToRemoveFromInventoryItem);
                            });
                            product.setLabelValues(productLabelValues);
                        });
                        inventoryItem.setLabelValues(inventoryItemLabelValues);
                    }

                    // "Editable" label values
                    Optional.of(product).map(Product::getLabelValues).ifPresent(productLabelValues -> {

                        // We want the inventory item to have a clone of these "editable" product-label values becoming a template
                        List<LabelValue> editableProductLabelValues = new ArrayList<>(productLabelValues.stream().map(productLabelValue -> LabelValueMapper.copyFrom(productLabelValue, LabelValue.EditableBy.INVENTORY_ITEMS)).toList());

                        List<LabelValue> inventoryItemLabelValues1 = inventoryItem.getLabelValues();
                        List<LabelValue> finalLabelValues = new ArrayList<>(editableProductLabelValues);

                        if (inventoryItemLabelValues1 != null && !inventoryItemLabelValues1.isEmpty()) {
                            // Overwrite the editableProductLabelValues which are copies from the productLabelValues, with final values from the inventory item
                            inventoryItemLabelValues1.forEach(inventoryItemLabelValue -> {
                                // Labels unknown to the product are appended, while known ones
                                // overwrite the copied value, so the inventory value wins.
                                // Example: product "Color"="red" and inventory "Color"="blue" give
                                // "Color"="blue".
                                if (editableProductLabelValues.stream().noneMatch(finalLabelValue -> Objects.equals(finalLabelValue.getLabel(), inventoryItemLabelValue.getLabel()))) {
                                    finalLabelValues.add(inventoryItemLabelValue);
                                } else {
                                    finalLabelValues.stream().filter(finalLabelValue -> Objects.equals(finalLabelValue.getLabel(), inventoryItemLabelValue.getLabel())).findFirst().ifPresent(finalLabelValue -> finalLabelValue.setValue(inventoryItemLabelValue.getValue()));
                                }
                            });
                        }
                        inventoryItem.setLabelValues(finalLabelValues);
                    });
                    // The product is saved only when it has label values; otherwise the loaded
                    // instance is linked unchanged.
                    savedProduct = productRepo.save(product);
                } else {
                    savedProduct = product;
                }

                // Merge the product's inspection list templates into the inventory item
                if (product.getInspectionListTemplatesIds() != null && !product.getInspectionListTemplatesIds().isEmpty()) {
                    // Product template ids come first, followed by inventory ids not already
                    // present, in their original order. When the product has no ids, the inventory
                    // item's ids are left untouched.
                    List<String> finalInspectionListTemplateIds = new ArrayList<>(product.getInspectionListTemplatesIds());
                    List<String> inventoryItemInspectionListTemplateIds = inventoryItem.getInspectionListTemplatesIds();
                    if (inventoryItemInspectionListTemplateIds != null && !inventoryItemInspectionListTemplateIds.isEmpty()) {
                        inventoryItemInspectionListTemplateIds.forEach(inventoryItemInspectionListTemplateId -> {
                            if (finalInspectionListTemplateIds.stream().noneMatch(finalInspectionListTemplateId -> Objects.equals(finalInspectionListTemplateId, inventoryItemInspectionListTemplateId))) {
                                finalInspectionListTemplateIds.add(inventoryItemInspectionListTemplateId);
                            }
                        });
                    }
                    inventoryItem.setInspectionListTemplatesIds(finalInspectionListTemplateIds);
                }

                // Update inventory item with product
                inventoryItem.setProductId(savedProduct.getId());
                inventoryItem.setProduct(savedProduct);
                // The product's interval only fills a missing one and never replaces an interval
                // already on the inventory item.
                if (product.getInspectionInterval() != null && inventoryItem.getInspectionInterval() == null) {
                    inventoryItem.setInspectionInterval(product.getInspectionInterval());
                }
            }
        }

        // Inspection item label values are added only for labels the inventory item lacks,
        // compared case-sensitively, as copies editable by inventory items; existing values are
        // never overwritten.
        if (inspectionItem.getLabelValues() != null && !inspectionItem.getLabelValues().isEmpty()) {
            List<LabelValue> inventoryItemLabelValues = new ArrayList<>(ofNullable(inventoryItem.getLabelValues()).orElse(List.of()));
            List<LabelValue> inspectionItemLabelValues = inspectionItem.getLabelValues();
            inspectionItemLabelValues.forEach(inspectionItemLabelValue -> {
                if (inventoryItemLabelValues.stream().noneMatch(inventoryItemLabelValue -> Objects.equals(inventoryItemLabelValue.getLabel(), inspectionItemLabelValue.getLabel()))) {
                    inventoryItemLabelValues.add(LabelValueMapper.copyFrom(inspectionItemLabelValue, LabelValue.EditableBy.INVENTORY_ITEMS));
                }
            });
            inventoryItem.setLabelValues(inventoryItemLabelValues);
        }

        // If inventory item inspection list templates already exists but not the one from inspection item
        if (inventoryItem.getInspectionListTemplatesIds() != null && !inventoryItem.getInspectionListTemplatesIds().isEmpty()) {
            // then add to inventory item
            if (inspectionItem.getInspectionLists() != null && !inspectionItem.getInspectionLists().isEmpty()) {
                // Template ids are added only when the inventory item already has a non-empty id
                // list; an item with none gains nothing here.
                inspectionItem.getInspectionLists().forEach(inspectionList -> {
                    if (inspectionList.getIdTemplate() != null && inventoryItem.getInspectionListTemplatesIds().stream().noneMatch(inventoryItemInspectionListTemplateId -> Objects.equals(inventoryItemInspectionListTemplateId, inspectionList.getIdTemplate()))) {
                        inventoryItem.getInspectionListTemplatesIds().add(inspectionList.getIdTemplate());
                    }
                });
            }
        }

        // The inventory item is saved before the inspection item is touched, because the
        // inspection item needs the saved id. It is then resolved again before its product is
        // mapped onto the inspection item.
        InventoryItem savedInventoryItem = inventoryItemRepo.save(inventoryItem);
        inventoryItemServiceHelper.resolveRelationships(savedInventoryItem, identity, false);

        inspectionItem.setInventoryItemId(savedInventoryItem.getId());
        inspectionItem.setProduct(InspectionItemProductMapper.makeFrom(savedInventoryItem.getProduct()));
        // The interval is read from the in-memory inventory item, which holds any interval filled
        // in from the product above.
        inspectionItem.setInspectionInterval(inventoryItem.getInspectionInterval());
        inspectionItemRepo.save(inspectionItem);
    }
}
