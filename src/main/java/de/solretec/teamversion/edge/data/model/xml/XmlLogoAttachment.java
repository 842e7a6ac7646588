/*
 * Maps a logo file attachment to and from a Jackson document whose root is named fileattachment.
 * Lombok generates accessors, equals, hashCode and toString, and unknown incoming properties are
 * dropped on read.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("fileattachment")
@JsonInclude(Include.NON_ABSENT)
public class XmlLogoAttachment {

    @JsonProperty("id")
    @JsonInclude
    protected String fileattachmentLogoId;

    @JsonInclude
    protected String extension;

    @JsonInclude
    protected String mimetype;

    @JsonProperty("db_version")
    int dbVersion;

    /**
     * Empty-string defaults mean unset fields are written as empty values rather than null.
     */
    @JsonInclude
    protected String title = "";

    @JsonInclude
    protected String description = "";

    @JsonProperty("boolean")
    @JsonInclude
    protected String tempBoolean = "";

    @JsonProperty("date")
    @JsonInclude
    protected String tempDate = "";
}
