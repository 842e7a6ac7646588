package de.solretec.teamversion.edge.data.mapper.couchbase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseModel;

/**
 * Mapper to map to Couchbase model.
 *
 * @param <T> Model class that extends from AbstractCouchbaseModel
 */
public class CouchbaseModelMapper<T extends AbstractCouchbaseModel> {

    /**
     * One mapper serves all instances; the JavaTimeModule lets java.time fields convert rather
     * than fail.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    private final Class<T> modelClassType;

    /**
     * Constructor for abstract Couchbase model mapper.
     *
     * @param modelClassType model's class type
     */
    public CouchbaseModelMapper(Class<T> modelClassType) {
        this.modelClassType = modelClassType;
    }

    /**
     * Maps from object to AbstractCouchbaseModel subclass.
     *
     * @param object object to map from
     *
     * @return Couchbase model
     */
    public T toCouchbaseModel(Object object) {
        // Converts through Jackson's own property model, so only properties Jackson can both read
        // and write carry over; a null object returns null.
        return objectMapper.convertValue(object, modelClassType);
    }
}
