/*
 * Logback database appender that writes each logging event as one row whose only bound value is
 * the encoder's output, stored as text. setConnectionSource replaces the configured data source
 * with a c3p0 pool built from DataSourceConfig. start readies the encoder, runs the base startup,
 * then builds the insert statement from the name resolver. For each event, subAppend binds the
 * payload and executes that statement. The base appender's property and exception rows are never
 * written, since both hooks for them are left empty.
 */
package de.solretec.teamversion.edge.common.log.dbappender;

import ch.qos.logback.classic.db.DBAppender;
import ch.qos.logback.classic.db.names.DBNameResolver;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.db.ConnectionSource;
import ch.qos.logback.core.db.DataSourceConnectionSource;
import ch.qos.logback.core.encoder.Encoder;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import de.solretec.teamversion.edge.config.DataSourceConfig;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

@SuppressWarnings("Duplicates")
public class LogDBAppender extends DBAppender {

  /**
   * Reflective handle on PreparedStatement.getGeneratedKeys, looked up once at class load and null
   * if the lookup throws; getGeneratedKeysMethod hands it to the base appender.
   */
  protected static final Method GET_GENERATED_KEYS_METHOD;

  static {
    Method getGeneratedKeysMethod;
    try {
      getGeneratedKeysMethod = PreparedStatement.class.getMethod("getGeneratedKeys", (Class[]) null);
    } catch (Exception ex) {
      getGeneratedKeysMethod = null;
    }
    GET_GENERATED_KEYS_METHOD = getGeneratedKeysMethod;
  }

  protected DBNameResolver dbNameResolver;
  protected Layout<ILoggingEvent> layout;
  protected Encoder<ILoggingEvent> encoder;

  /**
   * JDBC parameter index of the payload, so the insert SQL from SQLBuilder must put the payload
   * placeholder first.
   */
  static final int PAYLOAD_INDEX = 1;

  public LogDBAppender() {
    super();
  }

  public Layout<ILoggingEvent> getLayout() {
    return layout;
  }

  public void setLayout(Layout<ILoggingEvent> layout) {
    this.layout = layout;
  }

  public Encoder<ILoggingEvent> getEncoder() {
    return encoder;
  }

  public void setEncoder(Encoder<ILoggingEvent> encoder) {
    this.encoder = encoder;
  }

  public void setConnectionSource(ConnectionSource connectionSource) {
    // Any source other than a DataSourceConnectionSource fails here with a ClassCastException;
    // whatever data source it already held is replaced by the pool built below.
    DataSourceConnectionSource connection = (DataSourceConnectionSource) connectionSource;
    ComboPooledDataSource dataSource = new ComboPooledDataSource();
    dataSource.setJdbcUrl(String.format("%s;%s", DataSourceConfig.DB_URL, "CIPHER=AES"));
    dataSource.setUser("root");
    // The password is the two config values joined by one space, e.g. "a" and "b" give "a b".
    dataSource.setPassword(
        String.format("%s %s", DataSourceConfig.FILE_ENCRYPTION_PASSWORD, DataSourceConfig.DB_PASSWORD));
    connection.setDataSource(dataSource);
    // Must run after setDataSource, because it reads the connection properties from the newly set
    // source.
    connection.discoverConnectionProperties();
    this.connectionSource = connection;
  }

  public void setDbNameResolver(DBNameResolver dbNameResolver) {
    this.dbNameResolver = dbNameResolver;
  }

  @Override
  public void start() {

    // The encoder must be set before start, or this throws a NullPointerException; it is started
    // ahead of the base appender so it is ready for the first event.
    encoder.start();
    super.start();

    if (dbNameResolver == null) {
      dbNameResolver = new LogDBNameResolver();
    }

    // Assigned after super.start, so this statement, not one set during base startup, is what
    // getInsertSQL returns.
    insertSQL = SQLBuilder.buildInsertSQL(dbNameResolver);
  }

  @Override
  protected void subAppend(ILoggingEvent event, Connection connection,
      PreparedStatement insertStatement) throws Throwable {
    try {
      customBindLoggingEventWithInsertStatement(insertStatement, event);
      int updateCount = insertStatement.executeUpdate();
      // A count other than one only adds a warning to the appender's status.
      if (updateCount != 1) {
        addWarn("Failed to insert loggingEvent");
      }
    } catch (SQLException e) {
      // Failures are printed to standard output and not rethrown, so the base append carries on
      // after this method returns.
      System.out.println(
          "subAppend LogDBAppender - SQLException during binding: " + e.getMessage());
    } catch (Exception e) {
      System.out.println("subAppend LogDBAppender - Exception during binding: " + e.getMessage());
    }
  }

  /**
   * Left empty, so nothing is written after the main insert.
   */
  @Override
  protected void secondarySubAppend(ILoggingEvent event, Connection connection, long eventId)
      throws Throwable {

  }

  protected void customBindLoggingEventWithInsertStatement(PreparedStatement stmt,
      ILoggingEvent event) throws SQLException {
    byte[] bytes = encoder.encode(event);
    // Decoding as UTF-8 assumes the encoder emits UTF-8 bytes; any other charset would garble the
    // stored text.
    String eventString = new String(bytes, StandardCharsets.UTF_8);
    stmt.setString(PAYLOAD_INDEX, eventString);
  }

  protected void insertProperties(Map<String, String> mergedMap, Connection connection,
      long eventId) throws SQLException {

  }

  protected Method getGeneratedKeysMethod() {
    return GET_GENERATED_KEYS_METHOD;
  }

  /**
   * The base appender prepares its insert statement from this value.
   */
  protected String getInsertSQL() {
    return insertSQL;
  }

}
