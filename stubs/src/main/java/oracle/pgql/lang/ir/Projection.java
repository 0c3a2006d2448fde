// Replaces part of Oracle's PGQL library: the SELECT clause. Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Projection {

  private boolean distinct;
  private final List<ExpAsVar> elements;

  public Projection(boolean distinct, List<ExpAsVar> elements) {
    this.distinct = distinct;
    this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
  }

  public boolean isDistinct() { return distinct; }
  public List<ExpAsVar> getElements() { return elements; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return "SELECT " + (distinct ? "DISTINCT " : "") + (elements.isEmpty() ? "*"
        : elements.stream().map(PgqlUtils::printElement).collect(Collectors.joining(", ")));
  }
}
