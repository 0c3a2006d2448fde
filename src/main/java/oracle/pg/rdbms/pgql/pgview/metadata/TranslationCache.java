/*
 * Keeps PGQL-to-SQL translations per JDBC connection, in the LRU map that PerConnectionCache holds
 * for each connection, so that a repeated query can skip translation. A query is looked up by its
 * text, its two option strings and the connection's default schema and graph. cacheTranslation
 * stores a value only when that connection's cache is enabled. Each value records the graph it was
 * made for, so deleteGraphTranslations can drop all translations of one graph. Every method locks
 * the instance, so reads and changes of the shared caches never interleave.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;

/**
 * Cache of translations per JDBC connection. The key is the PGQL text, the match options, the options and the
 * connection's default schema and graph (PGQL without ON uses the default graph).
 */
public class TranslationCache extends PerConnectionCache<TranslationCacheValue> {

  private static final int DEFAULT_MAX_CAPACITY = 1000;

  public TranslationCache() {
    super(DEFAULT_MAX_CAPACITY);
  }

  public synchronized boolean containsTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions,
      String options) {
    return cache(pgqlConn.getJdbcConnection()).containsKey(key(pgqlConn, pgql, matchOptions, options));
  }

  public synchronized TranslationCacheValue getTranslation(PgqlConnection pgqlConn, String pgql, String matchOptions,
      String options) {
    return cache(pgqlConn.getJdbcConnection()).get(key(pgqlConn, pgql, matchOptions, options));
  }

  /**
   * The schema and graph passed here are stored in the value for later deletion by graph. They are
   * separate from the connection defaults that form part of the key.
   */
  public synchronized void cacheTranslation(PgqlConnection pgqlConn, String schema, String graph, String pgql,
      String matchOptions, String options, PgqlSqlTrans sqlTrans, BindValueInfo bvInfo) {
    Lru<List<String>, TranslationCacheValue> cache = cache(pgqlConn.getJdbcConnection());
    if (cache.enabled) {
      cache.put(key(pgqlConn, pgql, matchOptions, options), new TranslationCacheValue(schema, graph, sqlTrans, bvInfo));
    }
  }

  public synchronized void deleteGraphTranslations(PgqlConnection pgqlConn, String schema, String graph) {
    // Schema and graph are compared with Objects.equals, so a null name matches only a value that
    // also holds null there.
    cache(pgqlConn.getJdbcConnection()).values().removeIf(
        v -> Objects.equals(v.getSchemaName(), schema) && Objects.equals(v.getGraphName(), graph));
  }

  /** null options count as empty ones */
  private static List<String> key(PgqlConnection pgqlConn, String pgql, String matchOptions, String options) {
    // For example, matchOptions null and options "X" give the key [pgql, "", "X", default schema,
    // default graph]. That is the same key as for matchOptions "", so both forms hit the same
    // entry.
    return Arrays.asList(pgql, Objects.toString(matchOptions, ""), Objects.toString(options, ""), pgqlConn.getSchema(),
        pgqlConn.getGraph());
  }
}
