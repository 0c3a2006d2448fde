/*
 * Checks the connection-level settings that PGQL statements fall back on. A query without ON needs
 * a graph set on the connection, and a graph name without a schema is looked up in the
 * connection's schema. Query and modify options are parsed strictly, and parse errors report where
 * they occurred.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import oracle.pgql.lang.PgqlException;

class ConnectionTest extends GraphTestBase {

  @Test
  void statementWithoutOnUsesTheDefaultGraphOnceSet() throws Exception {
    createGraph();
    // Before setGraph is called, a query without ON fails with the translator's graph-not-set
    // message.
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
        () -> rows("SELECT n.name FROM MATCH (n) WHERE n.id = 1"));
    assertEquals(PgqlTranslator.GRAPH_NOT_SET_ERROR, e.getMessage());

    pgqlConn.setGraph("G");
    assertEquals(List.of(List.of("Ann")), rows("SELECT n.name FROM MATCH (n) WHERE n.id = 1"));
    // The PGQL connection's schema follows the JDBC connection's schema while none is set on it.
    assertEquals(conn.getSchema(), pgqlConn.getSchema());
  }

  @Test
  void graphsWithoutSchemaAreLookedUpInTheSetSchemaOtherwiseTheConnections() throws Exception {
    sql("CREATE SCHEMA s2", "CREATE TABLE s2.t (k NUMBER PRIMARY KEY, v VARCHAR2(5))", "INSERT INTO s2.t VALUES (1, 'x')");
    pgqlConn.setSchema("S2");
    stmt.execute("CREATE PROPERTY GRAPH sg VERTEX TABLES (t) OPTIONS (PG_PGQL)");
    String query = "SELECT n.v FROM MATCH (n) ON sg";
    assertEquals(List.of(List.of("x")), rows(query));

    // Clearing the schema falls back to the JDBC connection's schema, PUBLIC here, where SG does
    // not exist. A schema-qualified name still finds SG.
    pgqlConn.setSchema(null);
    assertEquals("PUBLIC", pgqlConn.getSchema());
    assertEquals("Graph PUBLIC.SG does not exist.", assertThrows(PgqlToSqlException.class, () -> rows(query)).getMessage());
    assertEquals(List.of(List.of("x")), rows("SELECT n.v FROM MATCH (n) ON s2.sg"));
  }

  @Test
  void unknownOrMalformedOptionsAreRefused() throws Exception {
    createGraph();
    pgqlConn.setGraph("G");
    String query = "SELECT n.name FROM MATCH (n) WHERE n.id = 1";
    assertEquals("Unknown query option: FOO",
        assertThrows(PgqlException.class, () -> stmt.executeQuery(query, "FOO=T")).getMessage());
    assertEquals("Invalid option [USE_ISO=yes], expected NAME=T or NAME=F",
        assertThrows(PgqlException.class, () -> stmt.executeQuery(query, "USE_ISO=yes")).getMessage());
    assertEquals("Unknown modify option: BAR", assertThrows(PgqlException.class,
        () -> stmt.execute("INSERT VERTEX v LABELS (person) PROPERTIES (v.id = 4)", "", "BAR=T")).getMessage());
    // Lower-case option names, surrounding blanks and a trailing comma are all accepted.
    assertEquals(List.of(List.of("Ann")), rows(stmt.executeQuery(query, " push_src_hops=f , ")));
  }

  @Test
  void invalidPgqlIsRefusedWithThePositionOfTheError() {
    String message = assertThrows(PgqlToSqlException.class,
        () -> rows("SELECT n.name FROM MATCH (n) ON g\nWHERE n.name = = 'x'")).getMessage();
    assertTrue(message.contains("line 2"), message);
  }
}
