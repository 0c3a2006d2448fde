package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A vertex or edge table in a FROM clause: {@code "SCHEMA"."TABLE" "var"}; without a variable only the quoted name.
 */
public class TableReference extends TableExpression {

  private final SchemaQualifiedName table;
  private final QueryVariable variable;

  public TableReference(SchemaQualifiedName table, QueryVariable variable) {
    this.table = table;
    this.variable = variable;
  }

  @Override
  public String prettyPrint() {
    String name = PgqlUtils.escapeAndEnquoteIdentifier(table.getName());
    // Without a schema only the quoted table name is printed.
    if (table.getSchemaName() != null) {
      name = PgqlUtils.escapeAndEnquoteIdentifier(table.getSchemaName()) + "." + name;
    }
    // The variable becomes the table alias.
    return variable == null ? name : name + " " + PgqlUtils.escapeAndEnquoteIdentifier(variable.getName());
  }
}
