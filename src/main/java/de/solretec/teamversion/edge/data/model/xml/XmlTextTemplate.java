/*
 * Holds one text template for Jackson XML and JSON binding, where the same field is named id in
 * XML and cqs_id in JSON. Null or absent fields are left out when writing.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import lombok.Data;

import java.io.Serializable;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(Include.NON_ABSENT)
public class XmlTextTemplate implements Serializable {

    /**
     * Changing the fields incompatibly without changing this value breaks reading older
     * Java-serialized instances.
     */
    protected static final long serialVersionUID = 1L;

    @JacksonXmlProperty(localName = "id")
    @JsonProperty("cqs_id")
    protected String cqsId;

    @JacksonXmlProperty(localName = "text")
    protected String text;

    @JacksonXmlProperty(localName = "group")
    protected String group;

    @JacksonXmlProperty(localName = "language")
    protected String language;

    /**
     * Kept as the raw string, so no date parsing or format check happens here.
     */
    @JacksonXmlProperty(localName = "creationdate")
    protected String creationDate;

}
