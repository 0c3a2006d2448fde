// Replaces part of Oracle's PGQL library: a SELECT query. Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.List;
import java.util.Set;

public class SelectQuery extends GraphQuery {

  private Projection projection;

  public SelectQuery(Projection projection, SchemaQualifiedName graphName, List<TableExpression> tableExpressions,
      Set<QueryExpression> constraints, GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit,
      QueryExpression offset) {
    super(graphName, tableExpressions, constraints, groupBy, having, orderBy, limit, offset);
    this.projection = projection == null ? new Projection(false, null) : projection;
  }

  public Projection getProjection() { return projection; }

  @Override
  public QueryType getQueryType() { return QueryType.SELECT; }

  @Override
  public StatementType getStatementType() { return StatementType.SELECT; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return projection + printBody(); }
}
