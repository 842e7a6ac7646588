/*
 * Receives the inspection ids for an export of several inspections, read from the JSON key
 * inspection_ids. Validation rejects a null or empty list, and unknown JSON properties are ignored
 * instead of failing deserialization.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

/**
 * Request for validating an incoming {@link CMUInspectionExportMultipleRequest} export request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CMUInspectionExportMultipleRequest implements Serializable {

    @Serial
    protected static final long serialVersionUID = 1L;

    /**
     * NotEmpty only rejects a null or zero-length list; a list holding blank or duplicate ids
     * still passes.
     */
    @NotEmpty
    @JsonProperty("inspection_ids")
    private List<String> inspectionIds;

    /**
     * The getter for the property inspectionIds.
     *
     * @return The value of the property inspectionIds.
     */
    public List<String> getInspectionIds() {

        return inspectionIds;
    }

    /**
     * The setter for the property inspectionIds.
     *
     * @param inspectionIds The value of the property inspectionIds.
     */
    @JsonProperty("inspection_ids")
    public void setInspectionIds(final List<String> inspectionIds) {

        // The list is stored as given, not copied, so later changes the caller makes to it show
        // through this request.
        this.inspectionIds = inspectionIds;
    }

    @Override
    public boolean equals(final Object o) {

        if (o == this) {
            return true;
        }

        if (!(o instanceof CMUInspectionExportMultipleRequest)) {
            return false;
        }
        final CMUInspectionExportMultipleRequest other = (CMUInspectionExportMultipleRequest) o;
        // The canEqual call on the other object keeps equality symmetric if a subclass narrows
        // what it accepts.
        if (!other.canEqual(this)) {
            return false;
        }
        final Object this$inspectionIds = this.getInspectionIds();
        final Object other$inspectionIds = other.getInspectionIds();
        return Objects.equals(this$inspectionIds, other$inspectionIds);
    }

    protected boolean canEqual(final Object other) {

        return other instanceof CMUInspectionExportMultipleRequest;
    }

    @Override
    public int hashCode() {

        int PRIME = 59;
        int result = 1;
        final Object $inspectionIds = this.getInspectionIds();
        // A null list gives 1*59+43=102, while an empty list gives 1*59+1=60, because an empty
        // List hashes to 1.
        result = result * PRIME + ($inspectionIds == null ? 43 : $inspectionIds.hashCode());
        return result;
    }

    @Override
    public String toString() {

        return "CMUInspectionExportMultipleRequest(inspectionIds=" + this.getInspectionIds() + ")";
    }

}
