/*
 * Describes an inspection metadata document stored in Couchbase. Jackson maps its snake_case JSON
 * keys onto these fields and ignores any unknown keys, and the constructor tags every instance
 * with the INSPECTION_METADATA document type through the base model.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionMetaData extends AbstractCouchbaseModel {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("inspection_id")
    protected String inspectionId;

    /**
     * This is written out as Berlin wall-clock text in the given pattern, but it is read back
     * through the converter class rather than through this format.
     */
    @JsonProperty("last_preload_date")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastPreloadDate;

    /**
     * The field is boxed, so a document without this key leaves it null rather than zero.
     */
    @JsonProperty("inspection_items_count")
    protected Integer inspectionItemsCount;

    @JsonProperty("last_updated_at_including_children")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant lastUpdatedAtIncludingChildren;

    /**
     * The field is primitive, so a missing key deserializes as false.
     */
    @JsonProperty("blocked_until_sync")
    protected boolean blockedUntilSync;

    public InspectionMetaData() {
        super(CouchbaseDocumentType.INSPECTION_METADATA);
    }
}
