// Replaces part of Oracle's PGQL library: the GROUP BY clause. Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GroupBy {

  private final List<ExpAsVar> elements;

  public GroupBy(List<ExpAsVar> elements) {
    this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
  }

  public List<ExpAsVar> getElements() { return elements; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return "GROUP BY " + elements.stream().map(PgqlUtils::printElement).collect(Collectors.joining(", "));
  }
}
