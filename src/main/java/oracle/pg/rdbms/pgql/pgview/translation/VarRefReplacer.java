/*
 * Rewrites PGQL expressions so that variables projected by earlier derived tables are read as
 * columns of those tables, except where the current query binds the same name again in its own
 * graph patterns. Each entry point gathers the locally bound names, builds a Replacer from them
 * and the previously projected names, and runs it over the derived table, the pattern or the
 * surrounding clauses. The expressions are changed in place, and the constraint set is rebuilt.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.TableExpressionType;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.ReplaceExpressions;

/**
 * Replaces references to variables projected by earlier derived tables with references to their columns:
 * {@code n} by column "n", {@code n.prop} by column "n.prop".
 */
public class VarRefReplacer {

  /**
   * The bound names are taken from every graph pattern among the derived table's table
   * expressions, so a name rebound in any of them stays a variable throughout the derived table.
   */
  static void replaceExpressions(DerivedTable derivedTable, Set<String> previousProjected) {
    Set<String> bound = new HashSet<>();
    derivedTable.getQuery().getTableExpressions().stream()
        .filter(t -> t.getTableExpressionType() == TableExpressionType.GRAPH_PATTERN)
        .forEach(t -> bound.addAll(getBoundVariables((GraphPattern) t)));
    derivedTable.accept(new Replacer(previousProjected, bound));
  }

  static void replaceExpressions(GraphPattern graphPattern, Set<String> previousProjected) {
    graphPattern.accept(new Replacer(previousProjected, getBoundVariables(graphPattern)));
  }

  /** In the clauses of the query around the table expressions; the top-level expression of having is not replaced. */
  static void replaceExpressions(List<ExpAsVar> selectElements, Set<QueryExpression> constraints, List<ExpAsVar> groupByElements,
      List<OrderByElem> orderByElems, QueryExpression having, Set<String> previousProjected) {
    // These clauses bind no variables, so every projected name found in them is replaced.
    Replacer replacer = new Replacer(previousProjected, new HashSet<>());
    selectElements.forEach(e -> e.accept(replacer));
    groupByElements.forEach(e -> e.accept(replacer));
    orderByElems.forEach(e -> e.accept(replacer));
    // Visiting a constraint rewrites only what lies inside it, so a constraint that is itself a
    // match is swapped for its column reference here.
    List<QueryExpression> newConstraints = new ArrayList<>();
    for (QueryExpression constraint : constraints) {
      if (replacer.matches(constraint)) {
        newConstraints.add(replacer.replace(constraint));
      } else {
        constraint.accept(replacer);
        newConstraints.add(constraint);
      }
    }
    // The caller's set is refilled in place, so its reference sees the rewritten constraints.
    constraints.clear();
    constraints.addAll(newConstraints);
    if (having != null) {
      having.accept(replacer);
    }
  }

  /** A reference to the column named after the expression (as sub-selects name their columns). */
  static QueryExpression columnReference(QueryExpression exp) {
    // The wrapped variable is named after the expression's text, so n.prop refers to the column
    // "n.prop" and n to the column "n".
    return new FunctionCall("_ora_varref_function_", PgqlUtils.buildList(new VarRef(new ExpAsVar(exp, exp.toString(), false))));
  }

  /**
   * Path endpoints and the vertices and edges inside a QueryPath's own pattern count as bound too,
   * so references to them in a path's constraints are not replaced.
   */
  private static Set<String> getBoundVariables(GraphPattern graphPattern) {
    Set<String> bound = new HashSet<>();
    graphPattern.getVertices().forEach(v -> bound.add(v.getName()));
    for (VertexPairConnection c : graphPattern.getConnections()) {
      bound.add(c.getName());
      bound.add(c.getSrc().getName());
      bound.add(c.getDst().getName());
      if (c instanceof QueryPath) {
        ((QueryPath) c).getVertices().forEach(v -> bound.add(v.getName()));
        ((QueryPath) c).getConnections().forEach(e -> bound.add(e.getName()));
      }
    }
    return bound;
  }

  private static class Replacer extends ReplaceExpressions {
    private final Set<String> variables;
    private final Set<String> bound;

    Replacer(Set<String> variables, Set<String> bound) {
      this.variables = variables;
      this.bound = bound;
    }

    @Override
    protected boolean matches(QueryExpression exp) {
      String name = exp.getExpType() == ExpressionType.VARREF ? ((VarRef) exp).getVariable().getName()
          : exp.getExpType() == ExpressionType.PROP_ACCESS ? ((PropertyAccess) exp).getVariable().getName() : null;
      // Only plain variable references and property accesses qualify. For example, with projected
      // names {n, m} and a pattern that binds m, n.age becomes a reference to column "n.age" while
      // m.age is left alone.
      return name != null && variables.contains(name) && !bound.contains(name);
    }

    @Override
    public QueryExpression replace(QueryExpression exp) {
      return columnReference(exp);
    }
  }
}
