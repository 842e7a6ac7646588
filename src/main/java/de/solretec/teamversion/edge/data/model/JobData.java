/*
 * Describes a background job with its kind, status, progress, attempt count and a generic payload
 * map. getPayloadAs and setAsPayload move the payload between that map and a typed params class
 * through the shared object mapper, so callers can store any params object and read it back as the
 * same class.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.core.type.TypeReference;

import de.solretec.teamversion.edge.common.Utils;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

/**
 * A background job. Type and status are stored by name; the payload is a JSON map. The two human
 * facing error texts are kept on the instance only (no column).
 */
@Data
public class JobData {

    protected Long id;
    protected Type type;
    protected String tag;
    protected String description;
    protected Status status;
    protected int progress;
    protected int attempted;
    protected Map<String, Object> payload;
    protected String reason;
    protected Instant dispatchedAt;
    protected Instant createdAt;
    protected Instant updatedAt;

    protected String humanReadableReason;
    protected String jsonErrorString;

    /**
     * The payload converted to the given params class, or null without a payload.
     */
    public <T> T getPayloadAs(final Class<T> payloadClass) {
        if (payload == null) {
            return null;
        }
        // convertValue passes the map through the mapper, so each value is coerced to the target
        // property's type; for example, an Integer 3 in the map fills a long field as 3.
        return Utils.getObjectMapper().convertValue(payload, payloadClass);
    }

    /**
     * Stores the given params object as the payload map; null clears it.
     */
    public void setAsPayload(final Object params) {
        this.payload = params == null
                ? null
                : Utils.getObjectMapper().convertValue(params, new TypeReference<Map<String, Object>>() {});
    }

    public enum Status {
        SCHEDULED,
        DISPATCHED,
        RUNNING,
        COMPLETED,
        FAILED,
        DISCARDED
    }

    public enum Type {
        ATTACHMENT_PRELOAD,
        INSPECTION_FANOUT,
        ORPHANED_FILES_CLEANUP,
        REMOTE_DELETE,
        REMOTE_UPLOAD,
        SYNC_METADATA_RECALCULATION
    }
}
