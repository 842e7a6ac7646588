/*
 * Carries yes/no flags and id lists about an inspection and its customer, contractor, items,
 * products, logos and attachments. Lombok generates accessors, equals and toString, and unknown
 * JSON properties are skipped when reading.
 */
package de.solretec.teamversion.edge.controller.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class InspectionRefreshableResponse implements Serializable {

    protected static final long serialVersionUID = 1L;

    protected boolean inspectionFound;
    protected boolean inspectionIsLocked;
    protected boolean inspectionCustomerExists;
    protected boolean teamCustomerExists;
    protected boolean teamCustomerLogoMissing;
    protected boolean inspectionContractorExists;
    protected boolean teamContractorExists;
    protected boolean teamContractorLogoMissing;
    protected boolean inspectionItemsExist;
    protected boolean inventoryItemsExist;
    /**
     * Each list holds string ids and stays null until set, since no field here has an initializer.
     */
    protected List<String> idsInventoryItemMissingLogo;
    protected List<String> idsInventoryItemMissingAttachment;
    protected List<String> idsProductMissingLogo;
    protected List<String> idsProductMissingAttachment;

}
