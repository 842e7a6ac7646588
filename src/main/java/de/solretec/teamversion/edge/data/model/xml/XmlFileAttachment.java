/*
 * Holds one file attachment as a mutable Jackson-mapped bean, with Lombok generating accessors,
 * equality and toString.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Unknown JSON properties are skipped when reading, so extra input fields never cause a failure.
 */
@EqualsAndHashCode
@ToString
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class XmlFileAttachment {
    @JsonProperty("id")
    @JsonInclude
    protected String fileattachmentId;
    /**
     * With no field-level override, extension and mimetype follow NON_ABSENT and are left out of
     * the output when null.
     */
    protected String extension;
    protected String mimetype;
    @JsonInclude
    protected String title;
    @JsonInclude
    protected String description;
    @JsonProperty("boolean")
    @JsonInclude
    protected String tempBoolean;
    @JsonProperty("date")
    @JsonInclude
    protected String tempDate;
}
