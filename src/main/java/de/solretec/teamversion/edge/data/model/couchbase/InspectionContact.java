/*
 * Jackson-mapped contact record embedded in a Couchbase document, holding company address data and
 * a contact person, with JSON names in snake_case. Unknown incoming properties are ignored, and
 * null fields are left out on write, except the logo. The two id setters keep the local id and the
 * inherited _id equal, whichever one the mapper or a caller uses.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_ABSENT;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.GenderEnumConverter;
import de.solretec.teamversion.edge.data.model.couchbase.base.AbstractCouchbaseEmbeddableModel;
import de.solretec.teamversion.edge.data.repository.couchbase.common.IgnoreOnSerializeToDb;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(NON_ABSENT)
@IgnoreOnSerializeToDb("original_is_deleted")
public class InspectionContact
		extends AbstractCouchbaseEmbeddableModel
		implements HasLogoAttachment, Serializable {
	@Serial
	protected static final long serialVersionUID = 1L;

	protected String id;

	protected String addition;

	protected String city;
	protected String company;

	@JsonProperty("company_id")
	protected String companyId;

	@JsonProperty("cost_center")
	protected String costCenter;

	protected String country;

	@JsonProperty("department_branchoffice")
	protected String departmentBranchOffice;

	@JsonProperty("email_contactperson")
	protected String emailContactPerson;

	protected String fax;

	@JsonProperty("fax_contactperson")
	protected String faxContactPerson;

	/**
	 * Reading goes through GenderEnumConverter, not plain enum name matching, so the accepted raw
	 * values are whatever that converter maps.
	 */
	@JsonProperty("gender_contactperson")
	@JsonDeserialize(converter = GenderEnumConverter.class)
	protected Gender genderContactPerson;

	@JsonProperty("is_customer")
	protected Boolean isCustomer;

	@JsonProperty("name_contactperson")
	protected String nameContactPerson;

	protected String number;

	@JsonProperty("position_contactperson")
	protected String positionContactPerson;

	protected String state;

	protected String street;

	protected String telephone;

	@JsonProperty("telephone_contactperson")
	protected String telephoneContactPerson;

	@JsonProperty("title_contactperson")
	protected String titleContactPerson;

	protected String web;

	@JsonProperty("zip_code")
	protected String zipCode;

	@JsonProperty("labelvalues")
	protected List<LabelValue> labelValues;

	/**
	 * Overrides the class-level NON_ABSENT rule, so a missing logo is still written as an explicit
	 * null.
	 */
	@JsonInclude
	protected LogoAttachment logo;

	/**
	 * Readable from JSON, but the class-level IgnoreOnSerializeToDb names this same property for
	 * the database write path.
	 */
	@JsonProperty("original_is_deleted")
	protected Boolean originalIsDeleted;

	// id and _id are always kept in sync
	public void setId(final String id) {
		this.id = id;
		this._id = id;
	}

	/**
	 * Overriding the base setter means that code setting _id, for example set_id("a"), also leaves
	 * id as "a".
	 */
	@Override
	public void set_id(final String id) {
		this.id = id;
		this._id = id;
	}
}
