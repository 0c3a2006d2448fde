// Replaces part of Oracle's PGQL library: INSERT VERTEX v ... Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;
import oracle.pgql.lang.ir.QueryVertex;

public class VertexInsertion extends AbstractInsertion {

  private final QueryVertex vertex;

  public VertexInsertion(QueryVertex vertex, List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.vertex = vertex;
  }

  public QueryVertex getVertex() { return vertex; }

  @Override
  public InsertionType getInsertionType() { return InsertionType.VERTEX_INSERTION; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return "VERTEX " + vertex.getName() + printLabelsAndProperties(); }
}
