/*
 * Binds the chosen app type from JSON and drops unknown keys.
 */
package de.solretec.teamversion.edge.controller.rest.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;

/**
 * The app type the user chose for the legacy data. It is not checked here: the decision service
 * refuses a missing or unknown type with its own answer.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationDecisionRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Accepts both "app_type" and "appType". It is a plain String, not an enum, so any text binds
     * and the service decides.
     */
    @JsonProperty("app_type")
    @JsonAlias("appType")
    protected String appType;
}
