/*
 * Carries boolean options for refreshing an inspection task, read from snake_case JSON keys. With
 * NON_DEFAULT inclusion, flags left false are dropped when the object is serialized.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class RefreshInspectionTaskRequest implements Serializable {

  @JsonProperty("keep_inspection_contractor")
  private boolean keepInspectionContractor;

  @JsonProperty("keep_inspection_items")
  private boolean keepInspectionItems;

  @JsonProperty("background_task")
  private boolean backgroundTask;

  public RefreshInspectionTaskRequest() {
  }

}
