/*
 * JPA entity jobs_data tracking a job by type and tag, with its description, status, progress,
 * attempt count, large payload, a reason text and the instant it was dispatched; JSON binding
 * ignores unknown properties.
 */
package de.solretec.teamversion.edge.data.model.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import java.time.Instant;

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
@Entity(name = "jobs_data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class JobDataEntity
        extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long id;

    protected String type;
    protected String tag;
    protected String description;
    protected String status;
    /**
     * These are primitive ints, so progress and attempted read 0 on a new instance and can never
     * be null.
     */
    protected int progress;
    protected int attempted;
    @Lob
    protected String payload;
    protected String reason;
    protected Instant dispatchedAt;
}
