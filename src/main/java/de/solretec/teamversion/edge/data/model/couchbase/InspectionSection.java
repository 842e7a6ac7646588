/*
 * Models a section of an inspection: a title, a description and an ordered list of inspection
 * points, embedded with document type INSPECTION_SECTION. The three conflict-field methods shape
 * how the section is merged. Title and description win locally and are removed when null, on top
 * of the base class's fields. inspectionpoints is ignored altogether. Points are appended through
 * addInspectionPoint, which copes with a list that deserialization or a setter left null.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.CouchbaseDocumentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionSection extends AbstractCouchbaseEmbeddableModel implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String title;

    protected String description;

    @JsonProperty("inspectionpoints")
    protected List<InspectionPoint> inspectionPoints = new ArrayList<>();

    public InspectionSection() {
        super(CouchbaseDocumentType.INSPECTION_SECTION);
    }

    /**
     * When the list is null, a new list is created and stored through the setter; otherwise the
     * point is appended to the existing list in place. The point itself is not checked, so a null
     * point is added like any other.
     */
    public void addInspectionPoint(final InspectionPoint inspectionPoint) {
        List<InspectionPoint> inspectionPoints = Optional.ofNullable(getInspectionPoints()).orElse(new ArrayList<>());
        inspectionPoints.add(inspectionPoint);
        setInspectionPoints(inspectionPoints);
    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // These are JSON field names. The base class's set is added to them so that inherited
        // fields keep their conflict behaviour.
        Set<String> fields = Sets.newHashSet("title", "description");
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        Set<String> fields = Sets.newHashSet("title", "description");
        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;
    }

    /**
     * The inspection points are resolved by their own conflict resolver.
     */
    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        // Unlike the other two methods, this one does not merge in the base class's set, so
        // inspectionpoints is the only field ignored.
        return Sets.newHashSet("inspectionpoints");
    }
}
