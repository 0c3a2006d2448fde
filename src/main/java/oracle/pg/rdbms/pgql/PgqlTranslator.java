/*
 * Turns a PGQL statement into a translation object for one query context. A caller gets an
 * instance from getPgqlTranslator, calls prepareTranslation with either a query string or an
 * already built statement plus bind-value info, and then calls buildTranslation. That call
 * dispatches on statement type and on the context's graph type to PG view, PG SQL, create, drop or
 * call translations. One static Pgql parser and one lazily created static metadata cache are
 * shared by every instance. The cache feeds both the parser's metadata provider and the static
 * cache-management methods.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.util.List;

import oracle.pg.rdbms.pgql.pgsql.PgSqlQueryTranslator;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.metadata.PgViewMetadataCache;
import oracle.pg.rdbms.pgql.pgview.translation.ModifyTranslator;
import oracle.pg.rdbms.pgql.pgview.translation.QueryTranslator;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ddl.CallStatement;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.CreateSuperPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.StatementType;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModificationType;
import oracle.pgql.lang.ir.modify.ModifyQuery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgqlTranslator
{
  private static final Logger ms_log = LoggerFactory.getLogger(PgqlTranslator.class);

  /**
   * Assigned once in the static initializer; if construction throws, the error is only logged and
   * this stays null.
   */
  private static Pgql pgql = null;

  public static final String MATCH_TABLE_NAME = "ORA$PTT_MATCH_QUERY";

  /**
   * The index of the query block which has a sql translation.
   * The primary query block is 0.
   */
  private final int queryBlockId;

  /**
   * Supplies the connection, schema and graph names, graph type, the isomorphism flag and the
   * modify-support check used throughout.
   */
  private final QueryContext ctx;

  /**
   * Set only for SELECT and GRAPH_MODIFY statements; buildPgViewSqlModifyTrans casts it to
   * ModifyQuery.
   */
  private GraphQuery qg;

  /**
   * The parsed or passed-in statement that buildTranslation dispatches on; null until
   * prepareTranslation runs.
   */
  private oracle.pgql.lang.ir.PgqlStatement stmt;

  /**
   * Holds the generated SQL text, replaced wholesale when bind variables are processed.
   */
  private StringBuffer sqlBuff;

  /**
   * Set only for SELECT and GRAPH_MODIFY statements; clearDataStructures resets it to null for
   * every other type.
   */
  private BindValueInfo  bvInfo;

  public static final String GRAPH_NOT_SET_ERROR =
          "Graph name is not set for this PgqlStatement. " +
          "Use setGraph method in PgqlConnection or specify a graph name in the query";

  // Shared across all translators; created lazily by initMetadataCache()
  private static volatile PgViewMetadataCache metadataCache;

  /**
   * Set to true by prepareTranslation when the statement is a CALL.
   */
  protected boolean isCallStatement = false;

  static {
    try {
      pgql = new Pgql();
    } catch (PgqlException ex)
    {
      ms_log.error("\nFailed to initialize Pgql instance", ex);
    }
  }

  /**
   * Used only by initParser, so ctx is null and the block index is -1; such an instance cannot
   * translate and does not create the metadata cache.
   */
  private PgqlTranslator() {
    ctx = null;
    queryBlockId = -1;
  }
  
  /**
   * Creates a translator bound to the given query context.
   * @param ctx query context, also supplies the query block index
   */
  private PgqlTranslator(QueryContext ctx) {
    this.ctx = ctx;
    // Block 0 is the primary block, the only one whose bind variables buildPgViewSqlQueryTrans
    // rewrites.
    queryBlockId = this.ctx.getNextQbId();
    qg = null;
    sqlBuff = new StringBuffer();
    isCallStatement = false;
    // Ensures the shared cache exists before parseStatement or the build methods read it.
    initMetadataCache();
  }

  public static PgqlTranslator getPgqlTranslator(QueryContext ctx) {
    return new PgqlTranslator(ctx);
  }

  /**
   * Creates an instance of PgqlTranslator so that the class, and with it
   * the static Pgql parser, gets initialized.
   */
  public static void initParser () {
    // The instance is discarded; creating it forces the static initializer and so the parser to
    // run.
    new PgqlTranslator();
  }

  /**
   * Builds the SELECT translation for PG view graphs by looking up metadata for the schema and
   * graph that updateGraphInfo resolved, translating the select and pretty-printing it.
   * Isomorphism is rejected before any lookup.
   */
  private PgqlSqlQueryTrans buildPgViewSqlQueryTrans() {
    if (ctx.useIso)
      throw new PgqlToSqlException("Isomorphism is not supported for PG views");

    SelectQuery select = (SelectQuery)stmt;
    // The metadata lookup returns a pair whose first element is the connector the translators
    // need.
    MetadataConnector metadataConnector = metadataCache.getGraphMetadata(
        ctx.pgqlConn, ctx.schemaName, ctx.graphName).first;

    // Construct SQL query string & bind variable list
    String sqlQuery = QueryTranslator.translateQuery(
            select,
            metadataConnector, ctx).prettyPrint();
    
    sqlBuff = new StringBuffer(sqlQuery);
    
    // Sub-query blocks keep the SQL as the translator produced it; only the primary block has its
    // bind variables rewritten.
    if (queryBlockId == 0) {
      processBindVariables();
    }

    return new PgqlSqlQueryTransImpl(sqlBuff, bvInfo.getSqlBvList(0));
  }

  /**
   * Builds the GRAPH_MODIFY translation for PG view graphs; the modify translator receives bvInfo
   * directly instead of going through processBindVariables.
   */
  private PgViewModifyTrans buildPgViewSqlModifyTrans() {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Generating Modify translations...");

    if (ctx.useIso)
      throw new PgqlToSqlException("Isomorphism is not supported for PG views");

    MetadataConnector metadataConnector = metadataCache.getGraphMetadata(
        ctx.pgqlConn, ctx.schemaName, ctx.graphName).first;

    return ModifyTranslator.translateModify((ModifyQuery)qg, metadataConnector, bvInfo, ctx);
  }

  /**
   * PG SQL select path; unlike the PG view path, it rewrites bind variables regardless of the
   * query block index.
   */
  private PgqlSqlQueryTrans buildPgSqlSqlQueryTrans() {
    // create the PgSql query translator
    String sqlQuery =
            PgSqlQueryTranslator.translateQuery((SelectQuery) stmt, ctx, null, null);

    sqlBuff = new StringBuffer(sqlQuery);
    processBindVariables();

    return new PgqlSqlQueryTransImpl(sqlBuff, bvInfo.getSqlBvList(0));
  }

  /**
   * Public methods
   */
  public void prepareTranslation(String pgqlStr, oracle.pgql.lang.ir.PgqlStatement stmt, BindValueInfo bvInfo)
          throws PgqlException, PgqlToSqlException
  {
    // Check input
    if ((pgqlStr != null) && (stmt != null))
      throw new PgqlToSqlException(
              "Invalid input to translateQuery(): " + "both pgqlStr and stmt are non-null");

    // Re-initialize data structures
    clearDataStructures();

    // Get Statement
    parseStatement(pgqlStr, stmt);

    // Initialize graph-specific variables
    boolean pgmCreated = false;

    // create/update graph
    switch (this.stmt.getStatementType()) {
      // Queries and modifications share handling: the statement itself is the query graph, and its
      // graph name drives the context update.
      case SELECT :
      case GRAPH_MODIFY :
        {
          // Get Query Graph
          qg = (GraphQuery)this.stmt;
          if (ms_log.isDebugEnabled())
            ms_log.debug("\nGraph Query:\n" + qg.toString());

          // Returns the context's flag, which triggers the second parse below when true.
          pgmCreated = updateGraphInfo(qg);
          setBvInfo(bvInfo);
          break;
        }
      // getCreateType validates the OPTIONS clause here, so a bad option fails before
      // buildTranslation is ever called.
      case CREATE_PROPERTY_GRAPH :
        {
          CreatePropertyGraph cpg = (CreatePropertyGraph) this.stmt;
          pgmCreated = updateGraphInfo(cpg.getGraphName(),
                  getCreateType(cpg));
          break;
        }
      case CREATE_SUPER_PROPERTY_GRAPH :
        {
          CreateSuperPropertyGraph cspg = (CreateSuperPropertyGraph) this.stmt;
          pgmCreated = updateGraphInfo(cspg.getGraphName(),
                  getCreateType(cspg));
          break;
        }
      // A drop carries no graph type, so null is passed as the create type.
      case DROP_PROPERTY_GRAPH :
        {
          pgmCreated = updateGraphInfo(((DropPropertyGraph) this.stmt).getGraphName(),
                  null);
          break;
        }
      // CALL skips graph resolution, so it works even when no graph is set on the connection.
      case CALL:
        isCallStatement = true;
        break;
    }

    // Parses again with the original inputs so that this.stmt is rebuilt against the context as
    // just updated.
    if (pgmCreated)
      parseStatement(pgqlStr, stmt);

    // Checked after graph resolution, so the context has already been updated by the time this
    // throws.
    if (this.stmt.getStatementType() == StatementType.GRAPH_MODIFY && !ctx.isModifySupported())
      throw new PgqlToSqlException("INSERT/UPDATE/DELETE is only available for 18C and later versions");
  }

  /**
   * Requires a prior prepareTranslation call, because it reads stmt and, for queries, qg and
   * bvInfo.
   */
  public PgqlSqlTrans buildTranslation() {
    PgqlSqlTrans sqlTrans;
    
    // Perform work
    switch (stmt.getStatementType()) {
      case SELECT:
        // A SELECT on a graph type other than PG_VIEWS or PG_SQL is rejected.
        if(ctx.graphType == GraphType.PG_VIEWS) {
          sqlTrans = buildPgViewSqlQueryTrans();
        }
        else if (ctx.graphType == GraphType.PG_SQL) {
          sqlTrans = buildPgSqlSqlQueryTrans();
        }
        else
          throw new PgqlToSqlException(
                  "Unsupported statement type:" +
                          stmt.getStatementType());
        break;

      case GRAPH_MODIFY:
        if (ctx.graphType == GraphType.PG_VIEWS) {
          sqlTrans = buildPgViewSqlModifyTrans();
        }
        else
          throw new PgqlToSqlException(
                  "Unsupported statement type:" +
                          stmt.getStatementType());
        break;

      case CREATE_PROPERTY_GRAPH:
        CreatePropertyGraph cpg = (CreatePropertyGraph) stmt;
        // The graph type is derived again from OPTIONS, not read from the context; both PG_VIEWS
        // and PG_SQL lead to the same create translation.
        GraphType graphType = getCreateType(cpg);
        if(graphType == GraphType.PG_VIEWS || graphType == GraphType.PG_SQL) {
          // Allocate Translation
          sqlTrans = new PgqlSqlCreateTransImpl(
                  cpg.getGraphName().getSchemaName(),
                  cpg.getGraphName().getName(),
                  new Object[] {cpg});
        }
        else {
          throw new PgqlToSqlException(
                  "Unsupported statement type:" +
                          stmt.getStatementType());
        }
        break;

      case CREATE_SUPER_PROPERTY_GRAPH:
        CreateSuperPropertyGraph cspg = (CreateSuperPropertyGraph) stmt;
        // Super graphs exist only for PG views; a PG_SQL option reaches the BASE GRAPHS error
        // below.
        if(getCreateType(cspg) == GraphType.PG_VIEWS) {
          // Allocate Translation
          sqlTrans = new PgqlSqlCreateTransImpl(
                  cspg.getGraphName().getSchemaName(),
                  cspg.getGraphName().getName(),
                  new Object[] {cspg});
        }
        else {
          throw new PgqlToSqlException("BASE GRAPHS clause can only be used in combination with OPTIONS (PG_PGQL)");
        }
        break;

      case DROP_PROPERTY_GRAPH:
        DropPropertyGraph dpg = (DropPropertyGraph) stmt;
        sqlTrans = new PgqlSqlDropTransImpl(
                dpg.getGraphName().getSchemaName(),
                dpg.getGraphName().getName(),
                null);
        break;
      case CALL:
        sqlTrans = new PgqlExecuteCallStatement(ctx.pgqlConn, (CallStatement) stmt);
        break;
      default:
        throw new PgqlToSqlException(
                "Unsupported statement type:" + stmt.getStatementType());
    }

    // Return result
    return sqlTrans;
  }

  /**
   * Private methods
   */
  private boolean updateGraphInfo(GraphQuery gq) {
    // Resolves the target graph; for modifications an INSERT INTO name overrides the query's graph
    // name. For example, MATCH ON g1 with INSERT INTO g2 throws, while INSERT INTO g2 with no
    // pattern resolves to g2. With several named INSERTs, the last one checked wins.
    SchemaQualifiedName graphName = gq.getGraphName();
    if (gq.getStatementType() == StatementType.GRAPH_MODIFY) {
      for (Modification m : ((ModifyQuery)gq).getModifications()) {
        if (m.getModificationType() == ModificationType.INSERT) {
          SchemaQualifiedName insertGraphName = ((InsertClause)m).getGraphName();
          if (insertGraphName != null) {
            if (gq.getGraphPattern() != null && !insertGraphName.equals(graphName))
              throw new PgqlToSqlException(
                  "Graph specified in INTO clause and MATCH ON clause should be the same");
            graphName = insertGraphName;
          }
        }
      }
    }

    return updateGraphInfo(graphName, null);
  }

  /**
   * Fills missing parts from the connection. For example, a name with no schema, such as g, uses
   * the connection's schema, and a null name uses the connection's graph; if that graph is null
   * too, GRAPH_NOT_SET_ERROR is thrown.
   */
  private boolean updateGraphInfo(SchemaQualifiedName sqGraphName, GraphType createType) {
    // Populate schema name
    String schemaName;
    if((sqGraphName != null) && (sqGraphName.getSchemaName() != null))
      schemaName = sqGraphName.getSchemaName();
    else
      schemaName = ctx.pgqlConn.getSchema();

    // Retrieve graph name
    String graphName;
    if((sqGraphName != null) && (sqGraphName.getName() != null))
      graphName = sqGraphName.getName();
    else 
    {
      if(ctx.pgqlConn.getGraph() == null)
        throw new PgqlToSqlException(GRAPH_NOT_SET_ERROR);
      else
        graphName = ctx.pgqlConn.getGraph();
    }

    if(ms_log.isDebugEnabled())
      ms_log.debug("Updating graph info:\n    schemaName=[" + schemaName + "]" +
              "\n     graphName=[" + graphName + "]\n");

    return ctx.updateGraphInfo(schemaName, graphName, createType);
  }

  /**
   * Resets the per-statement state so that nothing from a previous prepareTranslation leaks into
   * the next one.
   */
  private void clearDataStructures() {
    stmt = null;
    qg = null;
    sqlBuff = new StringBuffer();
    bvInfo = null;
  }

  /**
   * Either parses the string through the shared parser, with a metadata provider backed by the
   * shared cache, or adopts the given statement. If both inputs are null, this.stmt becomes null.
   */
  private void parseStatement(String pgqlStr, oracle.pgql.lang.ir.PgqlStatement stmt)
          throws PgqlException, PgqlToSqlException
  {
    // Check input
    if ((pgqlStr != null) && (stmt != null))
      throw new PgqlToSqlException(
              "Invalid input to parseStatement(): " +
                      "both pgqlStr and stmt are non-null");

    if (ms_log.isDebugEnabled())
      ms_log.debug("\nPGQL Query String:\n" + pgqlStr);
    if (pgqlStr != null)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nObtaining PgqlStatement from PGQL string");
      // Obtain the Analyzed Graph representation
      PgqlResult res = pgql.parse(pgqlStr, new MetadataProvider(ctx.pgqlConn, metadataCache));

      // Check for Pgql Errors
      String errorMsgs = res.getErrorMessages();
      // Throws only when messages are non-empty and the query is invalid; a valid result that
      // carries messages proceeds.
      if ((errorMsgs != null) && (errorMsgs.length() > 0) && (!res.isQueryValid()))
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nErrors:\n" + errorMsgs);
        throw new PgqlToSqlException(errorMsgs);
      }

      // Get PgqlStatement object
      this.stmt = res.getPgqlStatement();
    } 
    else 
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nUsing passed-in Statement");
      this.stmt = stmt;
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("\nPGQL PgqlStatement:\n" + this.stmt);

  }

  private void setBvInfo(BindValueInfo bvInfo) {
    this.bvInfo = bvInfo;
  }

  /**
   * Always processes bind variables for block index 0 and replaces the buffer with the result.
   */
  private void processBindVariables() {
    sqlBuff = new StringBuffer(
        bvInfo.processBindVariables(sqlBuff.toString(),0));
  }

  /**
   * Accepts exactly one option, matched case-insensitively. For example, pg_view is upper-cased to
   * PG_VIEW and maps to PG_VIEWS. CreateSuperPropertyGraph values are passed here as well.
   */
  private static GraphType getCreateType(CreatePropertyGraph cpg) {
    List<String> options = cpg.getOptions();

    if (options == null) {
      throw new PgqlToSqlException(
          "Graph type missing. Please provide a graph type in the OPTIONS clause, for example: " +
              "CREATE PROPERTY GRAPH ... OPTIONS ( PG_PGQL )");
    }

    if (options.size() != 1)
      throw new PgqlToSqlException("Only allowed options are one of {PG_PGQL, PG_SQL})");

    String option = options.get(0).toUpperCase();

    switch (option) {
      case "PG_SCHEMA":
        throw new PgqlToSqlException("PG_SCHEMA graphs are no longer supported");
      case "PG_VIEW":
      case "PG_PGQL":
        return GraphType.PG_VIEWS;
      case "PG_SQL":
        return GraphType.PG_SQL;
      default:
        throw new PgqlToSqlException("Unknown option in CREATE PROPERTY GRAPH: " + option);
    }
  }

  /**
   * Lazily creates the metadata cache shared by all translators.
   * The cache is stored as a static variable.
   */
  private static void initMetadataCache() {
    // Double-checked locking: the volatile field makes the unlocked first read see a fully built
    // cache, and the second check inside the lock stops two threads from both creating one.
    if (metadataCache == null) {
      synchronized(PgViewMetadataCache.class) {
        if (metadataCache == null)
          metadataCache = new PgViewMetadataCache();
      }
    }
  }

  /**
   * Clear graph metadata cache
   *
   * @param pgqlConn connection object
   */
  static void clearGraphMetadataCache(PgqlConnection pgqlConn) {
    // Each static management method creates the cache first, so it works even before any
    // translator has been constructed.
    initMetadataCache();

    // Connection - JDBC connection
    metadataCache.clear(pgqlConn.getJdbcConnection());
  }

  /**
   * Disable using graph metadata cache
   *
   * @param pgqlConn connection object
   */
  static void disableGraphMetadataCache(PgqlConnection pgqlConn) {
    initMetadataCache();

    // Connection - JDBC connection
    metadataCache.disable(pgqlConn.getJdbcConnection());
  }

  /**
   * Enable using graph metadata cache
   *
   * @param pgqlConn connection object
   */
  static void enableGraphMetadataCache(PgqlConnection pgqlConn) {
    initMetadataCache();

    // Connection - JDBC connection
    metadataCache.enable(pgqlConn.getJdbcConnection());
  }

  /**
   * Sets the maximum capacity of the metadata cache.
   * 
   * @param pgqlConn connection object
   * @param maxCapacity maximum capacity of the metadata cache
   */
  static void setGraphMetadataCacheMaxCapacity(PgqlConnection pgqlConn, int maxCapacity) {
    initMetadataCache();

    // Capacity is set per JDBC connection, like clear, disable and enable above.
    metadataCache.setMaxCapacity(pgqlConn.getJdbcConnection(), maxCapacity);
  }

  /**
   * Delete the graph metadata belong to the graph provided
   *
   * @param conn connection object
   * @param graphSchema name of the schema
   * @param graphName name of the graph
   */
  static void deleteGraphMetadata(Connection conn,
                                  String graphSchema,
                                  String graphName) {
    initMetadataCache();

    metadataCache.deleteGraphMetadata(conn, graphSchema, graphName);
  }

  /**
   * Checking whether the metadata cache contains the
   * graph metadata for the specified graph.
   *
   * @param conn connection object
   * @param graphSchema name of the schema
   * @param graphName name of the graph
   *
   * @return true, if the cache contains the metadata for the graph.
   *         false, otherwise.
   */
  public static boolean containsGraphMetadata(Connection conn,
                                              String graphSchema,
                                              String graphName) {
    initMetadataCache();

    // Looks up the cache entry keyed by connection, schema and graph name without loading any
    // metadata.
    boolean inCache = metadataCache.containsKey(conn, graphSchema, graphName);

    // for debugging
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Graph is " + (inCache ? "" : "not ") + "in cache");
    }

    return inCache;
  }

}
