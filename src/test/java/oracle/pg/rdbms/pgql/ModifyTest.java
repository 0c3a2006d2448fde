package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ModifyTest extends GraphTestBase {

  private long modify(String pgql) throws Exception {
    stmt.execute(pgql);
    // Rows changed by the last execute.
    return stmt.getModifyCount();
  }

  @Test
  void insertUpdateDeleteAreSeenByLaterQueries() throws Exception {
    createGraph();
    pgqlConn.setGraph("G");
    assertEquals(1, modify("INSERT VERTEX v LABELS (person) PROPERTIES (v.id = 4, v.name = 'Dan')"));
    // Dan is linked to Ann and Bob (b.id < 3). e.id = 100 + b.id gives edges 101 and 102.
    assertEquals(2, modify("INSERT EDGE e BETWEEN a AND b LABELS (knows) PROPERTIES (e.id = 100 + b.id, e.since = 2024) "
        + "FROM MATCH (a:person), (b:person) WHERE a.id = 4 AND b.id < 3"));
    // Bob (40) and Cid (50) qualify; Dan's null age does not.
    assertEquals(2, modify("UPDATE v SET (v.age = v.age + 1) FROM MATCH (v:person) WHERE v.age >= 40"));
    // Removes edge 102 (Dan to Bob), leaving 101.
    assertEquals(1, modify("DELETE e FROM MATCH (a) -[e:knows]-> (b) WHERE a.id = 4 AND b.name = 'Bob'"));

    // Arrays.asList because List.of rejects the null age.
    assertEquals(List.of(List.of("1", "Ann", "30"), List.of("2", "Bob", "41"), List.of("3", "Cid", "51"),
        Arrays.asList("4", "Dan", null)), rows("SELECT v.id, v.name, v.age FROM MATCH (v:person) ORDER BY v.id"));
    assertEquals(List.of(List.of("101", "1", "2024")),
        rows("SELECT e.id, b.id, e.since FROM MATCH (a) -[e:knows]-> (b) WHERE a.id = 4"));
  }

  @Test
  void insertWithAnUnknownLabelIsRefused() throws Exception {
    createGraph();
    pgqlConn.setGraph("G");
    assertEquals("Cannot insert VERTEX V. Label NOSUCH does not exist", assertThrows(PgqlToSqlException.class,
        () -> stmt.execute("INSERT VERTEX v LABELS (nosuch) PROPERTIES (v.id = 4)")).getMessage());
  }

  @Test
  void autoCommitConnectionIsRefusedAndAutoCommitOptionCommitsOrRollsBackToTheSavepoint() throws Exception {
    createGraph();
    pgqlConn.setGraph("G");
    String ages = "SELECT v.age FROM MATCH (v:person) ORDER BY v.id";
    conn.setAutoCommit(true);
    // Refused before anything runs, so the ages below are unchanged.
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
        () -> stmt.execute("UPDATE v SET (v.age = 1) FROM MATCH (v:person)"));
    assertEquals("Connection auto-commit should be off for modify", e.getMessage());
    conn.setAutoCommit(false);
    assertEquals(List.of(List.of("30"), List.of("40"), List.of("50")), rows(ages));

    // AUTO_COMMIT=T commits: prepared, then on a fresh and on a reused statement from the translation cache,
    // where a cached translation without the option does not commit
    String older = "UPDATE v SET (v.age = v.age + 1) FROM MATCH (v:person) WHERE v.id = 1";
    pgqlConn.prepareStatement(older, 0, 0, 2, -1, null, "AUTO_COMMIT=T").execute();
    conn.rollback();
    pgqlConn.createStatement().execute(older, null, "AUTO_COMMIT=T");
    conn.rollback();
    for (String options : new String[] { null, "AUTO_COMMIT=T", null }) {
      stmt.execute(older, null, options);
      conn.rollback();
    }
    // Ann's age 30 becomes 33, one per committed run: the prepared statement, the fresh statement
    // and the middle loop pass. Runs without the option are rolled back.
    assertEquals(List.of(List.of("33"), List.of("40"), List.of("50")), rows(ages));

    // the insert fails after the update ran: back to the savepoint, keeping the earlier uncommitted change
    sql("UPDATE persons SET name = 'Ann2' WHERE id = 1");
    // The insert fails because id 1 already exists. The update of every age to 2 is undone, while
    // the earlier uncommitted name change survives.
    assertThrows(PgqlToSqlException.class, () -> stmt.execute("UPDATE w SET (w.age = 2) "
        + "INSERT VERTEX v LABELS (person) PROPERTIES (v.id = 1) FROM MATCH (w:person)", null, "AUTO_COMMIT=T"));
    assertEquals(List.of(List.of("Ann2", "33"), List.of("Bob", "40"), List.of("Cid", "50")),
        rows("SELECT v.name, v.age FROM MATCH (v:person) ORDER BY v.id"));
  }

  @Test
  void idsOfStringKeysWithCommasAndQuotesMatchTheQueryIds() throws Exception {
    sql("CREATE TABLE cities (name VARCHAR2(20) PRIMARY KEY, pop NUMBER)",
        "CREATE TABLE lives (person NUMBER REFERENCES persons (id), city VARCHAR2(20) REFERENCES cities (name), "
            + "since NUMBER, PRIMARY KEY (person, city))",
        "INSERT INTO cities VALUES ('Rome', 1), ('a,b', 2), ('x\"y', 3)",
        "INSERT INTO lives VALUES (1, 'a,b', 0), (2, 'x\"y', 0), (3, 'Rome', 0)");
    stmt.execute("CREATE PROPERTY GRAPH c VERTEX TABLES (persons LABEL person, cities LABEL city) EDGE TABLES (lives "
        + "SOURCE KEY (person) REFERENCES persons (id) DESTINATION KEY (city) REFERENCES cities (name) LABEL lives) "
        + "OPTIONS (PG_PGQL)");
    pgqlConn.setGraph("C");
    // A key containing a comma or a double quote is wrapped in double quotes, with inner quotes
    // doubled: x"y becomes "x""y".
    assertEquals(List.of(List.of("CITIES(Rome)"), List.of("CITIES(\"a,b\")"), List.of("CITIES(\"x\"\"y\")")),
        rows("SELECT id(c) FROM MATCH (c:city) ORDER BY c.pop"));
    // Populations become 10, 20 and 30, so the delete below takes the cities a,b and x"y.
    assertEquals(3, modify("UPDATE c SET (c.pop = c.pop * 10) FROM MATCH (c:city)"));
    assertEquals(3, modify("UPDATE e SET (e.since = 2000) FROM MATCH () -[e:lives]-> ()"));
    // deleting a city deletes its lives edges too (2 + 2 rows)
    assertEquals(4, modify("DELETE c FROM MATCH (c:city) WHERE c.pop >= 20"));
    assertEquals(List.of(List.of("Rome", "10")), rows("SELECT c.name, c.pop FROM MATCH (c:city)"));
    assertEquals(List.of(List.of("3", "2000")), rows("SELECT p.id, e.since FROM MATCH (p) -[e:lives]-> (c)"));
  }
}
