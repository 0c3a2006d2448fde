// Replaces part of Oracle's PGQL library: an expression with a name (SELECT / GROUP BY element).
// Written from how this project calls it. toString() is the name.
package oracle.pgql.lang.ir;

public class ExpAsVar extends QueryVariable {

  private QueryExpression exp;

  public ExpAsVar(QueryExpression exp, String name, boolean anonymous) {
    super(name, anonymous);
    this.exp = exp;
  }

  public QueryExpression getExp() { return exp; }
  public void setExp(QueryExpression exp) { this.exp = exp; }

  @Override
  public VariableType getVariableType() { return VariableType.EXP_AS_VAR; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }
}
