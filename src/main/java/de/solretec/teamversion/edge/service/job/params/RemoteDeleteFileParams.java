/*
 * Holds a storage data id and the main, thumbnail and compressed paths of a file as serializable
 * job parameters, read from JSON with unknown properties ignored.
 */
package de.solretec.teamversion.edge.service.job.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteDeleteFileParams implements Serializable
{
  protected static final long         serialVersionUID    = 1L;
  protected              Long         storageDataId                   ;
  /**
   * Only path is validated: a null, empty or whitespace-only value fails.
   */
  @NotBlank
  protected              String       path                            ;
  protected              String       thumbnailPath                   ;
  protected              String       compressedPath                  ;
}
