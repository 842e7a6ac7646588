/*
 * Holds a list of document ids as serializable job parameters, deserialized from JSON with unknown
 * properties ignored and Lombok-generated accessors.
 */
package de.solretec.teamversion.edge.service.job.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(
  ignoreUnknown = true
)
public class SyncMetadataRecalculationParams
implements
Serializable
{
  protected static final long         serialVersionUID    = 1L        ;
  protected              List<String> documentIds                     ;
}
