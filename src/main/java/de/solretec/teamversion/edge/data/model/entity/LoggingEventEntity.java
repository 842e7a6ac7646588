/*
 * JPA entity logging_events holding a text payload keyed by a database-assigned event_id; it
 * extends no base model, so toString covers only its own two fields.
 */
package de.solretec.teamversion.edge.data.model.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Entity(name = "logging_events")
public class LoggingEventEntity {

    @Id
    @Column(name = "event_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Long eventId;

    protected String payload;
}
