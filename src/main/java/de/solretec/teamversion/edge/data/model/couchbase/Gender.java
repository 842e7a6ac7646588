/*
 * Gender values that Jackson writes as their string value through the getter marked @JsonValue.
 */
package de.solretec.teamversion.edge.data.model.couchbase;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Gender {
	MALE("male"),
	FEMALE("female"),
	NOTSET("");

	public final String value;

	@JsonValue
	public String getValue() {
		return value;
	}

	Gender(final String value) {
		this.value = value;
	}

}
