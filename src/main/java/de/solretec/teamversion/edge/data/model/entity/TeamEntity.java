/*
 * JPA entity teams holding a team's name, logo, a disabledByCqsAdminAt instant and an
 * originalRemoteResponse text.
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
@Entity(name = "teams")
public class TeamEntity
        extends AbstractEntityModel {

    /**
     * The id has no generated value, so it must be set before the entity is persisted.
     */
    @Id
    protected Long id;

    protected String name;
    protected String logo;
    protected Instant disabledByCqsAdminAt;
    protected String originalRemoteResponse;

}
