// Replaces part of Oracle's PGQL library: an edge variable. Written from how this project calls it.
package oracle.pgql.lang.ir;

public class QueryEdge extends VertexPairConnection {

  public QueryEdge(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction) {
    super(src, dst, name, anonymous, direction);
  }

  @Override
  public VariableType getVariableType() { return VariableType.EDGE; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }
}
