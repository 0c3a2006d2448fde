package oracle.pg.rdbms.pgql;

/**
 * Translation of a CREATE PROPERTY GRAPH statement.
 */
public interface PgqlSqlCreateTrans extends PgqlSqlTrans {
  Object[] getCreateTranslation();
}
