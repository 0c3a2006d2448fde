package oracle.pg.rdbms.pgql;

/**
 * Unchecked exception thrown when a PGQL statement cannot be translated to SQL or executed.
 */
public class PgqlToSqlException extends RuntimeException {
  public PgqlToSqlException(String message) {
    super(message);
  }

  /**
   * Lets an SQLException pass through methods that declare no checked exceptions.
   */
  public PgqlToSqlException(Throwable cause) {
    super(cause);
  }

  public PgqlToSqlException(String message, Throwable cause) {
    super(message, cause);
  }
}
