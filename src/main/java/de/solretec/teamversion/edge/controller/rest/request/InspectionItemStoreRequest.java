/*
 * Holds the JSON body for storing an inspection item, which Jackson binds with unknown properties
 * ignored. Setters for the three raw date strings parse each into an Instant through a shared
 * static converter as the value arrives, so raw and parsed fields change together when set this
 * way. The raw interval map likewise yields an InspectionInterval from its "unit" and "value"
 * entries. Nested label values and the interval are marked for bean validation.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;
import de.solretec.teamversion.edge.common.converter.InspectionIntervalUnitEnumConverter;
import de.solretec.teamversion.edge.data.model.couchbase.InspectionInterval;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.apache.logging.log4j.util.Strings;

@Data
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionItemStoreRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Created once for the class and reused by every raw setter below rather than per instance.
     */
    protected static final CouchbaseDateTimeStringToInstantConverter dateTimeConverter = new CouchbaseDateTimeStringToInstantConverter();
    protected static final InspectionIntervalUnitEnumConverter intervalConverter = new InspectionIntervalUnitEnumConverter();

    protected String id;

    @JsonProperty("inspection_list_templates_ids")
    protected List<String> inspectionListTemplatesIds;

    @JsonProperty("labelvalues")
    protected List<@Valid LabelValueStoreRequest> labelValues;

    protected String status;

    @JsonAlias("apply_status_to_inv_item")
    protected Boolean applyStatusToInvItem;

    protected String location;

    @JsonAlias("apply_location_to_inv_item")
    protected Boolean applyLocationToInvItem;

    @JsonAlias("apply_inspection_interval_to_inv_item")
    protected Boolean applyInspectionIntervalToInvItem;

    @JsonAlias("apply_inspection_date_to_inv_item")
    protected Boolean applyInspectionDateToInvItem;

    @JsonAlias("apply_next_inspection_date_to_inv_item")
    protected Boolean applyNextInspectionDateToInvItem;

    @JsonAlias("last_inspection_date")
    protected String lastInspectionDateRaw;

    protected Instant lastInspectionDate;

    @JsonAlias("inspection_date")
    protected String inspectionDateRaw;

    protected Instant inspectionDate;

    @JsonProperty("next_inspection_date")
    protected String nextInspectionDateRaw;

    protected Instant nextInspectionDate;

    @JsonProperty("inspection_interval")
    protected Map<String, Object> inspectionIntervalRaw;

    @Valid
    protected InspectionInterval inspectionInterval;

    public void setId(String id) {
        // Blank or whitespace-only ids become null, and "  a1 " is stored as "a1".
        this.id = Strings.trimToNull(id);
    }

    public void setLastInspectionDateRaw(String value) {
        this.lastInspectionDateRaw = value;
        // The parsed Instant is recomputed on every call, so it always follows the latest raw
        // string passed here.
        this.lastInspectionDate = dateTimeConverter.convert(value);
    }

    public void setInspectionDateRaw(String value) {
        this.inspectionDateRaw = value;
        this.inspectionDate = dateTimeConverter.convert(value);
    }

    public void setNextInspectionDateRaw(String value) {
        this.nextInspectionDateRaw = value;
        this.nextInspectionDate = dateTimeConverter.convert(value);
    }

    public void setInspectionIntervalRaw(Map<String, Object> value) {
        // A null map is kept as an empty map, but inspectionInterval is then left as it was.
        this.inspectionIntervalRaw = value != null ? value : Map.of();
        if (value != null) {
            // The casts require "unit" to be a String and "value" to be an Integer; a JSON number
            // like 6.5 arrives as a Double and throws ClassCastException, while absent keys pass
            // null through.
            this.inspectionInterval = new InspectionInterval(intervalConverter.convert((String) value.get("unit")), (Integer) value.get("value"));
        }
    }

}
