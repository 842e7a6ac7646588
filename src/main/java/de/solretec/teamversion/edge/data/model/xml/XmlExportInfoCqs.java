/*
 * Export metadata with inspection entries, package name and database version; every property is
 * written even when null, and a missing db_version reads as 0.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.ALWAYS)
public class XmlExportInfoCqs {

	@JsonProperty("inspections")
	protected List<XmlExportInspectionInfo> inspections;

	@JsonProperty("package")
	String packageName;

	@JsonProperty("db_version")
	int dbVersion;
}
