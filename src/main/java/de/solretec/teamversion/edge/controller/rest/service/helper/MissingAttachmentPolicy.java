package de.solretec.teamversion.edge.controller.rest.service.helper;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Decides how to handle an attachment reference that doesn't resolve to a
 * local storage entry:
 * <ul>
 *   <li>{@link #REPLACE_WITH_PLACEHOLDER} — replace it with a placeholder.</li>
 *   <li>{@link #DELETE} — remove the reference.</li>
 *   <li>{@link #BYPASS} — leave the data as-is.</li>
 * </ul>
 */
public enum MissingAttachmentPolicy {
  BYPASS,

  @JsonProperty("replace")
  REPLACE_WITH_PLACEHOLDER,

  @JsonProperty("delete")
  DELETE,
}
