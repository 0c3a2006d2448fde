package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Deletion of the rows of a table whose vertex or edge id is in a column of the match table.
 */
public class ElementDeletion extends TableExpression {
  private final SchemaQualifiedName table;
  private final String compositeKey;
  private final String alias;

  /**
   * @param table the table to delete from
   * @param compositeKey SQL expression of the id of a row of the table
   * @param alias the quoted match table column holding the ids to delete
   */
  public ElementDeletion(SchemaQualifiedName table, String compositeKey, String alias) {
    this.table = table;
    this.compositeKey = compositeKey;
    this.alias = alias;
  }

  @Override
  public String prettyPrint() {
    // The table is printed without an alias, so compositeKey must name its columns unqualified.
    // The bind receives the number of rows deleted.
    return "BEGIN DELETE /*+ */ FROM " + new TableReference(table, null).prettyPrint() + " WHERE " + compositeKey
        + " IN (SELECT " + alias + " FROM " + PgqlTranslator.MATCH_TABLE_NAME + "); ? := SQL%ROWCOUNT; END;";
  }
}
