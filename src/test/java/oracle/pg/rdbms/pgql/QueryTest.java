/*
 * Runs PGQL SELECT queries against graph G and checks either the rows they return or the SQL text
 * they translate to. Before each test, createGraph builds the graph and setGraph makes G the
 * default, so queries without ON match against it. Most checks compare rows(...), which gives
 * every value as a string, with an expected table built by table(...). From the expected rows, G
 * holds three PERSON vertices, Ann 30 (id 1), Bob 40 (id 2) and Cid 50, and three KNOWS edges: 10
 * Ann->Bob 2015, 11 Bob->Cid 2020 and Ann->Cid 2021.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.pgql.lang.PgqlException;

/** SELECT queries on a PG_PGQL graph: translation to SQL, run on the stand-in, and the result set. */
class QueryTest extends GraphTestBase {

  @BeforeEach
  void setUpGraph() throws PgqlException {
    createGraph();
    // Queries without an ON clause resolve against this default graph, so it has to be set after
    // createGraph and before any test body runs.
    pgqlConn.setGraph("G");
  }

  /**
   * Gives only the SQL text, without running it, so tests can check forms the test database is not
   * asked to execute.
   */
  private String translate(String pgql) throws PgqlException {
    return stmt.translateQuery(pgql, "").getSqlTranslation();
  }

  /**
   * Splits each argument at commas, so "Cid,50" becomes [Cid, 50]. Expected values therefore
   * cannot contain commas, and numbers are written as the strings rows returns, e.g. an average of
   * 45 as "45".
   */
  private static List<List<String>> table(String... rows) {
    return List.of(rows).stream().map(r -> List.of(r.split(","))).toList();
  }

  @Test
  void patternQuery() throws Exception {
    // The filter drops Ann (30), and the descending order then puts Cid (50) ahead of Bob (40).
    assertEquals(table("Cid,50", "Bob,40"),
        rows("SELECT n.name, n.age FROM MATCH (n:person) WHERE n.age > 30 ORDER BY n.name DESC"));
  }

  @Test
  void pathQuery() throws Exception {
    // Reachability gives one row per pair: Ann reaches Cid both directly and through Bob, but the
    // pair is listed once.
    assertEquals(table("Ann,Bob", "Ann,Cid", "Bob,Cid"),
        rows("SELECT a.name, b.name FROM MATCH (a)-/:knows+/->(b) ORDER BY a.name, b.name"));
  }

  @Test
  void edgeDirections() throws Exception {
    assertEquals(table("Ann,2015,Bob", "Bob,2020,Cid", "Ann,2021,Cid"),
        rows("SELECT a.name, e.since, b.name FROM MATCH (a)-[e:knows]->(b) ORDER BY e.since"));
    // The reversed arrow swaps the roles, so a is each edge's destination and b its source.
    assertEquals(table("Bob,2015,Ann", "Cid,2020,Bob", "Cid,2021,Ann"),
        rows("SELECT a.name, e.since, b.name FROM MATCH (a)<-[e:knows]-(b) ORDER BY e.since"));
    // any direction: each edge once from each end
    assertEquals(table("Ann,2015,Bob", "Bob,2015,Ann", "Bob,2020,Cid", "Cid,2020,Bob", "Ann,2021,Cid", "Cid,2021,Ann"),
        rows("SELECT a.name, e.since, b.name FROM MATCH (a)-[e:knows]-(b) ORDER BY e.since, a.name"));
    // Only Ann->Bob->Cid chains two directed edges, so a single row comes back.
    assertEquals(table("Ann"), rows("SELECT a.name FROM MATCH (a)-[e]->(b), (b)-[f]->(c)"));
  }

  @Test
  void labelsAlternativesIdAndLabel() throws Exception {
    // Alternatives that match nothing ("nothing", and "person" for an edge) are ignored, and
    // PERSON still matches the lower-case label.
    assertEquals(table("Ann,Bob", "Ann,Cid", "Bob,Cid"),
        rows("SELECT a.name, b.name FROM MATCH (a:person|nothing)-[:knows|person]->(b:PERSON) ORDER BY a.name, b.name"));
    // Labels that do not exist give empty results rather than errors.
    assertEquals(List.of(), rows("SELECT n.name FROM MATCH (n:nothing)"));
    assertEquals(List.of(), rows("SELECT a.name FROM MATCH (a)-[e:nothing]->(b)"));
    // id() prints the table name with the key value in parentheses; since < 2021 keeps edges 10
    // (from Ann) and 11 (from Bob).
    assertEquals(table("PERSONS(1),PERSON,KNOWS(10),KNOWS", "PERSONS(2),PERSON,KNOWS(11),KNOWS"),
        rows("SELECT id(a), label(a), id(e), label(e) FROM MATCH (a)-[e]->(b) WHERE e.since < 2021 ORDER BY id(e)"));
    // Edges with since >= 2020 are Bob->Cid and Ann->Cid, and both destinations are PERSON
    // vertices.
    assertEquals(table("Ann", "Bob"),
        rows("SELECT a.name FROM MATCH (a)-[e]->(b) WHERE has_label(b, 'PERSON') AND e.since >= 2020 ORDER BY a.name"));
  }

  @Test
  void aggregationGroupByHavingDistinctLimitOffset() throws Exception {
    // Ann knows Bob (40) and Cid (50), giving 2, 40, 50, 45 and 90; Bob knows only Cid, giving 1
    // and 50 four times.
    assertEquals(table("Ann,2,40,50,45,90", "Bob,1,50,50,50,50"),
        rows("SELECT a.name, COUNT(*) AS c, MIN(b.age), MAX(b.age), AVG(b.age), SUM(b.age) "
            + "FROM MATCH (a)-[:knows]->(b) GROUP BY a ORDER BY c DESC"));
    // Only Ann has more than one outgoing KNOWS edge.
    assertEquals(table("Ann"), rows("SELECT a.name FROM MATCH (a)-[:knows]->(b) GROUP BY a HAVING COUNT(*) > 1"));
    assertEquals(table("PERSON,3"), rows("SELECT label(n), COUNT(*) FROM MATCH (n) GROUP BY label(n)"));
    // The LISTAGG order is not fixed, so its pieces are sorted before the check: the destinations
    // are Bob, Cid and Cid.
    List<String> agg = rows("SELECT COUNT(DISTINCT a.name), LISTAGG(b.name, ';') FROM MATCH (a)-[:knows]->(b)").get(0);
    assertEquals("2", agg.get(0));
    assertEquals(List.of("Bob", "Cid", "Cid"), Stream.of(agg.get(1).split(";")).sorted().toList());
    // Without GROUP BY, an aggregate over no rows still yields one row, with a count of 0, while
    // with GROUP BY (two lines below) no rows come back at all.
    assertEquals(table("0"), rows("SELECT COUNT(*) FROM MATCH (n) WHERE n.age > 100"));
    // Only Bob is under 50, and ARRAY_AGG prints as a JSON-style array.
    assertEquals(table("[\"Bob\"]"), rows("SELECT ARRAY_AGG(b.name) FROM MATCH (a)-[:knows]->(b) WHERE b.age < 50"));
    assertEquals(List.of(), rows("SELECT n.name, COUNT(*) FROM MATCH (n) WHERE n.age > 100 GROUP BY n.name"));
    assertEquals(table("Ann", "Bob"), rows("SELECT DISTINCT a.name FROM MATCH (a)-[:knows]->(b) ORDER BY a.name"));
    // Sorted as Ann, Bob, Cid: OFFSET 1 skips Ann and LIMIT 1 keeps Bob.
    assertEquals(table("Bob"), rows("SELECT n.name FROM MATCH (n) ORDER BY n.name LIMIT 1 OFFSET 1"));
    assertEquals(table("Ann!,31", "Bob!,41"),
        rows("SELECT n.name || '!' AS x, n.age + 1 FROM MATCH (n) WHERE n.name IN ('Ann', 'Bob') ORDER BY x"));
  }

  @Test
  void existsAndScalarSubqueries() throws Exception {
    // The inner n refers to the outer vertex, so only vertices with an outgoing KNOWS edge (Ann
    // and Bob) pass.
    assertEquals(table("Ann", "Bob"),
        rows("SELECT n.name FROM MATCH (n) WHERE EXISTS (SELECT * FROM MATCH (n)-[:knows]->(m)) ORDER BY n.name"));
    assertEquals(table("Cid"),
        rows("SELECT n.name FROM MATCH (n) WHERE NOT EXISTS (SELECT * FROM MATCH (n)-[:knows]->(m))"));
    // The subquery has no reference to n, so every row gets the same maximum.
    assertEquals(table("Ann,50", "Bob,50", "Cid,50"),
        rows("SELECT n.name, (SELECT MAX(p.age) FROM MATCH (p)) AS mx FROM MATCH (n) ORDER BY n.name"));
    // correlated, through the translation: H2, unlike Oracle, rejects outer references in a FROM item of a subquery
    assertEquals("SELECT \"N.NAME\" AS \"N.NAME\", (SELECT COUNT(*) AS \"COUNT(*)\" FROM (SELECT 1 FROM \"PUBLIC\".\"PERSONS\" \"M\", "
        + "\"PUBLIC\".\"KNOWS\" \"ANONYMOUS_E_1\" WHERE (('PERSON' = \"label(N)\" AND ('PERSONS' = \"N_0\" AND \"ANONYMOUS_E_1\".\"P1\" = \"N_1\")) "
        + "AND \"ANONYMOUS_E_1\".\"P2\" = \"M\".\"ID\"))) AS \"C\" FROM (SELECT \"N\".\"NAME\" AS \"N.NAME\", 'PERSON' AS \"label(N)\", "
        + "'PERSONS' AS \"N_0\", \"N\".\"ID\" AS \"N_1\" FROM \"PUBLIC\".\"PERSONS\" \"N\") ORDER BY \"N.NAME\"",
        translate("SELECT n.name, (SELECT COUNT(*) FROM MATCH (n)-[:knows]->(m)) AS c FROM MATCH (n) ORDER BY n.name"));
    // In WHERE, the subquery refers to the outer vertex directly as "N"."ID", whereas in the
    // select-list case above the outer columns come through an inner SELECT under aliases such as
    // N_1.
    assertTrue(translate("SELECT n.name FROM MATCH (n) WHERE (SELECT COUNT(*) FROM MATCH (n)-[:knows]->(m)) > 1")
        .endsWith("FROM \"PUBLIC\".\"PERSONS\" \"N\" WHERE (SELECT COUNT(*) AS \"COUNT(*)\" FROM (SELECT 1 FROM \"PUBLIC\".\"PERSONS\" \"M\", "
        + "\"PUBLIC\".\"KNOWS\" \"ANONYMOUS_E_1\" WHERE (\"ANONYMOUS_E_1\".\"P1\" = \"N\".\"ID\" AND \"ANONYMOUS_E_1\".\"P2\" = \"M\".\"ID\"))) > 1)"));
  }

  @Test
  void pathQuantifiersAndReachability() throws Exception {
    // With *, zero steps are allowed, so each vertex also reaches itself: three pairs of that kind
    // plus the three from knows+.
    assertEquals(table("Ann,Ann", "Ann,Bob", "Ann,Cid", "Bob,Bob", "Bob,Cid", "Cid,Cid"),
        rows("SELECT a.name, b.name FROM MATCH (a)-/:knows*/->(b) ORDER BY a.name, b.name"));
    // With the arrow reversed, a is reached from b, so each pair from knows+ appears swapped.
    assertEquals(table("Bob,Ann", "Cid,Ann", "Cid,Bob"),
        rows("SELECT a.name, b.name FROM MATCH (a)<-/:knows+/-(b) ORDER BY a.name, b.name"));
    // Exactly two steps fit only Ann->Bob->Cid.
    assertEquals(table("Ann,Cid"), rows("SELECT a.name, b.name FROM MATCH (a)-/:knows{2}/->(b)"));
    // a quantified edge pattern gives every walk: Ann reaches Cid directly and through Bob
    assertEquals(table("Ann,Bob", "Ann,Cid", "Ann,Cid", "Bob,Cid"),
        rows("SELECT a.name, b.name FROM MATCH (a)-[:knows]->{1,2}(b) ORDER BY a.name, b.name"));
    sql("INSERT INTO knows VALUES (13, 3, 1, 2022)"); // a cycle Ann -> Cid -> Ann
    // With the cycle Ann->Cid->Ann, every vertex reaches every vertex, itself included: 3 x 3 = 9
    // pairs, and the search still ends.
    assertEquals(9, rows("SELECT a.name, b.name FROM MATCH (a)-/:knows+/->(b)").size());
    // Two-step walks over edges 10, 11, 12 and the new 13 (Cid->Ann): Ann-Bob-Cid, Ann-Cid-Ann,
    // Bob-Cid-Ann, Cid-Ann-Bob and Cid-Ann-Cid.
    assertEquals(table("Ann,Ann", "Ann,Cid", "Bob,Ann", "Cid,Bob", "Cid,Cid"),
        rows("SELECT a.name, b.name FROM MATCH (a)-[:knows]->{2}(b) ORDER BY a.name, b.name"));
    // Ignoring direction, Ann has three edges: one to Bob and two to Cid. Bob has 2 edges and Cid
    // has 3, so there are 2 + 3 + 3 = 8 walks. The count shows that a walk may go back over the
    // same edge.
    assertEquals(8, rows("SELECT b.name FROM MATCH (a)-[:knows]-{2}(b) WHERE a.name = 'Ann'").size());
  }

  @Test
  void shortestPathsAndOneRowPerStepTranslation() throws Exception {
    // Comparing the translations in this test shows the arguments after the cursor: the number of
    // paths (1 for ANY, 2 for TOP 2), then the least and greatest number of steps. * gives 0 and
    // -1, + gives 1 and -1, and {1,3} gives 1 and 3, so -1 means no upper bound.
    String any = translate("SELECT a.name, b.name, COUNT(e) FROM MATCH ANY SHORTEST (a)-[e:knows]->*(b)");
    assertTrue(any.startsWith("WITH FUNCTION PGQL_SHORTEST_PATHS("), any);
    assertTrue(any.contains("XMLTABLE('/PATHS/P' PASSING XMLTYPE(PGQL_SHORTEST_PATHS(cursor(SELECT 'PERSONS' AS \"src_table\""));
    assertTrue(any.contains(", 1, 0, -1, 'WALK')) COLUMNS SRC_TABLE"), any);
    assertTrue(any.contains("XMLQUERY('count(/ROWS/EXPRESSIONS/EXP1)'"), any);
    // matched from its end (only b is filtered): the steps are listed from a again
    String reversed = translate("SELECT LISTAGG(e.since, '+') FROM MATCH ANY SHORTEST (a)-[e:knows]->*(b) WHERE b.name = 'Cid'");
    // Because only b is filtered, the path is searched from its end, and fn:reverse puts the step
    // values back in order from a.
    assertTrue(reversed.contains("XMLQUERY('string-join(fn:reverse(/ROWS/EXPRESSIONS/EXP1)/string(), \"+\")'"), reversed);
    // ARRAY_AGG over a string property of the steps: quoted, as JSON strings
    stmt.execute("CREATE PROPERTY GRAPH h VERTEX TABLES (persons) EDGE TABLES (persons AS self KEY (id) "
        + "SOURCE KEY (id) REFERENCES persons (id) DESTINATION KEY (id) REFERENCES persons (id)) OPTIONS (PG_PGQL)");
    // In graph h, the edge table is PERSONS itself, so e.name is a string, and each value is
    // wrapped in double quotes before being joined with commas.
    String names = translate("SELECT ARRAY_AGG(e.name) FROM MATCH ANY SHORTEST (a)-[e:self]->*(b) ON h");
    assertTrue(names.contains("string-join(/ROWS/EXPRESSIONS/EXP1/concat(''\"'', string(), ''\"''), \",\")"), names);
    String top = translate("SELECT a.name FROM MATCH TOP 2 SHORTEST (a)-[e:knows]->{1,3}(b) WHERE a.name = 'Ann'");
    // The filter on a stays in the SQL as a plain condition on "A"."NAME".
    assertTrue(top.contains(", 2, 1, 3, 'WALK'))") && top.contains("\"A\".\"NAME\" = 'Ann'"), top);
    String steps = translate("SELECT a.name, v.name, e.since FROM MATCH ANY SHORTEST (a)-[e:knows]->+(b) "
        + "ONE ROW PER STEP (v, e, w)");
    // ONE ROW PER STEP turns the steps into rows with a second XMLTABLE over /ROWS/EXPRESSIONS.
    assertTrue(steps.contains(", 1, 1, -1, 'WALK'))") && steps.contains("XMLTABLE('/ROWS/EXPRESSIONS' PASSING XMLTYPE("), steps);
    // The per-step columns take their SQL types from the properties: name as VARCHAR2(20), since
    // as NUMBER.
    assertTrue(steps.contains("\"V.NAME\" VARCHAR2(20) PATH 'EXP") && steps.contains("\"E.SINCE\" NUMBER PATH 'EXP"), steps);
    // The same clause with an unlabeled edge and * is refused, and so is ALL SHORTEST.
    assertThrows(UnsupportedOperationException.class,
        () -> translate("SELECT a.name FROM MATCH ANY SHORTEST (a)-[e]->*(b) ONE ROW PER STEP (v, e, w)"));
    assertThrows(UnsupportedOperationException.class, () -> translate("SELECT a.name FROM MATCH ALL SHORTEST (a)-[e]->*(b)"));
  }

  @Test
  void allPropertiesOfAVariable() throws Exception {
    // n.* of a vertex with a label expression: its label's properties, named as they are
    assertEquals(table("1,Ann,30"), rows("SELECT n.* FROM MATCH (n:person) ON g WHERE n.id = 1"));
    // e.* of an edge without labels: the properties of all edge labels (default graph)
    PgqlResultSet rs = stmt.executeQuery("SELECT e.*, n.name FROM MATCH (n)-[e]->(m) WHERE e.since = 2015", "");
    List<String> columns = new ArrayList<>();
    // Metadata columns are numbered from 1.
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
      columns.add(rs.getMetaData().getColumnName(i));
    }
    // e.* expands to the KNOWS table's columns, named as they are, followed by the explicitly
    // selected N.NAME.
    assertEquals(List.of("ID", "P1", "P2", "SINCE", "N.NAME"), columns);
    // Edge 10 runs from Ann (1) to Bob (2).
    assertEquals(table("10,1,2,2015,Ann"), rows(rs));
  }

  @Test
  void resultSetGetters() throws Exception {
    // Grouping by n gives Ann (average of Bob and Cid, 45) and Bob (average 50), ordered by name.
    PgqlResultSet rs = stmt.executeQuery("SELECT n.name, n.age, AVG(m.age) AS avg, id(n) AS nid, n.age > 35 AS old "
        + "FROM MATCH (n)-[:knows]->(m) GROUP BY n ORDER BY n.name", "");
    assertEquals(5, rs.getMetaData().getColumnCount());
    assertEquals("AVG", rs.getMetaData().getColumnName(3));
    assertTrue(rs.next());
    assertEquals("Ann", rs.getString(1));
    // An unaliased property column is named by its variable and property in upper case, as
    // "N.AGE".
    assertEquals(30, rs.getInteger("N.AGE"));
    // The same value can be read through several getters: age as Integer and Long, the average as
    // Double and Float.
    assertEquals(30L, rs.getLong(2));
    assertEquals(45.0, rs.getDouble("AVG"));
    assertEquals(45.0f, rs.getFloat(3));
    assertEquals("PERSONS(1)", rs.getString("NID"));
    assertFalse(rs.getBoolean("OLD"));
    // AVG reports TYPE_DT_INTEGER as its type, even though getDouble reads it.
    assertEquals(List.of(PgDatatypeConstants.TYPE_DT_STRING, PgDatatypeConstants.TYPE_DT_INTEGER),
        List.of(rs.getValueType(1), rs.getValueType("AVG")));
    // Reading a string column as an Integer throws instead of converting, and an unknown column
    // name throws as well.
    assertThrows(PgqlException.class, () -> rs.getInteger(1));
    assertThrows(PgqlException.class, () -> rs.getString("NOPE"));
    assertTrue(rs.next());
    // Bob is 40, so the expression age > 35 is true.
    assertTrue(rs.getBoolean(5));
    assertFalse(rs.next());
    assertTrue(rs.previous());
    assertEquals("Bob", rs.getString(1));
    // first moves to Ann, relative(1) to Bob, and absolute(1) back to Ann, so absolute is 1-based.
    assertTrue(rs.first() && rs.relative(1) && rs.absolute(1));
    assertEquals("Ann", rs.getString(1));
    assertTrue(rs.last());
    assertEquals("Bob", rs.getString(1));
    // previous after afterLast lands on the last row, and next after beforeFirst lands on the
    // first.
    rs.afterLast();
    assertTrue(rs.previous());
    rs.beforeFirst();
    assertTrue(rs.next());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // print returns the same result set. The printout holds only the Ann row, with every cell cut
    // to three characters (N.NAME as N.N, PERSONS(1) as PER), and the false value of OLD printed
    // as 0.
    assertSame(rs, rs.print(new PrintStream(out, true), 1, 3));
    assertEquals(List.of("+-----+-----+-----+-----+-----+", "| N.N | N.A | AVG | NID | OLD |",
        "+-----+-----+-----+-----+-----+", "| Ann | 30  | 45  | PER | 0   |", "+-----+-----+-----+-----+-----+"),
        out.toString().lines().toList());
    assertEquals("Ann", rs.getString(1)); // printing keeps the cursor
    rs.close();
    // Once the result set is closed, moving the cursor throws PgqlException.
    assertThrows(PgqlException.class, rs::next);
  }
}
