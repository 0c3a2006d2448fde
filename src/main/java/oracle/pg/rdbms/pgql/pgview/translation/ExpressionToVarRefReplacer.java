package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Set;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.ReplaceExpressions;

/**
 * Replaces the given expressions (found by OuterExpressionsGetter: they reference variables of another table
 * expression, which projects them) with references to the columns that project them.
 */
public class ExpressionToVarRefReplacer extends ReplaceExpressions {

  private final Set<QueryExpression> expressions;

  public ExpressionToVarRefReplacer(Set<QueryExpression> expressions) {
    this.expressions = expressions;
  }

  @Override
  protected boolean matches(QueryExpression exp) {
    // Only expressions in the given set are replaced, as the set's contains decides.
    return expressions.contains(exp);
  }

  @Override
  public QueryExpression replace(QueryExpression exp) {
    // Each match becomes the column reference built by VarRefReplacer.columnReference.
    return VarRefReplacer.columnReference(exp);
  }
}
