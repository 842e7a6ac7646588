/*
 * Holds the JSON returned by the CMU import server, bound by Jackson through the snake_case
 * @JsonProperty names. One nested type lists the XML inspection files in a zip package; the other
 * reports the result for one parsed inspection.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.solretec.teamversion.edge.data.model.couchbase.CMUInspection;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * basically only a representation and wrapper class of the JsonData from the CMU import Server.
 */
@Data
public class XmlZipCmuImportRemoteResponse implements Serializable {

    /**
     * Describes one zip package: where it lies, which XML inspection files it holds, and its
     * package type.
     */
    @Data
    public static class ZipImportFileNames implements Serializable {
        @JsonProperty("xml_zip_location")
        protected String xmlZipLocation;
        @JsonProperty("xml_inspection_files")
        protected List<String> xmlInspectionFiles;
        @JsonProperty("xml_package_type")
        protected String xmlPackageType;
    }

    @Data
    public static class XmlInspectionImportResult implements Serializable {
        @JsonProperty("zip_file_location")
        protected String zipFileLocation;
        @JsonProperty("inspection_to_parse")
        protected String inspectionToParse;
        @JsonProperty("inspection")
        protected CMUInspection inspection;
        /**
         * Flags start false and counters start at 0, so keys missing from the JSON keep these
         * values instead of null.
         */
        @JsonProperty("inspection_successfully_created")
        protected boolean inspectionSuccessfullyCreated = false;
        @JsonProperty("counter_no_assessment_list_found")
        protected Integer counterNoAssessmentListFound = 0;
        @JsonProperty("counter_no_assessment_found")
        protected Integer counterNoAssessmentFound = 0;
        @JsonProperty("inspection_cqsid_already_exists")
        protected boolean inspectionCqsidAlreadyExists = false;
    }

}
