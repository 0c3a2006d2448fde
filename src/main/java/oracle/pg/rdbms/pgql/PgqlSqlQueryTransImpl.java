/*
 * Holds a query translation: the SQL text, made a String once in the constructor, and the bind
 * value list, returned as given. A live view from BindValueInfo.getSqlBvList therefore still shows
 * values set later.
 */
package oracle.pg.rdbms.pgql;

import java.util.List;

class PgqlSqlQueryTransImpl implements PgqlSqlQueryTrans {
  private final String sql;
  private final List<Object> bvList;

  PgqlSqlQueryTransImpl(StringBuffer sql, List<Object> bvList) {
    this.sql = sql.toString();
    this.bvList = bvList;
  }

  @Override
  public String getSqlTranslation() {
    return sql;
  }

  @Override
  public List<Object> getSqlBvList() {
    return bvList;
  }

  @Override
  public TranslationType getTranslationType() {
    return TranslationType.QUERY;
  }
}
