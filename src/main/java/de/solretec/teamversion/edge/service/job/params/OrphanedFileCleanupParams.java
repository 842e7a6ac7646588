/*
 * Carries a list of storage data ids as job parameters, read from JSON, where unknown properties
 * are ignored instead of failing.
 */
package de.solretec.teamversion.edge.service.job.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(
  ignoreUnknown = true
)
public class OrphanedFileCleanupParams
{
  protected static final long    serialVersionUID    = 1L                ;
  protected              List<Long>    storageDataIds                    ;
}
