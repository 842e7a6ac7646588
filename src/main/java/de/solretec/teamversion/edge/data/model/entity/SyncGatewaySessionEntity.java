/*
 * JPA entity sync_gateway_sessions holding a session id, a cookie name and an expiry instant for a
 * user id.
 */
package de.solretec.teamversion.edge.data.model.entity;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import java.time.Instant;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "sync_gateway_sessions")
public class SyncGatewaySessionEntity
        extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Integer id;

    protected Long userId;
    protected String sessionId;
    /**
     * Stored as a zone-free Instant, so the expiry means the same moment whatever the server's
     * time zone.
     */
    protected Instant expiresAt;
    protected String cookieName;
}
