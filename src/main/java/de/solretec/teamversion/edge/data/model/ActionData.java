/*
 * Holds one recorded child change of a parent document: the change kind, a tag, the parent's id
 * and a free-form payload map, with id and timestamps filled in once stored. The three-argument
 * constructor takes what a recorder knows up front and leaves payload, id and timestamps null.
 */
package de.solretec.teamversion.edge.data.model;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A recorded change to a document (added or deleted child), tagged and bound to its parent
 * document. Stored by type name with a JSON payload.
 */
@Data
@NoArgsConstructor
public class ActionData {

    protected Long id;
    protected Type type;
    protected String tag;
    protected String parentDocumentId;
    protected Map<String, Object> payload;
    protected Instant createdAt;
    protected Instant updatedAt;

    public ActionData(final Type type, final String tag, final String parentDocumentId) {
        this.type = type;
        this.tag = tag;
        this.parentDocumentId = parentDocumentId;
    }

    /**
     * Each constant pairs a child kind with added or deleted; since the type is stored by name, a
     * renamed constant no longer matches rows stored under the old name.
     */
    public enum Type {
        ASSESSMENT_ADDED,
        ASSESSMENT_DELETED,
        FILEATTACHMENT_ADDED,
        FILEATTACHMENT_DELETED,
        INSPECTION_POINT_ADDED,
        INSPECTION_POINT_DELETED,
        INSPECTION_POINT_TEMPLATE_ADDED,
        INSPECTION_POINT_TEMPLATE_DELETED,
        INSPECTION_SECTION_ADDED,
        INSPECTION_SECTION_DELETED,
        INSPECTION_SECTION_TEMPLATE_ADDED,
        INSPECTION_SECTION_TEMPLATE_DELETED,
        LABELVALUE_ADDED,
        LABELVALUE_DELETED
    }
}
