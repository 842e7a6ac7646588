/*
 * JPA entity cached_data storing a large cache value under a user id and a cache key, with an id
 * the database assigns on insert.
 */
package de.solretec.teamversion.edge.data.model.entity;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "cached_data")
public class CachedDataEntity
        extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Integer id;

    protected Long userId;
    protected String cacheKey;
    /**
     * Mapped as a large object, so the cached value is not held to an ordinary string column
     * length.
     */
    @Lob
    protected String cacheValue;
}
