package oracle.pg.rdbms.pgql;

/**
 * Translation of a PGQL statement.
 */
public interface PgqlSqlTrans {
  /**
   * The implementations shown report QUERY, CREATE and DROP.
   */
  enum TranslationType { QUERY, MODIFY, CREATE, DROP, CALL }

  TranslationType getTranslationType();
}
