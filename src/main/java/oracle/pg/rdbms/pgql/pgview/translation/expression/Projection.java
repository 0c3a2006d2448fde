/*
 * Assembles the SQL text of one SELECT block from parts fixed at construction, adding each clause
 * only when it is present and in the order Oracle requires. The isSubquery flag inherited from
 * TableExpression must be set before printing, because it decides both whether the WITH clause is
 * emitted and whether a lateral block is printed with LATERAL. Nested table expressions are
 * printed through their own FROM item form, so a tree of projections and unions prints as nested
 * parenthesised text.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * A SELECT block: a query (with its PL/SQL WITH clause when it is the outermost one) or one solution block of a graph
 * pattern.
 */
public class Projection extends TableExpression {

  private final boolean isDistinct;
  private final boolean isLateral;
  private final String withClause;
  private final List<Pair<String, String>> select;
  private final List<TableExpression> from;
  private final String where;
  private final List<String> groupBy;
  private final String having;
  private final List<String> orderBy;
  private final String offset;
  private final String limit;

  /**
   * The select list holds pairs of SQL expression and alias (raw or already quoted; null for none). where, having,
   * offset and limit are SQL text, null or empty when absent.
   */
  public Projection(boolean isDistinct, boolean isLateral, String withClause, List<Pair<String, String>> select,
      List<TableExpression> from, String where, List<String> groupBy, String having, List<String> orderBy,
      String offset, String limit) {
    this.isDistinct = isDistinct;
    this.isLateral = isLateral;
    this.withClause = withClause;
    this.select = select;
    this.from = from;
    this.where = where;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy;
    this.offset = offset;
    this.limit = limit;
  }

  @Override
  public String prettyPrint() {
    StringBuilder sql = new StringBuilder();
    // The WITH clause is printed only at the outermost level, because Oracle accepts it only at
    // the top of a statement.
    if (!isSubquery && withClause != null) {
      sql.append(withClause);
    }
    sql.append("SELECT ");
    if (isDistinct) {
      sql.append("DISTINCT ");
    }
    // An empty select list still yields valid SQL as SELECT 1. Pairs with a null alias are printed
    // as the bare expression.
    sql.append(select.isEmpty() ? "1" : select.stream()
        .map(e -> e.second == null ? e.first : e.first + " AS " + PgqlUtils.escapeAndEnquoteIdentifier(e.second))
        .collect(Collectors.joining(", ")));
    // With no FROM items the block reads from DUAL, because Oracle requires a FROM clause.
    // Otherwise each item is printed in its FROM item form, so projections and unions arrive
    // parenthesised.
    sql.append(" FROM ").append(from.isEmpty() ? "DUAL" : from.stream()
        .map(TableExpression::fromItem)
        .collect(Collectors.joining(", ")));
    if (isPresent(where)) {
      sql.append(" WHERE ").append(where);
    }
    if (!groupBy.isEmpty()) {
      sql.append(" GROUP BY ").append(String.join(", ", groupBy));
    }
    if (isPresent(having)) {
      sql.append(" HAVING ").append(having);
    }
    if (!orderBy.isEmpty()) {
      sql.append(" ORDER BY ").append(String.join(", ", orderBy));
    }
    // OFFSET must come before FETCH in Oracle's row limiting clause. For example, offset "10" and
    // limit "5" print " OFFSET 10 ROWS FETCH NEXT 5 ROWS ONLY".
    if (isPresent(offset)) {
      sql.append(" OFFSET ").append(offset).append(" ROWS");
    }
    if (isPresent(limit)) {
      sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
    }
    return sql.toString();
  }

  @Override
  String fromItem() {
    // LATERAL is added only when the block is both lateral and nested.
    return (isSubquery && isLateral ? "LATERAL (" : "(") + prettyPrint() + ")";
  }

  @Override
  boolean isLateral() {
    return isLateral;
  }

  /**
   * Empty strings are treated like null, so callers can pass either for an absent clause.
   */
  private static boolean isPresent(String clause) {
    return clause != null && !clause.isEmpty();
  }
}
