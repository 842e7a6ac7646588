package de.solretec.teamversion.edge.controller.rest.service.helper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.jayway.jsonpath.JsonPath;

import de.solretec.teamversion.edge.common.I18nHelper;
import de.solretec.teamversion.edge.common.Utils;
import de.solretec.teamversion.edge.data.model.couchbase.Inspection;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionContact;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionItem;
import de.solretec.teamversion.edge.data.model.couchbase.InventoryItem;
import de.solretec.teamversion.edge.data.model.couchbase.base.CouchbaseModel;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Static helpers for generic sorting and filtering of Couchbase models via their JSON form, and
 * for building dependency descriptions.
 */
public final class BusinessUtils {

    private static final Logger log = LoggerFactory.getLogger(BusinessUtils.class);
    /**
     * An Instant has no calendar fields, so the zone is required to format it. Dates come out like
     * 2024-03-05 in Berlin local time.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.of("Europe/Berlin"));

    /**
     * Compares the given field as strings, so numbers sort lexically: "10" sorts before "9".
     */
    public static int compareModel(String field, CouchbaseModel model1, CouchbaseModel model2) {
        String json1;
        String json2;
        try {
            json1 = Utils.getObjectMapper().writeValueAsString(model1);
            json2 = Utils.getObjectMapper().writeValueAsString(model2);
        } catch (Exception e) {
            log.debug("Error serializing to Json model1 (id: {}) or model2 (id: {}) - {}", model1.getId(), model2.getId(), e.getMessage());
            // On serialization failure the models compare as equal, so the sort still completes.
            return 0;
        }

        String jsonPath = String.format("$.%s", field);
        String model1Value = null;
        String model2Value = null;
        try {
            model1Value = Utils.getObjectMapper().convertValue(JsonPath.read(json1, jsonPath), String.class);
            model2Value = Utils.getObjectMapper().convertValue(JsonPath.read(json2, jsonPath), String.class);
        } catch (Exception e) {
            log.debug("Could not read model1 (id: {}) or model2 (id: {}) at JsonPath: '{}' - {}", model1.getId(), model2.getId(), jsonPath, e.getMessage());
        }

        // If a path cannot be read its value stays null. StringUtils.compare puts null before any
        // string, and two nulls are equal.
        return StringUtils.compare(model1Value, model2Value);
    }

    /**
     * True when any filter word is a substring of any filterable field's value, ignoring case.
     */
    public static boolean matchModel(CouchbaseModel model, Set<String> filterableFields, String filter) {
        String json;
        try {
            json = Utils.getObjectMapper().writeValueAsString(model);
        } catch (Exception e) {
            log.debug("Error serializing to Json model (id: {}) - {}", model.getId(), e.getMessage());
            return false;
        }

        // A null or empty filter becomes [""], and a double space yields an "" part. "" is
        // contained in every string, so such filters match any model with a readable field.
        List<String> filterParts = Arrays.asList(Optional.ofNullable(filter).orElse("").toLowerCase().split(" "));

        for (String field : Optional.ofNullable(filterableFields).orElse(Set.of())) {

            // Fields use ".*." as wildcard index; JsonPath needs [*] instead
            field = field.replace(".*.", "[*].");

            String jsonPath = String.format("$.%s", field);
            String value = null;
            List<String> values = null;

            try {
                // A null or non-string value throws here, including via toLowerCase, and the field
                // is then retried as a list of strings.
                value = Utils.getObjectMapper().convertValue(JsonPath.read(json, jsonPath), String.class).toLowerCase();

            } catch (Exception e) {
                try {
                    values = Utils.getObjectMapper().convertValue(JsonPath.read(json, jsonPath), new TypeReference<List<String>>() {
                    });
                    // Null list entries are dropped before lowercasing, and a null list becomes
                    // empty.
                    values = Optional.ofNullable(values).orElse(List.of()).stream().filter(Objects::nonNull).map(String::toLowerCase).toList();
                } catch (Exception ex) {
                    log.debug("Could not read JsonPath: '{}' - {}", jsonPath, e.getMessage());
                }
            }

            if (value != null && filterParts.stream().anyMatch(value::contains))
                return true;

            if (!CollectionUtils.isEmpty(values)) {
                for (String v : values)
                    if (filterParts.stream().anyMatch(v::contains))
                        return true;
            }
        }

        return false;
    }

    // This method generates a description of inventory item dependencies for a given list of inventory items.
    public static String generateInventoryItemsDependenciesDescription(List<InventoryItem> inventoryItems, int limit, I18nHelper i18n, Locale locale) {
        // Retrieve the translated label for "Inventory Items" from the i18n helper.
        String labelInventoryItems = i18n.translate("common.label_inventory_items", locale);

        // Empty or null input yields "".
        String result = "";

        // Check if the inventoryItems list is not empty.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(inventoryItems)) {
            String remainderSuffix = "";

            // Extract inventory numbers from the inventory items.
            List<String> inventoryNumbers = inventoryItems.stream().map(InventoryItem::getInventoryNumber).toList();

            // Check if a positive limit is specified.
            if (limit > 0) {
                // Limit the size of inventory numbers to the specified limit.
                inventoryNumbers = new ArrayList<>(inventoryNumbers).subList(0, Math.min(limit, inventoryNumbers.size()));

                // Calculate the remainder of inventory items after applying the limit.
                int remainder = inventoryItems.size() - inventoryNumbers.size();

                // Generate a suffix indicating the number of remaining inventory items, if any.
                remainderSuffix = (remainder > 0) ? i18n.translate("common.msg_and_x_more", new Object[]{remainder}, locale) : "";
            }

            // Construct the description by appending the inventory items' label and numbers.
            result += String.format("%s %s: %s %s \n\n", " ", labelInventoryItems, String.join(", ", inventoryNumbers), remainderSuffix);
        }

        // Return the generated description.
        return result;
    }

    // This method generates a description of inspection item dependencies for a given list of inspection items.
    public static String generateInspectionItemsDependenciesDescription(List<InspectionItem> inspectionItems, int limit, I18nHelper i18n, Locale locale) {
        // Retrieve translated labels for "Inspection" and "Inspection Items" from the i18n helper.
        String labelInspection = i18n.translate("common.label_inspection", locale);
        String labelInspectionItems = i18n.translate("common.label_inspection_items", locale);
        String inspectionsLeft = "";

        String result = "";

        // Check if the inspectionItems list is not empty.
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(inspectionItems)) {
            // Extract unique inspections from the inspectionItems list.
            List<Inspection> inspections = inspectionItems.stream().map(InspectionItem::getInspection).filter(Objects::nonNull).distinct().toList();

            int counter = 0;

            // Iterate over the first 5 inspections.
            for (Inspection inspection : inspections) {

                // At most 5 inspections are described, and each lists its own items under the same
                // limit rule as inventory items.
                if (counter >= 5) {
                    // Break out of the loop if we have processed 5 inspections
                    break;
                }

                if (inspection != null) {
                    // Extract relevant inspection details.
                    InspectionContact customer = inspection.getCustomerContact();
                    String customerName = (customer != null) ? customer.getCompany() : null;
                    String orderNumber = inspection.getCode();
                    Instant orderDateTime = inspection.getOrderDate();

                    // Format the order date using the provided formatter.
                    String orderDate = orderDateTime != null ? formatter.format(orderDateTime) : null;
                    String remainderSuffix = "";

                    // Construct a string representation of the inspection details by trimming, filtering nulls, and joining with ", ".
                    String inspectionDetails = Stream.of(customerName, orderNumber, orderDate)
                            .map(StringUtils::trimToNull)
                            .filter(Objects::nonNull)
                            .collect(Collectors.joining(", "));

                    // Get the inspection items associated with the current inspection.
                    List<InspectionItem> associatedInspectionItems = inspectionItems.stream()
                            .filter(inspectionItem -> inspectionItem.getInspectionId().equals(inspection.getId()))
                            .toList();

                    // Extract inventory numbers from the inspection items.
                    List<String> inventoryNumbers = associatedInspectionItems.stream()
                            .map(InspectionItem::getInventoryNumber)
                            .toList();

                    // Check if a positive limit is specified.
                    if (limit > 0) {
                        // Truncate the list of inventory numbers to the specified limit.
                        inventoryNumbers = new ArrayList<>(inventoryNumbers).subList(0, Math.min(limit, inventoryNumbers.size()));

                        // Calculate the remainder of inventory items after applying the limit.
                        int remainder = associatedInspectionItems.size() - inventoryNumbers.size();

                        // Generate a suffix indicating the number of remaining inventory items, if any.
                        remainderSuffix = (remainder > 0) ? i18n.translate("common.msg_and_x_more", new Object[]{remainder}, locale) : "";
                    }

                    // Append the formatted inspection details to the result string.
                    result += String.format("%s: %s\n", labelInspection, inspectionDetails);

                    // Append the formatted inventory items details to the result string.
                    result += String.format("%s %s: %s %s\n\n", " ", labelInspectionItems, String.join(", ", inventoryNumbers), remainderSuffix);

                    counter++;
                }
            }

            // With 7 inspections the remainder is 2 and the "more inspections" line is appended.
            // With 3 it is -2, and the result is left unchanged.
            int remainder = inspections.size() - 5;
            inspectionsLeft = i18n.translate("common.msg_and_x_more_inspections", new Object[]{remainder}, locale);
            result = (remainder > 0) ? result + String.format("%s\n\n", inspectionsLeft) : "" + result;
        }

        // Return the generated description.
        return result;
    }

    // This method combines the descriptions of inventory item dependencies and inspection item dependencies.
    public static String generateInventoryItemsAndInspectionItemsDependenciesDescription(List<InventoryItem> inventoryItems, List<InspectionItem> inspectionItems, int limit,
                                                                                         I18nHelper i18n, Locale locale) {
        // Invoke the helper methods to generate descriptions for inventory and inspection dependencies.
        // Join the two descriptions into a single string using an empty string as the delimiter.
        return String.join("", List.of(
                generateInventoryItemsDependenciesDescription(inventoryItems, limit, i18n, locale),
                generateInspectionItemsDependenciesDescription(inspectionItems, limit, i18n, locale))
        );
    }


    /**
     * Prevents instantiation, including through reflection.
     */
    private BusinessUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
