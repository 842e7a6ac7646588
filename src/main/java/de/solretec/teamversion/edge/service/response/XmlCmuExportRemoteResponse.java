/*
 * Groups the JSON shapes the edge service returns for an export. Export reports one object's
 * result, while MultiExport reports several objects written into one file, with counts of exported
 * and failed ones.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Response of the edge service for export.
 *
 */
@EqualsAndHashCode
@ToString
public class XmlCmuExportRemoteResponse implements Serializable {

    /**
     * Local representation of export in xmlcmu
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class Export implements Serializable {

        @JsonProperty("export_uid")
        protected String exportUid;

        /**
         * Starts as false, so a response without export_successful reads as a failed export.
         */
        @JsonProperty("export_successful")
        protected boolean exportSuccessful = false;

        /**
         * Set independently of exportSuccessful; nothing here links the message to the flag.
         */
        @JsonProperty("export_error_msg")
        protected String exportErrorMsg;

        @JsonProperty("file_name")
        protected String fileName;
    }

    /**
     * Result of an export of several objects into one file.
     */
    @Setter
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class MultiExport implements Serializable {

        @JsonProperty("file_name")
        protected String fileName;

        @JsonProperty("export_successful")
        protected boolean exportSuccessful = false;

        @JsonProperty("export_error_msg")
        protected String exportErrorMsg;

        /**
         * Primitive counts read as 0 when their keys are absent from the JSON.
         */
        @JsonProperty("exported_count")
        protected int exportedCount;

        @JsonProperty("failed_count")
        protected int failedCount;
    }
}
