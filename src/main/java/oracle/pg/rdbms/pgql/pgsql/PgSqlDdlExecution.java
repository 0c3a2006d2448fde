/*
 * Generates and runs Oracle CREATE PROPERTY GRAPH and DROP PROPERTY GRAPH statements for a SQL
 * property graph. Building an instance records it as the current one of the calling thread. The
 * static createPg and dropPg then take the graph name and the JDBC connection from that instance,
 * so an instance must be built on the same thread before either is called. The print helpers turn
 * the parsed vertex tables, edge tables, keys, labels and properties into quoted DDL text, which
 * execute sends as a single statement.
 */
package oracle.pg.rdbms.pgql.pgsql;

import static oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs CREATE / DROP PROPERTY GRAPH for SQL property graphs (OPTIONS (PG_SQL)) as Oracle SQL DDL.
 */
public class PgSqlDdlExecution {
  private static final Logger ms_log = LoggerFactory.getLogger(PgSqlDdlExecution.class);

  // the execution last created on this thread: the one the static createPg / dropPg run
  private static final ThreadLocal<PgSqlDdlExecution> current = new ThreadLocal<>();

  private final PgqlConnection pgqlConn;
  private final String graphSchema;
  private final String graphName;

  public PgSqlDdlExecution(PgqlConnection pgqlConn, String graphSchema, String graphName) {
    this.pgqlConn = pgqlConn;
    this.graphSchema = graphSchema;
    this.graphName = graphName;
    // Replaces any instance recorded earlier on this thread, so a later construction redirects the
    // static methods to its own graph and connection.
    current.set(this);
  }

  public static void createPg(CreatePropertyGraph cpg) {
    // Vertex tables are joined by a comma and a newline inside one VERTEX TABLES clause; an empty
    // edge table list leaves out the whole EDGE TABLES clause.
    StringBuilder sql = new StringBuilder("CREATE PROPERTY GRAPH ").append(getGraph()).append("\n  VERTEX TABLES (\n    ");
    sql.append(cpg.getVertexTables().stream().map(PgSqlDdlExecution::printVertexTable).collect(Collectors.joining(",\n    ")));
    sql.append(")");
    if (!cpg.getEdgeTables().isEmpty()) {
      sql.append("\n  EDGE TABLES (\n    ");
      sql.append(cpg.getEdgeTables().stream().map(PgSqlDdlExecution::printEdgeTable).collect(Collectors.joining(",\n    ")));
      sql.append(")");
    }
    execute(sql.toString());
  }

  public static void dropPg() {
    execute("DROP PROPERTY GRAPH " + getGraph());
  }

  private static String getGraph() {
    PgSqlDdlExecution e = current.get();
    // The schema prefix and its dot are added only when graphSchema is not null; schema HR and
    // graph MyG give "HR"."MyG", while an already quoted "MyG" is kept as it is.
    return (e.graphSchema == null ? "" : escapeAndEnquoteIdentifier(e.graphSchema) + ".") + escapeAndEnquoteIdentifier(e.graphName);
  }

  private static void execute(String sql) {
    ms_log.debug("SQL property graph DDL: " + sql);
    // The JDBC statement is closed on both success and failure, and a SQLException surfaces as the
    // unchecked PgqlToSqlException.
    try (Statement stmt = current.get().pgqlConn.getJdbcConnection().createStatement()) {
      stmt.execute(sql);
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  private static String printVertexTable(VertexTable vt) {
    return printTable(vt) + printLabels(vt);
  }

  private static String printEdgeTable(EdgeTable et) {
    // The SOURCE and DESTINATION references each go on their own line after the table and its key,
    // and the labels come last.
    return printTable(et)
        + "\n      SOURCE " + printReference(et.getEdgeSourceKey(), et.getSourceVertexTable(), et.getSourceVertexKey())
        + "\n      DESTINATION " + printReference(et.getEdgeDestinationKey(), et.getDestinationVertexTable(),
            et.getDestinationVertexKey())
        + printLabels(et);
  }

  private static String printTable(ElementTable et) {
    String schema = et.getTableName().getSchemaName();
    // The table gets a schema prefix only when its name has a schema, and the KEY clause is added
    // only when the parsed table has a key.
    return (schema == null ? "" : escapeAndEnquoteIdentifier(schema) + ".")
        + escapeAndEnquoteIdentifier(et.getTableName().getName()) + " AS " + escapeAndEnquoteIdentifier(et.getTableAlias())
        + (et.getKey() == null ? "" : " KEY " + printColumns(et.getKey().getColumnNames()));
  }

  private static String printReference(Key edgeKey, VertexTable vt, Key vertexKey) {
    // With an edge key (SRC) and a vertex key (ID) on alias P, this gives KEY ("SRC") REFERENCES
    // "P" ("ID"); without them, only the quoted vertex table alias is left.
    return (edgeKey == null ? "" : "KEY " + printColumns(edgeKey.getColumnNames()) + " REFERENCES ")
        + escapeAndEnquoteIdentifier(vt.getTableAlias())
        + (vertexKey == null ? "" : " " + printColumns(vertexKey.getColumnNames()));
  }

  private static String printLabels(ElementTable et) {
    StringBuilder sb = new StringBuilder();
    for (Label label : et.getLabels()) {
      sb.append("\n      LABEL ").append(escapeAndEnquoteIdentifier(label.getName()));
      // A non-null exclusion list means all columns are properties: when it is empty no EXCEPT is
      // added, and when it is not empty the listed columns are excluded. Otherwise an empty
      // property list gives NO PROPERTIES. A table without labels gets no LABEL lines.
      if (label.getAllColumnsExcept() != null) {
        sb.append(" PROPERTIES ARE ALL COLUMNS");
        if (!label.getAllColumnsExcept().isEmpty()) {
          sb.append(" EXCEPT ").append(printColumns(label.getAllColumnsExcept()));
        }
      } else if (label.getProperties().isEmpty()) {
        sb.append(" NO PROPERTIES");
      } else {
        sb.append(" PROPERTIES (").append(label.getProperties().stream().map(PgSqlDdlExecution::printProperty)
            .collect(Collectors.joining(", "))).append(")");
      }
    }
    return sb.toString();
  }

  private static String printProperty(Property property) {
    // The property value is read as a variable reference whose name is the source column, giving
    // "COL" AS "PROP".
    String column = ((QueryExpression.VarRef) property.getValueExpression()).getVariable().getName();
    return escapeAndEnquoteIdentifier(column) + " AS " + escapeAndEnquoteIdentifier(property.getPropertyName());
  }

  private static String printColumns(List<String> columns) {
    // Each column is quoted on its own, so ID and "Name" give ("ID", "Name").
    return "(" + columns.stream().map(c -> escapeAndEnquoteIdentifier(c)).collect(Collectors.joining(", ")) + ")";
  }
}
