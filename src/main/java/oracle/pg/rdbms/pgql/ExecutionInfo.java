package oracle.pg.rdbms.pgql;

import java.sql.Statement;

/**
 * State of the current execution of a PgqlExecution: the JDBC statements in use (so that they can be canceled or
 * closed), whether cancel was requested, and the number of modified rows.
 */
public class ExecutionInfo {
  public Statement[] currentStmts;
  /**
   * Volatile, so a cancel set from another thread is seen by the executing one.
   */
  public volatile boolean isCanceled;
  public long modifyCount;
}
