// Replaces part of Oracle's PGQL library: an ORDER BY clause (of a query or of JSON_ARRAYAGG). Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class OrderBy {

  private final List<OrderByElem> elements;

  public OrderBy(List<OrderByElem> elements) {
    this.elements = elements == null ? new ArrayList<>() : new ArrayList<>(elements);
  }

  public List<OrderByElem> getElements() { return elements; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return "ORDER BY " + elements.stream().map(String::valueOf).collect(Collectors.joining(", "));
  }
}
