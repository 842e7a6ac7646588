/*
 * Pairs a contact id from XML with its matching couchbase contact id, under snake_case JSON keys.
 */
package de.solretec.teamversion.edge.data.model.xml;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class XmlContactCbContactMapping {

	@JsonProperty("xml_contact_id") String xmlContactId;
	@JsonProperty("couchbase_contact_id") String couchbaseContactId;
}
