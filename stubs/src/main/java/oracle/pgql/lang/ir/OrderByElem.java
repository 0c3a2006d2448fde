// Replaces part of Oracle's PGQL library: one ORDER BY element. Written from how this project calls it.
package oracle.pgql.lang.ir;

public class OrderByElem {

  private QueryExpression exp;
  private boolean ascending;

  public OrderByElem(QueryExpression exp, boolean ascending) {
    this.exp = exp;
    this.ascending = ascending;
  }

  public QueryExpression getExp() { return exp; }
  public void setExp(QueryExpression exp) { this.exp = exp; }
  public boolean isAscending() { return ascending; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return exp + (ascending ? " ASC" : " DESC"); }
}
