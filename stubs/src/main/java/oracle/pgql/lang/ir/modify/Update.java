// Replaces part of Oracle's PGQL library: one "x SET ( ... )" of an UPDATE clause. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

public class Update {

  private VarRef element;
  private final List<SetPropertyExpression> setPropertyExpressions;

  public Update(VarRef element, List<SetPropertyExpression> setPropertyExpressions) {
    this.element = element;
    this.setPropertyExpressions = setPropertyExpressions == null ? new ArrayList<>() : new ArrayList<>(setPropertyExpressions);
  }

  public VarRef getElement() { return element; }
  public List<SetPropertyExpression> getSetPropertyExpressions() { return setPropertyExpressions; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return element + " SET ( " + setPropertyExpressions.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )";
  }
}
