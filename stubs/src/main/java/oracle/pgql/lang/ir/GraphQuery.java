// Replaces part of Oracle's PGQL library: the common part of SELECT and INSERT/UPDATE/DELETE queries.
// Written from how this project calls it. orderBy is never null; graphPattern and the other clauses may be null.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class GraphQuery implements PgqlStatement {

  private SchemaQualifiedName graphName;
  private final List<TableExpression> tableExpressions;
  private final Set<QueryExpression> constraints;
  private GroupBy groupBy;
  private QueryExpression having;
  private OrderBy orderBy;
  private QueryExpression limit;
  private QueryExpression offset;

  protected GraphQuery(SchemaQualifiedName graphName, List<TableExpression> tableExpressions, Set<QueryExpression> constraints,
      GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    this.graphName = graphName;
    this.tableExpressions = tableExpressions == null ? new ArrayList<>() : new ArrayList<>(tableExpressions);
    this.constraints = constraints == null ? new LinkedHashSet<>() : new LinkedHashSet<>(constraints);
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy == null ? new OrderBy(null) : orderBy;
    this.limit = limit;
    this.offset = offset;
  }

  public abstract QueryType getQueryType();

  public abstract void accept(QueryExpressionVisitor v);

  public SchemaQualifiedName getGraphName() { return graphName; }
  public List<TableExpression> getTableExpressions() { return tableExpressions; }
  public Set<QueryExpression> getConstraints() { return constraints; }
  public GroupBy getGroupBy() { return groupBy; }
  public QueryExpression getHaving() { return having; }
  public void setHaving(QueryExpression having) { this.having = having; }
  public OrderBy getOrderBy() { return orderBy; }
  public QueryExpression getLimit() { return limit; }
  public void setLimit(QueryExpression limit) { this.limit = limit; }
  public QueryExpression getOffset() { return offset; }
  public void setOffset(QueryExpression offset) { this.offset = offset; }

  /** The first graph pattern among the table expressions, or null (e.g. INSERT without MATCH). */
  public GraphPattern getGraphPattern() {
    return (GraphPattern) tableExpressions.stream().filter(t -> t.getTableExpressionType() == TableExpressionType.GRAPH_PATTERN)
        .findFirst().orElse(null);
  }

  /** FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ... OFFSET ... */
  protected String printBody() {
    StringBuilder sb = new StringBuilder();
    if (!tableExpressions.isEmpty()) {
      sb.append(" FROM ").append(tableExpressions.stream().map(t -> t + (t.getTableExpressionType() == TableExpressionType.GRAPH_PATTERN
          && graphName != null ? " ON " + graphName : "")).collect(Collectors.joining(", ")));
    }
    List<QueryExpression> where = new ArrayList<>();
    tableExpressions.stream().filter(t -> t.getTableExpressionType() == TableExpressionType.GRAPH_PATTERN)
        .forEach(t -> where.addAll(((GraphPattern) t).getConstraints()));
    where.addAll(constraints);
    if (!where.isEmpty()) {
      sb.append(" WHERE ").append(where.stream().map(String::valueOf).collect(Collectors.joining(" AND ")));
    }
    if (groupBy != null) {
      sb.append(" ").append(groupBy);
    }
    if (having != null) {
      sb.append(" HAVING ").append(having);
    }
    if (!orderBy.getElements().isEmpty()) {
      sb.append(" ").append(orderBy);
    }
    if (limit != null) {
      sb.append(" LIMIT ").append(limit);
    }
    if (offset != null) {
      sb.append(" OFFSET ").append(offset);
    }
    return sb.toString();
  }
}
