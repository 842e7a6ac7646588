/*
 * Carries a signature file attachment for Jackson binding, with Lombok-generated accessors,
 * equals, hashCode and toString, and ignores unknown properties on read.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class XmlSignatureAttachment {

    @JsonProperty("id")
    @JsonInclude
    protected String fileattachmentSignId;

    protected String extension;

    protected String title;

    protected String description;

    protected String mimetype;

    /**
     * Package-private but still bound through the Lombok accessors; as a primitive it stays 0 when
     * the value is missing.
     */
    @JsonProperty("db_version")
    int dbVersion;

    @JsonProperty("boolean")
    @JsonInclude
    protected String tempBoolean;

    @JsonProperty("date")
    @JsonInclude
    protected String tempDate;
}
