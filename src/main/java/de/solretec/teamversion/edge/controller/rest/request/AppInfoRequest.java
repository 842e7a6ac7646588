/*
 * Jackson binding for a small request body; unknown keys are ignored.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * Version and locale the desktop app reports about itself. Both are optional.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppInfoRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Reads both app_version and appVersion, and is written out as app_version.
     */
    @JsonProperty("app_version")
    @JsonAlias("appVersion")
    protected String appVersion;

    protected String locale;
}
