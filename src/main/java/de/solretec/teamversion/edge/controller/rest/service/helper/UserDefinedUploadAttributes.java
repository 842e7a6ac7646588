/*
 * Holds the optional attributes a client may send along with a file upload; Jackson binds them
 * from the snake_case JSON names and ignores any unknown properties. The creation time is read
 * through CouchbaseDateTimeStringToInstantConverter into an Instant, with a pattern and a Berlin
 * time zone declared for its text form. Lombok generates equals, hashCode and toString over both
 * fields.
 */
package de.solretec.teamversion.edge.controller.rest.service.helper;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.CouchbaseDateTimeStringToInstantConverter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;
import java.time.Instant;

/**
 * The user defined attributes that might be defined when uploading a file.
 */
@EqualsAndHashCode
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDefinedUploadAttributes implements Serializable {

    protected static final long serialVersionUID = 1L;

    @JsonProperty("user_defined_filename")
    protected String userDefinedFilename;

    @JsonProperty("original_file_created_at")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(
            pattern = "yyyy-MM-dd HH:mm:ss",
            timezone = "Europe/Berlin"
    )
    protected Instant originalFileCreatedAt;

    public String getUserDefinedFilename() {

        return this.userDefinedFilename;
    }

    public Instant getOriginalFileCreatedAt() {

        return this.originalFileCreatedAt;
    }

    @JsonProperty("user_defined_filename")
    public void setUserDefinedFilename(final String userDefinedFilename) {
        this.userDefinedFilename = userDefinedFilename;
    }

    /**
     * The setter carries the same name, converter and format annotations as the field, so binding
     * through the setter reads the creation time the same way the field does.
     */
    @JsonProperty("original_file_created_at")
    @JsonDeserialize(converter = CouchbaseDateTimeStringToInstantConverter.class)
    @JsonFormat(
            pattern = "yyyy-MM-dd HH:mm:ss",
            timezone = "Europe/Berlin"
    )
    public void setOriginalFileCreatedAt(final Instant originalFileCreatedAt) {
        this.originalFileCreatedAt = originalFileCreatedAt;
    }
}
