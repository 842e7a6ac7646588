/*
 * Form payload naming an inspection, an inventory item and template ids, whose snake_case fields
 * yield matching property names such as inspection_id.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class InspectionItemFormStoreRequest
  implements Serializable
{
  protected static final long serialVersionUID = 1L;

  protected String inspection_id;

  protected String inventory_item_id;

  protected List<String> inspection_list_templates_ids;
}
