/*
 * Holds the sender and text of a websocket test message; the no-argument constructor allows
 * binding.
 */
package de.solretec.teamversion.edge.controller.websocket.request;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Test message a client sends to the websocket test route.
 */
@Data
@NoArgsConstructor
public class SampleMessage {

    String from;

    String text;
}
