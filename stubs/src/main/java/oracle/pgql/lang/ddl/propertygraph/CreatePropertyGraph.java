// Replaces part of Oracle's PGQL library: CREATE PROPERTY GRAPH. Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

public class CreatePropertyGraph implements PgqlStatement {

  private SchemaQualifiedName graphName;
  private final List<VertexTable> vertexTables;
  private final List<EdgeTable> edgeTables;
  private List<String> options;

  public CreatePropertyGraph(SchemaQualifiedName graphName, List<VertexTable> vertexTables, List<EdgeTable> edgeTables) {
    this(graphName, vertexTables, edgeTables, null);
  }

  /** options: the OPTIONS ( .. ) names, e.g. PG_PGQL; null if there is no OPTIONS clause. */
  public CreatePropertyGraph(SchemaQualifiedName graphName, List<VertexTable> vertexTables, List<EdgeTable> edgeTables,
      List<String> options) {
    this.graphName = graphName;
    this.vertexTables = vertexTables == null ? new ArrayList<>() : new ArrayList<>(vertexTables);
    this.edgeTables = edgeTables == null ? new ArrayList<>() : new ArrayList<>(edgeTables);
    this.options = options == null ? null : new ArrayList<>(options);
  }

  public SchemaQualifiedName getGraphName() { return graphName; }
  public List<VertexTable> getVertexTables() { return vertexTables; }
  public List<EdgeTable> getEdgeTables() { return edgeTables; }
  public List<String> getOptions() { return options; }

  @Override
  public StatementType getStatementType() { return StatementType.CREATE_PROPERTY_GRAPH; }

  protected String printTables() {
    return (vertexTables.isEmpty() ? "" : " VERTEX TABLES ( "
        + vertexTables.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )")
        + (edgeTables.isEmpty() ? "" : " EDGE TABLES ( " + edgeTables.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )")
        + (options == null ? "" : " OPTIONS ( " + String.join(", ", options) + " )");
  }

  @Override
  public String toString() { return "CREATE PROPERTY GRAPH " + graphName + printTables(); }
}
