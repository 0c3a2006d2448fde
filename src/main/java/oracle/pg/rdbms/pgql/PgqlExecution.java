/*
 * Runs PGQL statements over a JDBC connection by translating them to SQL, preparing JDBC
 * statements, binding values and executing queries, modifications, DDL and CALL statements. Each
 * instance holds one PGQL string at a time; initQuery installs it and resets the parsed,
 * translated and prepared flags. Translation is taken from a static cache shared by all instances
 * when a usable entry exists, and is otherwise built by the translator. Queries and modifications
 * on property graph views may be prepared in the constructor; other statements are translated
 * lazily on the first translate or execute call. Values given at prepare or translate time are
 * recorded, and later calls must either omit them or repeat them. Result sets are tracked by id so
 * that close can close them with the underlying statements.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.rdbms.pgql.pgsql.PgSqlDdlExecution;
import oracle.pg.rdbms.pgql.pgview.GraphMetadataHandler;
import oracle.pg.rdbms.pgql.pgview.PgViewDdlExecution;
import oracle.pg.rdbms.pgql.pgview.PgViewDmlExecution;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.PgViewResultSet;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataRefreshTimes;
import oracle.pg.rdbms.pgql.pgview.metadata.TranslationCache;
import oracle.pg.rdbms.pgql.pgview.metadata.TranslationCacheValue;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.sql.TIMESTAMPTZ;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bind values set before preparation are kept in bvInfo and feed the translation; after
 * preparation they go straight into the JDBC statements recorded in executionInfo.
 */
public class PgqlExecution implements PgqlPreparedStatement {
  private static final Logger ms_log = LoggerFactory.getLogger(PgqlExecution.class);

  private final QueryContext ctx;
  private final ModifyContext modifyCtx;
  private final PgqlTranslator pt;

  /**
   * Current PGQL text and its bind-value holder; bvInfo is swapped for the cached one when a
   * translation comes from the cache.
   */
  private String pgql;
  private BindValueInfo bvInfo;

  /**
   * translated is set once sqlTrans holds a translation (built or cached); parsed is set once the
   * translator has parsed the text, which can happen before sqlTrans is built.
   */
  private boolean translated;
  private boolean parsed;

  /**
   * Values recorded by storePrepareParameters; their reset values (0, 0, 2, -1) are the same
   * sentinels checkStoredParameters treats as not given.
   */
  private boolean prepared;
  private int prepareTimeout;
  private int prepareParallel;
  private int prepareDS;
  private int prepareMaxResults;

  /**
   * Options recorded at translation time; later calls that pass different non-empty options are
   * rejected by translateIfNecessary.
   */
  private String translateMatchOptions;
  private String translateOptions;

  /**
   * Created by prepareModify and used by executeOnPgView to run the prepared modification.
   */
  private PgViewDmlExecution dmlExecution;

  /**
   * Shared by every instance and created lazily with double-checked locking; volatile makes the
   * published instance visible to other threads.
   */
  private static volatile TranslationCache translationCache;

  /**
   * Current translation; null after initQuery until translation or a cache hit fills it.
   */
  private PgqlSqlTrans sqlTrans;

  /**
   * fetchSize is handed to each PgViewResultSet when it is created; batchSize is only stored and
   * returned here.
   */
  private int fetchSize = 1000;
  private int batchSize = 500;

  /**
   * rsCntr grows by one for each result set created and doubles as the next id; rsMap holds result
   * sets that have not yet deregistered.
   */
  private long rsCntr;
  private final Map<Long, PgqlResultSet> rsMap;

  /**
   * Holds the current JDBC statements, the cancel flag and the modify count; a new one replaces it
   * on each preparation and on each fresh translation.
   */
  private ExecutionInfo executionInfo;

  public static final String USER_REQUESTED_CANCEL_ERROR = "User requested cancel of current operation";
  private static final String AUTO_COMMIT_MODIFY_ERROR = "Connection auto-commit should be off for modify";

  /**
   * Empty PGQL means nothing is translated or prepared until a later call supplies a statement.
   */
  PgqlExecution(PgqlConnection pgqlConn) {
    this(pgqlConn, "");
  }

  /**
   * Delegates with timeout 0, parallel 0, dynamic sampling 2, maxResults -1 and no options, the
   * same defaults initQuery records.
   */
  PgqlExecution(PgqlConnection pgqlConn, String pgql) {
    this(pgqlConn, pgql, 0, 0, 2, -1, null, null);
  }

  /**
   * For property graph views with a query or modify translation, the statement is prepared here
   * and the parameters stored, so later setters bind directly into JDBC statements and later
   * execute calls must match these values.
   */
  PgqlExecution(PgqlConnection pgqlConn, String pgql, int timeout, int parallel, int dynamicSampling, int maxResults,
      String matchOptions, String options) {
    ctx = QueryContext.getQueryContext(pgqlConn);
    modifyCtx = ModifyContext.getModifyContext(pgqlConn);
    pt = PgqlTranslator.getPgqlTranslator(ctx);
    initQuery(pgql);

    this.rsCntr = 0;
    this.rsMap = new HashMap<>();
    this.executionInfo = new ExecutionInfo();

    // Must run before isNotCachedTranslation, which reads the static cache.
    initTranslationCache();

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing new PGQL Execution:");
      ms_log.debug(" pgql=[" + pgql + "] ");
    }

    if (pgql != null && !this.pgql.isEmpty()) {
      try {
        // A cache hit sets sqlTrans, bvInfo, the recorded options and the graph fields of ctx as a
        // side effect, and returns false.
        if (isNotCachedTranslation(matchOptions, options)) {
          parseAndSetOptions(matchOptions, options);

          // For other graph types the text is only parsed here; translateIfNecessary later sees
          // parsed and builds the translation.
          if (ctx.graphType == GraphType.PG_VIEWS) {
            sqlTrans = pt.buildTranslation();
            translated = true;

            cacheTranslation(matchOptions, options, sqlTrans.getTranslationType());
          }
        }

        // Reached with sqlTrans set either from the cache or from the build above; cache hits
        // always make the graph type PG_VIEWS.
        if (ctx.graphType == GraphType.PG_VIEWS) {
          if (sqlTrans.getTranslationType() == PgqlSqlTrans.TranslationType.QUERY) {
            prepareQuery(parallel, dynamicSampling, maxResults);
            // The timeout is not used when preparing; it is stored and applied by executeQuery.
            storePrepareParameters(timeout, parallel, dynamicSampling, maxResults);
          } else if (sqlTrans.getTranslationType() == PgqlSqlTrans.TranslationType.MODIFY) {
            prepareModify(parallel, dynamicSampling);
            storePrepareParameters(timeout, parallel, dynamicSampling, maxResults);
          }
        }
      } catch (PgqlException | SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    }
  }

  @Override
  public PgqlResultSet getResultSet() {
    // rsCntr - 1 is the id of the most recently created result set; with ids 0 and 1 created,
    // rsCntr is 2 and id 1 is returned, or null if that one has already deregistered.
    if (rsCntr > 0) {
      return rsMap.get(rsCntr - 1);
    } else {
      throw new PgqlToSqlException("ResultSet not available. Execute a query first.");
    }
  }

  @Override
  public long getModifyCount() {
    // executeQuery sets this to -1, so after a query it reads -1.
    return executionInfo.modifyCount;
  }

  /**
   * After preparation, bindPositions.first selects the statement in currentStmts and
   * bindPositions.second lists every zero-based position where this PGQL parameter occurs; each is
   * shifted by one for JDBC, so positions 0 and 3 become JDBC indexes 1 and 4.
   */
  @Override
  public void setBoolean(int parameterIndex, boolean x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setBoolean(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setBoolean(parameterIndex, x);
    }
  }

  /**
   * Same two paths as setBoolean: direct JDBC binding once prepared, otherwise recorded in bvInfo
   * for translation.
   */
  @Override
  public void setDouble(int parameterIndex, double x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setDouble(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setDouble(parameterIndex, x);
    }
  }

  @Override
  public void setFloat(int parameterIndex, float x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setFloat(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setFloat(parameterIndex, x);
    }
  }

  @Override
  public void setInt(int parameterIndex, int x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setInt(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setInt(parameterIndex, x);
    }
  }

  @Override
  public void setLong(int parameterIndex, long x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setLong(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setLong(parameterIndex, x);
    }
  }

  /**
   * The value is logged verbatim at debug level before binding.
   */
  @Override
  public void setString(int parameterIndex, String x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setString(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setString(parameterIndex, x);
    }
  }

  @Override
  public void setTimestamp(int parameterIndex, Timestamp x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setTimestamp(i + 1, x);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      bvInfo.setTimestamp(parameterIndex, x);
    }
  }

  /**
   * Supported only after preparation; before it, UnsupportedOperationException is thrown rather
   * than recording the value. Converts through java.sql.Date.valueOf.
   */
  public void setDate(int parameterIndex, LocalDate x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setDate(i + 1, Date.valueOf(x));
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Same prepared-only rule as setDate, converting with java.sql.Time.valueOf.
   */
  public void setTime(int parameterIndex, LocalTime x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setTime(i + 1, Time.valueOf(x));
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Same prepared-only rule, converting the LocalDateTime with Timestamp.valueOf.
   */
  public void setTimestamp(int parameterIndex, LocalDateTime x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      PreparedStatement ps = (PreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          ps.setTimestamp(i + 1, Timestamp.valueOf(x));
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Requires the prepared statement to be an OraclePreparedStatement, since it binds an Oracle
   * TIMESTAMPTZ.
   */
  public void setTimeWithTimezone(int parameterIndex, OffsetTime x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      OraclePreparedStatement ps = (OraclePreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          // OffsetTime has no date, so it is anchored at epoch day 0; 10:00+02:00 becomes the
          // instant 1970-01-01T08:00Z with offset +02:00 passed separately.
          TIMESTAMPTZ ttz = new TIMESTAMPTZ(ps.getConnection(),
              Timestamp.from(x.atDate(LocalDate.ofEpochDay(0)).toInstant()), x.getOffset());
          ps.setTIMESTAMPTZ(i + 1, ttz);
        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Same prepared-only rule; the full instant and its offset build the TIMESTAMPTZ.
   */
  public void setTimestampWithTimezone(int parameterIndex, OffsetDateTime x) {
    ms_log.debug("Setting bind value index [" + parameterIndex + "] to value [" + x + "]");

    if (prepared) {
      Pair<Integer, List<Integer>> bindPositions = bvInfo.getBindPositions(parameterIndex);

      OraclePreparedStatement ps = (OraclePreparedStatement) executionInfo.currentStmts[bindPositions.first];
      try {
        for (Integer i : bindPositions.second) {
          TIMESTAMPTZ ttz = new TIMESTAMPTZ(ps.getConnection(), Timestamp.from(x.toInstant()), x.getOffset());

          ps.setTIMESTAMPTZ(i + 1, ttz);

        }
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    } else {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Always throws, prepared or not.
   */
  public void setArray(int parameterIndex, List<?> x) {
    throw new UnsupportedOperationException();
  }

  /**
   * Reuses the stored prepare parameters and the match options recorded at translation.
   */
  @Override
  public PgqlSqlQueryTrans translateQuery() throws PgqlToSqlException, PgqlException {
    return translateQuery(prepareParallel, prepareDS, prepareMaxResults, translateMatchOptions);
  }

  /**
   * Replaces the current statement, then translates with parallel 0, dynamic sampling 2 and
   * maxResults -1.
   */
  @Override
  public PgqlSqlQueryTrans translateQuery(String pgql, String options) throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return translateQuery(0, 2, -1, options);
  }

  @Override
  public PgqlSqlQueryTrans translateQuery(String pgql, int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return translateQuery(parallel, dynamicSampling, maxResults, options);
  }

  /**
   * Reuses both option strings recorded at the last translation, so it cannot trip the option
   * check.
   */
  @Override
  public PgqlSqlTrans translateStatement() throws PgqlToSqlException, PgqlException {
    return translateStatement(translateMatchOptions, translateOptions);
  }

  @Override
  public PgqlSqlTrans translateStatement(String matchOptions, String options) throws PgqlToSqlException, PgqlException {
    return translateStatement(prepareParallel, prepareDS, prepareMaxResults, matchOptions, options);
  }

  @Override
  public PgqlSqlTrans translateStatement(String pgql, String matchOptions, String options)
      throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return translateStatement(matchOptions, options);
  }

  /**
   * For PG views only query translations are returned; for other graph types non-query
   * translations are returned unchanged.
   */
  @Override
  public PgqlSqlTrans translateStatement(int parallel, int dynamicSampling, int maxResults, String matchOptions,
      String options) throws PgqlToSqlException, PgqlException {
    if (ms_log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("translateStatement called\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("   matchOptions=[").append(matchOptions).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }

    translateIfNecessary(matchOptions, options);

    PgqlSqlTrans sql = sqlTrans;

    if (ctx.graphType == GraphType.PG_VIEWS && sql.getTranslationType() != PgqlSqlTrans.TranslationType.QUERY) {
      throw new PgqlToSqlException("Translation not supported for PG views");
    }

    if (sql.getTranslationType() == PgqlSqlTrans.TranslationType.QUERY) {
      PgqlSqlQueryTrans sqlQuery = (PgqlSqlQueryTrans) sql;

      // A new wrapped object is returned, so the stored sqlTrans keeps the unwrapped SQL that
      // prepareQuery wraps again.
      sql = new PgqlSqlQueryTransImpl(DbmsUtils.getQueryWrapper(sqlQuery.getSqlTranslation(), maxResults, parallel, dynamicSampling), sqlQuery.getSqlBvList());
    }

    return sql;
  }

  @Override
  public PgqlSqlTrans translateStatement(String pgql, int parallel, int dynamicSampling, int maxResults,
      String matchOptions, String options) throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return translateStatement(parallel, dynamicSampling, maxResults, matchOptions, options);
  }

  /**
   * Uses the stored prepare values, which pass checkStoredParameters when the statement was
   * prepared.
   */
  @Override
  public PgqlResultSet executeQuery() throws PgqlToSqlException, PgqlException {
    return executeQuery(prepareTimeout, prepareParallel, prepareDS, prepareMaxResults, translateMatchOptions);
  }

  /**
   * Replaces the current statement, then runs with timeout 0, parallel 0, dynamic sampling 2 and
   * maxResults -1.
   */
  @Override
  public PgqlResultSet executeQuery(String pgql, String options) throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return executeQuery(0, 0, 2, -1, options);
  }

  @Override
  public PgqlResultSet executeQuery(int timeout, int parallel, int dynamicSampling, int maxResults, String options)
      throws PgqlToSqlException, PgqlException {
    if (ms_log.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("executeQuery called\n");
      sb.append("        timeout=[").append(timeout).append("]\n");
      sb.append("       parallel=[").append(parallel).append("]\n");
      sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
      sb.append("     maxResults=[").append(maxResults).append("]\n");
      sb.append("        options=[").append(options).append("]\n");
      ms_log.debug(sb.toString());
    }

    // The single options argument is checked and recorded as match options; modify options are
    // passed as null, which skips their comparison.
    translateIfNecessary(options, null);

    if (sqlTrans.getTranslationType() != PgqlSqlTrans.TranslationType.QUERY) {
      throw new PgqlToSqlException("Statement not valid for executeQuery(), use execute() instead");
    }

    PreparedStatement ps = null;
    ResultSet rs = null;

    try {
      // The cancel flag lives in the current executionInfo, so a cancel on it stops execution
      // before any SQL runs.
      if (executionInfo.isCanceled) {
        throw new PgqlException(USER_REQUESTED_CANCEL_ERROR);
      }

      // If executeQuery is called on a prepared statement, the values need to be
      // the same as the ones used in prepareQuery().
      if (prepared) {
        // A prepared statement is reused as is; an unprepared one is prepared on every call and
        // leaves prepared false.
        checkStoredParameters(timeout, parallel, dynamicSampling, maxResults);
      } else {
        prepareQuery(parallel, dynamicSampling, maxResults);
      }

      // prepareQuery always stores exactly one statement, at index 0.
      ps = (PreparedStatement) executionInfo.currentStmts[0];

      // Only positive timeouts are applied; 0 leaves the statement without a query timeout.
      if (timeout > 0) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("executeQuery: setting timeout " + timeout);
        }

        ps.setQueryTimeout(timeout);
      }

      rs = ps.executeQuery();

    } catch (Exception e) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Exception during executeQuery: ", e);
      }

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Trying to close result set and statement");
      }

      // A failure closes the statement too, including one prepared in the constructor.
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);

      // Throws a specific message for missing tables or views; any other failure falls through to
      // the generic wrapper.
      checkTableOrViewDoesNotExistError(e);

      throw new PgqlToSqlException(e.getMessage(), e);

    }

    PgqlResultSet oprs;
    try {
      // The id and this instance are passed along with a flag that is true when the statement was
      // prepared by this call rather than in the constructor.
      oprs = new PgViewResultSet(rs, ps, getFetchSize(), ctx, this, rsCntr, !prepared);
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    ms_log.debug("Adding PgqlResultSet id=[" + rsCntr + "] to rsMap");

    rsMap.put(rsCntr, oprs);
    rsCntr++;
    // -1 marks that the last execution was a query rather than a modification.
    executionInfo.modifyCount = -1L;

    return oprs;
  }

  @Override
  public PgqlResultSet executeQuery(String pgql, int timeout, int parallel, int dynamicSampling, int maxResults,
      String options) throws PgqlToSqlException, PgqlException {

    initQuery(pgql);
    return executeQuery(timeout, parallel, dynamicSampling, maxResults, options);
  }

  /**
   * Runs with parallel 0 and dynamic sampling 2.
   */
  @Override
  public boolean execute(String matchOptions, String options) throws PgqlToSqlException, PgqlException {
    return execute(0, 2, matchOptions, options);
  }

  @Override
  public boolean execute(String pgql, String matchOptions, String options) throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return execute(matchOptions, options);
  }

  /**
   * Order: translate, check auto-commit, then dispatch queries and CALL statements here and hand
   * everything else to the view or SQL graph handler. Returns true only for queries, whose result
   * set is then available from getResultSet.
   */
  @Override
  public boolean execute(int parallel, int dynamicSampling, String matchOptions, String options)
      throws PgqlToSqlException, PgqlException {
    try {
      if (ms_log.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("execute called\n");
        sb.append("       parallel=[").append(parallel).append("]\n");
        sb.append("dynamicSampling=[").append(dynamicSampling).append("]\n");
        sb.append("   matchOptions=[").append(matchOptions).append("]\n");
        sb.append("        options=[").append(options).append("]\n");
        ms_log.debug(sb.toString());
      }
      translateIfNecessary(matchOptions, options);

      // The AUTO_COMMIT modify option cannot be combined with a JDBC connection that already
      // auto-commits.
      if (ctx.pgqlConn.getJdbcConnection().getAutoCommit()
          && modifyCtx.getOption(ModifyContext.BooleanOption.AUTO_COMMIT)) {
        throw new PgqlToSqlException("Connection auto-commit should be off when AUTO_COMMIT=T flag is used ");
      }

      // Query case. Calls executeQuery()
      if (sqlTrans.getTranslationType() == PgqlSqlTrans.TranslationType.QUERY) {
        // Runs with timeout 0 and maxResults -1, which also pass the stored-parameter check of a
        // prepared query.
        executeQuery(0, parallel, dynamicSampling, -1, matchOptions);
        return true;
      }
      // CALL statements
      if (sqlTrans.getTranslationType() == PgqlSqlTrans.TranslationType.CALL) {
        // The CALL translation object runs itself.
        PgqlExecuteCallStatement pecs = (PgqlExecuteCallStatement) sqlTrans;
        pecs.execute();
        return false;
      }

    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    // Modify and DDL cases

    if (ctx.graphType == GraphType.PG_VIEWS) {
      executeOnPgView(parallel, dynamicSampling);
    } else {
      executeOnPgSql(parallel, dynamicSampling);
    }

    return false;

  }

  /**
   * Parallel stays as given unless this is a modification with two or more changes; parallel 4
   * with two modifications becomes 0, and no session parallel is enabled.
   */
  private void executeOnPgView(int parallel, int dynamicSampling) throws PgqlException {
    try {
      boolean append = (sqlTrans.getTranslationType() != PgqlSqlTrans.TranslationType.MODIFY
          || ((PgViewModifyTrans) sqlTrans).getModifications().size() <= 1);
      int safeParallel = getParallelSafeValue(parallel, append);
      enableSessionParallel(safeParallel);
      switch (sqlTrans.getTranslationType()) {
        case CREATE:
          throwIfGraphExists();
          PgqlSqlCreateTrans createTrans = (PgqlSqlCreateTrans) sqlTrans;

          // Only the first element of the create translation is used.
          CreatePropertyGraph cpg = (CreatePropertyGraph) createTrans.getCreateTranslation()[0];

          PgViewDdlExecution ddlExecution = new PgViewDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
          ddlExecution.createPG(cpg, ctx.checkTypes);

          break;
        case DROP:
          ddlExecution = new PgViewDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName);

          // Metadata and cached translations for the graph are removed before its views are
          // dropped.
          PgqlTranslator.deleteGraphMetadata(ctx.pgqlConn.getJdbcConnection(), ctx.schemaName, ctx.graphName);
          translationCache.deleteGraphTranslations(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
          ddlExecution.dropPG();

          break;
        case MODIFY:

          // Checked here as well because a modification needs an explicit commit or the
          // AUTO_COMMIT option.
          if (ctx.pgqlConn.getJdbcConnection().getAutoCommit()) {
            throw new PgqlToSqlException(AUTO_COMMIT_MODIFY_ERROR);
          }

          if (prepared) {
            // Timeout 0 and maxResults -1 are the not-given sentinels, so only parallel and
            // dynamic sampling are compared.
            checkStoredParameters(0, parallel, dynamicSampling, -1);
          } else {
            prepareModify(parallel, dynamicSampling);
          }

          dmlExecution.executeModify(modifyCtx.getOption(ModifyContext.BooleanOption.AUTO_COMMIT));
          break;
        default:
          throw new PgqlToSqlException(
              "Operation not supported for property graph view model:" + sqlTrans.getTranslationType());
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * SQL property graphs support only CREATE and DROP through execute; anything else throws.
   */
  private void executeOnPgSql(int parallel, int dynamicSampling) throws PgqlException {
    switch (sqlTrans.getTranslationType()) {
      case CREATE:
        throwIfGraphExists();

        PgqlSqlCreateTrans createTrans = (PgqlSqlCreateTrans) sqlTrans;

        CreatePropertyGraph cpg = (CreatePropertyGraph) createTrans.getCreateTranslation()[0];

        new PgSqlDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
        PgSqlDdlExecution.createPg(cpg);

        break;
      case DROP:
        new PgSqlDdlExecution(ctx.pgqlConn, ctx.schemaName, ctx.graphName);
        PgSqlDdlExecution.dropPg();

        break;
      default:
        throw new PgqlToSqlException(
            "Operation not supported for SQL property graphs:" + sqlTrans.getTranslationType());
    }
  }

  @Override
  public boolean execute(String pgql, int parallel, int dynamicSampling, String matchOptions, String options)
      throws PgqlToSqlException, PgqlException {
    initQuery(pgql);
    return execute(parallel, dynamicSampling, matchOptions, options);
  }

  /**
   * Returns 0 whenever parallel execution is not safe for the statement.
   */
  private int getParallelSafeValue(int parallel, boolean isParallelSafe) {
    if (isParallelSafe) {
      return parallel;
    } else {
      ms_log.debug("Parallel not safe, using [0] instead");
      return 0;
    }
  }

  /**
   * Does nothing for parallel 0; otherwise one anonymous PL/SQL block enables both parallel query
   * and parallel DML for the session. Going through createStatement makes a canceled execution
   * throw first.
   */
  private boolean enableSessionParallel(int parallel) throws SQLException {
    boolean enabled = false;
    if (parallel != 0) {
      String alterStr = "BEGIN\n  EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL QUERY';\n"
          + "  EXECUTE IMMEDIATE 'ALTER SESSION ENABLE PARALLEL DML';\n"
          + "END;";
      ms_log.debug("Altering session parameters:[\n" + alterStr + "\n]");
      try (Statement stmt = createStatement()) {
        stmt.execute(alterStr);
        enabled = true;
      }
    }
    return enabled;
  }

  @Override
  public void setBatchSize(int batchSize) {
    this.batchSize = batchSize;
  }

  @Override
  public void setFetchSize(int fetchSize) {
    this.fetchSize = fetchSize;
  }

  @Override
  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public int getFetchSize() {
    return fetchSize;
  }

  /**
   * Result sets are copied out first so the loop does not walk rsMap, which deregisterResultSet
   * changes; then every remaining statement is closed.
   */
  @Override
  public void close() throws PgqlException {
    ms_log.debug("Close called");
    ms_log.debug("Number of PgqlResultSets: [" + rsMap.size() + "]");

    PgqlResultSet[] resultSets = rsMap.values().toArray(new PgqlResultSet[0]);
    for (int i = 0; i < resultSets.length; i++) {
      PgqlResultSet rs = resultSets[i];
      ms_log.debug("Closing PgqlResultSet #" + i);

      if (rs != null) {
        rs.close();
      }
    }

    cancelOrClose(false);
  }

  /**
   * The flag is set before canceling so later checks on this executionInfo refuse to start new
   * work.
   */
  @Override
  public void cancel() throws PgqlException {
    executionInfo.isCanceled = true;
    cancelOrClose(true);
  }

  /**
   * Null and already closed statements are skipped; the first SQLException stops the loop and
   * leaves later statements untouched.
   */
  private void cancelOrClose(boolean cancel) throws PgqlException {
    try {
      if (executionInfo.currentStmts != null) {
        ms_log.debug("Canceling or closing [" + executionInfo.currentStmts.length + "] statements");

        for (int i = 0; i < executionInfo.currentStmts.length; i++) {
          if (executionInfo.currentStmts[i] != null && !executionInfo.currentStmts[i].isClosed()) {
            Statement stmt = executionInfo.currentStmts[i];

            if (cancel) {
              stmt.cancel();
            } else {
              stmt.close();
            }
          }
        }
      }
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  /**
   * Called with the id a result set was given at creation.
   */
  void deregisterResultSet(long id) {
    ms_log.debug("Deregistering Result Set [" + id + "]");
    rsMap.remove(id);
  }

  /**
   * Resets all per-statement state and creates fresh bind values, discarding values set earlier;
   * executionInfo and rsMap are kept, so earlier statements and result sets stay open until close.
   */
  private void initQuery(String pgql) {
    ms_log.debug("setting pgql string in prepareStatement");
    ms_log.debug("pgql=[" + pgql + "]");
    this.pgql = pgql;
    this.bvInfo = BindValueInfo.getBindValueInfo();
    parsed = false;
    translated = false;
    prepared = false;
    prepareTimeout = 0;
    prepareParallel = 0;
    prepareDS = 2;
    prepareMaxResults = -1;
    translateMatchOptions = null;
    translateOptions = null;
    sqlTrans = null;
  }

  /**
   * ORA-00942 is the Oracle table-or-view-does-not-exist error; for CREATE it means source tables
   * are missing, otherwise the graph itself. Without that code or a translation the method returns
   * and the caller wraps the original error.
   */
  private void checkTableOrViewDoesNotExistError(Exception ex) throws PgqlToSqlException {
    if (ex.getMessage() != null && ex.getMessage().contains("ORA-00942") && sqlTrans != null) {

      String errorMessage;

      switch (sqlTrans.getTranslationType()) {
        case CREATE:
          errorMessage = "Some of the provided tables do not exist.";
          break;
        default:
          errorMessage = "Graph " + ctx.schemaName + "." + ctx.graphName + " does not exist.";
          break;
      }

      throw new PgqlToSqlException(errorMessage);
    }
  }

  private Statement createStatement() throws SQLException {
    if (executionInfo.isCanceled) {
      throw new PgqlToSqlException(USER_REQUESTED_CANCEL_ERROR);
    }
    return ctx.pgqlConn.getJdbcConnection().createStatement();
  }

  /**
   * Replaces executionInfo without touching earlier statements, wraps the SQL with maxResults,
   * parallel and dynamic sampling, and prepares it scroll-insensitive and read-only.
   */
  private void prepareQuery(int parallel, int dynamicSampling, int maxResults) throws SQLException {
    executionInfo = new ExecutionInfo();

    String sqlStr = ((PgqlSqlQueryTrans) sqlTrans).getSqlTranslation();

    sqlStr = DbmsUtils.getQueryWrapper(sqlStr, maxResults, parallel, dynamicSampling).toString();

    if (executionInfo.isCanceled) {
      throw new PgqlToSqlException(USER_REQUESTED_CANCEL_ERROR);
    }

    PreparedStatement stmt = ctx.pgqlConn.getJdbcConnection().prepareStatement(sqlStr, ResultSet.TYPE_SCROLL_INSENSITIVE,
        ResultSet.CONCUR_READ_ONLY);

    executionInfo.currentStmts = new Statement[] { stmt };
  }

  /**
   * The same single-modification rule as executeOnPgView limits parallel, and the append flag is
   * passed on to the DML preparation.
   */
  private void prepareModify(int parallel, int dynamicSampling) throws SQLException {
    PgViewModifyTrans modifyTrans = (PgViewModifyTrans) sqlTrans;

    executionInfo = new ExecutionInfo();

    dmlExecution = new PgViewDmlExecution(ctx.pgqlConn.getJdbcConnection(), executionInfo);

    boolean append = (modifyTrans.getModifications().size() <= 1);
    int safeParallel = getParallelSafeValue(parallel, append);
    enableSessionParallel(safeParallel);
    dmlExecution.prepareModify(modifyTrans, safeParallel, dynamicSampling, append);
  }

  private void storePrepareParameters(int timeout, int parallel, int dynamicSampling, int maxResults) {
    this.prepared = true;
    this.prepareTimeout = timeout;
    this.prepareParallel = parallel;
    this.prepareDS = dynamicSampling;
    this.prepareMaxResults = maxResults;
  }

  /**
   * Each sentinel (0, 0, 2, -1) means not given and always passes; prepared with parallel 4, a
   * call with 0 or 4 passes and one with 8 throws.
   */
  private void checkStoredParameters(int timeout, int parallel, int dynamicSampling, int maxResults) {
    if (timeout != 0 && timeout != this.prepareTimeout) {
      throw new PgqlToSqlException(
          "timeout [" + timeout + "] value used in execute is different from timeout [" + this.prepareTimeout
              + "] used in prepare");
    }

    if (parallel != 0 && parallel != this.prepareParallel) {
      throw new PgqlToSqlException(
          "parallel [" + parallel + "] value used in execute is different from parallel [" + this.prepareParallel
              + "] used in prepare");
    }

    if (dynamicSampling != 2 && dynamicSampling != this.prepareDS) {
      throw new PgqlToSqlException(
          "dynamicSampling [" + dynamicSampling + "] value used in execute is different from dynamicSampling ["
              + this.prepareDS + "] used in prepare");
    }

    if (maxResults != -1 && maxResults != this.prepareMaxResults) {
      throw new PgqlToSqlException(
          "maxResults [" + maxResults + "] value used in execute is different from maxResults ["
              + this.prepareMaxResults + "] used in prepare");
    }
  }

  /**
   * Once parsed or translated, null or empty options are accepted and any other value must equal
   * the recorded one. Then it does nothing if already translated, builds if only parsed, and
   * otherwise tries the cache before parsing and building.
   */
  private void translateIfNecessary(String matchOptions, String options) throws PgqlException {
    if (parsed || translated) {
      if (matchOptions != null && !matchOptions.isEmpty() && !matchOptions.equals(translateMatchOptions)) {
        throw new PgqlToSqlException("matchOptions [" + matchOptions + "] provided are different from matchOptions ["
            + this.translateMatchOptions + "] used in prepare");
      }

      if (options != null && !options.isEmpty() && !options.equals(translateOptions)) {
        throw new PgqlToSqlException("options [" + options + "] provided are different from options ["
            + this.translateOptions + "] used in prepare");
      }
    }

    if (!translated) {
      if (parsed) {
        sqlTrans = pt.buildTranslation();
      } else {
        if (isNotCachedTranslation(matchOptions, options)) {
          parseAndSetOptions(matchOptions, options);
          sqlTrans = pt.buildTranslation();

          // Only PG view translations are cached, which is why a cache hit always sets the graph
          // type to PG_VIEWS.
          if (ctx.graphType == GraphType.PG_VIEWS) {
            cacheTranslation(matchOptions, options, sqlTrans.getTranslationType());
          }
        }
      }

      // A fresh executionInfo is created only when a translation was needed in this call.
      executionInfo = new ExecutionInfo();
      parsed = true;
      translated = true;
    }
  }

  /**
   * Returns false only for a usable cache hit, after loading that entry into this instance; a hit
   * whose graph metadata is not refreshed is ignored and returns true so the caller translates
   * again.
   */
  private boolean isNotCachedTranslation(String matchOptions, String options) throws PgqlException {
    if (translationCache.containsTranslation(ctx.pgqlConn, pgql, matchOptions, options)) {
      ms_log.debug("Getting translation from the cache");
      TranslationCacheValue translation = translationCache.getTranslation(ctx.pgqlConn, pgql, matchOptions, options);

      if (!MetadataRefreshTimes.isRefreshed(ctx.pgqlConn, translation.getSchemaName(), translation.getGraphName())) {
        ms_log.debug("Cache is not refreshed, ignoring translated query");
        return true;
      }

      ms_log.debug("Checking if the current graph is PGM");
      // For the PGM graph, the metadata initiator runs for the cached schema before the entry is
      // used.
      if (translation.getGraphName().equals(QueryContext.PGM_GRAPH)) {

        try {
          ms_log.debug("Starting PGM update");
          GraphMetadataHandler.graphMetadataInitiator(ctx.pgqlConn, translation.getSchemaName());
        } catch (SQLException e) {
          throw new PgqlToSqlException(e);
        }
      }

      sqlTrans = translation.getSqlTrans();
      bvInfo = translation.getBvInfo();
      translated = true;
      translateMatchOptions = matchOptions;
      translateOptions = options;
      PgqlUtils.setModifyOptions(modifyCtx, options);

      ctx.graphType = GraphType.PG_VIEWS;
      ctx.schemaName = translation.getSchemaName();
      ctx.graphName = translation.getGraphName();

      return false;
    }

    ms_log.debug("Translation not in cache or cache disabled");
    return true;
  }

  /**
   * CREATE and DROP are never cached; entries are keyed by connection, PGQL text and options and
   * tagged with schema and graph so deleteGraphTranslations can find them.
   */
  private void cacheTranslation(String matchOptions, String options, PgqlSqlTrans.TranslationType transType) {
    if (transType != PgqlSqlTrans.TranslationType.CREATE && transType != PgqlSqlTrans.TranslationType.DROP) {
      translationCache.cacheTranslation(ctx.pgqlConn, ctx.schemaName, ctx.graphName, pgql, matchOptions, options,
          sqlTrans, bvInfo);
    }
  }

  /**
   * The class object of TranslationCache is the lock; the second null check stops two threads that
   * both passed the first from creating two caches.
   */
  private static void initTranslationCache() {
    if (translationCache == null) {
      synchronized (TranslationCache.class) {
        if (translationCache == null) {
          translationCache = new TranslationCache();
        }
      }
    }
  }

  /**
   * Each static helper first ensures the cache exists, then applies the setting for the given JDBC
   * connection.
   */
  static void clearTranslationCache(PgqlConnection pgqlConn) {
    initTranslationCache();
    translationCache.clear(pgqlConn.getJdbcConnection());
  }

  static void disableTranslationCache(PgqlConnection pgqlConn) {
    initTranslationCache();
    translationCache.disable(pgqlConn.getJdbcConnection());
  }

  static void enableTranslationCache(PgqlConnection pgqlConn) {
    initTranslationCache();
    translationCache.enable(pgqlConn.getJdbcConnection());
  }

  static void setTranslationCacheMaxCapacity(PgqlConnection pgqlConn, int maxCapacity) {
    initTranslationCache();
    translationCache.setMaxCapacity(pgqlConn.getJdbcConnection(), maxCapacity);
  }

  /**
   * Skips the cache when it was never created, but graph metadata is deleted either way.
   */
  public static void deleteCache(PgqlConnection pgqlConn, String schema, String graphName) {
    if (translationCache != null) {
      translationCache.deleteGraphTranslations(pgqlConn, schema, graphName);
    }
    PgqlTranslator.deleteGraphMetadata(pgqlConn.getJdbcConnection(), schema, graphName);
  }

  /**
   * CALL statements return right after parsing, so the recorded options and the query and modify
   * options stay as they were.
   */
  private void parseAndSetOptions(String matchOptions, String options) throws PgqlException {
    pt.prepareTranslation(pgql, null, bvInfo);
    parsed = true;

    if (pt.isCallStatement) {
      return;
    }

    PgqlUtils.setQueryOptions(ctx, matchOptions);
    translateMatchOptions = matchOptions;

    PgqlUtils.setModifyOptions(modifyCtx, options);
    this.translateOptions = options;
  }

  /**
   * Used before CREATE so an existing graph is reported instead of being overwritten.
   */
  private void throwIfGraphExists() throws PgqlException {
    if (PgqlCreatePgUtils.existsGraph(ctx.pgqlConn, ctx.schemaName, ctx.graphName)) {
      throw new PgqlException("Graph " + ctx.schemaName + "." + ctx.graphName + " already exists");
    }
  }
}
