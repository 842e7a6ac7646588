/*
 * JPA entity oauth_access_tokens storing an OAuth access token, its refresh token and an expiry
 * instant for a user id and host.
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
@Entity(name = "oauth_access_tokens")
public class OAuthAccessTokenEntity
        extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Integer id;

    protected Long userId;
    protected String host;
    protected String accessToken;
    protected String refreshToken;
    /**
     * An Instant is a zone-free point in UTC time, so the stored expiry does not depend on the
     * server's time zone.
     */
    protected Instant expiresAt;
}
