/*
 * Reads the backend's envelope after an inspector change: a status code, two texts and an untyped
 * payload, ignoring unknown keys.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer to an inspector change; data is handed on to the client as it came.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectorUpdateRemoteResponse {

    protected int code;

    protected String message;

    protected String description;

    /**
     * Object lets the payload's shape pass through without a model.
     */
    protected Object data;
}
