/*
 * Holds the files the local service should delete, read from the JSON key deleted_files.
 */
package de.solretec.teamversion.edge.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A request to local service to delete files.
 *
 */
@Setter
@Getter
@EqualsAndHashCode
@ToString
public class DeleteFilesRemoteRequest implements Serializable {

    protected static final long serialVersionUID = 1L;

    @NotNull
    @JsonProperty("deleted_files")
    protected List<@Valid DeleteFileRemoteRequest> deletedFiles;

}
