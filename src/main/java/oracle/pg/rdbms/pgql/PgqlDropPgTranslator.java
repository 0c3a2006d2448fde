/*
 * Builds the drop translation for a named property graph, using the connection's schema when the
 * statement names none; no SQL text is built here.
 */
package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;

public class PgqlDropPgTranslator {
  public static PgqlSqlDropTrans translateDropPropertyGraph(DropPropertyGraph dpg, QueryContext ctx) {

    String graphSchema = dpg.getGraphName().getSchemaName();
    if (graphSchema == null) {
      graphSchema = ctx.pgqlConn.getSchema();
    }

    return new PgqlSqlDropTransImpl(graphSchema, dpg.getGraphName().getName(), null);
  }
}
