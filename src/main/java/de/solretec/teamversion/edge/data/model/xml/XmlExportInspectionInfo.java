/*
 * Describes one exported inspection by id, name, code and date, and nests its customer as an
 * XmlExportCustomerInfo. Every field is a plain string or object and is written even when null, so
 * the date must already be formatted by the caller.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One inspection in info.cqs; date is dd.MM.yyyy.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInspectionInfo {

	@JsonProperty("id")
	protected String id;

	@JsonProperty("name")
	protected String name;

	@JsonProperty("code")
	protected String code;

	@JsonProperty("date")
	protected String date;

	@JsonProperty("customer")
	protected XmlExportCustomerInfo customer;
}
