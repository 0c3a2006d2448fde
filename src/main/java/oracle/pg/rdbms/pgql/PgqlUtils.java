package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.PgqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers of the PGQL to SQL translation: graph type lookup, option strings, identifiers.
 */
public final class PgqlUtils {

  private static final Logger ms_log = LoggerFactory.getLogger(PgqlUtils.class);

  private static final String PG_VIEW_QUERY =
      "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE OWNER = ? AND TABLE_NAME = ?";
  private static final String PG_SQL_QUERY =
      "SELECT COUNT(*) FROM SYS.ALL_PROPERTY_GRAPHS WHERE OWNER = ? AND GRAPH_NAME = ?";

  private PgqlUtils() {
  }

  /**
   * Returns the type of a graph: PG_VIEWS if its metadata tables (GRAPH_ELEM_TABLE$ ...) exist, PG_SQL if the database
   * lists a SQL property graph of that name, null if there is no such graph. The flag does not change the lookup.
   */
  public static GraphType getGraphType(Connection conn, String owner, String graph, boolean flag) {
    try {
      // Checked first, so a name that is both a PG_VIEWS and a SQL property graph resolves to
      // PG_VIEWS. Unlike the second lookup, an SQLException here is rethrown unchecked.
      if (count(conn, PG_VIEW_QUERY, owner, graph + "_ELEM_TABLE$") > 0) {
        return GraphType.PG_VIEWS;
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
    try {
      if (count(conn, PG_SQL_QUERY, owner, graph) > 0) {
        return GraphType.PG_SQL;
      }
    } catch (SQLException ex) {
      // no dictionary view of SQL property graphs (database before 23ai): no PG_SQL graph
      ms_log.debug("SQL property graphs not available: " + ex.getMessage());
    }
    return null;
  }

  private static int count(Connection conn, String query, String owner, String name) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      ps.setString(1, owner);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        // COUNT(*) without GROUP BY always yields exactly one row, so the result of next() is not
        // tested.
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  /**
   * Sets the query options of ctx from a "NAME=T|F,..." list; options not in the list take their defaults.
   * Names: USE_ISO, CHECK_TYPES, SP_CREATE_VIEW, SP_CREATE_TABLE, REVERSE_PATH, PUSH_SRC_HOPS, PUSH_DST_HOPS.
   */
  public static void setQueryOptions(QueryContext ctx, String matchOptions) throws PgqlException {
    // Reset first so the options of an earlier statement on the same context do not carry over;
    // this also sets spStartVC, spEndVC and spPathVC back to true.
    ctx.resetOptions();
    for (Map.Entry<String, Boolean> option : parseOptions(matchOptions).entrySet()) {
      boolean value = option.getValue();
      switch (option.getKey()) {
        case "USE_ISO":
          ctx.useIso = value;
          break;
        case "CHECK_TYPES":
          ctx.checkTypes = value;
          break;
        case "SP_CREATE_VIEW":
          ctx.spCreateView = value;
          break;
        case "SP_CREATE_TABLE":
          ctx.spCreateTable = value;
          break;
        case "REVERSE_PATH":
          ctx.reversePath = value;
          break;
        case "PUSH_SRC_HOPS":
          ctx.pushSrcHops = value;
          break;
        case "PUSH_DST_HOPS":
          ctx.pushDstHops = value;
          break;
        // parseOptions has already upper-cased the names, so "use_iso=t" matches USE_ISO.
        default:
          throw new PgqlException("Unknown query option: " + option.getKey());
      }
    }
  }

  /**
   * Sets the modify options of modifyCtx from a "NAME=T|F,..." list (names of ModifyContext.BooleanOption);
   * options not in the list are off.
   */
  public static void setModifyOptions(ModifyContext modifyCtx, String options) throws PgqlException {
    modifyCtx.resetOptions();
    for (Map.Entry<String, Boolean> option : parseOptions(options).entrySet()) {
      ModifyContext.BooleanOption name;
      try {
        name = ModifyContext.BooleanOption.valueOf(option.getKey());
      } catch (IllegalArgumentException ex) {
        throw new PgqlException("Unknown modify option: " + option.getKey());
      }
      modifyCtx.setOption(name, option.getValue());
    }
  }

  private static Map<String, Boolean> parseOptions(String options) throws PgqlException {
    Map<String, Boolean> parsed = new LinkedHashMap<>();
    if (options == null) {
      return parsed;
    }
    // Empty or blank segments are skipped, so null, "" and "A=T,,B=F," are all accepted.
    for (String option : options.split(",")) {
      if (option.trim().isEmpty()) {
        continue;
      }
      // Limit -1 keeps trailing empty strings, so "A=" gives an empty value and "A=T=F" gives
      // three parts; both are rejected below.
      String[] nameValue = option.split("=", -1);
      String value = nameValue.length == 2 ? nameValue[1].trim().toUpperCase() : "";
      if (!value.equals("T") && !value.equals("F")) {
        throw new PgqlException("Invalid option [" + option.trim() + "], expected NAME=T or NAME=F");
      }
      // A repeated name keeps its first position but takes the last value, so "A=T,A=F" sets A to
      // false.
      parsed.put(nameValue[0].trim().toUpperCase(), value.equals("T"));
    }
    return parsed;
  }

  /** A mutable list of the elements. */
  @SafeVarargs
  public static <T> List<T> buildList(T... elems) {
    List<T> list = new ArrayList<>(elems.length);
    for (T elem : elems) {
      list.add(elem);
    }
    return list;
  }

  /**
   * Encloses an identifier in double quotes, doubling the double quotes in it. An identifier that is already
   * enclosed in double quotes (and has none inside) is returned as it is.
   */
  public static String escapeAndEnquoteIdentifier(String identifier) {
    // For example, ab becomes "ab", a"b becomes "a""b" and "x" is unchanged. A lone double quote
    // has length 1 and becomes four double quotes.
    if (identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"")
        && identifier.indexOf('"', 1) == identifier.length() - 1) {
      return identifier;
    }
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }
}
