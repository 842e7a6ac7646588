/*
 * Models a template section that groups inspection point templates under the inspectionpoints JSON
 * key, with its constructor setting the inspection-section-template document type. Only title and
 * description are added to the superclass local-win and remove-when-null sets. The nested points
 * list is the single key returned for ignoring on conflict.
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
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(
        callSuper = true
)
@EqualsAndHashCode(
        callSuper = true
)
@JsonIgnoreProperties(
        ignoreUnknown = true
)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class InspectionSectionTemplate extends AbstractCouchbaseEmbeddableModel implements Serializable {
    protected static final long serialVersionUID = 1L;

    protected String title;

    protected String description;

    /**
     * Listed in none of this class's conflict sets.
     */
    @JsonProperty("fileattachments")
    protected List<FileAttachment> fileAttachments;

    /**
     * Starts as an empty ArrayList, so a section built with the no-arg constructor has a usable
     * list, and NON_ABSENT still writes it when empty because only null or absent values are
     * dropped.
     */
    @JsonProperty("inspectionpoints")
    protected List<InspectionPointTemplate> inspectionPoints = new ArrayList<>();



    public InspectionSectionTemplate() {
        super(CouchbaseDocumentType.INSPECTION_SECTION_TEMPLATE);
    }



    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {
        // Adds two keys, so the result is the superclass set plus title and description.
        Set<String> fields = Sets.newHashSet("title","description");
        fields.addAll(super.getLocalFieldsToWinOnConflict());
        return fields;
    }



    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {
        return super.getRemoteFieldsToWinOnConflict();
    }



    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {
        Set<String> fields = Sets.newHashSet(
                "title",
                "description"
        );

        fields.addAll(super.getFieldsToRemoveWhenNullOnConflict());
        return fields;
    }



    /**
     * Returns only inspectionpoints and does not merge the superclass set; each nested point
     * supplies its own conflict key sets.
     */
    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {
        return Sets.newHashSet("inspectionpoints");
    }
}
