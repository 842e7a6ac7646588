/*
 * Data carriers for a remote XML zip import, read from and written to JSON under the snake_case
 * names set by @JsonProperty. Lombok @Data generates getters, setters, equals, hashCode and
 * toString for the outer class and both nested classes. The outer class declares no fields of its
 * own. ZipImportFileNames names a zip and the inspection files inside it.
 * XmlInspectionImportResult carries the outcome for one inspection, with flags and counters that
 * start at false, zero or null until they are set.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.Inspection;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class XmlZipImportRemoteResponse implements Serializable {

    /**
     * The list has no initializer, so it stays null unless a caller or JSON input supplies it.
     */
    @Data
    public static class ZipImportFileNames implements Serializable {

        @JsonProperty("xml_zip_location")
        protected String xmlZipLocation;

        @JsonProperty("xml_inspection_files")
        protected List<String> xmlInspectionFiles;

        @JsonProperty("xml_package_type")
        protected String xmlPackageType;

    }

    @Data
    public static class XmlInspectionImportResult implements Serializable {

        @JsonProperty("zip_file_location")
        protected String zipFileLocation;

        @JsonProperty("inspection_to_parse")
        protected String inspectionToParse;

        @JsonProperty("inspection")
        protected Inspection inspection;

        /**
         * Boolean flags start at false, and Jackson keeps that value when incoming JSON omits the
         * property.
         */
        @JsonProperty("inspection_successfully_created")
        protected boolean inspectionSuccessfullyCreated = false;

        @JsonProperty("inspection_cqsid_already_exists")
        protected boolean inspectionCqsidAlreadyExists = false;

        @JsonProperty("needs_to_select_or_create_customer")
        protected boolean needsToSelectOrCreateCustomer = false;

        @JsonProperty("needs_to_select_or_create_contractor")
        protected boolean needsToSelectOrCreateContractor = false;

        @JsonProperty("needs_to_select_inspector")
        protected boolean needsToSelectInspector = false;

        @JsonProperty("inspector_reached_quota")
        protected boolean inspectorReachedQuota = false;

        @JsonProperty("assigned_inspector")
        protected String assignedInspector = null;

        @JsonProperty("not_found_inspector_name")
        protected String notFoundInspectorName;

        /**
         * Counters are boxed Integer values starting at 0, so they become null only if set to null
         * or if the JSON sends null.
         */
        @JsonProperty("counter_no_assessment_list_found")
        protected Integer counterNoAssessmentListFound = 0;

        @JsonProperty("counter_no_assessment_found")
        protected Integer counterNoAssessmentFound = 0;

        @JsonProperty("counter_inspection_items_without_inventory_templates")
        protected Integer counterInspectionItemsWithoutInventoryTemplates = 0;

        @JsonProperty("counter_inspection_items_with_ambiguous_inventory_items")
        protected Integer counterInspectionItemsWithAmbiguousInventoryItems = 0;

        @JsonProperty("needs_inventory_mapping")
        protected boolean needsInventoryMapping = false;

        /**
         * This field uses the nested Preview type of another response class and stays null until
         * it is assigned.
         */
        @JsonProperty("inventory_mapping")
        protected XmlImportMappingInventoryItemsTemplatesResponse.Preview inventoryMapping;

        @JsonProperty("resolved_customer_id")
        protected String resolvedCustomerId;

        @JsonProperty("resolved_contractor_id")
        protected String resolvedContractorId;

        @JsonProperty("ask_user_if_wanna_skip_inspection")
        protected boolean askUserIfWannaSkipInspection = false;

    }

}
