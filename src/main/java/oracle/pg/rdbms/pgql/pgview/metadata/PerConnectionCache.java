package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache per JDBC connection, with per-connection enable/disable and an LRU maximum capacity.
 */
abstract class PerConnectionCache<V> {

  /**
   * An identity map: connections are matched by reference, not by equals.
   */
  private final Map<Connection, Lru<List<String>, V>> caches = new IdentityHashMap<>();
  private final int defaultMaxCapacity;

  PerConnectionCache(int defaultMaxCapacity) {
    this.defaultMaxCapacity = defaultMaxCapacity;
  }

  public synchronized void clear(Connection conn) {
    cache(conn).clear();
  }

  public synchronized void disable(Connection conn) {
    cache(conn).enabled = false;
    // Cleared so that entries from before disabling do not reappear after enable.
    cache(conn).clear();
  }

  public synchronized void enable(Connection conn) {
    cache(conn).enabled = true;
  }

  public synchronized void setMaxCapacity(Connection conn, int maxCapacity) {
    cache(conn).setMaxCapacity(maxCapacity);
  }

  /** The cache of the connection; callers synchronize on this object. A new one first drops those of closed connections. */
  Lru<List<String>, V> cache(Connection conn) {
    if (!caches.containsKey(conn)) {
      // The sweep runs only when a new connection arrives. A connection whose isClosed throws
      // counts as closed and is dropped.
      caches.keySet().removeIf(PerConnectionCache::isClosed);
    }
    return caches.computeIfAbsent(conn, c -> new Lru<>(defaultMaxCapacity));
  }

  private static boolean isClosed(Connection conn) {
    try {
      return conn.isClosed();
    } catch (SQLException ex) {
      return true;
    }
  }

  /**
   * A map in access order that drops its least recently used entries beyond its maximum capacity.
   */
  @SuppressWarnings("serial")
  static class Lru<K, V> extends LinkedHashMap<K, V> {
    boolean enabled = true;
    private int maxCapacity;

    Lru(int maxCapacity) {
      // true selects access order: each get moves the entry to the end, so the eldest entry is the
      // least recently used.
      super(16, 0.75f, true);
      this.maxCapacity = maxCapacity;
    }

    void setMaxCapacity(int maxCapacity) {
      this.maxCapacity = maxCapacity;
      // Shrinks at once, oldest first; removeEldestEntry alone would drop only one entry per later
      // put.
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
