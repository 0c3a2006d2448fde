package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlTranslator;

/**
 * CREATE of the private temporary table that holds the matches of a modify query. Its columns come in the order
 * of the match query's select list (the matches are inserted without a column list).
 */
public class CreatePtt extends TableExpression {
  private final Map<String, String> columns = new LinkedHashMap<>();

  /**
   * @param name the quoted column name; a name added before is ignored
   * @param type the SQL type of the column
   */
  public void addColumn(String name, String type) {
    // The first type and position win, so a column repeated in the select list appears once, in
    // its first place.
    columns.putIfAbsent(name, type);
  }

  @Override
  public String prettyPrint() {
    // A private temporary table with ON COMMIT DROP DEFINITION is dropped at the end of the
    // transaction.
    return "CREATE PRIVATE TEMPORARY TABLE " + PgqlTranslator.MATCH_TABLE_NAME + " ("
        + columns.entrySet().stream().map(c -> c.getKey() + " " + c.getValue()).collect(Collectors.joining(", "))
        + ") ON COMMIT DROP DEFINITION";
  }
}
