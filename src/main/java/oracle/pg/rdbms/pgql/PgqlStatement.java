package oracle.pg.rdbms.pgql;

import oracle.pgql.lang.PgqlException;

/**
 * A statement that translates and runs PGQL text on a PgqlConnection. matchOptions are query options ("NAME=T|F,...",
 * see PgqlUtils.setQueryOptions), options are modify options (e.g. "AUTO_COMMIT=T").
 */
public interface PgqlStatement extends AutoCloseable {

  /** The result set of the last query run by this statement. */
  PgqlResultSet getResultSet();

  /** The number of rows modified by the last INSERT / UPDATE / DELETE, -1 after a query. */
  long getModifyCount();

  /**
   * Only translates; nothing is run on the database.
   */
  PgqlSqlQueryTrans translateQuery(String pgql, String options) throws PgqlToSqlException, PgqlException;

  PgqlSqlQueryTrans translateQuery(String pgql, int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException;

  /**
   * Accepts any statement kind, including INSERT / UPDATE / DELETE, so it takes both query and
   * modify options.
   */
  PgqlSqlTrans translateStatement(String pgql, String matchOptions, String options)
      throws PgqlToSqlException, PgqlException;

  PgqlSqlTrans translateStatement(String pgql, int parallel, int dynamicSampling, int maxResults, String matchOptions,
      String options) throws PgqlToSqlException, PgqlException;

  PgqlResultSet executeQuery(String pgql, String options) throws PgqlToSqlException, PgqlException;

  PgqlResultSet executeQuery(String pgql, int timeout, int parallel, int dynamicSampling, int maxResults,
      String options) throws PgqlToSqlException, PgqlException;

  /**
   * Runs any PGQL statement.
   *
   * @return true if the statement was a query (its result set is available through getResultSet())
   */
  boolean execute(String pgql, String matchOptions, String options) throws PgqlToSqlException, PgqlException;

  boolean execute(String pgql, int parallel, int dynamicSampling, String matchOptions, String options)
      throws PgqlToSqlException, PgqlException;

  /**
   * A null option list is parsed as an empty list, so every option keeps its default (see
   * PgqlUtils.setQueryOptions).
   */
  default boolean execute(String pgql) throws PgqlToSqlException, PgqlException {
    return execute(pgql, null, null);
  }

  void setBatchSize(int batchSize);

  void setFetchSize(int fetchSize);

  int getBatchSize();

  int getFetchSize();

  /** Closes the result sets and the JDBC statements of this statement. */
  @Override
  void close() throws PgqlException;

  /** Cancels the JDBC statements currently running. */
  void cancel() throws PgqlException;
}
