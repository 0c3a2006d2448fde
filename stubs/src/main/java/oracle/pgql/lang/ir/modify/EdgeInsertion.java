// Replaces part of Oracle's PGQL library: INSERT EDGE e BETWEEN src AND dst ... Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

public class EdgeInsertion extends AbstractInsertion {

  private final QueryEdge edge;

  public EdgeInsertion(QueryEdge edge, List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.edge = edge;
  }

  public QueryEdge getEdge() { return edge; }

  @Override
  public InsertionType getInsertionType() { return InsertionType.EDGE_INSERTION; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return "EDGE " + edge.getName() + " BETWEEN " + edge.getSrc().getName() + " AND " + edge.getDst().getName()
        + printLabelsAndProperties();
  }
}
