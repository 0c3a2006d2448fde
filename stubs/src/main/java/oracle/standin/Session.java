/*
 * Part of the Oracle Database stand-in (no Oracle code): one connection to it, Proxy wrappers of the H2 connection,
 * its statements (castable to OraclePreparedStatement) and DatabaseMetaData (product "Oracle", version 19).
 */
package oracle.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.TIMESTAMPTZ;

/**
 * Wraps an H2 connection in a Connection proxy that rewrites Oracle SQL into H2 SQL. Prepared and
 * callable statements are Stmt proxies that queue binds and settings and prepare the H2 statement
 * only at first execution. PL/SQL blocks never reach H2: the PlSql interpreter runs them with the
 * bind values as inputs and fills the out map. Commit and rollback also forget the private
 * temporary table mapping.
 */
final class Session implements InvocationHandler {

  private static final Pattern BLOCK = Pattern.compile("^\\s*(DECLARE|BEGIN)\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern DDL = Pattern.compile("^\\s*(?:CREATE|ALTER)\\s+(?:OR\\s+REPLACE\\s+)?"
      + "(?:(?:FORCE|NOFORCE|CACHED|MEMORY)\\s+)*(?:TABLE|VIEW)\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?"
      + "(?:(\"[^\"]+\"|[\\w$#]+)\\s*\\.\\s*)?(\"[^\"]+\"|[\\w$#]+)", Pattern.CASE_INSENSITIVE);
  private static final Pattern PTT = Pattern.compile("\\bORA\\$PTT_[\\w$#]*", Pattern.CASE_INSENSITIVE);

  final Connection h2;
  final Connection proxy;
  private final Connection ddlTimes; // auto-commit connection to the same database, for SYS.STANDIN_DDL_TIME
  private final Map<String, String> ptts = new HashMap<>(); // private temporary table -> H2 local temporary table
  private int pttCount;

  Session(Connection h2) throws SQLException {
    this.h2 = h2;
    ddlTimes = DriverManager.getConnection(h2.getMetaData().getURL());
    proxy = (Connection) Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { Connection.class },
        this);
  }

  static boolean isBlock(String sql) {
    return BLOCK.matcher(sql).find();
  }

  /** equals, hashCode, toString of a proxy: by identity */
  static Object objectMethod(Object p, Method m, Object[] args) {
    return switch (m.getName()) {
      case "equals" -> p == args[0];
      case "hashCode" -> System.identityHashCode(p);
      default -> "OracleStandIn " + m.getDeclaringClass().getSimpleName() + "@" + System.identityHashCode(p);
    };
  }

  @Override
  public Object invoke(Object p, Method m, Object[] args) throws Throwable {
    if (m.getDeclaringClass() == Object.class) {
      return objectMethod(p, m, args);
    }
    switch (m.getName()) {
      case "createStatement":
        return new Stmt(null, (Statement) call(h2, m, args)).proxy;
      case "prepareStatement":
      case "prepareCall":
        return new Stmt(m, args).proxy;
      case "getMetaData":
        DatabaseMetaData md = h2.getMetaData();
        return Proxy.newProxyInstance(Session.class.getClassLoader(), new Class<?>[] { DatabaseMetaData.class },
            (x, dm, a) -> switch (dm.getName()) {
              case "getDatabaseProductName" -> "Oracle";
              // These are fixed values for whatever H2 runs underneath, while Oracle's driver
              // reports the real server's version.
              case "getDatabaseProductVersion" -> "Oracle Database 19c (stand-in on H2 " + md.getDatabaseProductVersion()
                  + ")";
              case "getDatabaseMajorVersion" -> 19;
              case "getDatabaseMinorVersion" -> 0;
              case "getConnection" -> proxy;
              default -> call(md, dm, a);
            });
      case "close":
        ddlTimes.close();
        return call(h2, m, args);
      case "commit":
      case "rollback":
        Object r = call(h2, m, args);
        if (args == null) {
          ptts.clear(); // H2 drops the local temporary tables at commit and rollback
        }
        return r;
      default:
        return call(h2, m, args);
    }
  }

  static Object call(Object target, Method m, Object[] args) throws SQLException {
    try {
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof SQLException) {
        throw OracleStandIn.ora((SQLException) e.getCause());
      }
      throw new RuntimeException(e.getCause());
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Oracle SQL -> H2 SQL; null for a statement without effect here (ALTER SESSION) */
  String rewrite(String sql) throws SQLException {
    List<SqlText.Tok> t = SqlText.tokenize(sql);
    if (PropertyGraphs.isDdl(t)) {
      PropertyGraphs.execute(this, sql); // bookkeeping only, nothing for H2 to run
      return null;
    }
    if (t.size() > 1 && t.get(0).is("ALTER") && t.get(1).is("SESSION")) {
      // Every ALTER SESSION except SET CURRENT_SCHEMA is dropped, so NLS and other session
      // settings have no effect here, unlike in Oracle.
      return t.size() > 3 && t.get(3).is("CURRENT_SCHEMA") ? "SET SCHEMA " + t.get(t.size() - 1).text() : null;
    }
    if (t.size() > 5 && t.get(0).is("CREATE") && t.get(1).is("PRIVATE") && t.get(4).text().toUpperCase()
        .startsWith("ORA$PTT_")) {
      String physical = t.get(4).name() + "_" + ++pttCount;
      ptts.put(t.get(4).name(), physical);
      int end = SqlText.close(t, 5);
      sql = "CREATE LOCAL TEMPORARY TABLE " + physical + " " + SqlText.join(sql, t, 5, end + 1, null)
          + " ON COMMIT DROP TRANSACTIONAL";
    } else if (t.size() == 3 && t.get(0).is("DROP") && t.get(1).is("TABLE") && ptts.containsKey(t.get(2).name())) {
      return "DELETE FROM " + ptts.remove(t.get(2).name()); // PTT DDL does not commit in Oracle; H2's DROP would
    } else if (!ptts.isEmpty()) {
      Matcher m = PTT.matcher(sql);
      StringBuilder sb = new StringBuilder();
      while (m.find()) {
        m.appendReplacement(sb, Matcher.quoteReplacement(ptts.getOrDefault(m.group().toUpperCase(), m.group())));
      }
      sql = m.appendTail(sb).toString();
    }
    sql = SqlText.rewriteTokens(sql);
    if (sql.contains("(+)") || sql.contains("( + )")) {
      sql = SqlText.outerJoins(sql);
    }
    return SqlText.recursiveWith(sql, q -> {
      try (PreparedStatement ps = h2.prepareStatement(q)) {
        ResultSetMetaData md = ps.getMetaData();
        List<String> cols = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          cols.add(md.getColumnLabel(i));
        }
        return cols;
      }
    });
  }

  /** records the time of a successful CREATE / ALTER of a table or view for SYS.ALL_OBJECTS.LAST_DDL_TIME */
  void stampDdl(String sql) throws SQLException {
    Matcher m = DDL.matcher(sql);
    if (!m.find()) {
      return;
    }
    String owner = m.group(1) == null ? h2.getSchema() : SqlText.tokenize(m.group(1)).get(0).name();
    String name = SqlText.tokenize(m.group(2)).get(0).name();
    Timestamp time = Timestamp.valueOf(LocalDateTime.now().withNano(0));
    try (PreparedStatement ps = ddlTimes.prepareStatement(
        "SELECT LAST_DDL_TIME FROM SYS.STANDIN_DDL_TIME WHERE OWNER = ? AND OBJECT_NAME = ?")) {
      ps.setString(1, owner);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        // Times have second precision, so a second DDL on the same object within one second is
        // pushed one second past the stored time. In Oracle, both would get the same
        // LAST_DDL_TIME.
        if (rs.next() && !time.after(rs.getTimestamp(1))) {
          time = new Timestamp(rs.getTimestamp(1).getTime() + 1000);
        }
      }
    }
    try (PreparedStatement ps = ddlTimes.prepareStatement("MERGE INTO SYS.STANDIN_DDL_TIME KEY(OWNER, OBJECT_NAME) "
        + "VALUES (?, ?, ?)")) {
      ps.setString(1, owner);
      ps.setString(2, name);
      ps.setTimestamp(3, time);
      ps.executeUpdate();
    }
  }

  /** an H2 statement for the rewritten SQL (null: nothing to run), used by the PL/SQL interpreter */
  PreparedStatement prepare(String sql) throws SQLException {
    try {
      String h2Sql = rewrite(sql);
      return h2Sql == null ? null : h2.prepareStatement(h2Sql);
    } catch (SQLException e) {
      throw OracleStandIn.ora(e);
    }
  }

  void commit() throws SQLException {
    h2.commit();
    ptts.clear();
  }

  void rollback() throws SQLException {
    h2.rollback();
    ptts.clear();
  }

  /** A statement: plain (h2 given at creation) or prepared / callable (created at first execution). */
  final class Stmt implements InvocationHandler {
    final Object proxy = Proxy.newProxyInstance(Session.class.getClassLoader(),
        new Class<?>[] { CallableStatement.class, OraclePreparedStatement.class }, this);
    private final Method creator;
    private final Object[] creatorArgs;
    private final String sql;
    private final boolean block;
    private Statement h2Stmt;
    private boolean noResult; // the last execution ran a PL/SQL block or a statement without effect
    private PlSql plsql;
    private final TreeMap<Integer, Object[]> binds = new TreeMap<>(); // index -> setter and its arguments
    private final List<Object[]> settings = new ArrayList<>(); // statement settings made before the H2 statement
    private final List<Object> batch = new ArrayList<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private Object lastOut;
    private boolean closed; // closed before its H2 statement was made

    Stmt(Method creator, Object[] creatorArgs) {
      this.creator = creator;
      this.creatorArgs = creatorArgs;
      this.sql = (String) creatorArgs[0];
      this.block = isBlock(sql);
    }

    Stmt(String sql, Statement h2Stmt) {
      this.creator = null;
      this.creatorArgs = null;
      this.sql = sql;
      this.block = false;
      this.h2Stmt = h2Stmt;
    }

    @Override
    public Object invoke(Object p, Method m, Object[] args) throws Throwable {
      if (m.getDeclaringClass() == Object.class) {
        return objectMethod(p, m, args);
      }
      String n = m.getName();
      int nArgs = args == null ? 0 : args.length;
      if (closed && !n.equals("close") && !n.equals("isClosed")) {
        throw new SQLException("Closed Statement");
      }
      try {
        switch (n) {
          case "getConnection":
            return Session.this.proxy;
          case "setTIMESTAMPTZ":
            binds.put((Integer) args[0], new Object[] { PreparedStatement.class.getMethod("setObject", int.class,
                Object.class), new Object[] { args[0], ((TIMESTAMPTZ) args[1]).offsetDateTimeValue() } });
            return null;
          case "clearParameters":
            binds.clear();
            return null;
          case "addBatch":
            batch.add(nArgs == 0 ? new TreeMap<>(binds) : args[0]);
            return null;
          case "clearBatch":
            batch.clear();
            return null;
          case "executeBatch":
            return executeBatch();
          case "execute":
          case "executeQuery":
          case "executeUpdate":
          case "executeLargeUpdate":
            return execute(m, args);
          case "registerOutParameter":
            // For blocks the registered SQL type is ignored, so getters return the interpreter's
            // value as it is, where Oracle converts out values to the registered type.
            if (block) {
              return null;
            }
            break;
          case "getResultSet":
          case "getUpdateCount":
          case "getMoreResults":
            if (noResult) {
              return n.equals("getResultSet") ? null : n.equals("getUpdateCount") ? -1 : false;
            }
            break;
          case "wasNull":
            if (block) {
              // For blocks, null means the last out value read by an indexed getter was null. If
              // no getter has run yet, lastOut is still null, so this gives true.
              return lastOut == null;
            }
            break;
          case "close":
          case "cancel":
          case "isClosed":
            if (h2Stmt == null) {
              closed |= n.equals("close");
              return n.equals("isClosed") ? closed : null;
            }
            break;
          default:
            break;
        }
        if (block && n.startsWith("get") && nArgs == 1 && args[0] instanceof Integer) {
          Object v = lastOut = out.get(args[0]);
          return switch (n) {
            case "getInt" -> v == null ? 0 : ((Number) v).intValue();
            case "getLong" -> v == null ? 0L : ((Number) v).longValue();
            case "getString" -> v == null ? null : v.toString();
            default -> v;
          };
        }
        if (n.startsWith("set") && nArgs >= 2 && args[0] instanceof Integer) {
          binds.put((Integer) args[0], new Object[] { m, args });
          return null;
        }
        if (n.startsWith("set") && nArgs == 1 && h2Stmt == null) {
          settings.add(new Object[] { m, args });
          return null;
        }
        return call(h2(false), m, args);
      } catch (SQLException e) {
        throw OracleStandIn.ora(e);
      }
    }

    /** the H2 statement, prepared now if not yet (again at each execution for statements on private temporary tables) */
    private Statement h2(boolean executing) throws SQLException {
      if (h2Stmt == null || (executing && creator != null && PTT.matcher(sql).find())) {
        // A block is prepared only as this placeholder query; execution goes through runBlock
        // instead.
        String h2Sql = block ? "SELECT 1 FROM DUAL" : rewrite(sql);
        if (h2Sql == null) {
          return null;
        }
        Object[] a = creatorArgs.clone();
        a[0] = h2Sql;
        if (h2Stmt != null) {
          h2Stmt.close();
        }
        h2Stmt = (Statement) call(h2, creator.getName().equals("prepareCall") && !block ? creator
            : findPrepareStatement(creator), a);
        for (Object[] s : settings) {
          call(h2Stmt, (Method) s[0], (Object[]) s[1]);
        }
      }
      return h2Stmt;
    }

    private Method findPrepareStatement(Method m) {
      try {
        return Connection.class.getMethod("prepareStatement", m.getParameterTypes());
      } catch (NoSuchMethodException e) {
        throw new IllegalStateException(e);
      }
    }

    private Map<Integer, Object> values(Map<Integer, Object[]> b) {
      Map<Integer, Object> v = new HashMap<>();
      b.forEach((i, s) -> v.put(i, ((Method) s[0]).getName().equals("setNull") ? null : ((Object[]) s[1])[1]));
      return v;
    }

    private void runBlock(String text, Map<Integer, Object> in) throws SQLException {
      if (plsql == null || !plsql.source().equals(text)) {
        plsql = new PlSql(text);
      }
      out.clear();
      plsql.run(Session.this, in, out);
      noResult = true;
    }

    private Object execute(Method m, Object[] args) throws SQLException {
      String text = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
      if (creator == null) { // plain statement: the SQL comes with the call
        noResult = isBlock(text);
        if (!noResult) {
          String h2Sql = rewrite(text);
          noResult = h2Sql == null;
          if (!noResult) {
            Object[] a = args.clone();
            a[0] = h2Sql;
            Object r = call(h2Stmt, m, a);
            stampDdl(h2Sql);
            return r;
          }
        } else {
          runBlock(text, Map.of());
        }
      } else if (block) {
        runBlock(sql, values(binds));
      } else {
        noResult = h2(true) == null;
        if (!noResult) {
          applyBinds(binds);
          Object r = call(h2Stmt, m, args);
          stampDdl(sql);
          return r;
        }
      }
      return m.getName().equals("execute") ? (Object) false : m.getName().equals("executeQuery") ? null
          : m.getReturnType() == long.class ? (Object) 0L : (Object) 0;
    }

    private void applyBinds(Map<Integer, Object[]> b) throws SQLException {
      for (Object[] s : b.values()) {
        call(h2Stmt, (Method) s[0], (Object[]) s[1]);
      }
    }

    @SuppressWarnings("unchecked")
    private int[] executeBatch() throws SQLException {
      int[] counts = new int[batch.size()];
      try {
        if (block) {
          for (Object b : batch) {
            runBlock(sql, values((Map<Integer, Object[]>) b));
          }
          // Each block in the batch reports SUCCESS_NO_INFO, with no row counts.
          java.util.Arrays.fill(counts, Statement.SUCCESS_NO_INFO);
        } else if (creator == null) {
          for (int i = 0; i < counts.length; i++) {
            Statement s = (Statement) proxy;
            counts[i] = s.execute((String) batch.get(i)) ? Statement.SUCCESS_NO_INFO : Math.max(s.getUpdateCount(), 0);
          }
        } else if (h2(true) != null) {
          for (Object b : batch) {
            applyBinds((Map<Integer, Object[]>) b);
            ((PreparedStatement) h2Stmt).addBatch();
          }
          counts = h2Stmt.executeBatch();
        }
      } finally {
        batch.clear();
      }
      return counts;
    }
  }
}
