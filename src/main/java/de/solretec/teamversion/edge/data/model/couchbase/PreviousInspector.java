/*
 * Records an inspector's id, names and email, together with the moment they were detached, under
 * snake_case JSON keys. detached_at is read from the stored date string through a converter. It is
 * written back as "yyyy-MM-dd HH:mm:ss" in Berlin time, so an Instant of 10:00:00 UTC in January
 * is written as 11:00:00.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;

import java.io.Serial;
import java.io.Serializable;
import java.time.Instant;

import lombok.Data;

/**
 * Snapshot of the inspector an inspection had before it was reassigned.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreviousInspector implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Long id;
    @JsonProperty("first_name")
    protected String firstName;
    @JsonProperty("last_name")
    protected String lastName;
    protected String email;
    @JsonProperty("detached_at")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "Europe/Berlin")
    protected Instant detachedAt;
}
