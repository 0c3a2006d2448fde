package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * A SELECT block: a query (with its PL/SQL WITH clause when it is the outermost one) or one solution block of a graph
 * pattern.
 */
public class Projection extends TableExpression {

  /** A string literal or a quoted identifier. */
  private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'|\"(?:[^\"]|\"\")*\"");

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
    if (isSubquery && from.size() == 1 && from.get(0).getClass() == Projection.class && ((Projection) from.get(0)).isSolutionBlock()) {
      return flatten((Projection) from.get(0)).prettyPrint();
    }
    StringBuilder sql = new StringBuilder();
    if (!isSubquery && withClause != null) {
      sql.append(withClause);
    }
    sql.append("SELECT ");
    if (isDistinct) {
      sql.append("DISTINCT ");
    }
    sql.append(select.isEmpty() ? "1" : select.stream()
        .map(e -> e.second == null ? e.first : e.first + " AS " + PgqlUtils.escapeAndEnquoteIdentifier(e.second))
        .collect(Collectors.joining(", ")));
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
    return (isSubquery && isLateral ? "LATERAL (" : "(") + prettyPrint() + ")";
  }

  @Override
  boolean isLateral() {
    return isLateral;
  }

  /** One solution block of a pattern (a plain SELECT from tables), not a query around other SELECTs. */
  private boolean isSolutionBlock() {
    return from.stream().noneMatch(f -> f instanceof Projection || f instanceof Union || f instanceof EmptyProjection);
  }

  /**
   * This nested query merged with its only FROM item, a solution block: the block's expressions replace the references
   * to its columns. Same result; but H2, unlike Oracle, rejects outer references in a FROM item of a subquery.
   */
  private Projection flatten(Projection inner) {
    Map<String, String> columns = new HashMap<>();
    inner.select.stream().filter(e -> e.second != null)
        .forEach(e -> columns.put(PgqlUtils.escapeAndEnquoteIdentifier(e.second), "(" + e.first + ")"));
    Map<String, String> orderColumns = new HashMap<>(columns); // ORDER BY may name the select aliases
    select.stream().filter(e -> e.second != null).forEach(e -> orderColumns.remove(PgqlUtils.escapeAndEnquoteIdentifier(e.second)));
    String outerWhere = replace(where, columns);
    String newWhere = !isPresent(inner.where) ? outerWhere
        : !isPresent(outerWhere) ? inner.where : "(" + inner.where + ") AND (" + outerWhere + ")";
    Projection flat = new Projection(isDistinct, isLateral, withClause,
        select.stream().map(e -> new Pair<>(replace(e.first, columns), e.second)).collect(Collectors.toList()), inner.from,
        newWhere, groupBy.stream().map(g -> replace(g, columns)).collect(Collectors.toList()), replace(having, columns),
        orderBy.stream().map(o -> replace(o, orderColumns)).collect(Collectors.toList()), offset, limit);
    flat.isSubquery = true;
    return flat;
  }

  /** Replaces the unqualified quoted column names (not table aliases, qualified columns or AS aliases) in SQL text. */
  private static String replace(String sql, Map<String, String> columns) {
    return sql == null ? null : QUOTED.matcher(sql).replaceAll(m -> Matcher.quoteReplacement(columns.containsKey(m.group())
        && !sql.startsWith(".", m.end()) && !sql.startsWith(".", m.start() - 1) && !sql.startsWith("AS ", m.start() - 3)
        ? columns.get(m.group()) : m.group()));
  }

  private static boolean isPresent(String clause) {
    return clause != null && !clause.isEmpty();
  }
}
