// Replaces part of Oracle's PGQL library: one base graph of CREATE PROPERTY GRAPH ... BASE GRAPHS ( ... ). Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class BaseGraph {

  private SchemaQualifiedName graphName;
  private final List<BaseElementTable> baseElementTables;
  private final List<String> allElementTablesExcept;

  /** baseElementTables: ELEMENT TABLES ( .. ), null if absent; allElementTablesExcept: ALL ELEMENT TABLES EXCEPT ( .. ), null if absent. */
  public BaseGraph(SchemaQualifiedName graphName, List<BaseElementTable> baseElementTables, List<String> allElementTablesExcept) {
    this.graphName = graphName;
    this.baseElementTables = baseElementTables;
    this.allElementTablesExcept = allElementTablesExcept;
  }

  public SchemaQualifiedName getGraphName() { return graphName; }
  public List<BaseElementTable> getBaseElementTables() { return baseElementTables; }
  public List<String> getAllElementTablesExcept() { return allElementTablesExcept; }

  @Override
  public String toString() {
    return graphName + (baseElementTables != null ? " ELEMENT TABLES ( "
        + baseElementTables.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )" : "")
        + (allElementTablesExcept != null ? " ALL ELEMENT TABLES EXCEPT ( "
        + allElementTablesExcept.stream().map(PgqlUtils::printIdentifier).collect(Collectors.joining(", ")) + " )" : "");
  }
}
