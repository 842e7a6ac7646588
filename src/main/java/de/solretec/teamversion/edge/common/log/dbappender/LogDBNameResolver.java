/*
 * Logback name resolver that lowercases enum names with Locale.ROOT, so the SQL names stay the
 * same under any default locale, such as a Turkish one.
 */
package de.solretec.teamversion.edge.common.log.dbappender;

import ch.qos.logback.classic.db.names.DBNameResolver;

import java.util.Locale;

/**
 * Table and column names are the lowercase enum names: LOGGING_EVENTS gives logging_events.
 */
public class LogDBNameResolver implements DBNameResolver {

  @Override
  public <N extends Enum<?>> String getTableName(N tableName) {
    return tableName.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public <N extends Enum<?>> String getColumnName(N columnName) {
    return columnName.name().toLowerCase(Locale.ROOT);
  }
}
