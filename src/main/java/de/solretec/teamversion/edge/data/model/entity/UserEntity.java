/*
 * JPA entity users holding a user's team id, name, email, language, roles, permissions, logo,
 * licenses, and deletedAt and disabledByCqsAdminAt instants.
 */
package de.solretec.teamversion.edge.data.model.entity;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import java.time.Instant;

import javax.persistence.Entity;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "users")
public class UserEntity
        extends AbstractEntityModel {

    /**
     * The id is not generated, so it must be assigned before the entity is persisted.
     */
    @Id
    protected Long id;

    /**
     * A plain column rather than a JPA association to teams.
     */
    protected Long teamId;
    protected String firstName;
    protected String lastName;
    protected String email;
    protected String language;
    protected String roles;
    protected String permissions;
    protected String logo;
    protected Instant deletedAt;
    protected Instant disabledByCqsAdminAt;
    protected String licenses;

}
