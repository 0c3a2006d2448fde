package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionTest extends GraphTestBase {

  @Test
  void statementWithoutOnUsesTheDefaultGraphOnceSet() throws Exception {
    createGraph();
    PgqlToSqlException e = assertThrows(PgqlToSqlException.class,
        () -> rows("SELECT n.name FROM MATCH (n) WHERE n.id = 1"));
    assertEquals(PgqlTranslator.GRAPH_NOT_SET_ERROR, e.getMessage());

    pgqlConn.setGraph("G");
    assertEquals(List.of(List.of("Ann")), rows("SELECT n.name FROM MATCH (n) WHERE n.id = 1"));
    assertEquals(conn.getSchema(), pgqlConn.getSchema());
  }
}
