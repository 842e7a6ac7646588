/*
 * Holds the package type under the JSON key package; the field-level @JsonInclude overrides the
 * class rule, so it is written even when null.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class XmlCqsInfo {

	@JsonInclude
	@JsonProperty("package")
	protected String xmlPackageType;
}
