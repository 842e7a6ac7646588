/*
 * JPA entity action_data holding a typed, tagged record linked to a parent document id, with a
 * large text payload; JSON binding ignores unknown properties.
 */
package de.solretec.teamversion.edge.data.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "action_data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionDataEntity extends AbstractEntityModel {

    /**
     * Filled by the database on insert, so it is null on a new instance until the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    protected String type;
    protected String tag;
    protected String parentDocumentId;
    @Lob
    protected String payload;
}
