/*
 * Jackson-bound assessment list whose XML root element is assessmentlist, holding metadata and a
 * nested list of XmlAssessment entries. One class serves both XML and JSON, and the XML element
 * name can differ from the JSON key, as with id versus cqs_id. Unknown elements are ignored on
 * read, and null fields are omitted on write.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import lombok.Data;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_ABSENT)
@JacksonXmlRootElement(localName = "assessmentlist")
public class XmlAssessmentList implements Serializable {

	@Serial
	protected static final long serialVersionUID = 1L;

	@JsonProperty("cqs_id")
	@JacksonXmlProperty(localName = "id")
	protected String cqsId;

	@JacksonXmlProperty(localName = "title")
	protected String title;

	@JsonProperty("assessment_list_type")
	@JacksonXmlProperty(localName = "assessment_list_type")
	protected String assessmentListType;

	@JacksonXmlProperty(localName = "language")
	protected String language;

	@JacksonXmlProperty(localName = "creator")
	protected String creator;

	/**
	 * In XML the entries sit inside an assessments wrapper, each as its own assessment element; in
	 * JSON this is a plain assessments array.
	 */
	@JsonProperty("assessments")
	@JacksonXmlElementWrapper(localName = "assessments")
	@JacksonXmlProperty(localName = "assessment")
	protected List<XmlAssessment> assessments;

	/**
	 * Each channel name becomes its own channel element inside a channels wrapper.
	 */
	@JsonProperty("channels")
	@JacksonXmlElementWrapper(localName = "channels")
	@JacksonXmlProperty(localName = "channel")
	protected List<String> channels;

	@JsonProperty("document_type")
	@JacksonXmlProperty(localName = "document_type")
	protected String documentType;

	@JsonProperty("eloquent_type")
	@JacksonXmlProperty(localName = "eloquent_type")
	protected String eloquentType;

	@JsonProperty("template_id")
	@JacksonXmlProperty(localName = "template_id")
	protected String templateId;

	/**
	 * Boxed Boolean, so an absent flag stays null and is left out on write instead of becoming
	 * false.
	 */
	@JsonProperty("is_sample_document")
	@JacksonXmlProperty(localName = "is_sample_document")
	protected Boolean isSampleDocument;

	@JsonProperty("is_user_template")
	@JacksonXmlProperty(localName = "is_user_template")
	protected Boolean isUserTemplate;

	@JsonProperty("team_id")
	@JacksonXmlProperty(localName = "team_id")
	protected String teamId;

	/**
	 * Timestamps stay as raw strings; no date parsing happens here.
	 */
	@JsonProperty("updated_at")
	@JacksonXmlProperty(localName = "updated_at")
	protected String updatedAt;

	@JsonProperty("created_at")
	@JacksonXmlProperty(localName = "created_at")
	protected String createdAt;

}
