// Replaces part of Oracle's PGQL library: a derived table (subquery in FROM, possibly LATERAL). Written from how this project calls it.
package oracle.pgql.lang.ir;

public class DerivedTable extends QueryExpression.Subquery implements TableExpression {

  private boolean lateral;

  public DerivedTable(SelectQuery query, boolean lateral) {
    super(query);
    this.lateral = lateral;
  }

  public boolean isLateral() { return lateral; }

  @Override
  public ExpressionType getExpType() { return ExpressionType.DERIVED_TABLE; }

  @Override
  public TableExpressionType getTableExpressionType() { return TableExpressionType.DERIVED_TABLE; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  protected Object[] fields() { return new Object[] { getQuery(), lateral }; }

  @Override
  public String toString() { return (lateral ? "LATERAL ( " : "( ") + getQuery() + " )"; }
}
