/*
 * Jackson-bound record of one assessment that is read from and written to XML or JSON. Unknown
 * elements are skipped on read, and null fields are left out on write.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
public class XmlAssessment implements Serializable {

	@Serial
	protected static final long serialVersionUID = 1L;

	/**
	 * Named id in XML but cqs_id in JSON.
	 */
	@JsonProperty("cqs_id")
	@JacksonXmlProperty(localName = "id")
	protected String cqsId;
	
	@JacksonXmlProperty(localName = "title")
	protected String title;
	
	@JacksonXmlProperty(localName = "color")
	protected String color;
	
	@JsonProperty("dangerment_grade")
	@JacksonXmlProperty(localName = "dangerment_grade")
	protected Integer dangermentGrade;
	
	/**
	 * Primitive, so a missing element reads as false, and the field is written even when false.
	 */
	@JsonProperty("is_defect")
	@JacksonXmlProperty(localName = "is_defect")
	protected boolean isDefect;
}
