// Replaces part of Oracle's PGQL library: an edge table with its source and destination. Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class EdgeTable extends ElementTable {

  private VertexTable sourceVertexTable;
  private Key edgeSourceKey;
  private Key sourceVertexKey;
  private VertexTable destinationVertexTable;
  private Key edgeDestinationKey;
  private Key destinationVertexKey;

  /** The keys may be null (not given): edgeSourceKey = SOURCE KEY ( .. ), sourceVertexKey = REFERENCES vt ( .. ). */
  public EdgeTable(SchemaQualifiedName tableName, String tableAlias, Key key, VertexTable sourceVertexTable, Key edgeSourceKey,
      Key sourceVertexKey, VertexTable destinationVertexTable, Key edgeDestinationKey, Key destinationVertexKey,
      List<Label> labels) {
    super(tableName, tableAlias, key, labels);
    this.sourceVertexTable = sourceVertexTable;
    this.edgeSourceKey = edgeSourceKey;
    this.sourceVertexKey = sourceVertexKey;
    this.destinationVertexTable = destinationVertexTable;
    this.edgeDestinationKey = edgeDestinationKey;
    this.destinationVertexKey = destinationVertexKey;
  }

  public VertexTable getSourceVertexTable() { return sourceVertexTable; }
  public void setSourceVertexTable(VertexTable sourceVertexTable) { this.sourceVertexTable = sourceVertexTable; }
  public Key getEdgeSourceKey() { return edgeSourceKey; }
  public void setEdgeSourceKey(Key edgeSourceKey) { this.edgeSourceKey = edgeSourceKey; }
  public Key getSourceVertexKey() { return sourceVertexKey; }
  public VertexTable getDestinationVertexTable() { return destinationVertexTable; }
  public void setDestinationVertexTable(VertexTable destinationVertexTable) { this.destinationVertexTable = destinationVertexTable; }
  public Key getEdgeDestinationKey() { return edgeDestinationKey; }
  public void setEdgeDestinationKey(Key edgeDestinationKey) { this.edgeDestinationKey = edgeDestinationKey; }
  public Key getDestinationVertexKey() { return destinationVertexKey; }

  @Override
  public String toString() {
    return printName() + printEnd(" SOURCE ", edgeSourceKey, sourceVertexTable, sourceVertexKey)
        + printEnd(" DESTINATION ", edgeDestinationKey, destinationVertexTable, destinationVertexKey) + printLabels();
  }

  private static String printEnd(String kind, Key edgeKey, VertexTable vt, Key vertexKey) {
    return kind + (edgeKey == null ? "" : "KEY " + edgeKey + " REFERENCES ")
        + (vt == null ? "?" : PgqlUtils.printIdentifier(vt.getTableAlias())) + (vertexKey == null ? "" : " " + vertexKey);
  }
}
