/*
 * Creates two small tables with plain JDBC and commits them. It then defines a property graph over
 * them in PGQL, inserts one vertex, runs and prints two pattern queries, and drops the graph.
 * setGraph has to come before the INSERT and the queries, because none of them names a graph in an
 * ON or INTO clause.
 */
import java.sql.Connection;
import java.sql.Statement;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlResultSet;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.standin.OracleStandIn;

/** The README's example: PGQL on two small tables, on the in-memory Oracle Database stand-in. */
public class Example {
  public static void main(String[] args) throws Exception {
    Connection conn = OracleStandIn.connect("example");
    // With auto-commit off, the table rows below become visible only through the commit that
    // follows.
    conn.setAutoCommit(false);
    try (Statement s = conn.createStatement()) {
      s.execute("CREATE TABLE persons (id NUMBER PRIMARY KEY, name VARCHAR2(20), age NUMBER)");
      // p1 and p2 are the foreign keys that the graph definition names as the SOURCE and
      // DESTINATION keys of the knows edges.
      s.execute("CREATE TABLE knows (id NUMBER PRIMARY KEY, p1 NUMBER REFERENCES persons (id), "
          + "p2 NUMBER REFERENCES persons (id), since NUMBER)");
      s.execute("INSERT INTO persons VALUES (1, 'Ann', 30), (2, 'Bob', 40), (3, 'Cid', 50)");
      s.execute("INSERT INTO knows VALUES (10, 1, 2, 2015), (11, 2, 3, 2020)");
    }
    conn.commit();

    PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
    try (PgqlStatement stmt = pgqlConn.createStatement()) {
      stmt.execute("CREATE PROPERTY GRAPH social VERTEX TABLES (persons LABEL person) "
          + "EDGE TABLES (knows SOURCE KEY (p1) REFERENCES persons (id) DESTINATION KEY (p2) REFERENCES persons (id) "
          + "LABEL knows) OPTIONS (PG_PGQL)");
      // Sets the default graph for the statements that follow, none of which name one.
      pgqlConn.setGraph("SOCIAL");

      stmt.execute("INSERT VERTEX v LABELS (person) PROPERTIES (v.id = 4, v.name = 'Dan', v.age = 20)");
      System.out.println("Inserted " + stmt.getModifyCount() + " vertex");

      // The edges 1->2 (since 2015) and 2->3 (since 2020) give two rows: Ann, 2015, Bob, then Bob,
      // 2020, Cid.
      try (PgqlResultSet rs = stmt.executeQuery("SELECT a.name AS a, e.since, b.name AS b "
          + "FROM MATCH (a:person)-[e:knows]->(b:person) ORDER BY e.since", "")) {
        rs.print();
      }
      // Includes the inserted vertex, so the rows are Dan 20, Ann 30, Bob 40, Cid 50.
      try (PgqlResultSet rs = stmt.executeQuery("SELECT n.name, n.age FROM MATCH (n:person) ORDER BY n.age", "")) {
        rs.print();
      }
      stmt.execute("DROP PROPERTY GRAPH social");
    }
    conn.close();
  }
}
