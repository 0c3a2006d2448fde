package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of graph metadata (MetadataConnector) per JDBC connection and graph.
 */
public class PgViewMetadataCache extends PerConnectionCache<MetadataConnector> {

  private static final Logger ms_log = LoggerFactory.getLogger(PgViewMetadataCache.class);

  private static final int DEFAULT_MAX_CAPACITY = 100;
  private static final int FETCH_SIZE = 1000;

  public PgViewMetadataCache() {
    super(DEFAULT_MAX_CAPACITY);
  }

  /**
   * Returns the metadata of the graph: from the cache when it is there and the graph's metadata tables did not change
   * since it was cached, otherwise loaded from the metadata tables (and cached when the cache is enabled).
   *
   * @return the metadata, and whether it came from the cache
   */
  public Pair<MetadataConnector, Boolean> getGraphMetadata(PgqlConnection pgqlConn, String schema, String graph) {
    Connection conn = pgqlConn.getJdbcConnection();
    List<String> key = Arrays.asList(schema, graph);
    // The cache is consulted only when MetadataRefreshTimes.isRefreshed holds for this graph.
    // Otherwise the metadata is reloaded, and the fresh copy replaces the cached one.
    if (MetadataRefreshTimes.isRefreshed(pgqlConn, schema, graph)) {
      MetadataConnector cached;
      synchronized (this) {
        cached = cache(conn).get(key);
      }
      if (cached != null) {
        ms_log.debug("Graph metadata of " + schema + "." + graph + " found in cache");
        return new Pair<>(cached, true);
      }
    }
    // Loaded with no lock held. Two threads that miss at the same time both load, and the later
    // put wins.
    MetadataConnector metadata = new MetadataConnector(conn, schema, graph, FETCH_SIZE);
    synchronized (this) {
      Lru<List<String>, MetadataConnector> cache = cache(conn);
      // With the cache disabled the metadata is still returned, but it is not kept.
      if (cache.enabled) {
        cache.put(key, metadata);
      }
    }
    return new Pair<>(metadata, false);
  }

  public synchronized void deleteGraphMetadata(Connection conn, String schema, String graph) {
    // The key is the (schema, graph) list, built the same way as in getGraphMetadata.
    cache(conn).remove(Arrays.asList(schema, graph));
  }

  public synchronized boolean containsKey(Connection conn, String schema, String graph) {
    return cache(conn).containsKey(Arrays.asList(schema, graph));
  }
}
