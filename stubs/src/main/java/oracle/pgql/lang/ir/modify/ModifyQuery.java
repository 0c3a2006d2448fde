// Replaces part of Oracle's PGQL library: an INSERT / UPDATE / DELETE query (with optional MATCH).
// Written from how this project calls it. Without MATCH the table expressions are empty and getGraphPattern() is null.
package oracle.pgql.lang.ir.modify;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;
import oracle.pgql.lang.ir.TableExpression;

public class ModifyQuery extends GraphQuery {

  private final List<Modification> modifications;

  public ModifyQuery(List<Modification> modifications, SchemaQualifiedName graphName, List<TableExpression> tableExpressions,
      Set<QueryExpression> constraints, GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit,
      QueryExpression offset) {
    super(graphName, tableExpressions, constraints, groupBy, having, orderBy, limit, offset);
    this.modifications = modifications == null ? new ArrayList<>() : new ArrayList<>(modifications);
  }

  public List<Modification> getModifications() { return modifications; }

  @Override
  public QueryType getQueryType() { return QueryType.MODIFY; }

  @Override
  public StatementType getStatementType() { return StatementType.GRAPH_MODIFY; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() {
    return modifications.stream().map(String::valueOf).collect(Collectors.joining(" ")) + printBody();
  }
}
