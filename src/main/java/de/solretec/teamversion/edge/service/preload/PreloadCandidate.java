/*
 * Mutable Lombok data holder for one attachment to preload for a user: the attachment, its
 * download URI, its parent id and document type, and a size variant that the builder sets to FULL
 * unless one is given.
 */
package de.solretec.teamversion.edge.service.preload;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreloadCandidate {

  protected Long userId;
  protected Attachment attachment;
  protected String downloadUri;
  protected String parentId;
  protected String parentDocumentType;
  @Builder.Default
  protected SizeVariant size = SizeVariant.FULL;

}
