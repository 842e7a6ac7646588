/*
 * Holds a sync gateway session id and cookie name issued to a user, with an optional expiry;
 * isValidForIdentity decides whether the session matches a given identity.
 */
package de.solretec.teamversion.edge.data.model;

import java.time.Instant;
import java.util.Objects;

import lombok.Data;

@Data
public class SyncGatewaySession {

    protected Integer id;
    protected Long userId;
    protected String sessionId;
    protected String cookieName;
    protected Instant expiresAt;
    protected Instant createdAt;
    protected Instant updatedAt;

    /**
     * The session belongs to the identity's user and has not expired. A session without an expiry
     * does not expire.
     */
    public boolean isValidForIdentity(final Identity identity) {
        // Objects.equals lets a null userId match only a user id that is also null; isAfter is
        // strict, so an expiry equal to now already counts as expired.
        return identity != null
                && identity.getUser() != null
                && Objects.equals(userId, identity.getUser().getId())
                && (expiresAt == null || expiresAt.isAfter(Instant.now()));
    }
}
