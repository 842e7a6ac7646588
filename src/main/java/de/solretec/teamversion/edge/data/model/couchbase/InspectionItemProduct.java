/*
 * Carries a product's descriptive fields, its inspection interval, label values, logo and file
 * attachments as an embedded model. The constructor fixes the document type to
 * INSPECTION_ITEM_PRODUCT. The class-level NON_ABSENT rule drops null fields from the JSON, but
 * three fields override it and are always written.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Snapshot of a Product embedded in an inspection item; product_id points at the source product.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionItemProduct extends AbstractCouchbaseEmbeddableModel
        implements HasFileAttachment, HasLogoAttachment, Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonProperty("product_id")
    protected String productId;
    protected String name;
    protected String category;
    protected String manufacturer;
    protected String model;
    protected String icon;

    @JsonInclude
    @JsonProperty("inspection_interval")
    protected InspectionInterval inspectionInterval;

    /**
     * Like inspection_interval, this is written even when null.
     */
    @JsonInclude
    @JsonProperty("labelvalues")
    protected List<LabelValue> labelValues;

    @JsonInclude
    protected LogoAttachment logo;

    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;

    /**
     * The document type is fixed here when the object is constructed, so every instance is tagged
     * INSPECTION_ITEM_PRODUCT without the caller setting it.
     */
    public InspectionItemProduct() {
        super(CouchbaseDocumentType.INSPECTION_ITEM_PRODUCT);
    }
}
