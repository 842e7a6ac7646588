/*
 * Carries one app package record, with snake_case JSON names for its id, package name, assessment
 * list type and timestamps.
 */
package de.solretec.teamversion.edge.data.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Data;

/**
 * Same property names and types as AppPackageEntity, because the mapper copies them by name.
 */
@Data
public class AppPackage {

    protected Integer id;

    /**
     * The JSON key is "package", a Java keyword, so the field takes another name and is bound to
     * that key here.
     */
    @JsonProperty("package")
    protected String packageName;

    @JsonProperty("assessment_list_type")
    protected String assessmentListType;

    @JsonProperty("created_at")
    protected Instant createdAt;

    @JsonProperty("updated_at")
    protected Instant updatedAt;
}
