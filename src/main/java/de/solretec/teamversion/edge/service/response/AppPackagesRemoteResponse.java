/*
 * Reads the backend's list of app packages into a data list of package and list-type pairs.
 * Unknown keys are ignored at both levels, so extra backend fields do not break reading.
 */
package de.solretec.teamversion.edge.service.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The app packages the team may use. Property names match AppPackageEntity, which is filled from
 * them by name.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppPackagesRemoteResponse {

    protected List<AppPackage> data;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AppPackage {

        /**
         * The JSON key is the Java keyword "package", so the field takes another name and is
         * mapped back to the key here.
         */
        @JsonProperty("package")
        protected String packageName;

        @JsonProperty("assessment_list_type")
        protected String assessmentListType;
    }
}
