/*
 * Enum constants naming the two log table columns, EVENT_ID and PAYLOAD.
 */
package de.solretec.teamversion.edge.common.log.dbappender;

public enum ColumnName {
  EVENT_ID, PAYLOAD
}
