/*
 * Holds a team's id, name, logo, disable time and the remote response it was built from, along
 * with its member list; because the class is serializable, the remote response and the users are
 * serialized with it.
 */
package de.solretec.teamversion.edge.data.model;

import de.solretec.teamversion.edge.service.response.TeamRemoteResponse;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;
import java.util.List;

import lombok.Data;

/**
 * Domain team. users is not stored with the team; it is filled from the users table when the
 * identity is loaded.
 */
@Data
public class Team implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Long id;
    protected String name;
    protected String logo;
    protected Instant disabledByCqsAdminAt;
    protected TeamRemoteResponse originalRemoteResponse;
    protected List<User> users;
    protected Instant createdAt;
    protected Instant updatedAt;
}
