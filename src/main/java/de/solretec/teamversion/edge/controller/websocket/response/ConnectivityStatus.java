/*
 * A websocket payload with one string field, exposed through Lombok accessors.
 */
package de.solretec.teamversion.edge.controller.websocket.response;

import lombok.Data;

/**
 * Connectivity as the name of the monitor's status constant.
 */
@Data
public class ConnectivityStatus {

    String status;
}
