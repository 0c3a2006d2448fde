/*
 * Part of the Oracle Database stand-in (no Oracle code): an interpreter of the subset of PL/SQL that the product's
 * anonymous blocks use; expressions are evaluated by H2, and all SQL goes through the stand-in's rewrites.
 */
package oracle.standin;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.standin.SqlText.Tok;

final class PlSql {

  /**
   * Only these three names and OTHERS can match a handler. WHEN ZERO_DIVIDE, WHEN VALUE_ERROR or a
   * handler for any other named exception never catches here, although PL/SQL would catch the
   * matching error.
   */
  private static final Map<String, Integer> EXCEPTIONS = Map.of("NO_DATA_FOUND", 1403, "TOO_MANY_ROWS", 1422,
      "DUP_VAL_ON_INDEX", 1);
  private static final int NORMAL = 0, EXIT = 1, CONTINUE = 2;

  private final String src;
  private final List<Tok> t;
  private final Map<Integer, Integer> bindNo = new HashMap<>(); // token index of a ? -> bind number
  private final Set<String> types = new HashSet<>();
  private final Node root;
  private int p;

  private static final class Node {
    final String kind;
    String name;
    int[] e; // expression or SQL text range
    List<int[]> into = new ArrayList<>(), using = new ArrayList<>(), conds = new ArrayList<>();
    List<Node> decls = new ArrayList<>(), body = new ArrayList<>(), els = new ArrayList<>();
    List<List<Node>> bodies = new ArrayList<>();
    List<Set<String>> handlers = new ArrayList<>();

    Node(String kind) {
      this.kind = kind;
    }
  }

  PlSql(String src) throws SQLException {
    this.src = src;
    t = SqlText.tokenize(src);
    for (int k = 0; k < t.size(); k++) {
      if (t.get(k).is("?")) {
        bindNo.put(k, bindNo.size() + 1);
      }
    }
    try {
      root = block();
    } catch (IndexOutOfBoundsException e) {
      throw OracleStandIn.ora(6550, "PL/SQL: unexpected end of the block");
    }
  }

  String source() {
    return src;
  }

  void run(Session s, Map<Integer, Object> in, Map<Integer, Object> out) throws SQLException {
    new Ctx(s, in, out).exec(root);
  }

  // ---- parser

  private boolean peek(String... words) {
    return p < t.size() && Arrays.stream(words).anyMatch(w -> t.get(p).is(w));
  }

  private boolean accept(String w) {
    boolean b = peek(w);
    p += b ? 1 : 0;
    return b;
  }

  private void expect(String w) throws SQLException {
    if (!accept(w)) {
      throw OracleStandIn.ora(6550, "PL/SQL: " + w + " expected at \"" + (p < t.size() ? t.get(p).text() : "")
          + "\", position " + (p < t.size() ? t.get(p).start() : src.length()));
    }
  }

  /** index of the first of the words at depth 0 from p on */
  private int find(String... words) {
    for (int k = p, depth = 0; k < t.size(); k++) {
      Tok x = t.get(k);
      if (depth == 0 && Arrays.stream(words).anyMatch(x::is)) {
        return k;
      }
      depth += x.is("(") ? 1 : x.is(")") ? -1 : 0;
    }
    return t.size();
  }

  private List<int[]> list(String... ends) {
    int end = find(ends);
    List<int[]> l = SqlText.split(t, p, end, ",");
    p = end;
    return l;
  }

  private Node block() throws SQLException {
    Node b = new Node("BLOCK");
    if (accept("DECLARE")) {
      while (!peek("BEGIN")) {
        decl(b);
      }
    }
    expect("BEGIN");
    b.body = statements("EXCEPTION", "END");
    if (accept("EXCEPTION")) {
      while (accept("WHEN")) {
        Set<String> names = new HashSet<>();
        do {
          names.add(t.get(p++).name());
        } while (accept("OR"));
        expect("THEN");
        b.handlers.add(names);
        b.bodies.add(statements("WHEN", "END"));
      }
    }
    expect("END");
    accept(";");
    return b;
  }

  private void decl(Node b) throws SQLException {
    if (accept("TYPE")) {
      types.add(t.get(p).name());
      p = find(";") + 1;
      return;
    }
    Node d = new Node(accept("CURSOR") ? "CURSOR" : "VAR");
    d.name = t.get(p++).name();
    if (d.kind.equals("CURSOR")) {
      expect("IS");
      d.e = new int[] { p, find(";") };
    } else {
      int init = find(":=", "DEFAULT", ";");
      d.e = t.get(init).is(";") ? null : new int[] { init + 1, find(";") };
    }
    p = find(";") + 1;
    b.decls.add(d);
  }

  private List<Node> statements(String... ends) throws SQLException {
    List<Node> l = new ArrayList<>();
    while (!peek(ends)) {
      l.add(statement());
    }
    return l;
  }

  private Node statement() throws SQLException {
    if (peek("DECLARE", "BEGIN")) {
      return block();
    }
    Tok x = t.get(p);
    String w = x.type() == SqlText.WORD ? x.text().toUpperCase() : "";
    Node n = new Node(w);
    switch (w) {
      case "IF":
        do {
          p++;
          int then = find("THEN");
          n.conds.add(new int[] { p, then });
          p = then + 1;
          n.bodies.add(statements("ELSIF", "ELSE", "END"));
        } while (peek("ELSIF"));
        if (accept("ELSE")) {
          n.els = statements("END");
        }
        expect("END");
        expect("IF");
        break;
      case "LOOP":
      case "FOR":
        if (accept("FOR")) {
          n.name = t.get(p++).name();
          expect("IN");
          int loop = find("LOOP"), dots = find("..");
          if (dots < loop) {
            n.conds.add(new int[] { p, dots });
            n.conds.add(new int[] { dots + 1, loop });
          } else {
            n.e = new int[] { p, loop };
          }
          p = loop;
        }
        expect("LOOP");
        n.body = statements("END");
        expect("END");
        expect("LOOP");
        break;
      case "EXIT":
      case "CONTINUE":
        p++;
        if (accept("WHEN")) {
          n.e = new int[] { p, find(";") };
          p = n.e[1];
        }
        break;
      case "NULL":
      case "COMMIT":
      case "ROLLBACK":
      case "RAISE":
        p++;
        break;
      case "EXECUTE":
        p += 2; // EXECUTE IMMEDIATE
        n.e = new int[] { p, find("INTO", "USING", ";") };
        p = n.e[1];
        if (accept("INTO")) {
          n.into = list("USING", ";");
        }
        if (accept("USING")) {
          n.using = list(";");
        }
        break;
      case "OPEN":
        p++;
        n.name = t.get(p++).name();
        // Only OPEN name FOR expression is parsed. OPEN of a declared cursor without FOR fails
        // here with ORA-06550, though PL/SQL accepts it.
        expect("FOR");
        n.e = new int[] { p, find("USING", ";") };
        p = n.e[1];
        if (accept("USING")) {
          n.using = list(";");
        }
        break;
      case "FETCH":
      case "CLOSE":
        p++;
        n.name = t.get(p++).name();
        if (accept("INTO")) {
          n.into = list(";");
        }
        break;
      case "SELECT":
      case "INSERT":
      case "UPDATE":
      case "DELETE":
      case "MERGE":
      case "WITH":
        n = new Node("SQL");
        n.e = new int[] { p, find(";") };
        p = n.e[1];
        break;
      default:
        int semi = find(";"), assign = find(":=");
        if (assign < semi) {
          n = new Node("ASSIGN");
          n.into.add(new int[] { p, assign });
          n.e = new int[] { assign + 1, semi };
        } else if (t.get(p + 1).is("(")) {
          n = new Node("CALL");
          n.name = x.name();
          n.using = SqlText.split(t, p + 2, SqlText.close(t, p + 1), ",");
        } else {
          throw OracleStandIn.ora(6550, "PL/SQL: statement not supported by the stand-in at position " + x.start());
        }
        p = semi;
    }
    expect(";");
    return n;
  }

  // ---- execution

  private final class Ctx {
    private final Session s;
    private final Map<Integer, Object> in, out;
    /**
     * One map serves the whole run, so a nested block's declarations and a FOR loop's index
     * overwrite any outer variable of the same name and stay set after the block or loop ends.
     * PL/SQL scopes them to their block or loop.
     */
    private final Map<String, Object> vars = new HashMap<>();
    private final Map<String, int[]> cursorDecls = new HashMap<>();
    private final Map<String, ResultSet> cursors = new HashMap<>();
    private final Map<String, Boolean> found = new HashMap<>();
    private final Deque<SQLException> errors = new ArrayDeque<>();
    private long rowCount;

    Ctx(Session s, Map<Integer, Object> in, Map<Integer, Object> out) {
      this.s = s;
      this.in = in;
      this.out = out;
    }

    private int exec(List<Node> l) throws SQLException {
      for (Node n : l) {
        int f = exec(n);
        if (f != NORMAL) {
          return f;
        }
      }
      return NORMAL;
    }

    private int exec(Node n) throws SQLException {
      switch (n.kind) {
        case "BLOCK":
          for (Node d : n.decls) {
            if (d.kind.equals("CURSOR")) {
              cursorDecls.put(d.name, d.e);
            } else {
              vars.put(d.name, d.e == null ? null : init(d.e));
            }
          }
          try {
            return exec(n.body);
          } catch (SQLException e) {
            for (int i = 0; i < n.handlers.size(); i++) {
              Set<String> h = n.handlers.get(i);
              if (h.contains("OTHERS") || h.stream().anyMatch(x -> Integer.valueOf(e.getErrorCode()).equals(EXCEPTIONS.get(x)))) {
                errors.push(e);
                try {
                  return exec(n.bodies.get(i));
                } finally {
                  errors.pop();
                }
              }
            }
            throw e;
          }
        case "IF":
          for (int i = 0; i < n.conds.size(); i++) {
            if (cond(n.conds.get(i))) {
              return exec(n.bodies.get(i));
            }
          }
          return exec(n.els);
        case "LOOP":
        case "FOR":
          // The range must start with a declared cursor's name. FOR rec IN (SELECT ...) with an
          // inline query finds no declaration here and fails, though PL/SQL runs it.
          if (n.e != null) { // FOR rec IN cursor
            try (PreparedStatement ps = sql(cursorDecls.get(t.get(n.e[0]).name()), null); ResultSet rs = ps
                .executeQuery()) {
              while (rs.next()) {
                vars.put(n.name, row(rs));
                if (exec(n.body) == EXIT) {
                  break;
                }
              }
            } catch (SQLException e) {
              throw OracleStandIn.ora(e);
            }
          } else if (!n.conds.isEmpty()) { // FOR i IN a..b
            int hi = num(eval(n.conds.get(1)));
            for (int i = num(eval(n.conds.get(0))); i <= hi; i++) {
              vars.put(n.name, i);
              if (exec(n.body) == EXIT) {
                break;
              }
            }
          } else {
            while (exec(n.body) != EXIT) {
              // LOOP ... END LOOP
            }
          }
          return NORMAL;
        case "EXIT":
          return n.e == null || cond(n.e) ? EXIT : NORMAL;
        case "CONTINUE":
          return n.e == null || cond(n.e) ? CONTINUE : NORMAL;
        case "NULL":
          return NORMAL;
        case "COMMIT":
          s.commit();
          return NORMAL;
        case "ROLLBACK":
          s.rollback();
          return NORMAL;
        case "RAISE":
          throw errors.peek();
        case "EXECUTE":
          dynamic(String.valueOf(eval(n.e)), n.using, n.into, null);
          return NORMAL;
        case "OPEN":
          dynamic(String.valueOf(eval(n.e)), n.using, null, n.name);
          return NORMAL;
        // A cursor that is not open gives a NullPointerException here and in CLOSE, where PL/SQL
        // raises INVALID_CURSOR.
        case "FETCH":
          ResultSet rs = cursors.get(n.name);
          found.put(n.name, rs.next());
          if (found.get(n.name)) {
            assign(n.into, rs);
          }
          return NORMAL;
        case "CLOSE":
          cursors.remove(n.name).getStatement().close();
          return NORMAL;
        case "SQL":
          List<int[]> into = new ArrayList<>();
          try (PreparedStatement ps = sql(n.e, into)) {
            run(ps, into);
          } catch (SQLException e) {
            throw OracleStandIn.ora(e);
          }
          return NORMAL;
        // Only the target's first token is used, so rec.field := v or coll(i) := v replaces the
        // whole variable rec or coll with v. PL/SQL sets just that field or element.
        case "ASSIGN":
          set(n.into.get(0)[0], eval(n.e));
          return NORMAL;
        case "CALL":
          // Only RAISE_APPLICATION_ERROR runs, and its number is made positive with no range
          // check, where PL/SQL accepts only -20000 to -20999. Dotted calls such as
          // DBMS_OUTPUT.PUT_LINE are rejected by the parser, which looks for ( right after the
          // first word.
          if (n.name.equals("RAISE_APPLICATION_ERROR")) {
            throw OracleStandIn.ora(Math.abs(num(eval(n.using.get(0)))), String.valueOf(eval(n.using.get(1))));
          }
          throw OracleStandIn.ora(6550, "PL/SQL: procedure " + n.name + " not supported by the stand-in");
        default:
          throw new IllegalStateException(n.kind);
      }
    }

    /** runs an H2 statement; with INTO targets it is a query whose single row goes into them */
    private void run(PreparedStatement ps, List<int[]> into) throws SQLException {
      if (ps == null) {
        return;
      }
      if (into != null && !into.isEmpty()) {
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            throw OracleStandIn.ora(1403, "no data found");
          }
          assign(into, rs);
          if (rs.next()) {
            throw OracleStandIn.ora(1422, "exact fetch returns more than requested number of rows");
          }
        }
      } else {
        rowCount = ps.execute() ? 0 : ps.getUpdateCount();
      }
    }

    /** EXECUTE IMMEDIATE / OPEN cursor FOR: the text with :name placeholders bound in order to the USING values */
    private void dynamic(String text, List<int[]> using, List<int[]> into, String cursor) throws SQLException {
      List<Tok> d = SqlText.tokenize(text);
      String h2Text = SqlText.join(text, d, 0, d.size(), k -> d.get(k).is(":") && k + 1 < d.size()
          && d.get(k + 1).start() == d.get(k).end() ? "?" : k > 0 && d.get(k - 1).is(":") && d.get(k).start() == d
              .get(k - 1).end() ? "" : null);
      List<Object> params = new ArrayList<>();
      for (int[] u : using) {
        params.add(eval(u));
      }
      PreparedStatement ps = null;
      try {
        ps = s.prepare(h2Text);
        for (int i = 0; ps != null && i < params.size(); i++) {
          ps.setObject(i + 1, params.get(i));
        }
        if (cursor != null) {
          cursors.put(cursor, ps.executeQuery());
          ps = null;
        } else {
          run(ps, into);
          s.stampDdl(h2Text);
        }
      } catch (SQLException e) {
        throw OracleStandIn.ora(e);
      } finally {
        if (ps != null) {
          ps.close();
        }
      }
    }

    /** the H2 statement of the static SQL in range r: INTO clause taken out, binds and variables as parameters */
    private PreparedStatement sql(int[] r, List<int[]> into) throws SQLException {
      int intoAt = -1, from = r[1];
      if (t.get(r[0]).is("SELECT") || t.get(r[0]).is("WITH")) {
        int save = p;
        p = r[0];
        intoAt = find("INTO");
        from = find("FROM");
        p = save;
        if (intoAt < from && into != null) {
          into.addAll(SqlText.split(t, intoAt + 1, from, ","));
        } else {
          intoAt = -1;
        }
      }
      List<Object> params = new ArrayList<>();
      StringBuilder sb = new StringBuilder();
      for (int k = r[0]; k < r[1]; k++) {
        if (k > r[0]) {
          sb.append(src, t.get(k - 1).end(), t.get(k).start());
        }
        Object[] a = intoAt >= 0 && k >= intoAt && k < from ? null : atom(k, true);
        if (intoAt >= 0 && k >= intoAt && k < from) {
          continue;
        } else if (a != null) {
          sb.append('?');
          params.add(a[1]);
          k = (int) a[0] - 1;
        } else {
          sb.append(t.get(k).text());
        }
      }
      PreparedStatement ps = s.prepare(sb.toString());
      for (int i = 0; ps != null && i < params.size(); i++) {
        ps.setObject(i + 1, params.get(i));
      }
      return ps;
    }

    private void assign(List<int[]> targets, ResultSet rs) throws SQLException {
      for (int i = 0; i < targets.size(); i++) {
        set(targets.get(i)[0], value(rs.getObject(i + 1)));
      }
    }

    private void set(int k, Object v) {
      if (t.get(k).is("?")) {
        out.put(bindNo.get(k), v);
      } else {
        vars.put(t.get(k).name(), v);
      }
    }

    private Map<String, Object> row(ResultSet rs) throws SQLException {
      Map<String, Object> r = new LinkedHashMap<>();
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        r.put(md.getColumnLabel(i).toUpperCase(), value(rs.getObject(i)));
      }
      return r;
    }

    private Object value(Object v) throws SQLException {
      if (v instanceof Clob) {
        return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
      } else if (v instanceof Array) {
        List<Object> l = new ArrayList<>();
        for (Object o : (Object[]) ((Array) v).getArray()) {
          l.add(value(o));
        }
        return l;
      }
      return v;
    }

    private int num(Object v) {
      return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    }

    /** a value at token k: {end token index, value}, or null if the token is not a bind, variable or attribute */
    private Object[] atom(int k, boolean inSql) throws SQLException {
      Tok x = t.get(k);
      if (x.is("?")) {
        return new Object[] { k + 1, in.get(bindNo.get(k)) };
      }
      if (x.type() != SqlText.WORD || (k > 0 && t.get(k - 1).is("."))) {
        return null;
      }
      String nm = x.name();
      if (nm.equals("SQLCODE")) {
        SQLException e = errors.peek();
        return new Object[] { k + 1, e == null ? 0 : e.getErrorCode() == 1403 ? 100 : -e.getErrorCode() };
      }
      if (k + 2 < t.size() && t.get(k + 1).is("%")) {
        String attr = t.get(k + 2).name();
        // ROWCOUNT gives the last statement's update count for any name, so c%ROWCOUNT is not the
        // number of rows fetched from c. SELECT INTO leaves rowCount and SQL%FOUND as they were,
        // where PL/SQL sets SQL%ROWCOUNT to 1.
        boolean f = nm.equals("SQL") ? rowCount > 0 : found.getOrDefault(nm, false);
        Object v = attr.equals("ROWCOUNT") ? (Object) rowCount : attr.equals("FOUND") ? f : attr.equals("NOTFOUND")
            ? !f : (Object) cursors.containsKey(nm);
        return new Object[] { k + 3, v };
      }
      if (!vars.containsKey(nm) || (inSql && k + 1 < t.size() && t.get(k + 1).is("("))) {
        return null;
      }
      Object v = vars.get(nm);
      // Any field of a collection gives its size, so coll.FIRST and coll.LAST both give COUNT.
      // PL/SQL's FIRST is 1 on a nonempty dense collection and NULL on an empty one.
      if (k + 2 < t.size() && t.get(k + 1).is(".") && (v instanceof List || v instanceof Map)) {
        String field = t.get(k + 2).name();
        return new Object[] { k + 3, v instanceof List ? (Object) ((List<?>) v).size() : ((Map<?, ?>) v).get(field) };
      }
      // An index below 1 or past the size throws Java's IndexOutOfBoundsException, where PL/SQL
      // raises SUBSCRIPT_OUTSIDE_LIMIT or SUBSCRIPT_BEYOND_COUNT.
      if (v instanceof List && k + 1 < t.size() && t.get(k + 1).is("(")) {
        int end = SqlText.close(t, k + 1);
        return new Object[] { end + 1, ((List<?>) v).get(num(eval(new int[] { k + 2, end })) - 1) };
      }
      return new Object[] { k + 1, v };
    }

    /** a declaration's initial value: a collection type's constructor, or an expression */
    private Object init(int[] r) throws SQLException {
      if (types.contains(t.get(r[0]).name()) && t.get(r[0] + 1).is("(")) {
        List<Object> l = new ArrayList<>();
        for (int[] a : SqlText.split(t, r[0] + 2, SqlText.close(t, r[0] + 1), ",")) {
          l.add(eval(a));
        }
        return l;
      }
      return eval(r);
    }

    private Object eval(int[] r) throws SQLException {
      Object[] a = atom(r[0], false);
      if (a != null && (int) a[0] == r[1]) {
        return a[1];
      }
      Tok x = t.get(r[0]);
      if (r[1] - r[0] == 1 && x.type() == SqlText.STR) {
        String v = x.text().substring(1, x.text().length() - 1).replace("''", "'");
        return v.isEmpty() ? null : v;
      } else if (r[1] - r[0] == 1 && x.type() == SqlText.NUM) {
        return new BigDecimal(x.text());
      } else if (r[1] - r[0] == 1 && (x.is("TRUE") || x.is("FALSE"))) {
        return x.is("TRUE");
      } else if (r[1] - r[0] == 1 && x.is("NULL")) {
        return null;
      }
      return h2Value("SELECT " + substituted(r) + " FROM DUAL");
    }

    private boolean cond(int[] r) throws SQLException {
      Object[] a = atom(r[0], false);
      if (a != null && (int) a[0] == r[1] && a[1] instanceof Boolean) {
        return (Boolean) a[1];
      }
      return Integer.valueOf(1).equals(h2Value("SELECT CASE WHEN " + substituted(r) + " THEN 1 ELSE 0 END FROM DUAL"));
    }

    private Object h2Value(String query) throws SQLException {
      try (PreparedStatement ps = s.prepare(query); ResultSet rs = ps.executeQuery()) {
        rs.next();
        return value(rs.getObject(1));
      } catch (SQLException e) {
        throw OracleStandIn.ora(e);
      }
    }

    /** the expression text with binds and variables written as SQL literals */
    private String substituted(int[] r) throws SQLException {
      StringBuilder sb = new StringBuilder();
      for (int k = r[0]; k < r[1]; k++) {
        if (k > r[0]) {
          sb.append(src, t.get(k - 1).end(), t.get(k).start());
        }
        Object[] a = atom(k, false);
        if (a == null) {
          sb.append(t.get(k).text());
        } else {
          Object v = a[1];
          sb.append(v == null ? "NULL" : v instanceof Boolean ? v.toString().toUpperCase() : v instanceof BigDecimal
              ? ((BigDecimal) v).toPlainString() : v instanceof Number ? v.toString() : v instanceof java.util.Date
                  ? "TIMESTAMP '" + v + "'" : "'" + v.toString().replace("'", "''") + "'");
          k = (int) a[0] - 1;
        }
      }
      return sb.toString();
    }
  }
}
