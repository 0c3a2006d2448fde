// Replaces part of Oracle's PGQL library: a vertex variable. Written from how this project calls it.
package oracle.pgql.lang.ir;

public class QueryVertex extends QueryVariable {

  public QueryVertex(String name, boolean anonymous) { super(name, anonymous); }

  @Override
  public VariableType getVariableType() { return VariableType.VERTEX; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }
}
