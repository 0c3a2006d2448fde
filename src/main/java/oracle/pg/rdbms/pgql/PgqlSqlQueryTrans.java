package oracle.pg.rdbms.pgql;

import java.util.List;

/**
 * Translation of a PGQL query: the SQL text and its bind values.
 */
public interface PgqlSqlQueryTrans extends PgqlSqlTrans {
  String getSqlTranslation();

  List<Object> getSqlBvList();
}
