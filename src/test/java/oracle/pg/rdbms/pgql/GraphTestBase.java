/*
 * Base class that gives each test its own database, named testN from a shared counter, seeded with
 * three persons and three knows edges. Helpers run raw SQL on the JDBC connection and create the
 * standard graph G. They also turn PGQL results into lists of strings for comparison.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import oracle.pgql.lang.PgqlException;
import oracle.standin.OracleStandIn;

/**
 * A fresh in-memory database (the Oracle Database stand-in) per test, with two tables: PERSONS (vertices) and KNOWS
 * (edges between persons), auto-commit off, wrapped in a PgqlConnection.
 */
abstract class GraphTestBase {
  /**
   * Static, so numbering continues across all test classes and instances.
   */
  private static final AtomicInteger DB_COUNTER = new AtomicInteger();

  /**
   * Graph G over both tables, with explicit keys for KNOWS because it has two foreign keys to
   * PERSONS.
   */
  static final String CREATE_GRAPH = "CREATE PROPERTY GRAPH g VERTEX TABLES (persons LABEL person) "
      + "EDGE TABLES (knows SOURCE KEY (p1) REFERENCES persons (id) DESTINATION KEY (p2) REFERENCES persons (id) "
      + "LABEL knows) OPTIONS (PG_PGQL)";

  String databaseName;
  Connection conn;
  PgqlConnection pgqlConn;
  PgqlStatement stmt;

  @BeforeEach
  void setUpDatabase() throws SQLException {
    databaseName = "test" + DB_COUNTER.incrementAndGet();
    conn = OracleStandIn.connect(databaseName);
    conn.setAutoCommit(false);
    sql("CREATE TABLE persons (id NUMBER PRIMARY KEY, name VARCHAR2(20), age NUMBER)",
        "CREATE TABLE knows (id NUMBER PRIMARY KEY, p1 NUMBER REFERENCES persons (id), "
            + "p2 NUMBER REFERENCES persons (id), since NUMBER)",
        "INSERT INTO persons VALUES (1, 'Ann', 30), (2, 'Bob', 40), (3, 'Cid', 50)",
        "INSERT INTO knows VALUES (10, 1, 2, 2015), (11, 2, 3, 2020), (12, 1, 3, 2021)");
    // Auto-commit is off, so the seed data is committed explicitly; tests that add tables commit
    // the same way.
    conn.commit();
    pgqlConn = PgqlConnection.getConnection(conn);
    stmt = pgqlConn.createStatement();
  }

  @AfterEach
  void closeDatabase() throws Exception {
    stmt.close();
    conn.close();
  }

  void sql(String... statements) throws SQLException {
    try (Statement s = conn.createStatement()) {
      for (String statement : statements) {
        s.execute(statement);
      }
    }
  }

  void createGraph() throws PgqlException {
    stmt.execute(CREATE_GRAPH);
  }

  /** The rows of a query, each value as a String (null stays null). */
  List<List<String>> rows(String pgql) throws PgqlException {
    // Runs with empty match options; the helper below closes the result set after reading it.
    return rows(stmt.executeQuery(pgql, ""));
  }

  static List<List<String>> rows(PgqlResultSet rs) throws PgqlException {
    List<List<String>> rows = new ArrayList<>();
    // try (rs) closes the result set even when reading a row throws.
    try (rs) {
      int columns = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        List<String> row = new ArrayList<>();
        for (int i = 1; i <= columns; i++) {
          Object value = rs.getObject(i);
          // Values become strings through toString, so COUNT(*) compares as the text "3".
          row.add(value == null ? null : value.toString());
        }
        rows.add(row);
      }
    }
    return rows;
  }
}
