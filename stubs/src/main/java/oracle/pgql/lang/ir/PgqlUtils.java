// Replaces part of Oracle's PGQL library: static helpers on the IR. Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.LinkedHashSet;
import java.util.Set;
import oracle.pgql.lang.ir.QueryExpression.AllProperties;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class PgqlUtils {

  private PgqlUtils() {
  }

  /** The variables referenced by the expression (not descending into subqueries), in order of appearance. */
  public static Set<QueryVariable> getVariables(QueryExpression exp) {
    Set<QueryVariable> result = new LinkedHashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(VarRef varRef) { result.add(varRef.getVariable()); }

      @Override
      public void visit(PropertyAccess propAccess) { result.add(propAccess.getVariable()); }

      @Override
      public void visit(AllProperties allProperties) { result.add(allProperties.getVarRef().getVariable()); }

      @Override
      public void visit(Exists exists) { }

      @Override
      public void visit(ScalarSubquery scalarSubquery) { }

      @Override
      public void visit(DerivedTable derivedTable) { }
    });
    return result;
  }

  /** The identifier as is if it is a plain identifier, otherwise double-quoted (inner double quotes doubled). */
  public static String printIdentifier(String identifier) {
    return identifier.matches("[A-Za-z][A-Za-z0-9_]*") ? identifier : "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /** {@code exp AS name}, or just {@code exp} when the name is the expression's text. */
  static String printElement(ExpAsVar e) {
    String exp = String.valueOf(e.getExp());
    return exp.equals(e.getName()) ? exp : exp + " AS " + printIdentifier(e.getName());
  }

  /** A single-quoted string literal (inner single quotes doubled). */
  public static String printLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }
}
