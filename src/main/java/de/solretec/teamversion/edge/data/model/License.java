/*
 * Wraps a licence entry as an open map: the any-setter collects every JSON key it is given, and
 * the any-getter writes them back as top-level keys, so the class has no fixed fields. The
 * LinkedHashMap keeps keys in their arrival order, and equality and hashing depend on the map
 * contents alone.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A licence entry of the remote user profile. Its keys are kept as sent, so the licences survive
 * the round trip through the users.licenses column unchanged.
 */
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class License implements Serializable {
    @Serial
    protected static final long serialVersionUID = 1L;

    protected Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties() {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(final String name, final Object value) {
        properties.put(name, value);
    }
}
