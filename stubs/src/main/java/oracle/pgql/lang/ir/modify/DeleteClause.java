// Replaces part of Oracle's PGQL library: a DELETE clause. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

public class DeleteClause implements Modification {

  private final List<VarRef> deletions;

  public DeleteClause(List<VarRef> deletions) {
    this.deletions = deletions == null ? new ArrayList<>() : new ArrayList<>(deletions);
  }

  public List<VarRef> getDeletions() { return deletions; }

  @Override
  public ModificationType getModificationType() { return ModificationType.DELETE; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return "DELETE " + deletions.stream().map(String::valueOf).collect(Collectors.joining(", ")); }
}
