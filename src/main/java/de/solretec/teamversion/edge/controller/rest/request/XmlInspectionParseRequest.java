/*
 * Holds the JSON body of a request to parse an inspection from a zip file of XML. Jackson maps
 * each snake_case key to a field, and keys it does not know are ignored instead of failing
 * deserialization. Lombok generates the accessors.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * Generates getters, setters, equals, hashCode and toString for every field.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlInspectionParseRequest implements Serializable {

    /**
     * When the request is validated, null, empty or whitespace-only values are rejected. This is
     * the only constrained field.
     */
    @NotBlank
    @JsonProperty("zip_file_location")
    protected String zipFileLocation;

    @JsonProperty("inspection_to_parse")
    protected String inspectionToParse;

    @JsonProperty("xml_package_type")
    protected String xmlPackageType;

    @JsonProperty("count_inspections_left")
    protected Integer countInspectionsLeft;

    @JsonProperty("selected_customer_id")
    protected String selectedCustomerId;

    /**
     * This flag starts as false when the key is omitted, but an explicit JSON null leaves it null.
     */
    @JsonProperty("create_new_customer")
    protected Boolean createNewCustomer = false;

    @JsonProperty("selected_contractor_id")
    protected String selectedContractorId;

    @JsonProperty("create_new_contractor")
    protected Boolean createNewContractor = false;

    @JsonProperty("user_decided_overwrite_or_keep_both")
    protected Boolean userDecidedOverwriteOrKeepBoth = false;

    @JsonProperty("overwrite_inspection")
    protected Boolean overwriteInspection = false;

    @JsonProperty("user_selected_inspector")
    protected Boolean userSelectedInspector = false;

    @JsonProperty("always_set_inspector_automatically")
    protected Boolean alwaysSetInspectorAutomatically = false;

    @JsonProperty("selected_inspector_id")
    protected Long selectedInspectorId = null;

    @JsonProperty("asked_if_wanna_skip_inspection")
    protected Boolean askedIfWannaSkipInspection = false;

    /**
     * Unlike the other flags, this one has no default, so it stays null when omitted.
     */
    @JsonProperty("is_sample_document")
    protected Boolean isSampleDocument;

    @JsonProperty("inventory_mapping_decided")
    protected Boolean inventoryMappingDecided = false;

    /**
     * Each element is the nested MappingResult type of another request class.
     */
    @JsonProperty("inventory_mapping_results")
    protected List<XmlImportMappingInspectionInventoryItemsTemplatesResultRequest.MappingResult> inventoryMappingResults;
}
