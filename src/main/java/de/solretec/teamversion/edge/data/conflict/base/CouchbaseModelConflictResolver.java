/*
 * Turns any ConflictResolvable model into a concrete field-map resolver. The four field sets come
 * from the wrapped model, while the label value and file attachment list resolvers are injected by
 * Spring. resolve only hands off to the inherited merge. Because the model arrives through the
 * constructor but the list resolvers and the inherited logo helper arrive through field injection,
 * those fields are set only when the container autowires the instance.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import de.solretec.teamversion.edge.data.conflict.orderable.FileAttachmentsOrderableConflictResolver;
import de.solretec.teamversion.edge.data.conflict.orderable.LabelValuesOrderableConflictResolver;

import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class CouchbaseModelConflictResolver<T extends ConflictResolvable> extends AbstractConflictResolver {

    @Autowired
    protected LabelValuesOrderableConflictResolver labelValuesOrderableConflictResolver;

    @Autowired
    protected FileAttachmentsOrderableConflictResolver fileAttachmentsOrderableConflictResolver;

    /**
     * Source of every field set; each getter asks the model again on every call.
     */
    protected final T model;

    public CouchbaseModelConflictResolver(T model) {

        this.model = model;

    }

    @Override
    public Map<String, Object> resolve(String parentDocumentId, Map<String, Object> localDocMap, Map<String, Object> remoteDocMap) {

        return super.resolve(parentDocumentId, localDocMap, remoteDocMap);

    }

    @Override
    public Set<String> getLocalFieldsToWinOnConflict() {

        return this.model.getLocalFieldsToWinOnConflict();

    }

    @Override
    public Set<String> getRemoteFieldsToWinOnConflict() {

        return this.model.getRemoteFieldsToWinOnConflict();

    }

    @Override
    public Set<String> getFieldsToRemoveWhenNullOnConflict() {

        return this.model.getFieldsToRemoveWhenNullOnConflict();

    }

    @Override
    public Set<String> getFieldsToIgnoreOnConflict() {

        return this.model.getFieldsToIgnoreOnConflict();

    }

    /**
     * Returns whatever Spring injected, which is null on an instance the container has not
     * autowired.
     */
    @Override
    public LabelValuesOrderableConflictResolver getLabelValuesOrderableConflictResolver() {

        return this.labelValuesOrderableConflictResolver;

    }

    @Override
    public FileAttachmentsOrderableConflictResolver getFileAttachmentsOrderableConflictResolver() {

        return this.fileAttachmentsOrderableConflictResolver;

    }

}
