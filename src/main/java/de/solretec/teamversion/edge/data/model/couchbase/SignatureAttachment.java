/*
 * Adds no fields of its own: it carries FileAttachment's fields and JSON mappings for a signature
 * image. Its Lombok equals, hashCode and toString include the superclass's state.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.ToString;

/**
 * A signature image (inspector or customer) stored like a file attachment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_ABSENT)
@ToString(callSuper = true)
@lombok.EqualsAndHashCode(callSuper = true)
public class SignatureAttachment extends FileAttachment implements Attachment, Serializable {

    protected static final long serialVersionUID = 1L;

    public SignatureAttachment() {
    }
}
