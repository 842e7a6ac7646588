package de.solretec.teamversion.edge.data.model;

import java.time.Instant;

import lombok.Data;

/**
 * Same property names and types as AppPackageEntity, because the mapper copies them by name.
 */
@Data
public class AppPackage {

    protected Integer id;
    protected String packageName;
    protected String assessmentListType;
    protected Instant createdAt;
    protected Instant updatedAt;
}
