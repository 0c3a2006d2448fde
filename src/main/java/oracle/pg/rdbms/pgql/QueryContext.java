package oracle.pg.rdbms.pgql;

import java.sql.SQLException;

import oracle.pg.rdbms.pgql.pgview.GraphMetadataHandler;

/**
 * Per-statement translation context: the connection, the graph the statement runs on, the query options and the
 * database features the translation depends on.
 */
public class QueryContext {

  static final String PGM_GRAPH = "PROPERTY_GRAPH_METADATA";

  public final PgqlConnection pgqlConn;
  public String schemaName;
  public String graphName;
  public GraphType graphType;

  // query options (PgqlUtils.setQueryOptions)
  public boolean useIso;
  public boolean checkTypes;
  public boolean spCreateView;
  public boolean spCreateTable;
  public boolean reversePath;
  public boolean pushSrcHops;
  public boolean pushDstHops;

  // cleared during a translation when a path query text is too long for a VARCHAR2 literal
  public boolean spStartVC;
  public boolean spEndVC;
  public boolean spPathVC;

  /**
   * Counter for getNextQbId: 0, 1, 2, ... over the life of the context; resetOptions does not
   * restart it.
   */
  private int qbId;
  /**
   * -1 means not fetched yet; once a read succeeds, the version is kept for the life of the
   * context.
   */
  private int dbMajorVersion = -1;

  private QueryContext(PgqlConnection pgqlConn) {
    this.pgqlConn = pgqlConn;
    resetOptions();
  }

  public static QueryContext getQueryContext(PgqlConnection pgqlConn) {
    return new QueryContext(pgqlConn);
  }

  /**
   * Also re-arms the three VC flags, which a translation may have cleared.
   */
  void resetOptions() {
    useIso = false;
    checkTypes = true;
    spCreateView = false;
    spCreateTable = false;
    reversePath = true;
    pushSrcHops = true;
    pushDstHops = true;
    spStartVC = true;
    spEndVC = true;
    spPathVC = true;
  }

  public int getNextQbId() {
    return qbId++;
  }

  /**
   * Sets the graph of the statement and its type: createType for CREATE, otherwise the type of the existing graph.
   * The PROPERTY_GRAPH_METADATA graph is (re)built first.
   *
   * @return true if the PROPERTY_GRAPH_METADATA graph was created, so that the statement has to be parsed again
   */
  public boolean updateGraphInfo(String schema, String graph, GraphType createType) {
    schemaName = schema;
    graphName = graph;
    // For CREATE the graph need not exist yet, so neither the metadata graph setup nor the
    // existence check is done.
    if (createType != null) {
      graphType = createType;
      return false;
    }

    boolean pgmCreated = false;
    // Done before the type lookup so that a metadata graph created just now is found by it.
    if (PGM_GRAPH.equals(graph)) {
      try {
        pgmCreated = GraphMetadataHandler.graphMetadataInitiator(pgqlConn, schema);
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    }

    graphType = PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), schema, graph, false);
    if (graphType == null) {
      throw new PgqlToSqlException("Graph " + schema + "." + graph + " does not exist.");
    }
    return pgmCreated;
  }

  /** INSERT / UPDATE / DELETE need Oracle Database 18c or later. */
  public boolean isModifySupported() {
    return getDbMajorVersion() >= 18;
  }

  /** Shortest-path functions take CURSOR arguments from 18c on (with_clause.sql), not in 12c (with_clause_12c.sql). */
  public boolean isShortestPathCursorSupported() {
    return getDbMajorVersion() >= 18;
  }

  /** Joins of a subquery to a path of the outer query need a database later than 21c. */
  public boolean sbqJoinWorks() {
    return getDbMajorVersion() > 21;
  }

  private int getDbMajorVersion() {
    if (dbMajorVersion < 0) {
      try {
        dbMajorVersion = pgqlConn.getJdbcConnection().getMetaData().getDatabaseMajorVersion();
      } catch (SQLException ex) {
        throw new PgqlToSqlException(ex);
      }
    }
    return dbMajorVersion;
  }
}
