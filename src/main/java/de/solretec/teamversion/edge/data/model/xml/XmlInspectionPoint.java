/*
 * Holds one inspection point bound by Jackson, with getters and setters from Lombok. Unknown
 * properties are ignored, and absent values are left out when the point is written. Several
 * properties map to snake-case or lowercase JSON names, and XmlInspectionPointHelper later
 * replaces the attachment and label lists in place.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.TimestampToInstantConverter;
import de.solretec.teamversion.edge.common.converter.XmlFileattachmentsToFileAttachmentsConverter;
import de.solretec.teamversion.edge.common.converter.XmlLabelValuesConverter;
import de.solretec.teamversion.edge.data.model.couchbase.FileAttachment;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class XmlInspectionPoint
{
    protected String title;
    protected String description;
    @JsonProperty("assessmentlist_id")
    protected String assessmentListId;
    protected int type;
    protected String measure;
    protected String comment;
    /**
     * The bare JsonInclude overrides the class-wide NON_ABSENT, so deadline is written even when
     * null. It is read through TimestampToInstantConverter and written as yyyy-MM-dd HH:mm:ss in
     * Berlin time.
     */
    @JsonInclude
    @JsonProperty("deadline")
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant deadline;
    protected String responsible;
    @JsonProperty("assessment_id")
    protected String assessmentId;
    /**
     * createFileAttachments replaces these entries with stored attachments, or with null when none
     * of the files can be read.
     */
    @JsonProperty("fileattachments")
    @JsonDeserialize(converter = XmlFileattachmentsToFileAttachmentsConverter.class)
    protected List<FileAttachment> fileAttachments;
    @JsonProperty("labelvalues")
    @JsonDeserialize(converter = XmlLabelValuesConverter.class)
    protected List<LabelValue> labelValues;
}
