/*
 * Maps one row of the preferences_data table. The key is the primary key, so each key has at most
 * one stored value. The value is a large-object column, so its length is not limited by the
 * default string column size.
 */
package de.solretec.teamversion.edge.data.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One preference per key. The columns are named preference_key and preference_value because KEY
 * and VALUE are reserved words in H2, and the raw SQL in AppTypeDataSourceService uses these names.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "preferences_data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class PreferenceDataEntity
        extends AbstractEntityModel {

    @Id
    @Column(name = "preference_key")
    protected String key;

    @Lob
    @Column(name = "preference_value")
    protected String value;
}
