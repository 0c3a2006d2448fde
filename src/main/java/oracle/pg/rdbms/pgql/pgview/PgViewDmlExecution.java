package oracle.pg.rdbms.pgql.pgview;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.ExecutionInfo;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for PGQL DML Query execution
 * DML is composed one or more of the following queries. 
 * <ul>
 *   <li>Select *query</li>
 *   <li>Drop ORA$PTT_MATCH_QUERY table</li>
 *   <li>Insert ORA$PTT_MATCH_QUERY table </li>
 *   <li>Insert into [VT] [(<colNames>)] VALUES(<strValues>)</li>
 *   <li>Insert into [ET] {[(<colNames>)] VALUES(<strValues>) | 
 *       [(<colNames>)] WITH VERTEX1_KEYS(<vertex-1-key-col-names>) WITH VERTEX2_KEYS(<vertex-1-key-col-names>) VALUES(<strValues>) | 
 *       [(<colNames>)] WITH VERTEX1_KEYS(<vertex-1-key-col-names>) 
 *                      WITH VERTEX1_REF(<strVertex-1-ref-values>) 
 *                      WITH VERTEX2_KEYS(<vertex-2-key-col-names>) 
 *                      WITH VERTEX2_REF(<strVertex-2-ref-values>) 
 *                      VALUES(<strValues>)}
 *   </li> 
 *   <li>Update [VT and ET] [AS (Variable)I | VALUES (<colValues>)"] SET [Property|[(<properties)> = <strValues>] WHERE [Condition]"] </li>
 *   <li>Delete from [Vertex || Edge] using Condition </li>
 * </ul>   
 * 
 *
 */
public class PgViewDmlExecution {
  private static final Logger ms_log = LoggerFactory.getLogger(PgViewDmlExecution.class);

  private final Connection conn;
  private final ExecutionInfo executionInfo;
  private boolean usePtt;
  private int[] cntBindVarIdx;
  private int totalStatements;

  public PgViewDmlExecution(Connection conn, ExecutionInfo executionInfo) {
    this.conn = conn;
    this.executionInfo = executionInfo;
  }

  /**
   * Prepares the queries required to execute the modify statements
   * <p/>
   * The entire set of queries for the DML query are looped for the preparing.
   * The return values of the calls are used as the modify count.
   * 
   * @param modifyTrans the ordered list of sequence of create ptt, drop ptt and modifies
   * @param parallel the degree of parallelism to use in the hints
   * @param dynamicSampling the query statistics to use in the hints
   * @param append flag to specify append hint. 
   * @throws SQLException dml statements could not be prepared
   */
  public void prepareModify(PgViewModifyTrans modifyTrans, int parallel, int dynamicSampling, boolean append) throws SQLException {
    ms_log.debug("Preparing modify");

    /*
     * With a PTT: two pattern translation statements and one drop statement.
     */
    usePtt = modifyTrans.getPatternTranslation() != null;
    String hint = DbmsUtils.buildHint(parallel, dynamicSampling, append, false);
    totalStatements = 0;
    if (usePtt) {
      totalStatements = 3;
    }
    /*
     * Add sum of all loop sizes.
     */
    totalStatements += modifyTrans.getModifications().stream().mapToInt(List::size).sum();
    executionInfo.currentStmts = new Statement[totalStatements];
    cntBindVarIdx = new int[totalStatements];

    int idxStatement = 0;
    if (usePtt) {
      for (Pair<String, List<Object>> createPttStep:modifyTrans.getPatternTranslation()) {
        String hintPtt = hint;
        // A PTT step may need a lower degree of parallelism than the modifies. Its hint is rebuilt
        // only when the degree changes.
        int parallelPtt = DbmsUtils.getParallelSafeValueForPTT(parallel, createPttStep.second);
        if (parallelPtt != parallel) {
          hintPtt = DbmsUtils.buildHint(parallelPtt, dynamicSampling, append, false);
        }
        String stmt = replaceHint(createPttStep.first, hintPtt);
        prepareStatement(stmt, idxStatement++);
      }
    }

    for (List<Pair<String,List<Object>>> modifyStatements:modifyTrans.getModifications()) {
      for (Pair<String, List<Object>> modify:modifyStatements) {
        String stmt = replaceHint(modify.first, hint);
        List<Object> bindValues = modify.second;

        // The OUT parameter for the modify count comes right after the bind values. With 3 bind
        // values it is index 4, and with none (null) it is index 1.
        cntBindVarIdx[idxStatement] = bindValues == null ? 1 : 1 + bindValues.size();
        // Modifies are prepared as calls because each returns its row count through that OUT
        // parameter.
        prepareCall(stmt, idxStatement++);
      }
    }
    if (usePtt) {
      String stmt = modifyTrans.getDropTranslation().first;
      // The drop takes the last slot; idxStatement is not advanced past it.
      prepareStatement(stmt, idxStatement);
    }
  }


  /**
   * Executes the DML statement by looping over all the queries of the list of the modifies and/or ptt calls 
   * <p/>
   * On any error the PTT is dropped and, with auto commit, the changes are rolled back to a savepoint.
   * 
   * @param autoCommit commits after all statements have been executed
   * 
   * 
   * @throws SQLException SQL execution related issue
   */
  public void executeModify(boolean autoCommit) throws SQLException {
    Savepoint savepoint = null;
    long modifyCount = 0;
    try {
      if (autoCommit) {
        // A savepoint is set only with auto commit. Without it, a failure leaves any rollback to
        // the caller.
        savepoint = conn.setSavepoint();
      }

      int idxStatement = 0;
      int finalIdx = totalStatements;
      if (usePtt) {
        for (; idxStatement < 2; idxStatement++) {
          ms_log.debug("Executing statement at idx " + idxStatement);
          PreparedStatement ps = (PreparedStatement)executionInfo.currentStmts[idxStatement];
          ps.execute();
        }
        // This leaves the last slot, the drop, out of the modify loop.
        finalIdx--;
      }

      for (; idxStatement < finalIdx; idxStatement++) {
        ms_log.debug("Executing statement at idx " + idxStatement);
        CallableStatement cs = (CallableStatement)executionInfo.currentStmts[idxStatement];
        int countIdx = cntBindVarIdx[idxStatement];
        // The OUT parameter is registered just before execution, at the index worked out while
        // preparing.
        cs.registerOutParameter(countIdx, Types.INTEGER);
        cs.execute();
        modifyCount += cs.getInt(countIdx);
      }
      // The modify count is stored only after every modify has run.
      executionInfo.modifyCount = modifyCount;

      if (usePtt) {
        ms_log.debug("Executing statement at idx " + idxStatement);
        PreparedStatement ps = (PreparedStatement)executionInfo.currentStmts[idxStatement];
        ps.execute();
      }

      if (autoCommit) {
        conn.commit();
      }

    } catch (Exception ex) {
      // The prepared drop may not have run yet, so the PTT is dropped through a fresh statement. A
      // failure here is only logged, so the original exception is the one rethrown.
      if (usePtt) {
        String drop = "DROP TABLE ORA$PTT_MATCH_QUERY";
        ms_log.debug("Executing:[" + drop + "]");
        try (PreparedStatement ps = conn.prepareStatement(drop)) {
          ps.execute();
        }catch (Exception e) {
          ms_log.debug("Error while dropping PTT:" + e
              .getMessage());
        }
      }
      // The savepoint is null when setting it was what failed.
      if (autoCommit && savepoint != null) {
        conn.rollback(savepoint);
      }
      throw ex;
    }
  }

  /**
   * Adjust the hint by removing the empty hint placeholder or inserting the given hint
   * @param stmt the translated statement
   * @param hint the hint to insert
   * @return the statement with the adjusted hint
   */
  private String replaceHint(String stmt, String hint) {
    if ("".equals(hint)) {
      return stmt.replaceFirst("/\\*\\+ \\*/ ", "");
    }
    else {
      return stmt.replaceFirst("/\\*\\+ ", "/*+ " + hint);
    }

  }

  /**
   * Prepare the translated statements
   * @param str the statement to prepare
   * @param idx the index of the statement
   * @throws SQLException if the operation was canceled or the statement could not be prepared
   */
  private void prepareStatement(String str, int idx) throws SQLException {
    // Cancellation is checked before each prepare. A cancel stops between statements and leaves
    // the earlier ones in currentStmts.
    if (executionInfo.isCanceled) {
      throw new PgqlToSqlException("User requested cancel of current operation");
    }
    ms_log.debug("Preparing statement [" + str + "] at idx " + idx);
    executionInfo.currentStmts[idx] = conn.prepareStatement(str);
  }

  /**
   * Prepare the translated calls
   * @param str the call to prepare
   * @param idx the index of the call
   * @throws SQLException if the operation was canceled or the call could not be prepared
   */
  private void prepareCall(String str, int idx) throws SQLException {
    if (executionInfo.isCanceled) {
      throw new PgqlToSqlException("User requested cancel of current operation");
    }
    ms_log.debug("Preparing call [" + str + "] at idx " + idx);
    executionInfo.currentStmts[idx] = conn.prepareCall(str);
  }
}
