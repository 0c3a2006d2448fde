package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;

/**
 * Bind variables of a translated statement: the tokens the translators emit for them ({@link #getBvEncoding}), their
 * JDBC positions in each SQL statement, and the values set before the statement is prepared.
 */
public class BindValueInfo {

  /**
   * Token written by getBvEncoding; the digits are the PGQL parameter index, e.g. "#PGQL_BV3#" for
   * parameter 3.
   */
  private static final Pattern BV_TOKEN = Pattern.compile("#PGQL_BV(\\d+)#");

  /** statement index -> PGQL parameter index of each JDBC position (0-based) of that statement */
  private final Map<Integer, List<Integer>> stmtParams = new TreeMap<>();
  /** PGQL parameter index -> value */
  private final Map<Integer, Object> values = new TreeMap<>();

  private BindValueInfo() {
  }

  public static BindValueInfo getBindValueInfo() {
    return new BindValueInfo();
  }

  public static String getBvEncoding(BindVariable bv) {
    return "#PGQL_BV" + bv.getParameterIndex() + "#";
  }

  /**
   * Replaces the bind variable tokens of sql by '?' and records their PGQL parameter indexes for statement stmtIdx.
   */
  public String processBindVariables(String sql, int stmtIdx) {
    // One entry per '?' in order, so list index i is JDBC position i+1. Example: "a = #PGQL_BV2#
    // OR b = #PGQL_BV5#" gives "a = ? OR b = ?" and [2, 5].
    List<Integer> params = new ArrayList<>();
    Matcher m = BV_TOKEN.matcher(sql);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      params.add(Integer.parseInt(m.group(1)));
      m.appendReplacement(sb, "?");
    }
    m.appendTail(sb);
    // A second call for the same stmtIdx replaces its earlier positions.
    stmtParams.put(stmtIdx, params);
    return sb.toString();
  }

  /**
   * Returns a view of the values set for the JDBC positions of statement stmtIdx (null where none is set), which shows
   * the values set later too. For a statement without recorded positions, the values in PGQL parameter order.
   */
  public List<Object> getSqlBvList(int stmtIdx) {
    // Both maps are read on each call rather than copied, so values and positions recorded later
    // are seen.
    return new AbstractList<Object>() {
      @Override
      public Object get(int i) {
        List<Integer> params = stmtParams.get(stmtIdx);
        // Without recorded positions, values come in ascending parameter index, since values is a
        // TreeMap; each get copies them.
        return params == null ? new ArrayList<>(values.values()).get(i) : values.get(params.get(i));
      }

      @Override
      public int size() {
        List<Integer> params = stmtParams.get(stmtIdx);
        return params == null ? values.size() : params.size();
      }
    };
  }

  /**
   * Returns the index of the first statement that uses PGQL parameter paramIdx, and its 0-based JDBC positions there.
   */
  public Pair<Integer, List<Integer>> getBindPositions(int paramIdx) {
    // stmtParams is a TreeMap, so statements are scanned in ascending index and the lowest one
    // using the parameter wins.
    for (Map.Entry<Integer, List<Integer>> e : stmtParams.entrySet()) {
      List<Integer> positions = new ArrayList<>();
      for (int i = 0; i < e.getValue().size(); i++) {
        if (e.getValue().get(i) == paramIdx) {
          positions.add(i);
        }
      }
      if (!positions.isEmpty()) {
        return new Pair<>(e.getKey(), positions);
      }
    }
    // Also thrown when no statement has been processed yet.
    throw new PgqlToSqlException("Invalid bind variable index [" + paramIdx + "]");
  }

  public void setBoolean(int parameterIndex, boolean x) {
    // Setting an index again overwrites its earlier value, whatever its type.
    values.put(parameterIndex, x);
  }

  public void setDouble(int parameterIndex, double x) {
    values.put(parameterIndex, x);
  }

  public void setFloat(int parameterIndex, float x) {
    values.put(parameterIndex, x);
  }

  public void setInt(int parameterIndex, int x) {
    values.put(parameterIndex, x);
  }

  public void setLong(int parameterIndex, long x) {
    values.put(parameterIndex, x);
  }

  public void setString(int parameterIndex, String x) {
    values.put(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x) {
    values.put(parameterIndex, x);
  }
}
