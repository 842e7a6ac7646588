/*
 * Reads the backend's envelope after a file deletion: a status code, two texts and a payload of
 * any shape, ignoring unknown keys.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer to a file deletion.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeletedFileRemoteResponse {

    protected int code;

    protected String message;

    protected String description;

    /**
     * Object keeps whatever JSON form the payload has.
     */
    protected Object data;
}
