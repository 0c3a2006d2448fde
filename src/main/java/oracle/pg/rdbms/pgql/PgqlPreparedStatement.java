package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PreparedStatement;

/**
 * Prepared PGQL statement whose positional parameters are set through the setters below. Those
 * values apply to every later translate or execute call on this statement.
 */
public interface PgqlPreparedStatement extends PgqlStatement, PreparedStatement {

  /**
   * Setters bind by parameter position in the PGQL text, one method per supported Java type.
   */
  void setBoolean(int position, boolean value);

  void setDouble(int position, double value);

  void setFloat(int position, float value);

  void setInt(int position, int value);

  void setLong(int position, long value);

  void setString(int position, String value);

  void setTimestamp(int position, Timestamp value);

  /**
   * Translates this PgqlPreparedStatement into a PgqlSqlQueryTrans using parameters set in this
   * PgqlPreparedStatement for all positional parameters. The defaults configured in the
   * PgqlConnection are used for non-positional parameters.
   *
   * @return result of translation
   * @throws PgqlToSqlException when translation is not valid
   * @throws PgqlException when translation arguments are not valid
   */
  PgqlSqlQueryTrans translateQuery() throws PgqlToSqlException, PgqlException;

  /**
   * Translates this PgqlPreparedStatement into a PgqlSqlQueryTrans using parameters set in this
   * PgqlPreparedStatement for all positional parameters. Non-positional parameters are explicitly
   * passed as argument and take override the defaults configured in the PgqlConnection.
   *
   * @return result of translation
   * @throws PgqlToSqlException when translation is not valid
   * @throws PgqlException when translation arguments are not valid
   */
  default PgqlSqlQueryTrans translateQuery(int parallel, int dynamicSamplingLevel, int maxNumResults,
      String pgqlId)
      throws PgqlToSqlException, PgqlException {

    // This overload takes no default graph, so null is passed for defaultGraphName. The statement
    // is fully translated before its type is checked. Any non-query result, including CALL and
    // update statements, is then rejected here.
    PgqlSqlTrans trans = translateStatement(parallel, dynamicSamplingLevel, maxNumResults, pgqlId, null);
    if (trans.getTranslationType() != PgqlSqlTrans.TranslationType.QUERY) {
      throw new PgqlToSqlException("Statement not valid for translateQuery(), "
          + "use translateStatement() instead");
    }
    // The cast relies on QUERY translations being returned as PgqlSqlQueryTrans.
    return (PgqlSqlQueryTrans) trans;
  }

  /**
   * Translates this PgqlPreparedStatement into a PgqlSqlTrans using parameters set in this
   * PgqlPreparedStatement for all positional parameters. The defaults configured in the
   * PgqlConnection are used for non-positional parameters.
   *
   * @return result of translation
   * @throws PgqlToSqlException when translation is not valid
   * @throws PgqlException when translation arguments are not valid
   */
  PgqlSqlTrans translateStatement() throws PgqlToSqlException, PgqlException;

  /**
   * Translates this PgqlPreparedStatement into a PgqlSqlTrans using parameters set in this
   * PgqlPreparedStatement for all positional parameters. The defaults configured in the
   * PgqlConnection are used for non-positional parameters.
   * Optionally specify a default graph schema and name.
   *
   * @param defaultGraphSchema graph schema used when graph reference doesn't include schema
   * @param defaultGraphName graph name used when graph reference is missing
   * @return result of translation
   * @throws PgqlToSqlException when translation is not valid
   * @throws PgqlException when translation arguments are not valid
   */
  PgqlSqlTrans translateStatement(String defaultGraphSchema, String defaultGraphName)
      throws PgqlToSqlException, PgqlException;

  /**
   * Translates this PgqlPreparedStatement into a PgqlSqlTrans using parameters set in this
   * PgqlPreparedStatement for all positional parameters. Non-positional parameters are explicitly
   * passed as argument and take override the defaults configured in the PgqlConnection.
   *
   * @return result of translation
   * @throws PgqlToSqlException when translation is not valid
   * @throws PgqlException when translation arguments are not valid
   */
  PgqlSqlTrans translateStatement(int parallel, int dynamicSamplingLevel, int maxNumResults,
      String pgqlId,
      String defaultGraphName) throws PgqlToSqlException, PgqlException;

  /**
   * <p>
   * Executes this PgqlPreparedStatement as a query using parameters set in this
   * PgqlPreparedStatement for all positional parameters. The defaults configured in the
   * PgqlConnection are used for non-positional parameters.
   * </p>
   *
   * <p>
   * This method returns the results of the query, or throws a PgqlException unless the PGQL
   * statement is a query. If the PGQL statement is an INSERT INTO, UPDATE or DELETE, use the {@link
   * #execute()} method and then {@link #getUpdateCount()}.
   * </p>
   *
   * @return result set
   * @throws PgqlToSqlException when the SQL that is translated from the PGQL statement is not valid
   * @throws PgqlException when the PGQL statement is not a query, or when query parameters are not
   * valid
   */
  @Override
  PgqlResultSet executeQuery() throws PgqlToSqlException, PgqlException;

  /**
   * <p>
   * Executes this PgqlPreparedStatement as a query using parameters set in this
   * PgqlPreparedStatement for all positional parameters. Non-positional parameters are explicitly
   * passed as argument take override the defaults configured in the PgqlConnection.
   * </p>
   *
   * <p>
   * This method returns the results of the query, or throws a PgqlException unless the PGQL
   * statement is a query. If the PGQL statement is an INSERT INTO, UPDATE or DELETE, use the {@link
   * #execute()} method and then {@link #getUpdateCount()}.
   * </p>
   *
   * @return result set
   * @throws PgqlToSqlException when the SQL that is translated from the PGQL statement is not valid
   * @throws PgqlException when the PGQL statement is not a query, or when statement arguments are
   * not valid
   */
  PgqlResultSet executeQuery(int parallel, int dynamicSamplingLevel, int maxNumResults, int timeout, String pgqlId) throws PgqlToSqlException, PgqlException;

  /**
   * Executes this PgqlPreparedStatement.
   *
   * @return type of result
   * @throws PgqlToSqlException when the SQL that is translated from the PGQL statement is not valid
   * @throws PgqlException when query parameters are not valid
   */
  default boolean execute() throws PgqlToSqlException, PgqlException {
    // Passes null for both the default graph schema and the default graph name. The two-argument
    // execute decides what null means.
    return execute(null, null);
  }

  /**
   * Executes this PgqlPreparedStatement specifying a default graph schema and name.
   *
   * @param defaultGraphSchema graph schema used when graph reference doesn't include schema
   * @param defaultGraphName graph name used when graph reference is missing
   * @return type of result
   * @throws PgqlToSqlException when the SQL that is translated from the PGQL statement is not valid
   * @throws PgqlException when query parameters are not valid
   */
  boolean execute(String defaultGraphSchema, String defaultGraphName) throws PgqlToSqlException, PgqlException;

  /**
   * <p>
   * Executes this PgqlPreparedStatement.
   * </p>
   *
   * @return type of result
   * @throws PgqlToSqlException when the SQL that is translated from the PGQL statement is not valid
   * @throws PgqlException when query parameters are not valid
   */
  boolean execute(int parallel, int dynamicSamplingLevel, String pgqlId, String defaultGraphName) throws PgqlToSqlException, PgqlException;

}
