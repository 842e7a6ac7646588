/*
 * Reads the list of jobs the backend hands down, each a job type and a document id taken from
 * snake_case keys. Unknown keys are ignored at both levels.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * Jobs the backend asks the local database to run, e.g. set_creator_to_active_user on a document.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LocalCouchbaseJobsRemoteResponse {

    protected List<JobsData> data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JobsData {

        /**
         * Compared as plain text by whoever runs the jobs; no enum limits the values here.
         */
        @JsonProperty("job_type")
        protected String jobType;

        /**
         * Id of the local document the job acts on.
         */
        @JsonProperty("document_id")
        protected String documentId;
    }
}
