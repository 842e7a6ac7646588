/*
 * Holds the last writer's user id, platform and app version under the keys user_id, platform and
 * app_version. Unknown keys in a stored stamp are ignored on read, so extra fields do not break
 * deserialization.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * Who changed a document last, as CouchbaseDbService stamps it: user id, platform, app version.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdatedBy implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    @JsonProperty("user_id")
    protected Long userId;
    protected String platform;
    @JsonProperty("app_version")
    protected String appVersion;
}
