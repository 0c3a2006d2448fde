/*
 * Tests prepared statements, the per-connection translation and graph metadata caches, and
 * statement life cycle. Whether a query was translated is observed through the metadata cache: it
 * is cleared, the query runs, and metadata reappears only if translation loaded it. Prepare-time
 * settings must match at execution. A cached translation is bypassed after another connection
 * redefines the graph, and closing or cancelling stops later use.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import oracle.pgql.lang.PgqlException;
import oracle.standin.OracleStandIn;

class PreparedStatementAndCacheTest extends GraphTestBase {

  private static final String NAMES = "SELECT n.name FROM MATCH (n) ON g ORDER BY n.name";
  private static final String COUNT = "SELECT COUNT(*) FROM MATCH (n) ON g";

  /**
   * Wraps each name as a one-column row, the shape rows returns.
   */
  private static List<List<String>> names(String... names) {
    return Arrays.stream(names).map(List::of).toList();
  }

  @Test
  void preparedStatementBindsNewValuesOnEachExecution() throws Exception {
    createGraph();
    PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT n.name FROM MATCH (n) ON g WHERE n.name = ?");
    ps.setString(1, "Ann");
    assertEquals(names("Ann"), rows(ps.executeQuery()));
    ps.setString(1, "Bob");
    assertEquals(names("Bob"), rows(ps.executeQuery()));

    ps = pgqlConn.prepareStatement("SELECT n.name FROM MATCH (n) ON g WHERE n.age > ? AND n.age < ? AND ? "
        + "ORDER BY n.name LIMIT ? OFFSET ?");
    // Ages 30 to 50 all lie in (29.5, 50.5), and the third bind is a whole boolean condition.
    // LIMIT 1 OFFSET 1 over the names ordered Ann, Bob, Cid leaves Bob.
    ps.setDouble(1, 29.5);
    ps.setFloat(2, 50.5f);
    ps.setBoolean(3, true);
    ps.setInt(4, 1);
    ps.setLong(5, 1);
    assertEquals(names("Bob"), rows(ps.executeQuery()));

    // the temporal setters, the time-zone one through OraclePreparedStatement.setTIMESTAMPTZ
    sql("CREATE TABLE events (id NUMBER PRIMARY KEY, d DATE, ts TIMESTAMP, tz TIMESTAMP WITH TIME ZONE)",
        "INSERT INTO events VALUES (1, DATE '2020-01-02', TIMESTAMP '2020-01-02 10:00:00', "
            + "TIMESTAMP '2020-01-02 10:00:00 +02:00')");
    stmt.execute("CREATE PROPERTY GRAPH h VERTEX TABLES (events) OPTIONS (PG_PGQL)");
    PgqlExecution pe = (PgqlExecution) pgqlConn.prepareStatement(
        "SELECT e.id FROM MATCH (e) ON h WHERE e.d = ? AND e.ts = ? AND e.tz = ?");
    pe.setDate(1, LocalDate.of(2020, 1, 2));
    pe.setTimestamp(2, LocalDateTime.of(2020, 1, 2, 10, 0));
    // 08:00 UTC is the same instant as 10:00 +02:00, so the zoned column matches.
    pe.setTimestampWithTimezone(3, OffsetDateTime.of(2020, 1, 2, 8, 0, 0, 0, ZoneOffset.UTC));
    assertEquals(names("1"), rows(pe.executeQuery()));
  }

  @Test
  void translationOnlyGivesTheWrappedSqlAndTheBindList() throws Exception {
    createGraph();
    // Parallel 2, dynamic sampling 3 and at most 2 results become an optimizer hint and an outer
    // ROWNUM filter around the translated query.
    PgqlSqlQueryTrans trans = stmt.translateQuery("SELECT n.name FROM MATCH (n) ON g WHERE n.age > ?", 2, 3, 2, "");
    String sql = trans.getSqlTranslation();
    assertTrue(sql.startsWith("SELECT /*+ PARALLEL(2) DYNAMIC_SAMPLING(3) */ * FROM (\n")
        && sql.endsWith("\n) WHERE ROWNUM <= 2"), sql);
    // The unset ? gives one null entry, which the caller binds itself, here to 25.
    assertEquals(Collections.singletonList(null), trans.getSqlBvList());
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setInt(1, 25);
      try (ResultSet rs = ps.executeQuery()) {
        // Ages above 25 match all three persons, yet ROWNUM <= 2 lets exactly two rows through.
        assertTrue(rs.next() && rs.next() && !rs.next());
      }
    }
    PgqlSqlTrans plain = stmt.translateStatement(NAMES, "", "");
    assertEquals(PgqlSqlTrans.TranslationType.QUERY, plain.getTranslationType());
    assertFalse(((PgqlSqlQueryTrans) plain).getSqlTranslation().contains("ROWNUM"));
    // With timeout 0, parallel 0, dynamic sampling 4 and max results 7, the hint holds only
    // DYNAMIC_SAMPLING(4).
    String prepared = pgqlConn.prepareStatement(NAMES, 0, 0, 4, 7, null, null).translateQuery().getSqlTranslation();
    assertTrue(prepared.startsWith("SELECT /*+ DYNAMIC_SAMPLING(4) */") && prepared.endsWith("ROWNUM <= 7"));

    // a PG_SQL statement is translated, not prepared: the values set go to the bind list, each time anew
    stmt.execute("CREATE PROPERTY GRAPH s VERTEX TABLES (persons) OPTIONS (PG_SQL)");
    PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT n.name FROM MATCH (n) ON s LIMIT ?");
    ps.setInt(1, 2);
    assertEquals(List.of(2), ps.translateQuery().getSqlBvList());
    ps.setInt(1, 3);
    assertEquals(List.of(3), ps.translateQuery().getSqlBvList());
  }

  /** Runs the query with an empty metadata cache: true when it was translated (and so loaded the metadata anew). */
  private boolean translated(String pgql, String options) throws PgqlException {
    pgqlConn.clearGraphMetadataCache();
    rows(stmt.executeQuery(pgql, options));
    return PgqlTranslator.containsGraphMetadata(conn, pgqlConn.getSchema(), "G");
  }

  @Test
  void cachesAreReusedAndControlledThroughTheConnection() throws Exception {
    createGraph();
    assertTrue(translated(COUNT, ""));
    // The second run reuses the cached translation, so the metadata stays unloaded.
    assertFalse(translated(COUNT, ""));
    pgqlConn.clearGraphMetadataCache();
    // A prepared statement also reuses the cached translation.
    assertEquals(names("3"), rows(pgqlConn.prepareStatement(COUNT).executeQuery()));
    assertFalse(PgqlTranslator.containsGraphMetadata(conn, pgqlConn.getSchema(), "G"));
    // Different match options key a different cache entry, so this run translates.
    assertTrue(translated(COUNT, "CHECK_TYPES=F"));

    pgqlConn.clearTranslationCache();
    assertTrue(translated(COUNT, ""));
    // With capacity 1, NAMES evicts COUNT, which then translates again and is cached once more.
    pgqlConn.setTranslationCacheMaxCapacity(1);
    assertTrue(translated(NAMES, ""));
    assertTrue(translated(COUNT, ""));
    assertFalse(translated(COUNT, ""));
    // While the cache is disabled, every run translates. Re-enabling does not bring back the entry
    // cached earlier, so the first run after it translates.
    pgqlConn.disableTranslationCache();
    assertTrue(translated(COUNT, ""));
    assertTrue(translated(COUNT, ""));
    pgqlConn.enableTranslationCache();
    assertTrue(translated(COUNT, ""));
    assertFalse(translated(COUNT, ""));

    pgqlConn.disableTranslationCache();
    pgqlConn.disableGraphMetadataCache();
    // With the metadata cache disabled, loaded metadata is not kept, so nothing is found
    // afterwards.
    assertFalse(translated(COUNT, ""));
    pgqlConn.enableGraphMetadataCache();
    assertTrue(translated(COUNT, ""));
    pgqlConn.setGraphMetadataCacheMaxCapacity(0);
    // Capacity 0 evicts what was cached.
    assertFalse(PgqlTranslator.containsGraphMetadata(conn, pgqlConn.getSchema(), "G"));
  }

  @Test
  void cachedTranslationIsBypassedOnceAnotherSessionChangedTheGraph() throws Exception {
    createGraph();
    sql("CREATE TABLE cities (id NUMBER PRIMARY KEY, name VARCHAR2(20))", "INSERT INTO cities VALUES (7, 'Oslo')");
    conn.commit();
    assertEquals(names("3"), rows(COUNT));
    assertEquals(names("3"), rows(COUNT));
    // A second connection to the same database drops G, recreates it with CITIES as another vertex
    // table, and commits.
    try (Connection other = OracleStandIn.connect(databaseName)) {
      PgqlStatement otherStmt = PgqlConnection.getConnection(other).createStatement();
      otherStmt.execute("DROP PROPERTY GRAPH g");
      otherStmt.execute("CREATE PROPERTY GRAPH g VERTEX TABLES (persons, cities) OPTIONS (PG_PGQL)");
      other.commit();
    }
    // Four vertices show that the cached translation of the old G was not reused.
    assertEquals(names("4"), rows(COUNT));
  }

  @Test
  void closeClosesTheResultSetsAndCancelStopsTheStatement() throws Exception {
    createGraph();
    PgqlResultSet first = stmt.executeQuery(NAMES, "");
    PgqlResultSet last = stmt.executeQuery(COUNT, "");
    // getResultSet returns the latest result set, and null once that one is closed.
    assertSame(last, stmt.getResultSet());
    last.close();
    assertNull(stmt.getResultSet());
    stmt.close();
    // Closing the statement also closes its earlier result set that was still open.
    assertThrows(PgqlException.class, first::next);

    PgqlPreparedStatement ps = pgqlConn.prepareStatement(NAMES);
    PgqlResultSet rs = ps.executeQuery();
    ps.close();
    assertThrows(PgqlException.class, rs::next);
    // A closed prepared statement refuses execution, whether or not it ever ran.
    assertThrows(PgqlToSqlException.class, ps::executeQuery);
    PgqlPreparedStatement unrun = pgqlConn.prepareStatement(NAMES);
    unrun.close(); // before it first ran
    assertThrows(PgqlToSqlException.class, unrun::executeQuery);

    ps = pgqlConn.prepareStatement(NAMES);
    assertEquals(names("Ann", "Bob", "Cid"), rows(ps.executeQuery()));
    ps.cancel();
    // After cancel, the next execution fails with the user-cancel error.
    assertEquals(PgqlExecution.USER_REQUESTED_CANCEL_ERROR,
        assertThrows(PgqlToSqlException.class, ps::executeQuery).getMessage());
  }

  private static void refused(String message, Executable executable) {
    assertEquals(message, assertThrows(Exception.class, executable).getMessage());
  }

  @Test
  void refusals() throws Exception {
    createGraph();
    PgqlPreparedStatement ps = pgqlConn.prepareStatement(NAMES, 5, 2, 3, 10, null, null);
    // Each argument that differs from its prepare-time value is refused, with both values named.
    // The later call with timeout 0, parallel 0, dynamic sampling 2 and maxResults -1 is accepted.
    refused("timeout [6] value used in execute is different from timeout [5] used in prepare",
        () -> ps.executeQuery(6, 0, 2, -1, null));
    refused("parallel [4] value used in execute is different from parallel [2] used in prepare",
        () -> ps.executeQuery(0, 4, 2, -1, null));
    refused("dynamicSampling [4] value used in execute is different from dynamicSampling [3] used in prepare",
        () -> ps.executeQuery(0, 0, 4, -1, null));
    refused("maxResults [7] value used in execute is different from maxResults [10] used in prepare",
        () -> ps.executeQuery(0, 0, 2, 7, null));
    refused("matchOptions [CHECK_TYPES=F] provided are different from matchOptions [null] used in prepare",
        () -> ps.executeQuery(0, 0, 2, -1, "CHECK_TYPES=F"));
    refused("options [AUTO_COMMIT=T] provided are different from options [null] used in prepare",
        () -> ps.execute(null, "AUTO_COMMIT=T"));
    assertEquals(names("Ann", "Bob", "Cid"), rows(ps.executeQuery(0, 0, 2, -1, null)));
    // NAMES has no ?, so every bind index is invalid.
    refused("Invalid bind variable index [1]", () -> ps.setInt(1, 1));
    // A plain statement, unlike a prepared one, does not accept bind values.
    assertThrows(UnsupportedOperationException.class,
        () -> ((PgqlExecution) pgqlConn.createStatement()).setDate(1, LocalDate.of(2020, 1, 2)));

    String insert = "INSERT INTO g VERTEX v LABELS (person) PROPERTIES (v.id = 4)";
    // A modification on a PG_PGQL graph cannot be translated, and executeQuery refuses it.
    refused("Translation not supported for PG views", () -> stmt.translateStatement(insert, "", ""));
    refused("Statement not valid for executeQuery(), use execute() instead", () -> stmt.executeQuery(insert, ""));

    // a translation from the cache still names its graph when the database refuses it
    rows(COUNT);
    // Dropping G's tables while its translation stays cached makes the database reject the SQL,
    // which is reported as the graph not existing.
    sql("DROP TABLE knows", "DROP TABLE persons");
    refused("Graph " + pgqlConn.getSchema() + ".G does not exist.", () -> pgqlConn.createStatement().executeQuery(COUNT, ""));
  }
}
