// Replaces part of Oracle's PGQL library: CREATE PROPERTY GRAPH ... BASE GRAPHS ( ... ). Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

public class CreateSuperPropertyGraph extends CreatePropertyGraph {

  private final List<BaseGraph> baseGraphs;

  public CreateSuperPropertyGraph(SchemaQualifiedName graphName, List<BaseGraph> baseGraphs, List<VertexTable> vertexTables,
      List<EdgeTable> edgeTables, List<String> options) {
    super(graphName, vertexTables, edgeTables, options);
    this.baseGraphs = baseGraphs == null ? new ArrayList<>() : new ArrayList<>(baseGraphs);
  }

  public List<BaseGraph> getBaseGraphs() { return baseGraphs; }

  @Override
  public StatementType getStatementType() { return StatementType.CREATE_SUPER_PROPERTY_GRAPH; }

  @Override
  public String toString() {
    return "CREATE PROPERTY GRAPH " + getGraphName() + " BASE GRAPHS ( "
        + baseGraphs.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )" + printTables();
  }
}
