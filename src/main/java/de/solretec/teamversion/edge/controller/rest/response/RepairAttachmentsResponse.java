/*
 * Holds three counts from an attachment repair as the JSON fields total, missing and removed, and
 * the all-args constructor takes them in that order.
 */
package de.solretec.teamversion.edge.controller.rest.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RepairAttachmentsResponse {

    @JsonProperty("total")
    private int total;

    @JsonProperty("missing")
    private int missing;

    @JsonProperty("removed")
    private int removed;

}
