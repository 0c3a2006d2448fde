// Replaces part of Oracle's PGQL library: an INSERT clause. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.QueryExpressionVisitor;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class InsertClause implements Modification {

  private SchemaQualifiedName graphName;
  private final List<Insertion> insertions;

  /** graphName: the INTO graph, or null. */
  public InsertClause(SchemaQualifiedName graphName, List<Insertion> insertions) {
    this.graphName = graphName;
    this.insertions = insertions == null ? new ArrayList<>() : new ArrayList<>(insertions);
  }

  public SchemaQualifiedName getGraphName() { return graphName; }
  public List<Insertion> getInsertions() { return insertions; }

  @Override
  public ModificationType getModificationType() { return ModificationType.INSERT; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return "INSERT " + (graphName == null ? "" : "INTO " + graphName + " ")
        + insertions.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
