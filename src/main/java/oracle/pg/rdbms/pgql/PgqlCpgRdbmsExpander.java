/*
 * Completes a parsed CREATE PROPERTY GRAPH in place from the database dictionary. Each vertex and
 * edge table gets a schema if it is unqualified and must exist. A table with no KEY takes its
 * primary key. Labels using ALL COLUMNS EXCEPT are turned into explicit column properties, and
 * every property column is checked to exist. After that, a vertex table must have a key, and an
 * edge table missing a SOURCE or DESTINATION KEY takes its single foreign key to that vertex
 * table.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Key;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Fills in what a CREATE PROPERTY GRAPH statement leaves implicit, from the database dictionary: the table schema, the
 * KEY (primary key), the edge SOURCE / DESTINATION keys (foreign keys) and PROPERTIES ARE ALL COLUMNS [EXCEPT].
 */
public class PgqlCpgRdbmsExpander {
  private final PgqlConnection pgqlConn;

  private PgqlCpgRdbmsExpander(PgqlConnection pgqlConn) {
    this.pgqlConn = pgqlConn;
  }

  public static PgqlCpgRdbmsExpander getPgqlCpgRdbmsExpander(PgqlConnection pgqlConn, boolean pgView) {
    return new PgqlCpgRdbmsExpander(pgqlConn);
  }

  public void expand(CreatePropertyGraph cpg) {
    // Unqualified tables take the graph's own schema if it has one, else the connection's default
    // schema.
    String defaultSchema = cpg.getGraphName().getSchemaName() != null ? cpg.getGraphName().getSchemaName()
        : pgqlConn.getSchema();

    for (VertexTable vt : cpg.getVertexTables()) {
      expandElementTable(vt, defaultSchema);
      // Checked after the expansion, so a primary key found in the dictionary counts as the KEY.
      if (vt.getKey() == null) {
        throw new PgqlToSqlException("Vertex table " + vt.getTableAlias() + " has no KEY and its table has no primary key");
      }
    }

    for (EdgeTable et : cpg.getEdgeTables()) {
      expandElementTable(et, defaultSchema);
      // Keys written in the statement are kept; only missing ones are looked up.
      if (et.getEdgeSourceKey() == null) {
        et.setEdgeSourceKey(getForeignKey(et, et.getSourceVertexTable(), "SOURCE"));
      }
      if (et.getEdgeDestinationKey() == null) {
        et.setEdgeDestinationKey(getForeignKey(et, et.getDestinationVertexTable(), "DESTINATION"));
      }
    }
  }

  private void expandElementTable(ElementTable et, String defaultSchema) {
    SchemaQualifiedName tableName = et.getTableName();
    // Changes the table name object itself, so the existence and column checks below, and later
    // users of the statement, see the qualified name.
    if (tableName.getSchemaName() == null) {
      tableName.setSchemaName(defaultSchema);
    }
    String owner = tableName.getSchemaName();
    if (!PgqlCreatePgUtils.existsTableOrView(pgqlConn, owner, tableName.getName())) {
      throw new PgqlToSqlException("Table or view " + tableName + " does not exist");
    }

    if (et.getKey() == null) {
      List<String> primaryKey = PgqlCreatePgUtils.getPrimaryKey(pgqlConn, et);
      if (primaryKey != null) {
        et.setKey(new Key(primaryKey));
      }
    }

    for (Label label : et.getLabels()) {
      // For example, persons(id, name, age) with ALL COLUMNS EXCEPT (age) adds properties id and
      // name, each referring to the column of the same name. Setting the EXCEPT list to null
      // afterwards stops the label from being expanded again.
      if (label.getAllColumnsExcept() != null) {
        for (String column : PgqlCreatePgUtils.getColumns(pgqlConn, owner, tableName.getName())) {
          if (!label.getAllColumnsExcept().contains(column)) {
            label.getProperties().add(new Property(new QueryExpression.VarRef(new QueryVertex(column, false)), column));
          }
        }
        label.setAllColumnsExcept(null);
      }
      for (Property property : label.getProperties()) {
        // Takes every property value to be a plain column reference, like those the expansion
        // above creates.
        String column = ((QueryExpression.VarRef) property.getValueExpression()).getVariable().getName();
        if (!PgqlCreatePgUtils.existsColumn(pgqlConn, owner, tableName.getName(), column)) {
          throw new PgqlToSqlException("Column " + column + " does not exist in table " + tableName);
        }
      }
    }
  }

  private Key getForeignKey(EdgeTable et, VertexTable vt, String end) {
    List<List<String>> foreignKeys = PgqlCreatePgUtils.getForeignKeys(pgqlConn, et, vt);
    // Anything other than exactly one foreign key to the vertex table fails, and the message asks
    // for an explicit key for that end.
    if (foreignKeys == null || foreignKeys.size() != 1) {
      throw new PgqlToSqlException("Edge table " + et.getTableAlias() + " has " + (foreignKeys == null ? "no" : "more than one")
          + " foreign key to vertex table " + vt.getTableAlias() + ": specify its " + end + " KEY");
    }
    return new Key(foreignKeys.get(0));
  }
}
