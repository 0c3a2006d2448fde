package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlUtils;

/**
 * A piece of the SQL translation of a PGQL query that can stand in a FROM clause (or is a whole statement).
 */
public abstract class TableExpression {

  /** The element-number / match-number column of path items and XML tables, named as GraphPatternTranslator does. */
  static final String ROWNUM_COLUMN = PgqlUtils.escapeAndEnquoteIdentifier("\"ROWN_$\"");

  /**
   * Set on the FROM items of a query that contains derived tables, and to be set on a query nested in another one
   * (subquery): a projection then leaves out its WITH clause (Oracle allows it only at the top) and, if lateral, is
   * printed as a LATERAL FROM item.
   */
  protected boolean isSubquery;

  /**
   * @return the SQL text of this expression
   */
  public abstract String prettyPrint();

  /**
   * It must be set before printing, since prettyPrint and fromItem read it.
   */
  public void setIsSubquery(boolean isSubquery) {
    this.isSubquery = isSubquery;
  }

  /**
   * Called on the translation of a derived table. Its FROM item form is already parenthesised (and LATERAL when the
   * derived table is), which is all Oracle needs, so there is nothing to change.
   */
  public void needsAliasWrap() {
  }

  /**
   * @return the text of this expression as an item of a FROM clause
   */
  String fromItem() {
    // By default the item is the bare text; query-like subclasses add parentheses.
    return prettyPrint();
  }

  boolean isLateral() {
    // Projection and Union override this; other expressions are never lateral.
    return false;
  }
}
