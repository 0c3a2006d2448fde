/*
 * Loads the metadata of one property-graph view from its dictionary tables when constructed, then
 * answers questions about its vertex and edge tables, labels, properties and keys from in-memory
 * maps. Dictionary table names come from getTableForSuffix, using the graph schema and name. The
 * constructor runs three queries in a fixed order. Key columns create the element tables. Source
 * and destination key columns then attach to edge tables made in that first pass. Labels and
 * properties attach last. The public getters read only the maps and never query the database
 * again; callers must pass names that were loaded, because lookups dereference the map result
 * directly.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.GraphType;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * This class provides an interface for other PGQL components to access metadata in PG views.
 */
public class MetadataConnector {

  /**
   * Values of the et_type and key_type dictionary columns, matched by the switch statements in
   * loadMetadata.
   */
  public static final String VERTEX_TYPE           = "VERTEX";
  public static final String EDGE_TYPE             = "EDGE";
  public static final String EDGE_SOURCE_TYPE      = "EDGE_SOURCE";
  public static final String EDGE_DESTINATION_TYPE = "EDGE_DESTINATION";

  /**
   * Suffixes passed to DbmsUtils.getTableForSuffix to find each dictionary table of the graph.
   */
  public static final String ELEM_TABLE_SUFFIX = "_ELEM_TABLE$";

  public static final String LABEL_SUFFIX        = "_LABEL$";
  public static final String PROPERTY_SUFFIX     = "_PROPERTY$";
  public static final String KEY_SUFFIX          = "_KEY$";
  public static final String SRC_DST_KEY_SUFFIX  = "_SRC_DST_KEY$";

  private final Connection conn;

  private final String graphSchema;
  private final String graphName;

  /**
   * The three map pairs are keyed by the dictionary's et_name or label_name. The physical schema
   * and table name is held separately inside each table's SchemaQualifiedName.
   */
  private Map<String, VertexTable> vertexTables; // vertexTables.get(table_name)
  private Map<String, EdgeTable> edgeTables; // edgeTables.get(table_name)
  private Map<String, Set<String>> labelVertexTables; // labelVertexTables.get(label_name)
  private Map<String, Set<String>> labelEdgeTables; // labelEdgeTables.get(label_name)
  private Map<String, Label> vertexLabels; // vertexLabels.get(label_name)
  private Map<String, Label> edgeLabels; // edgeLabels.get(label_name)

  /**
   * Does database work inside the constructor, so conn must be open and the dictionary tables
   * readable. fetchSize is applied to every result set that loadMetadata reads.
   */
  public MetadataConnector(final Connection conn, final String graphSchema, final String graphName, int fetchSize) {
    this.conn = conn;
    this.graphSchema = graphSchema;
    this.graphName = graphName;

    loadMetadata(fetchSize);
  }

  /**
   * Each pass relies on its ORDER BY to keep all rows of one element table (and key or label) next
   * to each other. The previous* variables detect where one group ends and the next begins. The
   * order of the passes matters: the second and third look up tables that the first one created.
   */
  private void loadMetadata(int fetchSize) {
    vertexTables = new HashMap<>();
    edgeTables = new HashMap<>();
    labelVertexTables = new HashMap<>();
    labelEdgeTables = new HashMap<>();
    vertexLabels = new HashMap<>();
    edgeLabels = new HashMap<>();

    // KEY
    String query =
        "SELECT t1.et_name, t2.schema_name, t2.table_name, t1.key_type, t1.column_name, \n" +
        "       t3.data_type, t3.data_length \n" +
        "FROM " + getTableForSuffix( KEY_SUFFIX ) + "t1, \n" +
        "     " + getTableForSuffix( ELEM_TABLE_SUFFIX ) + " t2, \n" +
        "     sys.all_tab_columns t3 WHERE t1.et_name = t2.et_name\n" +
        "  AND t1.key_type = t2.et_type\n" +
        "  AND t2.schema_name = t3.owner\n" +
        "  AND t2.table_name = t3.table_name\n" +
        "  AND t1.column_name = t3.column_name\n" +
        "ORDER BY et_name, et_type, column_number";

    // Joins key columns with their element table and with sys.all_tab_columns to get each column's
    // data type and length. Ordering by column_number keeps key columns in their declared order.
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      try (ResultSet rs = ps.executeQuery()) {
        String previousEtType = "";
        String previousEtName = "";
        ElementTable currentTable = null;

        // Sets how many rows the driver fetches per round trip for the rest of this result set.
        rs.setFetchSize(fetchSize);

        while (rs.next()) {
          String etName = rs.getString(1);
          String schemaName = rs.getString(2);
          String tableName = rs.getString(3);
          String keyType = rs.getString(4);
          String columnName = rs.getString(5);
          String dataType = rs.getString(6);
          int dataLength = rs.getInt(7);

          // A change of et_name or key type starts a new element table. The same et_name appearing
          // once as VERTEX and once as EDGE therefore yields two separate tables.
          if (!previousEtName.equals(etName) || !previousEtType.equals(keyType)) {
            switch (keyType) {
              case VERTEX_TYPE:
                currentTable = addVertexTable(etName, schemaName, tableName);
                break;
              case EDGE_TYPE:
                currentTable = addEdgeTable(etName, schemaName, tableName);
                break;
              default: break;
            }
          }

          Column column = new Column(columnName, dataType, dataLength);
          assert (currentTable != null);
          // Appends in row order, so the key's column list follows column_number.
          currentTable.getKey().add(column);

          previousEtName = etName;
          previousEtType = keyType;
        }
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    // SOURCE_DESTINATION_KEY
    query =
        "SELECT t1.et_name, t1.key_type, t1.vt_name, t1.et_column_name, \n" +
        "       t3.data_type, t3.data_length \n" +
        "FROM " + getTableForSuffix( SRC_DST_KEY_SUFFIX ) + "t1, \n" +
        "     " + getTableForSuffix( ELEM_TABLE_SUFFIX ) + " t2, \n" +
        "     sys.all_tab_columns t3 WHERE t1.et_name = t2.et_name\n" +
        "  AND t2.et_type = 'EDGE'\n" +
        "  AND t2.schema_name = t3.owner\n" +
        "  AND t2.table_name = t3.table_name\n" +
        "  AND t1.et_column_name = t3.column_name\n" +
        "ORDER BY et_name, key_type, et_column_number";
    // Reads the edge columns that reference vertex keys, restricted to EDGE element tables.
    // Ordering by key_type and et_column_number keeps source and destination columns in position
    // order, which getEdgeTableAdjacentKey later pairs with the vertex key columns.
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      try (ResultSet rs = ps.executeQuery()) {
        String previousEtName = "";
        String previousKeyType = "";
        String previousVtName = "";
        Key currentKey = null;

        rs.setFetchSize(fetchSize);

        while (rs.next()) {
          String etName = rs.getString(1);
          String keyType = rs.getString(2);
          String vtName = rs.getString(3);
          String columnName = rs.getString(4);
          String dataType = rs.getString(5);
          int dataLength = rs.getInt(6);

          // vt_name is part of the group boundary, so each change of referenced vertex table
          // re-fetches the key to fill.
          if (!previousEtName.equals(etName) || !previousKeyType.equals(keyType) || !previousVtName.equals(vtName)) {
            // Relies on the first pass having created an edge table under this et_name.
            EdgeTable currentEt = edgeTables.get(etName);
            switch (keyType) {
              case EDGE_SOURCE_TYPE:
                // Stores the vertex element-table name (vt_name), which getSrcTable and
                // getEdgeTableSrcKey later resolve through vertexTables.
                currentEt.setSource(vtName);
                currentKey = currentEt.getSourceKey();
                break;
              case EDGE_DESTINATION_TYPE:
                currentEt.setDestination(vtName);
                currentKey = currentEt.getDestinationKey();
                break;
              default: break;
            }
          }

          Column column = new Column(columnName, dataType, dataLength);
          assert (currentKey != null);
          currentKey.add(column);

          previousEtName = etName;
          previousKeyType = keyType;
          previousVtName = vtName;
        }
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    // LABEL, PROPERTY
    query =
        "SELECT t1.et_name, t1.et_type, t1.label_name, t1.property_name, t1.column_name,\n" +
        "       t2.data_type, t2.data_length\n" +
        "FROM\n" +
        "  (SELECT t1.et_name, t1.et_type, t1.label_name, t2.table_name, t2.schema_name,\n" +
        "          t3.property_name, t3.column_name\n" +
        "   FROM " + getTableForSuffix( LABEL_SUFFIX ) + " t1,\n" +
        "        " + getTableForSuffix( ELEM_TABLE_SUFFIX ) + " t2,\n" +
        "        " + getTableForSuffix( PROPERTY_SUFFIX ) + " t3\n" +
        "   WHERE t1.et_name = t2.et_name\n" +
        "     AND t1.et_type = t2.et_type\n" +
        "     AND t1.et_name = t3.et_name(+)\n" +
        "     AND t1.et_type = t3.et_type(+)\n" +
        "     AND t1.label_name = t3.label_name(+)) t1,\n" +
        "  sys.all_tab_columns t2\n" +
        "WHERE t1.schema_name = t2.owner(+)\n" +
        "  AND t1.table_name = t2.table_name(+) \n" +
        "  AND t1.column_name = t2.column_name(+)\n" +
        "ORDER BY et_name, et_type, label_name";
    // Outer joins (+) keep a row for a label that has no property; that row carries a null
    // property_name and column_name. A property whose column is missing from sys.all_tab_columns
    // gets a null data type.
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      try (ResultSet rs = ps.executeQuery()) {
        String previousEtType = "";
        String previousEtName = "";
        String previousLabel = "";
        ElementTable currentTable = null;
        Label currentLabel = null;

        rs.setFetchSize(fetchSize);

        while (rs.next()) {
          String etName = rs.getString(1);
          String etType = rs.getString(2);
          String labelName = rs.getString(3);
          String propertyName = rs.getString(4);
          String columnName = rs.getString(5);
          String dataType = rs.getString(6);
          int dataLength = rs.getInt(7);

          // The first row of a new element table also opens that table's first label. Labels
          // arrive grouped because of ORDER BY label_name.
          if (!previousEtName.equals(etName) || !previousEtType.equals(etType)) {
            switch (etType) {
              case VERTEX_TYPE:
                // Null when the first pass made no table for this et_name, for example when the
                // key query joined no rows for it.
                currentTable = vertexTables.get(etName);
                currentLabel = addVertexLabel(labelName, etName);
                break;
              case EDGE_TYPE:
                currentTable = edgeTables.get(etName);
                currentLabel = addEdgeLabel(labelName, etName);
                break;
              default: break;
            }

            // Before failing, looks up the physical name so the message can say which table is
            // missing. If the dictionary has no row for et_name either, the generic message below
            // is used instead.
            if (currentTable == null) {
              if (etName != null) {
                query = "SELECT t1.schema_name, t1.table_name \n" +
                        "FROM " + getTableForSuffix( ELEM_TABLE_SUFFIX ) + " t1 WHERE t1.et_name = ?";
                try (PreparedStatement ps2 = conn.prepareStatement(query)) {
                  ps2.setString(1, etName);
                  try (ResultSet rs2 = ps2.executeQuery()) {
                    if (rs2.next()) {
                      String schemaName = rs2.getString(1);
                      String tableName = rs2.getString(2);
                      throw new PgqlToSqlException("Table " + schemaName + "." + tableName + " does not exist");
                    }
                  }
                }
              }
              throw new PgqlToSqlException("Some of the provided tables are not available");
            }

            currentTable.addLabel(currentLabel);

          } else if (!previousLabel.equals(labelName)) {
            switch (etType) {
              case VERTEX_TYPE:
                // addVertexLabel makes a fresh Label each time. When several tables share a label
                // name, the vertexLabels map ends up holding the Label from the table read last.
                currentLabel = addVertexLabel(labelName, etName);
                break;
              case EDGE_TYPE:
                currentLabel = addEdgeLabel(labelName, etName);
                break;
              default: break;
            }
            assert (currentTable != null);
            currentTable.addLabel(currentLabel);
          }

          // A null property_name comes from the outer join for a label without properties, so
          // nothing is added in that case.
          if (propertyName != null) {
            Property property = new Property(propertyName, columnName, dataType, dataLength);
            assert(currentLabel != null);
            currentLabel.addProperty(property);
          }

          previousEtName = etName;
          previousEtType = etType;
          previousLabel = labelName;
        }
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Registers the table under its et_name, not its physical name; a repeated et_name replaces the
   * earlier entry.
   */
  private VertexTable addVertexTable(String etName, String schemaName, String tableName) {
    VertexTable vt = new VertexTable(new SchemaQualifiedName(schemaName, tableName));
    vertexTables.put(etName, vt);

    return vt;
  }

  private EdgeTable addEdgeTable(String etName, String schemaName, String tableName) {
    EdgeTable et = new EdgeTable(new SchemaQualifiedName(schemaName, tableName));
    edgeTables.put(etName, et);

    return et;
  }

  /**
   * Records etName in the label-to-tables set and returns a new, empty Label that the caller
   * attaches to the table.
   */
  private Label addVertexLabel(String labelName, String etName) {
    Label vl = new Label(labelName);
    addLabel(labelVertexTables, labelName, etName);
    vertexLabels.put(labelName, vl);

    return vl;
  }

  private Label addEdgeLabel(String labelName, String etName) {
    Label el = new Label(labelName);
    addLabel(labelEdgeTables, labelName, etName);
    edgeLabels.put(labelName, el);

    return el;
  }

  /**
   * Creates the set on a label's first use. The set ignores a table that is already listed.
   */
  private static void addLabel(Map<String, Set<String>> labelTables, String labelName, String tableName) {
    if (!labelTables.containsKey(labelName)) {
      labelTables.put(labelName, new HashSet<>());
    }
    labelTables.get(labelName).add(tableName);
  }

  /**
   * True when at least one vertex table carries this label.
   */
  public boolean isVertexLabel(String labelName) {
    return labelVertexTables.containsKey(labelName);
  }

  public boolean isEdgeLabel(String labelName) {
    return labelEdgeTables.containsKey(labelName);
  }

  public boolean isPropertyForVertexTable(String tableName, String propertyName) {
    return isPropertyForTable(vertexTables.get(tableName), propertyName);
  }

  public boolean isPropertyForEdgeTable(String tableName, String propertyName) {
    return isPropertyForTable(edgeTables.get(tableName), propertyName);
  }

  /**
   * True if any label attached to the table defines the property. An empty label set gives false.
   */
  private boolean isPropertyForTable(ElementTable table, String propertyName) {
    return table.getLabels().stream().anyMatch(label -> label.hasProperty(propertyName));
  }

  /**
   * Returns a key-set view backed by the internal map, not a copy.
   */
  public Set<String> getAllVertexLabels() {
    return labelVertexTables.keySet();
  }

  public Set<String> getAllEdgeLabels() {
    return labelEdgeTables.keySet();
  }

  /**
   * Returns null for a label that no vertex table carries.
   */
  public Set<String> getVertexTablesForLabel(String labelName) {
    return labelVertexTables.get(labelName);
  }

  public Set<String> getEdgeTablesForLabel(String labelName) {
    return labelEdgeTables.get(labelName);
  }

  public Set<String> getVertexPropertiesForLabel(String labelName) {
    return getPropertiesForLabel(vertexLabels.get(labelName));
  }

  public Set<String> getEdgePropertiesForLabel(String labelName) {
    return getPropertiesForLabel(edgeLabels.get(labelName));
  }

  private Set<String> getPropertiesForLabel(Label label) {
    return label.getProperties();
  }

  /**
   * Returns the vertex element-table name recorded by the second loading pass.
   */
  public String getSrcTable(String edgeTable) {
    return edgeTables.get(edgeTable).getSource();
  }
  public String getDstTable(String edgeTable) {
    return edgeTables.get(edgeTable).getDestination();
  }
  /**
   * Finds edges coming into the vertex table: edge tables whose destination is vertexTable.
   */
  public Set<String> getInputTables(String vertexTable) {
    return getInputOrOutputTables(vertexTable, EdgeTable::getDestination);
  }
  public Set<String> getOutputTables(String vertexTable){
    return getInputOrOutputTables(vertexTable, EdgeTable::getSource);
  }
  /**
   * Scans every edge table and applies getTable to each. Example: if edge tables E1 (source V1,
   * destination V2) and E2 (source V2, destination V2) exist, getInputTables("V2") returns {E1,
   * E2} and getOutputTables("V2") returns {E2}.
   */
  private Set<String> getInputOrOutputTables(String vertexTable, Function<EdgeTable, String> getTable) {
    Set<String> tables = new HashSet<>();
    for(String edgeTable : edgeTables.keySet()) {
      if(getTable.apply(edgeTables.get(edgeTable)).equals(vertexTable)) {
        tables.add(edgeTable);
      }
    }

    return tables;
  }
  public SchemaQualifiedName getSchemaQualifiedVertexTableName(String tableName) {
    return vertexTables.get(tableName).getTableName();
  }
  public SchemaQualifiedName getSchemaQualifiedEdgeTableName(String tableName) {
    return edgeTables.get(tableName).getTableName();
  }
  public List<String> getVertexTableKey(String tableName) {
    return getTableKey(vertexTables.get(tableName));
  }
  public List<String> getEdgeTableKey(String tableName) {
    return getTableKey(edgeTables.get(tableName));
  }
  /**
   * Column names in key order, as loaded by the first pass.
   */
  private List<String> getTableKey(ElementTable table) {
    return table.getKey().getColumnsList();
  }
  public List<String> getVertexTableKeyTypes(String tableName) {
    return getTableKeyTypes(vertexTables.get(tableName));
  }
  public List<String> getEdgeTableKeyTypes(String tableName) {
    return getTableKeyTypes(edgeTables.get(tableName));
  }
  public List<String> getTableKeyTypes(ElementTable table) {
    return table.getKey().getColumnsTypes();
  }
  /**
   * Pairs each edge source-key column with the matching key column of the source vertex table.
   */
  public List<Pair<String, String>> getEdgeTableSrcKey(String tableName) {
    EdgeTable et = edgeTables.get(tableName);
    return getEdgeTableAdjacentKey(et.getSourceKey(), vertexTables.get(et.getSource()).getKey());
  }
  public List<Pair<String, String>> getEdgeTableDstKey(String tableName) {
    EdgeTable et = edgeTables.get(tableName);
    return getEdgeTableAdjacentKey(et.getDestinationKey(), vertexTables.get(et.getDestination()).getKey());
  }

  /**
   * Pairs columns by position and iterates over the edge key's length, so the vertex key needs at
   * least as many columns. Example: edge key [SRC_ID] with vertex key [ID] gives [(SRC_ID, ID)].
   */
  private List<Pair<String, String>> getEdgeTableAdjacentKey(Key etKey, Key vtKey) {
    List<Pair<String,String>> key = new ArrayList<>();
    List<String> etList = etKey.getColumnsList();
    List<String> vtList = vtKey.getColumnsList();

    for(int i = 0; i < etList.size(); i++) {
      key.add(new Pair<>(etList.get(i), vtList.get(i)));
    }

    return key;
  }

  public String getColumnNameForVertexTable(String tableName, String propertyName) {
    return getColumnNameForTable(vertexTables.get(tableName), propertyName);
  }
  public String getColumnNameForEdgeTable(String tableName, String propertyName) {
    return getColumnNameForTable(edgeTables.get(tableName), propertyName);
  }
  /**
   * The first label returned by getLabels that defines the property decides the column. Returns
   * null when no label defines it.
   */
  private String getColumnNameForTable(ElementTable table, String propertyName) {
    for (Label label : table.getLabels()) {
      if (label.hasProperty(propertyName)) {
        return label.getProperty(propertyName).getColumn().getName();
      }
    }
    return null;
  }

  /**
   * Wraps SQLException in the unchecked PgqlToSqlException so it can be called while building
   * query strings.
   */
  private String getTableForSuffix(String suffix) {
    try {
      return DbmsUtils.getTableForSuffix(conn, graphSchema, graphName, suffix);
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Needs a graph name and throws PgqlToSqlException without one. Returns true only when PgqlUtils
   * reports the graph type PG_VIEWS.
   */
  public static boolean existsPgView(final Connection conn, final String graphOwner, final String graphName) {
    if (graphName == null) {
      throw new PgqlToSqlException("Graph name is not set for this PgqlStatement. Use setGraph method in PgqlConnection or specify a graph name in the query");
    }
    return GraphType.PG_VIEWS == PgqlUtils.getGraphType(conn, graphOwner, graphName, false);
  }

  public String getLabelForVertexTable(String tableName) {
    return getLabelForTable(vertexTables.get(tableName));
  }
  public String getLabelForEdgeTable(String tableName) {
    return getLabelForTable(edgeTables.get(tableName));
  }
  /**
   * Returns the label that the table's label collection yields first. With several labels, which
   * one that is depends on that collection's iteration order.
   */
  public String getLabelForTable(ElementTable table) {
    return table.getLabels().iterator().next().getLabel();
  }
  public boolean isNotVertexStringKeyColumn(String tableName, String columnName) {
    return isNotStringKeyColumn(vertexTables.get(tableName), tableName, columnName);
  }
  public boolean isNotEdgeStringKeyColumn(String tableName, String columnName) {
    return isNotStringKeyColumn(edgeTables.get(tableName), tableName, columnName);
  }
  /**
   * Reads the type without length so that Column.isStringType sees the bare type name.
   */
  private boolean isNotStringKeyColumn(ElementTable table, String tableName, String columnName) {
    return !Column.isStringType(getTypeForKeyColumn(table, tableName, columnName, false));
  }
  public String getTypeForVertexKeyColumn(String tableName, String columnName) {
    return getTypeForKeyColumn(vertexTables.get(tableName), tableName, columnName, true);
  }
  public String getTypeForEdgeKeyColumn(String tableName, String columnName) {
    return getTypeForKeyColumn(edgeTables.get(tableName), tableName, columnName, true);
  }
  /**
   * Searches the table's own key first, then, for edge tables, the source key and then the
   * destination key. The first match wins. A column found in none of them raises
   * PgqlToSqlException naming the table and column.
   */
  private String getTypeForKeyColumn(ElementTable table, String tableName, String columnName, boolean appendLength) {
    if (table.getKey().hasColumn(columnName)) {
      return table.getKey().getColumn(columnName).getType(appendLength);
    }

    if (table instanceof EdgeTable) {
      EdgeTable et = (EdgeTable) table;
      Key sourceKey = et.getSourceKey();
      if (sourceKey.hasColumn(columnName)) {
        return sourceKey.getColumn(columnName).getType(appendLength);
      }

      Key destinationKey = et.getDestinationKey();
      if (destinationKey.hasColumn(columnName)) {
        return destinationKey.getColumn(columnName).getType(appendLength);
      }
    }

    throw new PgqlToSqlException("Table or view " + tableName + " does not have a column " + columnName);
  }
  public String getColumnTypeForVertexProperty(String tableName, String propertyName) {
    return getColumnTypeForProperty(vertexTables.get(tableName), propertyName);
  }
  public String getColumnTypeForEdgeProperty(String tableName, String propertyName) {
    return getColumnTypeForProperty(edgeTables.get(tableName), propertyName);
  }

  /**
   * Like getColumnNameForTable: the first label that defines the property gives the type, with
   * length appended, and null is returned when no label defines it.
   */
  private String getColumnTypeForProperty(ElementTable table, String propertyName) {
    for(Label label : table.getLabels()) {
      if(label.hasProperty(propertyName)) {
        return label.getProperty(propertyName).getColumn().getType(true);
      }
    }
    return null;
  }

  /**
   * Returns the internal map itself, so changes made by the caller affect this connector.
   */
  public Map<String, VertexTable> getVertexTables() {
    return vertexTables;
  }

  public Map<String, EdgeTable> getEdgeTables() {
    return edgeTables;
  }

}
