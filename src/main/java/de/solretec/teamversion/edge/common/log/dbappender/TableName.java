/*
 * Enum holding the single log table name, LOGGING_EVENTS.
 */
package de.solretec.teamversion.edge.common.log.dbappender;

public enum TableName {
  LOGGING_EVENTS
}
