// Replaces part of Oracle's PGQL library: "x.prop = value" in INSERT ... PROPERTIES and UPDATE ... SET. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpressionVisitor;

public class SetPropertyExpression {

  private PropertyAccess propertyAccess;
  private QueryExpression valueExpression;

  public SetPropertyExpression(PropertyAccess propertyAccess, QueryExpression valueExpression) {
    this.propertyAccess = propertyAccess;
    this.valueExpression = valueExpression;
  }

  public PropertyAccess getPropertyAccess() { return propertyAccess; }
  public QueryExpression getValueExpression() { return valueExpression; }
  public void setValueExpression(QueryExpression valueExpression) { this.valueExpression = valueExpression; }

  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  @Override
  public String toString() { return propertyAccess + " = " + valueExpression; }
}
