/*
 * Request body describing changes to an inspection's item set: items to add with optional template
 * ids, an add-all flag with customer and hierarchy-mode filters, ids to remove, and a
 * missing-attachment policy. Annotations map snake_case JSON keys and skip unknown ones, and @Data
 * generates the accessors except setId, which normalizes the id.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.controller.rest.service.helper.MissingAttachmentPolicy;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import lombok.Data;

import org.apache.logging.log4j.util.Strings;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionInspectionItemsStoreRequest
  implements Serializable
{
  protected static final long serialVersionUID = 1L;

  protected String id;

  @JsonProperty("add_inspection_items")
  protected List<InspectionInspectionItemsStoreRequest.@Valid InspectionItemAddRequest> addInspectionItems;

  @JsonProperty("add_all_inspection_items")
  protected Boolean addAllInspectionItems = Boolean.FALSE;

  @JsonProperty("add_all_inspection_items_customer_ids")
  protected List<String> addAllInspectionItemsCustomerIds;

  @JsonProperty("add_all_inspection_items_hierarchy_mode")
  protected String addAllInspectionItemsHierarchyMode;

  @JsonProperty("remove_inspection_items_ids")
  protected List<String> removeInspectionItemsIds;

  @JsonProperty("missing_attachment_policy")
  protected MissingAttachmentPolicy missingAttachmentPolicy;

  public void setId(String id)
  {
    // For example, "  abc " becomes "abc", while "   " or "" becomes null.
    this.id = Strings.trimToNull(id);
  }

  @Data
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class InspectionItemAddRequest
    implements Serializable
  {
    protected static final long serialVersionUID = 1L;

    @NotBlank
    protected String id;

    @JsonProperty("inspection_list_templates_ids")
    protected List<String> inspectionListTemplatesIds;
  }
}
