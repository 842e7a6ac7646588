/*
 * Serializable holder for the inputs of an attachment preload job: the user, the attachment, its
 * download URI, its parent and the requested size. Jackson skips unknown properties on reading, so
 * a stored payload with extra keys still loads. Lombok @Data supplies the accessors used to copy
 * values in and out.
 */
package de.solretec.teamversion.edge.service.job.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.solretec.teamversion.edge.controller.rest.request.type.SizeVariant;
import de.solretec.teamversion.edge.data.model.couchbase.Attachment;

import java.io.Serializable;

import lombok.Data;

/**
 * The stored form of a PreloadCandidate (same property names, copied both ways).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentPreloadParams implements Serializable
{
  /**
   * Java serialization accepts a stored form only while this value matches, so a stored object
   * stays readable as long as it remains 1L.
   */
  protected static final long                  serialVersionUID    = 1L;
  protected              Long                  userId                          ;
  /**
   * The concrete attachment class is stored with it, so it is restored as the same class.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
  protected              Attachment            attachment                      ;
  protected              String                downloadUri                     ;
  protected              String                parentId                        ;
  protected              String                parentDocumentType              ;
  /**
   * The requested size variant, so the job preloads the variant its tag names.
   */
  protected              SizeVariant           size                            ;
}
