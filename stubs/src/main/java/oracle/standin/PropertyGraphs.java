/*
 * Part of the Oracle Database stand-in (no Oracle code): SQL property graph DDL (CREATE / DROP PROPERTY GRAPH) as
 * bookkeeping only, recorded in SYS.STANDIN_PG and shown by SYS.ALL_PROPERTY_GRAPHS and the SYS.USER_PG_* views.
 */
package oracle.standin;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Turns CREATE and DROP PROPERTY GRAPH into rows of SYS.STANDIN_PG after parsing them with the
 * PGQL parser. A create writes one GRAPH row, then for each vertex and edge table its KEY columns
 * (from the KEY clause, else the primary key), its LABEL names and one PROPERTY row per property
 * name. A drop deletes the graph's rows. Unlike Oracle, no graph object exists that queries could
 * run against.
 */
final class PropertyGraphs {

  private static final String COLUMNS = "SELECT COLUMN_NAME FROM SYS.ALL_TAB_COLUMNS WHERE OWNER = ? AND TABLE_NAME = ?"
      + " ORDER BY COLUMN_ID";
  private static final String PRIMARY_KEY = "SELECT c.COLUMN_NAME FROM SYS.ALL_CONSTRAINTS k"
      + " JOIN SYS.ALL_CONS_COLUMNS c ON c.OWNER = k.OWNER AND c.CONSTRAINT_NAME = k.CONSTRAINT_NAME"
      + " WHERE k.CONSTRAINT_TYPE = 'P' AND k.OWNER = ? AND k.TABLE_NAME = ? ORDER BY c.POSITION";

  private PropertyGraphs() {
  }

  static boolean isDdl(List<SqlText.Tok> t) {
    return t.size() > 3 && (t.get(0).is("CREATE") || t.get(0).is("DROP")) && t.get(1).is("PROPERTY")
        && t.get(2).is("GRAPH");
  }

  static void execute(Session s, String ddl) throws SQLException {
    PgqlResult r;
    try {
      r = new Pgql().parse(ddl, null);
    } catch (PgqlException e) {
      throw new SQLException(e.getMessage(), e);
    }
    if (!r.isQueryValid()) {
      throw OracleStandIn.ora(900, "invalid SQL statement\n" + r.getErrorMessages());
    }
    s.commit();
    String schema = s.h2.getSchema();
    if (r.getPgqlStatement() instanceof DropPropertyGraph) {
      SchemaQualifiedName g = ((DropPropertyGraph) r.getPgqlStatement()).getGraphName();
      try (PreparedStatement ps = s.h2.prepareStatement(
          "DELETE FROM SYS.STANDIN_PG WHERE OWNER = ? AND GRAPH_NAME = ?")) {
        ps.setString(1, g.getSchemaName() == null ? schema : g.getSchemaName());
        ps.setString(2, g.getName());
        if (ps.executeUpdate() == 0) {
          throw OracleStandIn.ora(942, "table or view does not exist");
        }
      }
      s.commit();
      return;
    }
    CreatePropertyGraph cpg = (CreatePropertyGraph) r.getPgqlStatement();
    String owner = cpg.getGraphName().getSchemaName() == null ? schema : cpg.getGraphName().getSchemaName();
    if (!list(s, "SELECT GRAPH_NAME FROM SYS.ALL_PROPERTY_GRAPHS WHERE OWNER = ? AND GRAPH_NAME = ?", owner,
        cpg.getGraphName().getName()).isEmpty()) {
      throw OracleStandIn.ora(955, "name is already used by an existing object");
    }
    List<String[]> rows = new ArrayList<>(); // element, kind, name, column, position
    rows.add(new String[] { null, "GRAPH", null, null, null });
    List<ElementTable> tables = new ArrayList<>(cpg.getVertexTables());
    tables.addAll(cpg.getEdgeTables());
    for (ElementTable et : tables) {
      String tableOwner = et.getTableName().getSchemaName() == null ? schema : et.getTableName().getSchemaName();
      List<String> columns = list(s, COLUMNS, tableOwner, et.getTableName().getName());
      if (columns.isEmpty()) {
        throw OracleStandIn.ora(942, "table or view does not exist");
      }
      String e = et.getTableAlias();
      List<String> key = et.getKey() != null ? et.getKey().getColumnNames()
          : list(s, PRIMARY_KEY, tableOwner, et.getTableName().getName());
      for (int i = 0; i < key.size(); i++) {
        rows.add(new String[] { e, "KEY", null, key.get(i), String.valueOf(i + 1) });
      }
      Map<String, String> properties = new LinkedHashMap<>(); // property -> column, one definition per element
      for (Label label : et.getLabels()) {
        rows.add(new String[] { e, "LABEL", label.getName(), null, null });
        if (label.getAllColumnsExcept() != null) {
          columns.stream().filter(c -> !label.getAllColumnsExcept().contains(c)).forEach(c -> properties.put(c, c));
        }
        for (Property p : label.getProperties()) {
          properties.put(p.getPropertyName(), ((VarRef) p.getValueExpression()).getVariable().getName());
        }
      }
      properties.forEach((p, c) -> rows.add(new String[] { e, "PROPERTY", p, c, null }));
    }
    try (PreparedStatement ps = s.h2.prepareStatement("INSERT INTO SYS.STANDIN_PG VALUES (?, ?, ?, ?, ?, ?, ?)")) {
      for (String[] row : rows) {
        ps.setString(1, owner);
        ps.setString(2, cpg.getGraphName().getName());
        for (int i = 0; i < row.length; i++) {
          ps.setString(i + 3, row[i]);
        }
        ps.addBatch();
      }
      ps.executeBatch();
    }
    s.commit();
  }

  private static List<String> list(Session s, String query, String owner, String name) throws SQLException {
    List<String> values = new ArrayList<>();
    try (PreparedStatement ps = s.h2.prepareStatement(query)) {
      ps.setString(1, owner);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          values.add(rs.getString(1));
        }
      }
    }
    return values;
  }
}
