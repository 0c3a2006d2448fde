/*
 * Tests graphs created with OPTIONS (PG_SQL), where PGQL is translated to SQL over GRAPH_TABLE and
 * compared exactly or by fragment. Covered are label and direction rewriting, and EXISTS
 * subqueries turned into INTERSECT or MINUS over WITH clauses joined on key properties. Also
 * covered are the refusal of OR around EXISTS and LIMIT/OFFSET with bind variables.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.PgqlException;

/** SQL property graphs (OPTIONS (PG_SQL)): CREATE / DROP through the database, queries as GRAPH_TABLE SQL. */
class PgSqlGraphTest extends GraphTestBase {

  /**
   * Renames key column ID to property PID, which EXISTS translations then use as the join column
   * spid_0.
   */
  private static final String CREATE = "CREATE PROPERTY GRAPH g VERTEX TABLES (persons KEY (id) LABEL person "
      + "PROPERTIES (id AS pid, name, age)) EDGE TABLES (knows SOURCE KEY (p1) REFERENCES persons (id) "
      + "DESTINATION KEY (p2) REFERENCES persons (id) LABEL knows) OPTIONS (PG_SQL)";

  private String translate(String pgql) throws PgqlException {
    return stmt.translateQuery(pgql, "").getSqlTranslation();
  }

  @Test
  void createAndDrop() throws Exception {
    // execute returns false for DDL, as it produces no result set.
    assertFalse(stmt.execute(CREATE));
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g").contains("FROM GRAPH_TABLE( PUBLIC.G MATCH (A)"));
    PgqlException e = assertThrows(PgqlException.class, () -> stmt.execute(CREATE));
    assertTrue(e.getMessage().contains("already exists"), e.getMessage());

    assertFalse(stmt.execute("DROP PROPERTY GRAPH g"));
    // After the drop, translation itself fails, so the graph's existence is checked while
    // translating.
    RuntimeException r = assertThrows(PgqlToSqlException.class, () -> translate("SELECT a.name FROM MATCH (a) ON g"));
    assertTrue(r.getMessage().contains("does not exist"), r.getMessage());
  }

  @Test
  void queryTranslation() throws Exception {
    stmt.execute(CREATE);
    // Identifiers are upper-cased, and each referenced property becomes a GRAPH_TABLE column
    // aliased by its PGQL name. GROUP BY and ORDER BY work on those aliases outside, and LIMIT ?
    // OFFSET ? becomes OFFSET ? ROWS FETCH FIRST ? ROWS ONLY.
    assertEquals("SELECT \"A.NAME\" AS \"A.NAME\", COUNT(\"B.AGE\") AS \"N\" FROM GRAPH_TABLE( PUBLIC.G "
        + "MATCH (A IS PERSON)-[E IS KNOWS]->(B) WHERE (E.SINCE > 2016) and (B.AGE <> 40) "
        + "COLUMNS(A.NAME AS \"A.NAME\", B.AGE AS \"B.AGE\")) GROUP BY \"A.NAME\" ORDER BY COUNT(\"B.AGE\") DESC, "
        + "\"A.NAME\" ASC OFFSET ? ROWS FETCH FIRST ? ROWS ONLY",
        translate("SELECT a.name, COUNT(b.age) AS n FROM MATCH (a:person)-[e:knows]->(b) ON g "
            + "WHERE e.since > 2016 AND b.age <> 40 GROUP BY a.name ORDER BY n DESC, a.name LIMIT ? OFFSET ?"));
    // A timestamp literal with an offset becomes TO_TIMESTAMP_TZ over its ISO text, with
    // milliseconds added.
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g WHERE a.age > TIMESTAMP '2020-01-02 10:00:00+02:00'")
        .contains("TO_TIMESTAMP_TZ('2020-01-02T10:00:00.000+02:00', "));
  }

  @Test
  void directionsAndLabels() throws Exception {
    stmt.execute(CREATE);
    // An incoming edge is written with its endpoints swapped so the arrow points right.
    assertTrue(translate("SELECT a.name FROM MATCH (a)<-[e]-(b:person) ON g")
        .contains(" MATCH (B IS PERSON)-[E]->(A) COLUMNS"));
    assertTrue(translate("SELECT a.name FROM MATCH (a)-[e:knows]-(b) ON g").contains(" MATCH (A)-[E IS KNOWS]-(B) "));
    // no property referenced: COLUMNS still has a column
    assertEquals("SELECT COUNT(*) AS \"COUNT(*)\" FROM GRAPH_TABLE( PUBLIC.G MATCH (N) COLUMNS(1 AS \"ONE\"))",
        translate("SELECT COUNT(*) FROM MATCH (n) ON g"));
    // Label alternatives may come out in either order, so both orders are accepted.
    String alternatives = translate("SELECT a.name FROM MATCH (a:person|knows) ON g");
    assertTrue(alternatives.contains(" MATCH (A IS PERSON|KNOWS) ")
        || alternatives.contains(" MATCH (A IS KNOWS|PERSON) "), alternatives);
    assertTrue(translate("SELECT a.name FROM MATCH (a)-[e]->(b), (c:person) ON g")
        .contains(" MATCH (A)-[E]->(B), (C IS PERSON) "));
  }

  @Test
  void existsFormsJoinOnTheKeyProperties() throws Exception {
    stmt.execute(CREATE);
    // another graph on the same table, its key property named otherwise: not for queries on g
    stmt.execute("CREATE PROPERTY GRAPH g2 VERTEX TABLES (persons LABEL person PROPERTIES (id AS other)) "
        + "OPTIONS (PG_SQL)");
    // tmp keeps A's key property from the outer match, and tmp1 keeps the rows of tmp that join on
    // that key with the EXISTS pattern. INTERSECT of the two leaves only the outer rows that have
    // a match.
    assertEquals("WITH tmp AS (SELECT \"A.NAME\", spid_0 FROM GRAPH_TABLE( PUBLIC.G MATCH (A IS PERSON) "
        + "COLUMNS(A.NAME AS \"A.NAME\", A.PID AS spid_0))),\n tmp1 AS (SELECT t.\"A.NAME\", t.spid_0 FROM tmp t, "
        + "GRAPH_TABLE( PUBLIC.G MATCH (A)-[E]->(B) WHERE (B.AGE > 40) COLUMNS(A.PID AS spid_0)) gt "
        + "WHERE t.spid_0 = gt.spid_0)\n/* end_tmp_with_clause */ SELECT \"A.NAME\" AS \"A.NAME\" FROM "
        + "( SELECT * FROM tmp INTERSECT  SELECT * FROM tmp1 )",
        translate("SELECT a.name FROM MATCH (a:person) ON g WHERE EXISTS (SELECT * FROM MATCH (a)-[e]->(b) "
            + "WHERE b.age > 40)"));
    String notExists = translate("SELECT a.name FROM MATCH (a:person) ON g WHERE a.age > 20 AND NOT EXISTS "
        + "(SELECT * FROM MATCH (a)-[e]->(b)) AND EXISTS (SELECT * FROM MATCH (a)<-[e]-(b))");
    // Plain conditions stay in the first GRAPH_TABLE's WHERE; NOT EXISTS becomes MINUS and EXISTS
    // becomes INTERSECT, in the order they appear.
    assertTrue(notExists.contains(" MATCH (A IS PERSON) WHERE (A.AGE > 20) COLUMNS("), notExists);
    assertTrue(notExists.endsWith("( SELECT * FROM tmp MINUS  SELECT * FROM tmp1 INTERSECT  SELECT * FROM tmp2 )"),
        notExists);
    // without a label, or without the key among the properties: VERTEX_ID
    String vertexId = "COLUMNS(VERTEX_ID(A) AS vpid_0)) gt WHERE JSON_EQUAL(t.vpid_0, gt.vpid_0))";
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g WHERE EXISTS (SELECT * FROM MATCH (a)-[e]->(b))")
        .contains(vertexId));
    // G2 is recreated so that label PERSON exposes only NAME, leaving no key property to join on.
    stmt.execute("DROP PROPERTY GRAPH g2");
    stmt.execute("CREATE PROPERTY GRAPH g2 VERTEX TABLES (persons LABEL person PROPERTIES (name)) OPTIONS (PG_SQL)");
    assertTrue(translate("SELECT a.name FROM MATCH (a:person) ON g2 WHERE EXISTS (SELECT * FROM MATCH (a)-[e]->(b))")
        .contains(vertexId));
  }

  @Test
  void orWithExistsRefused() throws Exception {
    stmt.execute(CREATE);
    String exists = "EXISTS (SELECT * FROM MATCH (a)-[e]->(b))";
    // OR beside EXISTS is refused both directly and under an outer NOT.
    for (String where : List.of("a.age > 20 OR " + exists, "NOT (a.age > 20 OR NOT " + exists + ")")) {
      PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
          () -> translate("SELECT a.name FROM MATCH (a) ON g WHERE " + where));
      assertEquals("OR operators are not supported with EXISTS/NOT EXISTS when querying SQL property graphs",
          e.getMessage());
    }
    // OR without EXISTS goes into the GRAPH_TABLE WHERE with each side parenthesized.
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g WHERE a.age > 20 OR a.age < 10")
        .contains(" WHERE ((A.AGE > 20) OR (A.AGE < 10)) "));
  }

  @Test
  void limitAndOffsetBinds() throws Exception {
    stmt.execute(CREATE);
    for (String pgql : List.of("LIMIT ? OFFSET ?", "OFFSET ? LIMIT ?")) {
      PgqlPreparedStatement ps = pgqlConn.prepareStatement("SELECT a.name FROM MATCH (a) ON g " + pgql);
      ps.setInt(1, 5);
      ps.setInt(2, 1);
      PgqlSqlQueryTrans trans = ps.translateQuery();
      assertTrue(trans.getSqlTranslation().endsWith(" OFFSET ? ROWS FETCH FIRST ? ROWS ONLY"));
      // Binds 5 and 1 are set in text order, but the SQL always puts OFFSET first. So LIMIT ?
      // OFFSET ? gives [1, 5], and OFFSET ? LIMIT ? (offset 5, limit 1) gives [5, 1].
      assertEquals(pgql.startsWith("LIMIT") ? List.of(1, 5) : List.of(5, 1), trans.getSqlBvList(), pgql);
      ps.close();
    }
    // Literal values are inlined, and only the clause that was given appears.
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g OFFSET 2").endsWith(")) OFFSET 2 ROWS"));
    assertTrue(translate("SELECT a.name FROM MATCH (a) ON g LIMIT 3").endsWith(")) FETCH FIRST 3 ROWS ONLY"));
  }
}
