package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SQL text helpers: query wrapper and hints, quoting of names and literals.
 */
public final class DbmsUtils {

  /** Longest piece of text put in one SQL string literal (at most 4000 bytes even when every quote is doubled). */
  private static final int CHUNK_SIZE = 2000;

  /**
   * Matches anywhere in the text, in any case, including inside subqueries.
   */
  private static final Pattern PLSQL_WITH_CLAUSE = Pattern.compile("\\bWITH\\s+(FUNCTION|PROCEDURE)\\b",
      Pattern.CASE_INSENSITIVE);

  private DbmsUtils() {
  }

  /**
   * Wraps a query with the PARALLEL / DYNAMIC_SAMPLING hints and a limit of maxResults rows (when positive). The
   * query is returned as it is when there is nothing to add.
   */
  public static StringBuffer getQueryWrapper(String sql, int maxResults, int parallel, int dynamicSampling) {
    // Tested without WITH_PLSQL, so a PL/SQL WITH clause on its own never causes wrapping.
    if (maxResults <= 0 && buildHint(parallel, dynamicSampling, false, false).isEmpty()) {
      return new StringBuffer(sql);
    }
    // a PL/SQL WITH clause in a subquery needs the WITH_PLSQL hint in the outer query
    String hint = buildHint(parallel, dynamicSampling, false, hasWithClause(sql));
    StringBuffer wrapper = new StringBuffer("SELECT ");
    if (!hint.isEmpty()) {
      wrapper.append("/*+ ").append(hint).append("*/ ");
    }
    // The newlines keep a trailing "--" comment in the query from swallowing the closing
    // parenthesis.
    wrapper.append("* FROM (\n").append(sql).append("\n)");
    if (maxResults > 0) {
      // Example: maxResults 100 gives "SELECT * FROM (\n...\n) WHERE ROWNUM <= 100".
      wrapper.append(" WHERE ROWNUM <= ").append(maxResults);
    }
    return wrapper;
  }

  /**
   * Builds the body of a hint: "PARALLEL(n) " when parallel is positive, "DYNAMIC_SAMPLING(n) " when it differs from
   * the database default 2, "APPEND " for a parallel insert when append, "WITH_PLSQL " when withPlsql. Empty if none.
   */
  public static String buildHint(int parallel, int dynamicSampling, boolean append, boolean withPlsql) {
    StringBuilder hint = new StringBuilder();
    if (parallel > 0) {
      hint.append("PARALLEL(").append(parallel).append(") ");
      // APPEND only comes with PARALLEL; with parallel 0 or less it is dropped.
      if (append) {
        hint.append("APPEND ");
      }
    }
    if (dynamicSampling != 2) {
      hint.append("DYNAMIC_SAMPLING(").append(dynamicSampling).append(") ");
    }
    if (withPlsql) {
      hint.append("WITH_PLSQL ");
    }
    return hint.toString();
  }

  /** Statements with bind values do not fill the private temporary table in parallel. */
  public static int getParallelSafeValueForPTT(int parallel, List<Object> bindValues) {
    // A null or empty list keeps the given degree; any bind value forces 0.
    return bindValues == null || bindValues.isEmpty() ? parallel : 0;
  }

  /** Whether the query has a WITH clause declaring PL/SQL functions or procedures. */
  public static boolean hasWithClause(String sql) {
    return PLSQL_WITH_CLAUSE.matcher(sql).find();
  }

  public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt) {
    try {
      if (rs != null) {
        rs.close();
      }
    } catch (SQLException ignored) {
    }
    try {
      if (stmt != null) {
        stmt.close();
      }
    } catch (SQLException ignored) {
    }
  }

  /** The quoted, schema-qualified name of a metadata table of a graph, e.g. "S"."G_ELEM_TABLE$". */
  public static String getTableForSuffix(Connection conn, String schema, String graph, String suffix)
      throws SQLException {
    return enquoteTableName(conn, schema) + "." + enquoteTableName(conn, graph + suffix);
  }

  /** The name in double quotes, as the JDBC driver quotes identifiers. */
  public static String enquoteTableName(Connection conn, String name) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      // With alwaysQuote true the name is always quoted, so its case is kept as given.
      return stmt.enquoteIdentifier(name, true);
    }
  }

  /** The text as a SQL string literal (N'...' when national), with its quotes doubled. */
  public static String escapeAndEnquoteLiteral(String text, boolean national) {
    // Example: O'Neil becomes 'O''Neil'.
    return (national ? "N'" : "'") + text.replace("'", "''") + "'";
  }

  /**
   * The text as a CLOB expression: concatenated TO_CLOB literals of at most CHUNK_SIZE characters each.
   */
  public static String splitClobInChunks(String text) {
    StringBuilder clob = new StringBuilder();
    // The i == 0 clause runs one pass for empty text, so the result is never an empty expression.
    for (int i = 0; i < text.length() || i == 0; i += CHUNK_SIZE) {
      if (i > 0) {
        clob.append(" || ");
      }
      // Example: 4500 characters give chunks of 2000, 2000 and 500, joined by " || ".
      String chunk = text.substring(i, Math.min(text.length(), i + CHUNK_SIZE));
      clob.append("TO_CLOB(").append(escapeAndEnquoteLiteral(chunk, false)).append(")");
    }
    return clob.toString();
  }
}
