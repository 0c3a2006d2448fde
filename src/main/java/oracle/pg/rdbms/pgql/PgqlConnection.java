package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs PGQL on a JDBC connection. Holds the default graph (schema and name) of statements without an ON / INTO
 * clause, creates the statements, and controls the translation and graph metadata caches of the connection.
 */
public class PgqlConnection {

  private final Connection conn;
  private String schema;
  private String graph;

  static {
    // Runs once when the class loads, before any connection is made.
    PgqlTranslator.initParser();
  }

  private PgqlConnection(Connection conn) {
    this.conn = conn;
  }

  public static PgqlConnection getConnection(Connection conn) {
    return new PgqlConnection(conn);
  }

  public Connection getJdbcConnection() {
    return conn;
  }

  /** The default graph schema: the one set, otherwise the current schema of the JDBC connection. */
  public String getSchema() {
    // A schema set with setSchema wins; setSchema(null) falls back to the JDBC connection again.
    if (schema != null) {
      return schema;
    }
    try {
      String current = conn.getSchema();
      // If the driver gives no current schema, the user name is used as the schema.
      return current != null ? current : conn.getMetaData().getUserName();
    } catch (SQLException ex) {
      // Rethrown unchecked, since getSchema declares no checked exception.
      throw new PgqlToSqlException(ex);
    }
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  /** The default graph name, null if not set. */
  public String getGraph() {
    return graph;
  }

  public void setGraph(String graph) {
    // Stored as given, with no check that the graph exists.
    this.graph = graph;
  }

  public PgqlStatement createStatement() {
    // Each call makes a new PgqlExecution; the same class serves as statement and prepared
    // statement.
    return new PgqlExecution(this);
  }

  /** Prepares (parses, translates and, for PG_PGQL graphs, prepares in JDBC) a PGQL statement. */
  public PgqlPreparedStatement prepareStatement(String pgql) {
    return new PgqlExecution(this, pgql);
  }

  public PgqlPreparedStatement prepareStatement(String pgql, int timeout, int parallel, int dynamicSampling,
      int maxResults, String matchOptions, String options) {
    return new PgqlExecution(this, pgql, timeout, parallel, dynamicSampling, maxResults, matchOptions, options);
  }

  /**
   * The cache methods below pass this connection to PgqlExecution or PgqlTranslator, which hold
   * the caches.
   */
  public void clearTranslationCache() {
    PgqlExecution.clearTranslationCache(this);
  }

  public void disableTranslationCache() {
    PgqlExecution.disableTranslationCache(this);
  }

  public void enableTranslationCache() {
    PgqlExecution.enableTranslationCache(this);
  }

  public void setTranslationCacheMaxCapacity(int maxCapacity) {
    PgqlExecution.setTranslationCacheMaxCapacity(this, maxCapacity);
  }

  public void clearGraphMetadataCache() {
    PgqlTranslator.clearGraphMetadataCache(this);
  }

  public void disableGraphMetadataCache() {
    PgqlTranslator.disableGraphMetadataCache(this);
  }

  public void enableGraphMetadataCache() {
    PgqlTranslator.enableGraphMetadataCache(this);
  }

  public void setGraphMetadataCacheMaxCapacity(int maxCapacity) {
    PgqlTranslator.setGraphMetadataCacheMaxCapacity(this, maxCapacity);
  }
}
