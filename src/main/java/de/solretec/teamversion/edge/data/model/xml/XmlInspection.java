/*
 * Jackson-mapped inspection record: it is filled from incoming data with snake_case property
 * names, and Lombok's @Data supplies the accessors. Timestamps pass through
 * TimestampToInstantConverter when read and are written back in a fixed pattern. Two hand-written
 * getters derive signature file names from the nested attachment objects.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.TimestampToInstantConverter;
import de.solretec.teamversion.edge.common.converter.XmlLabelValuesConverter;
import de.solretec.teamversion.edge.data.model.couchbase.LabelValue;
import de.solretec.teamversion.edge.data.model.couchbase.SignatureAttachment;

import java.time.Instant;
import java.util.List;

import lombok.Data;

import org.hibernate.validator.internal.util.StringHelper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@Data
public class XmlInspection {

    @JsonProperty("id")
    @JsonInclude
    protected String id;

    @JsonProperty("cqs_id")
    protected String cqsId;

    @JsonProperty("name")
    @JsonInclude
    protected String name;

    @JsonProperty("code")
    @JsonInclude
    protected String code;

    /**
     * The converter turns the incoming timestamp into an Instant. On output the Instant is
     * rendered as Berlin local time with no offset in the text.
     */
    @JsonProperty("inspection_date_start")
    @JsonInclude
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDateStart;

    @JsonProperty("inspection_date_performed")
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant inspectionDatePerformed;

    @JsonProperty("next_inspection_date")
    @JsonInclude
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant nextInspectionDate;

    @JsonProperty("last_inspection_date")
    @JsonInclude
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastInspectionDate;

    /**
     * The raw "inspector" value and "report_inspector_name" are kept as separate fields; the
     * customer pair below follows the same split.
     */
    @JsonProperty("inspector")
    @JsonInclude
    protected String xmlReportInspectorName;

    @JsonProperty("report_inspector_name")
    protected String reportInspectorName;

    @JsonProperty("report_customer")
    @JsonInclude
    protected String xmlReportCustomerName;

    @JsonProperty("report_customer_name")
    protected String reportCustomerName;

    /**
     * The "completed" property lands in status as a plain string, not a boolean.
     */
    @JsonProperty("completed")
    @JsonInclude
    protected String status;

    @JsonProperty("reinspection_necessary")
    protected Boolean reinspectionNecessary;

    @JsonProperty("report_date")
    @JsonInclude
    @JsonDeserialize(converter = TimestampToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant reportDate;

    @JsonProperty("report_salutation")
    protected String reportSalutation;

    @JsonProperty("report_content")
    protected String reportContent;

    @JsonProperty("comment")
    protected String comment;

    /**
     * Label values are reshaped by XmlLabelValuesConverter before being stored as a list.
     */
    @JsonProperty("labelvalues")
    @JsonDeserialize(converter = XmlLabelValuesConverter.class)
    protected List<LabelValue> labelValues;

    /**
     * Only these two Xml attachment fields feed the name getters below; the SignatureAttachment
     * fields are never read here.
     */
    @JsonProperty("fileattachment_sign")
    protected XmlSignatureAttachment xmlSignatureInspector;

    @JsonProperty("signature_inspector")
    protected SignatureAttachment signatureInspector;

    @JsonProperty("fileattachment_customer_sign")
    protected XmlSignatureAttachment xmlSignatureCustomer;

    @JsonProperty("signature_customer")
    protected SignatureAttachment signatureCustomer;

    @JsonProperty("contacts")
    protected List<XmlInspectionContact> contacts;

    @JsonProperty("inspectionitems")
    protected List<XmlInspectionItem> xmlInspectionItems;

    /**
     * Joins id and extension with a dot, e.g. "abc" and "png" give "abc.png". Returns null if the
     * attachment is missing or either part is null or empty. As a public getter, Jackson also
     * writes it as a property, omitted when null.
     */
    public String getInspectorSignatureAttachmentName() {
        if (this.xmlSignatureInspector == null ||
                StringHelper.isNullOrEmptyString(this.xmlSignatureInspector.getFileattachmentSignId()) ||
                StringHelper.isNullOrEmptyString(this.xmlSignatureInspector.getExtension())) {
            return null;
        }
        return this.xmlSignatureInspector.getFileattachmentSignId() + "." + this.xmlSignatureInspector.getExtension();
    }

    /**
     * Builds the customer file name from xmlSignatureCustomer the same way, with the same null
     * result when a part is missing.
     */
    public String getCustomerSignatureAttachmentName() {
        if (this.xmlSignatureCustomer == null ||
                StringHelper.isNullOrEmptyString(this.xmlSignatureCustomer.getFileattachmentSignId()) ||
                StringHelper.isNullOrEmptyString(this.xmlSignatureCustomer.getExtension())) {
            return null;
        }
        return this.xmlSignatureCustomer.getFileattachmentSignId() + "." + this.xmlSignatureCustomer.getExtension();
    }
}
