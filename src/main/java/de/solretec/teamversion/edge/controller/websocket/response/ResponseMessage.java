/*
 * A single-field websocket reply to a test message.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import lombok.Data;

/**
 * Answer to a websocket test message.
 */
@Data
public class ResponseMessage {

    String name;
}
