package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Grouping of miscellaneous global responses.
 *
 */
@EqualsAndHashCode
@ToString
public class BasicObjectResponse implements Serializable {

    /**
     * Response with the count of removed local files.
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class LocalFilesRemovedResponse implements Serializable {

        /**
         * A primitive int, so a response built without setting it reports 0 removed files instead
         * of leaving the field out.
         */
        @JsonProperty("count_removed_files")
        protected int countRemovedFiles;

    }

}
