package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlUtils;

/**
 * Unnests the steps of a path match (ONE ROW PER STEP): one row per {@code <EXPRESSIONS>} element of the path item's
 * {@link #PATH_XML_COLUMN}, with the requested expressions as columns.
 */
public class XmlTable extends TableExpression {

  /**
   * Column of the path items ({@link RecursiveWith}, {@link ShortestPath}) that holds the steps of a match: the per-hop
   * {@code <EXPRESSIONS><EXPn>..</EXPn>..</EXPRESSIONS>} texts concatenated in path order, without a root element.
   */
  public static final String PATH_XML_COLUMN = "PATH_EXP";

  /**
   * Prefix that each column xpath must start with. It is cut off so the column PATH is relative to
   * the row's EXPRESSIONS element; for example "/EXPRESSIONS/EXP0" becomes "EXP0".
   */
  private static final String STEP = "/EXPRESSIONS/";

  public static class Column {
    private final String name;
    private final String sqlType;
    private final String xpath;

    /**
     * @param xpath absolute path within one step, {@code /EXPRESSIONS/...}
     */
    public Column(String name, String sqlType, String xpath) {
      this.name = name;
      this.sqlType = sqlType;
      this.xpath = xpath;
    }
  }

  private final String pathName;
  private final List<Column> columns;
  private final boolean addRownum;
  private final boolean isReversed;

  /**
   * @param addRownum add the step number column (for element_number)
   * @param isReversed the path was matched from its end, so its steps come in reverse order
   */
  public XmlTable(String pathName, List<Column> columns, boolean addRownum, boolean isReversed) {
    this.pathName = pathName;
    this.columns = columns;
    this.addRownum = addRownum;
    this.isReversed = isReversed;
  }

  public static String getTableAlias(String pathName) {
    return pathName + "_XT$";
  }

  @Override
  public String prettyPrint() {
    List<String> cols = new ArrayList<>();
    if (addRownum) {
      // FOR ORDINALITY numbers the rows from 1 in the order the row expression yields them, so on
      // a reversed path the numbering follows the reversed order.
      cols.add(ROWNUM_COLUMN + " FOR ORDINALITY");
    }
    for (Column column : columns) {
      // The xpath must be at least as long as STEP, or substring throws.
      cols.add(PgqlUtils.escapeAndEnquoteIdentifier(column.name) + " " + column.sqlType + " PATH '"
          + column.xpath.substring(STEP.length()) + "'");
    }
    // The path column has no root element, so it is wrapped in ROWS to form one XML document;
    // fn:reverse turns the step sequence back into path order.
    String steps = isReversed ? "fn:reverse(/ROWS/EXPRESSIONS)" : "/ROWS/EXPRESSIONS";
    return "XMLTABLE('" + steps + "' PASSING XMLTYPE('<ROWS>' || " + PgqlUtils.escapeAndEnquoteIdentifier(pathName)
        + "." + PATH_XML_COLUMN + " || '</ROWS>') COLUMNS " + String.join(", ", cols) + ") "
        + PgqlUtils.escapeAndEnquoteIdentifier(getTableAlias(pathName));
  }
}
