/*
 * Builds the insert text from the resolver's table and column names. With LogDBNameResolver it
 * gives INSERT INTO logging_events (payload) VALUES (?).
 */
package de.solretec.teamversion.edge.common.log.dbappender;

import ch.qos.logback.classic.db.names.DBNameResolver;

/**
 * Builds the statement LogDBAppender binds each event into.
 */
public final class SQLBuilder {

  private SQLBuilder() {
  }

  /**
   * One placeholder, the payload, at LogDBAppender.PAYLOAD_INDEX.
   */
  public static String buildInsertSQL(DBNameResolver dbNameResolver) {
    return "INSERT INTO " + dbNameResolver.getTableName(TableName.LOGGING_EVENTS)
        + " (" + dbNameResolver.getColumnName(ColumnName.PAYLOAD) + ") VALUES (?)";
  }
}
