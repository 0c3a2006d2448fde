// Replaces part of Oracle's PGQL library: an UPDATE clause. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

public class UpdateClause implements Modification {

  private final List<Update> updates;

  public UpdateClause(List<Update> updates) {
    this.updates = updates == null ? new ArrayList<>() : new ArrayList<>(updates);
  }

  public List<Update> getUpdates() { return updates; }

  @Override
  public ModificationType getModificationType() { return ModificationType.UPDATE; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return "UPDATE " + updates.stream().map(String::valueOf).collect(Collectors.joining(", ")); }
}
