/*
 * Gives JPA entities shared created_at and updated_at columns, stamped by lifecycle callbacks that
 * the persistence provider runs before an insert and before an update. The insert hook fills
 * createdAt only when it is empty and sets updatedAt to the same instant, so a new row starts with
 * equal timestamps unless the caller supplied createdAt.
 */
package de.solretec.teamversion.edge.data.model.base;

import java.time.Instant;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base class of the JPA entities: the created_at and updated_at columns. Both are filled on insert
 * and updated_at again on every update; a createdAt set by the caller is kept.
 */
@Getter
@Setter
@ToString
@MappedSuperclass
public abstract class AbstractEntityModel {

    /**
     * Not updatable, so merging an entity built without it leaves the stored value alone.
     */
    @Column(name = "created_at", updatable = false)
    protected Instant createdAt;

    @Column(name = "updated_at")
    protected Instant updatedAt;

    @PrePersist
    protected void onCreate() {
        final Instant now = Instant.now();
        // The check keeps an imported or copied creation time; without it, every insert would
        // overwrite that time with now.
        if (createdAt == null) {
            createdAt = now;
        }
        updatedAt = now;
    }

    @PreUpdate
    protected void onUpdate() {
        updatedAt = Instant.now();
    }
}
