/*
 * Holds one OAuth access and refresh token pair for a user and host, with the access token's
 * expiry and the row timestamps; it is serializable, so instances can be written with Java
 * serialization.
 */
package de.solretec.teamversion.edge.data.model;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;

import lombok.Data;

@Data
public class OAuthAccessToken implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Integer id;
    protected Long userId;
    protected String host;
    protected String accessToken;
    protected String refreshToken;
    protected Instant expiresAt;
    protected Instant createdAt;
    protected Instant updatedAt;
}
