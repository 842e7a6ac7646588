/*
 * Carries the customer's company, branch office and department for the export. With Include.ALWAYS
 * a null field is still written, so every exported customer has all three keys.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The customer of an inspection in info.cqs.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportCustomerInfo {

	@JsonProperty("company")
	protected String company;

	@JsonProperty("branchoffice")
	protected String branchoffice;

	@JsonProperty("department")
	protected String department;
}
