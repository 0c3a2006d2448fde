package oracle.pg.rdbms.pgql.pgview.metadata;

import static oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector.ELEM_TABLE_SUFFIX;
import static oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector.KEY_SUFFIX;
import static oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector.LABEL_SUFFIX;
import static oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector.PROPERTY_SUFFIX;
import static oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector.SRC_DST_KEY_SUFFIX;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlExecution;
import oracle.pg.rdbms.pgql.PgqlToSqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, per JDBC connection and graph, the time of the last change of the graph's metadata tables (their last DDL
 * time in the database) as seen when the graph's metadata or translations were cached.
 */
public class MetadataRefreshTimes {

  private static final Logger ms_log = LoggerFactory.getLogger(MetadataRefreshTimes.class);

  private static final String LAST_CHANGE_QUERY =
      "SELECT MAX(LAST_DDL_TIME) FROM SYS.ALL_OBJECTS WHERE OWNER = ? AND OBJECT_NAME IN (?, ?, ?, ?, ?)";
  private static final String[] SUFFIXES =
      { ELEM_TABLE_SUFFIX, LABEL_SUFFIX, PROPERTY_SUFFIX, KEY_SUFFIX, SRC_DST_KEY_SUFFIX };

  // weak keys: the times of a connection go with it
  private static final Map<Connection, Map<List<String>, MetadataRefreshTimeElements>> times = new WeakHashMap<>();

  private MetadataRefreshTimes() {
  }

  /**
   * Tells whether what is cached for the graph on this connection is still valid: true when the metadata tables of
   * the graph have not changed in the database since the last check. Otherwise (first check, or a change) the graph's
   * cached metadata and translations are deleted, the new change time is recorded, and false is returned.
   */
  public static boolean isRefreshed(PgqlConnection pgqlConn, String schema, String graph) {
    Connection conn = pgqlConn.getJdbcConnection();
    // Queried before taking the lock, so the database round trip does not block other threads.
    Instant lastChange = getTimeOfLastMetadataChange(conn, schema, graph);
    synchronized (times) {
      Map<List<String>, MetadataRefreshTimeElements> graphs = times.computeIfAbsent(conn, c -> new HashMap<>());
      // Keyed by the schema as passed, so null and the explicit current schema name are separate
      // entries although they query the same tables.
      MetadataRefreshTimeElements elements = graphs.get(Arrays.asList(schema, graph));
      // Objects.equals also matches two nulls, which MAX returns when none of the five tables
      // exist.
      if (elements != null && Objects.equals(elements.getTimeOfLastMetadataChange(), lastChange)) {
        elements.setTimeOfCheckOfLastMetadataChange(Instant.now());
        return true;
      }
      // Recorded before the cache is deleted, so the next call with an unchanged time returns
      // true.
      graphs.put(Arrays.asList(schema, graph), new MetadataRefreshTimeElements(lastChange));
    }
    ms_log.debug("Metadata of graph " + schema + "." + graph
        + " changed (or not seen before), deleting its cached entries");
    // Done outside the lock on times.
    PgqlExecution.deleteCache(pgqlConn, schema, graph);
    return false;
  }

  private static Instant getTimeOfLastMetadataChange(Connection conn, String schema, String graph) {
    try (PreparedStatement ps = conn.prepareStatement(LAST_CHANGE_QUERY)) {
      // A null schema means the connection's current schema.
      ps.setString(1, schema != null ? schema : conn.getSchema());
      for (int i = 0; i < SUFFIXES.length; i++) {
        ps.setString(i + 2, graph + SUFFIXES[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        Timestamp ts = rs.next() ? rs.getTimestamp(1) : null;
        return ts == null ? null : ts.toInstant();
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }
}
