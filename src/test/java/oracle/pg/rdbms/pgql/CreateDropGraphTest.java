/*
 * Exercises CREATE PROPERTY GRAPH with PG_PGQL and DROP PROPERTY GRAPH through the per-graph
 * metadata tables, whose names are the graph name plus _ELEM_TABLE$, _KEY$, _SRC_DST_KEY$, _LABEL$
 * and _PROPERTY$. The tests compare those rows with the keys, labels and properties the statement
 * left implicit, then query the graph to show that the metadata is used. BASE GRAPHS, which copy
 * element tables from another PG_PGQL graph, are covered too, as are the exact messages for
 * refused definitions.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** CREATE PROPERTY GRAPH ... OPTIONS (PG_PGQL), with BASE GRAPHS, and DROP PROPERTY GRAPH. */
class CreateDropGraphTest extends GraphTestBase {

  /** Leaves implicit: the keys of PERSONS, CITIES, KNOWS, the source / destination keys of LIVES, most labels. */
  static final String CREATE_G = "CREATE PROPERTY GRAPH g VERTEX TABLES (persons, cities LABEL city "
      + "PROPERTIES ARE ALL COLUMNS EXCEPT (cid)) EDGE TABLES (lives KEY (pid, city) SOURCE persons DESTINATION cities "
      + "NO PROPERTIES, knows SOURCE KEY (p1) REFERENCES persons (id) DESTINATION KEY (p2) REFERENCES persons (id) "
      + "PROPERTIES (since AS year)) OPTIONS (PG_PGQL)";

  /**
   * Adds CITIES; LIVES, with one foreign key to each vertex table; and NOKEY, which has no primary
   * key. These sit beside the base class's PERSONS and KNOWS and are committed, since auto-commit
   * is off.
   */
  @BeforeEach
  void addCities() throws Exception {
    sql("CREATE TABLE cities (cid NUMBER PRIMARY KEY, cname VARCHAR2(20))",
        "CREATE TABLE lives (pid NUMBER REFERENCES persons (id), city NUMBER REFERENCES cities (cid), since NUMBER)",
        "CREATE TABLE nokey (a NUMBER)",
        "INSERT INTO cities VALUES (7, 'Oslo')", "INSERT INTO lives VALUES (1, 7, 2000), (2, 7, 2010)");
    conn.commit();
  }

  /** The rows of a metadata table of a graph, each row's values joined by spaces. */
  List<String> meta(String table) throws Exception {
    List<String> rows = new ArrayList<>();
    // ORDER BY 1, 2, 3 gives a stable order to compare against, so each metadata table needs at
    // least three columns. The table name is quoted so that its upper case and $ are taken
    // literally.
    try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM \"" + table + "\" ORDER BY 1, 2, 3")) {
      while (rs.next()) {
        // Values are read with getString, so a key position 1 appears as the text "1".
        StringBuilder row = new StringBuilder(rs.getString(1));
        for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
          row.append(' ').append(rs.getString(i));
        }
        rows.add(row.toString());
      }
    }
    return rows;
  }

  void assertRefused(String message, String pgql) {
    assertEquals(message, assertThrows(Exception.class, () -> stmt.execute(pgql)).getMessage(), pgql);
  }

  @Test
  void createWritesTheMetadataTablesWithTheDefaultsFilledIn() throws Exception {
    stmt.execute(CREATE_G);

    // Each row is element table, kind, schema and underlying table. Without AS, the element table
    // takes the table's upper-case name, and the schema defaults to PUBLIC.
    assertEquals(List.of("CITIES VERTEX PUBLIC CITIES", "KNOWS EDGE PUBLIC KNOWS", "LIVES EDGE PUBLIC LIVES",
        "PERSONS VERTEX PUBLIC PERSONS"), meta("G_ELEM_TABLE$"));
    // Implicit keys come from primary keys (CID, ID). LIVES's explicit KEY (pid, city) keeps its
    // listed order as positions 1 and 2.
    assertEquals(List.of("CID 1 VERTEX CITIES", "CITY 2 EDGE LIVES", "ID 1 EDGE KNOWS", "ID 1 VERTEX PERSONS",
        "PID 1 EDGE LIVES"), meta("G_KEY$"));
    // SOURCE and DESTINATION without KEY resolve through LIVES's single foreign key to each vertex
    // table, giving PID and CITY.
    assertEquals(List.of("KNOWS PERSONS EDGE_DESTINATION P2 1", "KNOWS PERSONS EDGE_SOURCE P1 1",
        "LIVES CITIES EDGE_DESTINATION CITY 1", "LIVES PERSONS EDGE_SOURCE PID 1"), meta("G_SRC_DST_KEY$"));
    // An element table without LABEL gets a label named after itself; CITIES keeps its explicit
    // label CITY.
    assertEquals(List.of("CITY CITIES VERTEX", "KNOWS KNOWS EDGE", "LIVES LIVES EDGE", "PERSONS PERSONS VERTEX"),
        meta("G_LABEL$"));
    // Properties default to all columns: EXCEPT removes CID, NO PROPERTIES leaves LIVES with none,
    // and AS renames SINCE to YEAR, which queries must then use.
    assertEquals(List.of("AGE PERSONS VERTEX PERSONS AGE", "CNAME CITIES VERTEX CITY CNAME",
        "ID PERSONS VERTEX PERSONS ID", "NAME PERSONS VERTEX PERSONS NAME", "YEAR KNOWS EDGE KNOWS SINCE"),
        meta("G_PROPERTY$"));

    assertEquals(List.of(List.of("Ann", "Oslo"), List.of("Bob", "Oslo")),
        rows("SELECT p.name, c.cname FROM MATCH (p:persons)-[:lives]->(c:city) ON g ORDER BY p.name"));
    // Only the 2015 edge passes e.year < 2020, so the renamed property reads column SINCE.
    assertEquals(List.of(List.of("Ann", "2015", "Bob")),
        rows("SELECT a.name, e.year, b.name FROM MATCH (a)-[e:knows]->(b) ON g WHERE e.year < 2020"));
  }

  @Test
  void compositePrimaryKeyKeepsItsColumnOrder() throws Exception {
    // ROOMS lists floor_no before bldg, and the visit refers to (1, 2). Only r12 matches when key
    // and foreign-key columns pair in declared order; swapping them would give r21.
    sql("CREATE TABLE rooms (floor_no NUMBER, bldg NUMBER, rname VARCHAR2(20), PRIMARY KEY (floor_no, bldg))",
        "CREATE TABLE visits (id NUMBER PRIMARY KEY, pid NUMBER REFERENCES persons (id), f NUMBER, b NUMBER, "
            + "FOREIGN KEY (f, b) REFERENCES rooms (floor_no, bldg))",
        "INSERT INTO rooms VALUES (1, 2, 'r12'), (2, 1, 'r21')", "INSERT INTO visits VALUES (5, 1, 1, 2)");
    stmt.execute("CREATE PROPERTY GRAPH h VERTEX TABLES (persons, rooms) "
        + "EDGE TABLES (visits SOURCE persons DESTINATION rooms) OPTIONS (PG_PGQL)");
    assertEquals(List.of(List.of("Ann", "r12")), rows("SELECT p.name, r.rname FROM MATCH (p)-[:visits]->(r) ON h"));
  }

  @Test
  void baseGraphsTakeElementTablesOfAnotherGraph() throws Exception {
    stmt.execute(CREATE_G);
    // AS renames element tables taken from G while their labels stay as in G, so queries on g2
    // still use the labels persons and lives.
    stmt.execute("CREATE PROPERTY GRAPH g2 BASE GRAPHS (g ELEMENT TABLES (persons AS people, cities, lives AS home)) "
        + "OPTIONS (PG_PGQL)");
    assertEquals(List.of("CITIES VERTEX PUBLIC CITIES", "HOME EDGE PUBLIC LIVES", "PEOPLE VERTEX PUBLIC PERSONS"),
        meta("G2_ELEM_TABLE$"));
    assertEquals(List.of("CITY CITIES VERTEX", "LIVES HOME EDGE", "PERSONS PEOPLE VERTEX"), meta("G2_LABEL$"));
    // The source and destination key rows follow the renamed element tables HOME and PEOPLE.
    assertEquals(List.of("HOME CITIES EDGE_DESTINATION CITY 1", "HOME PEOPLE EDGE_SOURCE PID 1"),
        meta("G2_SRC_DST_KEY$"));
    assertEquals(List.of(List.of("Ann", "Oslo"), List.of("Bob", "Oslo")),
        rows("SELECT p.name, c.cname FROM MATCH (p:persons)-[:lives]->(c) ON g2 ORDER BY p.name"));

    // EXCEPT leaves out KNOWS, so the two edges counted are the LIVES rows.
    stmt.execute("CREATE PROPERTY GRAPH g3 BASE GRAPHS (g ALL ELEMENT TABLES EXCEPT (knows)) OPTIONS (PG_PGQL)");
    assertEquals(List.of("CITIES VERTEX PUBLIC CITIES", "LIVES EDGE PUBLIC LIVES", "PERSONS VERTEX PUBLIC PERSONS"),
        meta("G3_ELEM_TABLE$"));
    assertEquals(List.of(List.of("2")), rows("SELECT COUNT(*) FROM MATCH ()-[e]->() ON g3"));
  }

  @Test
  void dropRemovesTheMetadataTablesAndTheCachedMetadata() throws Exception {
    stmt.execute(CREATE_G);
    String countVertices = "SELECT COUNT(*) FROM MATCH (n) ON g";
    assertEquals(List.of(List.of("4")), rows(countVertices));
    // Running the query loads G's metadata into the translator's cache, so the drop can be shown
    // to evict it.
    assertTrue(PgqlTranslator.containsGraphMetadata(conn, "PUBLIC", "G"));

    stmt.execute("DROP PROPERTY GRAPH g");
    assertFalse(PgqlTranslator.containsGraphMetadata(conn, "PUBLIC", "G"));
    // With '!' as the escape, the pattern matches names starting with a literal G_ and ending in
    // $, which covers every metadata table of G.
    try (Statement s = conn.createStatement();
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE TABLE_NAME LIKE 'G!_%$' ESCAPE '!'")) {
      rs.next();
      assertEquals(0, rs.getInt(1));
    }
    assertEquals("Graph PUBLIC.G does not exist.",
        assertThrows(PgqlToSqlException.class, () -> rows(countVertices)).getMessage());
    assertRefused("Graph PUBLIC.G does not exist.", "DROP PROPERTY GRAPH g");

    createGraph(); // the same name again, now only PERSONS as vertices
    // Three vertices rather than four show that the recreated graph's metadata was read anew.
    assertEquals(List.of(List.of("3")), rows(countVertices));
  }

  @Test
  void createIsRefusedForAnExistingGraphMissingObjectsAndWrongOptions() throws Exception {
    createGraph();
    // Each refused CREATE is checked for its exact message, and none of them may leave graph H
    // behind, which is checked last.
    assertRefused("Graph PUBLIC.G already exists", CREATE_GRAPH);
    assertRefused("Table or view PUBLIC.NOPE does not exist",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (nope) OPTIONS (PG_PGQL)");
    assertRefused("Column NOCOL does not exist in table PUBLIC.PERSONS",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons PROPERTIES (nocol)) OPTIONS (PG_PGQL)");
    assertRefused("Graph type missing. Please provide a graph type in the OPTIONS clause, for example: "
        + "CREATE PROPERTY GRAPH ... OPTIONS ( PG_PGQL )", "CREATE PROPERTY GRAPH h VERTEX TABLES (persons)");
    assertRefused("PG_SCHEMA graphs are no longer supported",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons) OPTIONS (PG_SCHEMA)");
    assertRefused("Unknown option in CREATE PROPERTY GRAPH: FOO",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons) OPTIONS (foo)");
    assertRefused("Only allowed options are one of {PG_PGQL, PG_SQL})",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons) OPTIONS (PG_PGQL, PG_SQL)");
    assertFalse(PgqlCreatePgUtils.existsGraph(pgqlConn, "PUBLIC", "H"));
  }

  @Test
  void createIsRefusedWhenKeysCannotBeDerivedOrLabelsDisagree() throws Exception {
    // Keys must be derivable. With no primary key, two foreign keys to PERSONS, or none to CITIES,
    // an explicit KEY clause is required.
    assertRefused("Vertex table NOKEY has no KEY and its table has no primary key",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (nokey) OPTIONS (PG_PGQL)");
    assertRefused("Edge table KNOWS has more than one foreign key to vertex table PERSONS: specify its SOURCE KEY",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons) EDGE TABLES (knows SOURCE persons DESTINATION persons) "
            + "OPTIONS (PG_PGQL)");
    assertRefused("Edge table KNOWS has no foreign key to vertex table CITIES: specify its DESTINATION KEY",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons, cities) EDGE TABLES (knows SOURCE KEY (p1) REFERENCES "
            + "persons (id) DESTINATION cities) OPTIONS (PG_PGQL)");
    // Providers sharing a label must expose the same property names and, unless type checks are
    // off, the same types.
    assertRefused("Property CID is not in label THING of provider PERSONS, but it is in label THING of provider CITIES",
        "CREATE PROPERTY GRAPH h VERTEX TABLES (persons LABEL thing PROPERTIES (name), "
            + "cities LABEL thing PROPERTIES (cname AS name, cid)) OPTIONS (PG_PGQL)");
    String differentTypes = "CREATE PROPERTY GRAPH h VERTEX TABLES (persons LABEL thing PROPERTIES (age AS n), "
        + "cities LABEL thing PROPERTIES (cname AS n)) OPTIONS (PG_PGQL)";
    assertRefused("Incompatible types. Property N of label THING is of type NUMBER in provider PERSONS but it is of "
        + "type VARCHAR2 in provider CITIES", differentTypes);
    // The same definition succeeds when the match options argument sets CHECK_TYPES=F.
    stmt.execute(differentTypes, "CHECK_TYPES=F", "");
    assertTrue(PgqlCreatePgUtils.existsGraph(pgqlConn, "PUBLIC", "H"));
  }

  @Test
  void baseGraphsAreRefusedForMissingOrNonPgqlGraphsAndTables() throws Exception {
    stmt.execute(CREATE_G);
    assertRefused("The base graph with name NOG does not exist",
        "CREATE PROPERTY GRAPH h BASE GRAPHS (nog ELEMENT TABLES (persons)) OPTIONS (PG_PGQL)");
    assertRefused("Element table NOPE does not exist in base graph G",
        "CREATE PROPERTY GRAPH h BASE GRAPHS (g ELEMENT TABLES (nope)) OPTIONS (PG_PGQL)");
    // Leaving out PERSONS would leave LIVES without its source vertex table, so that subset is
    // refused.
    assertRefused("In the base graph G: the edge table LIVES has source vertex table PERSONS that must be included too",
        "CREATE PROPERTY GRAPH h BASE GRAPHS (g ALL ELEMENT TABLES EXCEPT (persons)) OPTIONS (PG_PGQL)");
    assertRefused("BASE GRAPHS clause can only be used in combination with OPTIONS (PG_PGQL)",
        "CREATE PROPERTY GRAPH h BASE GRAPHS (g ELEMENT TABLES (persons)) OPTIONS (PG_SQL)");
    // A PG_SQL graph named S blocks the later PG_PGQL create of S, so both kinds share one
    // namespace.
    stmt.execute("CREATE PROPERTY GRAPH s VERTEX TABLES (persons KEY (id)) OPTIONS (PG_SQL)");
    assertRefused("Base graph S is a PG_SQL graph, only PG_PGQL graphs are allowed in BASE GRAPHS clause",
        "CREATE PROPERTY GRAPH h BASE GRAPHS (s ELEMENT TABLES (persons)) OPTIONS (PG_PGQL)");
    assertRefused("Graph PUBLIC.S already exists", "CREATE PROPERTY GRAPH s VERTEX TABLES (persons) OPTIONS (PG_PGQL)");
  }
}
