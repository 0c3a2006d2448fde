/*
 * Checks CALL PG.VALIDATE and the PROPERTY_GRAPH_METADATA graph, using graphs that each test
 * creates itself. Most checks run a statement through error, which requires a PgqlToSqlException
 * and returns its message for an exact text comparison. The VALIDATE tests first create a graph
 * over consistent rows, then change those rows with sql(...) and call VALIDATE again to get a
 * specific failure. The metadata test creates graphs one after another and re-runs the same
 * queries to see each new graph appear.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** CALL PG.VALIDATE and the PROPERTY_GRAPH_METADATA graph. */
class ValidateAndMetadataGraphTest extends GraphTestBase {

  private String error(String pgql) {
    // The test fails if the statement succeeds or throws any other type.
    return assertThrows(PgqlToSqlException.class, () -> stmt.execute(pgql)).getMessage();
  }

  @Test
  void validateFindsDuplicateKeysAndDanglingEdges() throws Exception {
    // EMP is a vertex table and, with the same key, two edge tables: to the manager, and to the department whose
    // key columns are not in alphabetical order
    sql("CREATE TABLE emp (id NUMBER, mgr NUMBER, dz NUMBER, da NUMBER)", "CREATE TABLE dept (zz NUMBER, aa NUMBER)",
        "INSERT INTO emp VALUES (1, 1, 7, 1), (2, 1, 7, 1), (3, 2, 8, 1)", "INSERT INTO dept VALUES (7, 1), (8, 1)");
    conn.commit();
    // Every EMP row has a manager present in EMP (employee 1 manages itself) and a department
    // pair, (7, 1) or (8, 1), present in DEPT, so the first VALIDATE finds nothing.
    stmt.execute("CREATE PROPERTY GRAPH h VERTEX TABLES (emp KEY (id), dept KEY (zz, aa)) EDGE TABLES ("
        + "emp AS manages KEY (id) SOURCE KEY (id) REFERENCES emp (id) DESTINATION KEY (mgr) REFERENCES emp (id), "
        + "emp AS works_in KEY (id) SOURCE KEY (id) REFERENCES emp (id) DESTINATION KEY (dz, da) REFERENCES dept (zz, aa)"
        + ") OPTIONS (PG_PGQL)");
    stmt.execute("CALL PG.VALIDATE('H')");

    // Employee 9 does not exist, while department (8, 1) does, so only the MANAGES edge is
    // reported.
    sql("INSERT INTO emp VALUES (4, 9, 8, 1)");
    assertEquals("Invalid vertex key 9 for edge 4 in edge table MANAGES with destination key column(s) \"MGR\" "
        + "referencing EMP ( \"ID\" )", error("CALL PG.VALIDATE('H')"));

    // Deleting row 4 clears the dangling edge, and the second (7, 1) makes DEPT's key repeat. The
    // message gives the key values and columns in the graph's order, ZZ then AA, not sorted by
    // name.
    sql("DELETE FROM emp WHERE id = 4", "INSERT INTO dept VALUES (7, 1)");
    assertEquals("Duplicate vertex key 7, 1 for DEPT (column(s): \"ZZ\", \"AA\")",
        error("CALL PG.VALIDATE('" + conn.getSchema() + "', 'H')"));
  }

  @Test
  void metadataGraphDescribesTheSchemasGraphs() throws Exception {
    String graphs = "SELECT COUNT(*) FROM MATCH (g:property_graph) ON PROPERTY_GRAPH_METADATA";
    // No graphs exist yet, so the count is 0.
    assertEquals(List.of(List.of("0")), rows(graphs));
    // a table named like a graph's metadata table, with no graph: still no vertex table
    sql("CREATE TABLE shipping_label$ (id NUMBER)");
    assertEquals(List.of(), rows("SELECT t.table_name FROM MATCH (g) -[:has_vertex_table]-> (t) ON PROPERTY_GRAPH_METADATA"));
    sql("DROP TABLE shipping_label$");

    createGraph();
    stmt.execute("CREATE PROPERTY GRAPH g2 VERTEX TABLES (persons KEY (id) LABEL human PROPERTIES (name)) "
        + "OPTIONS (PG_PGQL)");
    String vertexTables = "SELECT g.graph_name, t.table_name, l.label_name, p.property_name FROM MATCH "
        + "(g:property_graph) -[:has_vertex_table]-> (t) -[:has_label]-> (l) -[:has_property]-> (p) "
        + "ON PROPERTY_GRAPH_METADATA ORDER BY g.graph_name, p.property_name";
    // Rows are ordered by graph name, then property name: G's PERSON label has AGE, ID and NAME,
    // while G2's HUMAN label has only NAME.
    assertEquals(List.of(List.of("G", "PERSONS", "PERSON", "AGE"), List.of("G", "PERSONS", "PERSON", "ID"),
        List.of("G", "PERSONS", "PERSON", "NAME"), List.of("G2", "PERSONS", "HUMAN", "NAME")), rows(vertexTables));
    // Only G has an edge table, so a single row comes back.
    assertEquals(List.of(List.of("G", "KNOWS", "KNOWS", "PERSONS", "PERSONS")), rows("SELECT g.graph_name, "
        + "e.table_name, l.label_name, s.table_name, d.table_name FROM MATCH (g:property_graph) -[:has_edge_table]-> "
        + "(e) -[:has_label]-> (l), (s) <-[:has_source_table]- (e) -[:has_destination_table]-> (d) "
        + "ON PROPERTY_GRAPH_METADATA"));

    // the same query again (its translation may come from the cache) shows a graph created in between
    stmt.execute("CREATE PROPERTY GRAPH g3 VERTEX TABLES (knows KEY (id) LABEL k3 PROPERTIES (since)) "
        + "OPTIONS (PG_PGQL)");
    List<List<String>> again = rows(vertexTables);
    // G3 sorts last by graph name, so its row comes last.
    assertEquals(List.of("G3", "KNOWS", "K3", "SINCE"), again.get(again.size() - 1));
    // G, G2 and G3 are now counted.
    assertEquals(List.of(List.of("3")), rows(graphs));

    // dropping the graph drops its tables too
    stmt.execute("DROP PROPERTY GRAPH PROPERTY_GRAPH_METADATA");
    // Underscores are escaped in LIKE so they match only literal underscores.
    try (ResultSet rs = conn.createStatement().executeQuery(
        "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE 'PROPERTY\\_GRAPH\\_METADATA%' ESCAPE '\\'")) {
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
  }

  @Test
  void validateRefusesWrongCallsAndGraphs() throws Exception {
    String schema = conn.getSchema();
    assertEquals("Invalid number of parameters for PG.VALIDATE", error("CALL PG.VALIDATE()"));
    assertEquals("Function PG.CHECK does not exist", error("CALL PG.CHECK('G')"));
    assertEquals("Package PGX does not exist", error("CALL PGX.VALIDATE('G')"));
    // Without a schema argument, the graph name is looked up in the connection's schema, which
    // then appears in the message.
    assertEquals("Graph " + schema + ".G does not exist", error("CALL PG.VALIDATE('G')"));
    assertEquals("Graph OTHER.G does not exist", error("CALL PG.VALIDATE('OTHER', 'G')"));

    // A graph created with PG_SQL is refused by VALIDATE before any of its tables are checked.
    stmt.execute("CREATE PROPERTY GRAPH s VERTEX TABLES (persons) OPTIONS (PG_SQL)");
    assertEquals("Graph " + schema + ".S is a PG_SQL graph, only PG_PGQL graphs are allowed for PG.VALIDATE() CALL",
        error("CALL PG.VALIDATE('S')"));

    // other database errors are not taken for a valid graph
    createGraph();
    sql("DROP TABLE g_key$");
    // After table G_KEY$ is dropped, VALIDATE fails with the database's ORA-00942 message instead
    // of passing.
    assertTrue(error("CALL PG.VALIDATE('G')").contains("ORA-00942"));
  }
}
