// Replaces part of Oracle's PGQL library: one property of a label: a value expression (a column is VarRef(QueryVertex(column))) and a name.
// Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.Objects;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;

public class Property {

  private QueryExpression valueExpression;
  private String propertyName;

  public Property(QueryExpression valueExpression, String propertyName) {
    this.valueExpression = valueExpression;
    this.propertyName = propertyName;
  }

  public QueryExpression getValueExpression() { return valueExpression; }
  public void setValueExpression(QueryExpression valueExpression) { this.valueExpression = valueExpression; }
  public String getPropertyName() { return propertyName; }

  @Override
  public boolean equals(Object o) {
    return o instanceof Property && String.valueOf(valueExpression).equals(String.valueOf(((Property) o).valueExpression))
        && Objects.equals(propertyName, ((Property) o).propertyName);
  }

  @Override
  public int hashCode() { return Objects.hash(String.valueOf(valueExpression), propertyName); }

  @Override
  public String toString() {
    String value = valueExpression instanceof QueryExpression.VarRef ? PgqlUtils.printIdentifier(valueExpression.toString())
        : String.valueOf(valueExpression);
    return propertyName == null || value.equals(PgqlUtils.printIdentifier(propertyName)) ? value
        : value + " AS " + PgqlUtils.printIdentifier(propertyName);
  }
}
