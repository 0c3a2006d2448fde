package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pg.rdbms.pgql.PgqlTranslator;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Update of the rows of a table whose vertex or edge id is in a column of the match table. The new values come
 * from the match table; when an element has several matches, one of them is taken.
 */
public class ElementUpdate extends TableExpression {
  private final SchemaQualifiedName table;
  private final String alias;
  private String keyVariable;
  private final Map<String, String> setVariables = new LinkedHashMap<>();

  /**
   * @param table the table to update
   * @param variable the PGQL variable updated
   * @param alias the quoted match table column holding the ids of the rows to update
   */
  public ElementUpdate(SchemaQualifiedName table, String variable, String alias) {
    // The variable is not kept; only the table and the match table column are used.
    this.table = table;
    this.alias = alias;
  }

  /**
   * @param keyVariable SQL expression of the id of a row of the table
   */
  public void setKeyVariable(String keyVariable) {
    this.keyVariable = keyVariable;
  }

  /**
   * @param column the quoted column to set
   * @param pttColumn the quoted match table column holding the new value
   */
  public void addSetVariable(String column, String pttColumn) {
    // The first match table column given for a column wins.
    setVariables.putIfAbsent(column, pttColumn);
  }

  @Override
  public String prettyPrint() {
    // The scalar subquery takes one arbitrary match per row (no ORDER BY). The outer WHERE limits
    // the update to rows that have a match, so no column is set to NULL from an empty subquery.
    // setKeyVariable and at least one addSetVariable must come before this.
    return "BEGIN UPDATE /*+ */ " + new TableReference(table, null).prettyPrint()
        + " SET (" + String.join(", ", setVariables.keySet()) + ") = (SELECT "
        + String.join(", ", setVariables.values()) + " FROM " + PgqlTranslator.MATCH_TABLE_NAME + " WHERE " + alias + " = "
        + keyVariable + " FETCH FIRST 1 ROWS ONLY) WHERE " + keyVariable + " IN (SELECT " + alias + " FROM "
        + PgqlTranslator.MATCH_TABLE_NAME + "); ? := SQL%ROWCOUNT; END;";
  }
}
