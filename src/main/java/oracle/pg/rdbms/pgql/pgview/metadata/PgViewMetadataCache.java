package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of graph metadata (MetadataConnector) per JDBC connection and graph, with per-connection enable/disable and
 * an LRU maximum capacity.
 */
public class PgViewMetadataCache {

  private static final Logger ms_log = LoggerFactory.getLogger(PgViewMetadataCache.class);

  private static final int DEFAULT_MAX_CAPACITY = 100;
  private static final int FETCH_SIZE = 1000;

  private final Map<Connection, Lru<List<String>, MetadataConnector>> caches = new IdentityHashMap<>();

  /**
   * Returns the metadata of the graph: from the cache when it is there and the graph's metadata tables did not change
   * since it was cached, otherwise loaded from the metadata tables (and cached when the cache is enabled).
   *
   * @return the metadata, and whether it came from the cache
   */
  public Pair<MetadataConnector, Boolean> getGraphMetadata(PgqlConnection pgqlConn, String schema, String graph) {
    Connection conn = pgqlConn.getJdbcConnection();
    List<String> key = Arrays.asList(schema, graph);
    if (MetadataRefreshTimes.isRefreshed(pgqlConn, schema, graph)) {
      MetadataConnector cached;
      synchronized (this) {
        cached = cache(conn).get(key);
      }
      if (cached != null) {
        ms_log.debug("Graph metadata of {}.{} found in cache", schema, graph);
        return new Pair<>(cached, true);
      }
    }
    MetadataConnector metadata = new MetadataConnector(conn, schema, graph, FETCH_SIZE);
    synchronized (this) {
      Lru<List<String>, MetadataConnector> cache = cache(conn);
      if (cache.enabled) {
        cache.put(key, metadata);
      }
    }
    return new Pair<>(metadata, false);
  }

  public synchronized void clear(Connection conn) {
    cache(conn).clear();
  }

  public synchronized void disable(Connection conn) {
    cache(conn).enabled = false;
    cache(conn).clear();
  }

  public synchronized void enable(Connection conn) {
    cache(conn).enabled = true;
  }

  public synchronized void setMaxCapacity(Connection conn, int maxCapacity) {
    cache(conn).setMaxCapacity(maxCapacity);
  }

  public synchronized void deleteGraphMetadata(Connection conn, String schema, String graph) {
    cache(conn).remove(Arrays.asList(schema, graph));
  }

  public synchronized boolean containsKey(Connection conn, String schema, String graph) {
    return cache(conn).containsKey(Arrays.asList(schema, graph));
  }

  private Lru<List<String>, MetadataConnector> cache(Connection conn) {
    return caches.computeIfAbsent(conn, c -> new Lru<>(DEFAULT_MAX_CAPACITY));
  }

  /**
   * A map in access order that drops its least recently used entries beyond its maximum capacity.
   */
  @SuppressWarnings("serial")
  static class Lru<K, V> extends LinkedHashMap<K, V> {
    boolean enabled = true;
    private int maxCapacity;

    Lru(int maxCapacity) {
      super(16, 0.75f, true);
      this.maxCapacity = maxCapacity;
    }

    void setMaxCapacity(int maxCapacity) {
      this.maxCapacity = maxCapacity;
      Iterator<K> it = keySet().iterator();
      while (size() > maxCapacity) {
        it.next();
        it.remove();
      }
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
      return size() > maxCapacity;
    }
  }
}
