/*
 * Contract for the two event types above: each returns its full namespaced event name.
 */
package de.solretec.teamversion.edge.service.websocket.event;

public interface WebSocketEvent {
	String getEventName();
}
