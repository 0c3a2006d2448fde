/*
 * Holds one EXISTS subquery and how it joins the enclosing WHERE clause. Its SQL translation and
 * the column pairs it is joined on start out null and are filled in later through the setters.
 */
package oracle.pg.rdbms.pgql.pgsql.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.SelectQuery;

/**
 * An EXISTS subquery of a query on a SQL property graph, with its translation and the columns it is joined on.
 */
public class ExistSubQuery {
  private final SelectQuery selectQuery;
  private final ExistsType type;
  private String translatedQuery;
  /**
   * Null until setExistColumnElements is called.
   */
  private Set<Pair<String, String>> existColumnElements;

  public ExistSubQuery(SelectQuery selectQuery, ExistsType type) {
    this.selectQuery = selectQuery;
    this.type = type;
  }

  public SelectQuery getSelectQuery() {
    return selectQuery;
  }

  public ExistsType getType() {
    return type;
  }

  public String getTranslatedQuery() {
    return translatedQuery;
  }

  public void setTranslatedQuery(String translatedQuery) {
    this.translatedQuery = translatedQuery;
  }

  public Set<Pair<String, String>> getExistColumnElements() {
    return existColumnElements;
  }

  public void setExistColumnElements(Set<Pair<String, String>> existColumnElements) {
    // Copies the given pairs into a new insertion-ordered set, so later changes to the caller's
    // set do not reach this one.
    this.existColumnElements = new LinkedHashSet<>(existColumnElements);
  }
}
