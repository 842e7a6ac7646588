/*
 * Holds one inspection refresh status event: inspection id, running flag, percentage and a locally
 * set receive time. Lombok @Data generates the accessors, and unknown JSON fields are ignored on
 * reading. In JSON output the namespaced event name is swapped for its last segment.
 */
package de.solretec.teamversion.edge.service.websocket.event;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.time.Instant;
import java.util.Arrays;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionRefreshStatusUpdatedEvent implements WebSocketEvent, Serializable {
	protected static final long serialVersionUID = 1L;

	public static final String EVENT_NAME = "App\\Events\\InspectionRefreshStatusUpdated";
	
	@NotEmpty
	protected String inspectionId;

	@NotNull
	protected Boolean running = false;

	@NotNull
	protected Integer percentage;

	/**
	 * {@link Instant} the event was received.
	 */
	@JsonIgnore
	protected Instant receivedAt;

	@Override
	@JsonIgnore
	public String getEventName() {
		// Marked @JsonIgnore, so the full name never reaches JSON.
		return EVENT_NAME;
	}
	
	@JsonProperty("eventName")
	public String getEventNamSanitized() {
		// The regex matches one backslash, so the name splits into App, Events and
		// InspectionRefreshStatusUpdated, and only that last part is written as eventName.
		return Iterables.getLast(Arrays.asList(EVENT_NAME.split("\\\\")));
	}
	
}
