/*
 * Part of the Oracle Database stand-in (no Oracle code): a tokenizer for SQL and PL/SQL text, and the textual
 * rewrites that turn Oracle SQL the product sends into SQL that H2 (Oracle mode) runs.
 */
package oracle.standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

final class SqlText {

  static final int WORD = 0, QUOTED = 1, STR = 2, NUM = 3, OP = 4;

  record Tok(int type, String text, int start, int end) {
    boolean is(String s) {
      return (type == WORD || type == OP) && text.equalsIgnoreCase(s);
    }

    /** identifier name as the database stores it */
    String name() {
      return type == QUOTED ? text.substring(1, text.length() - 1) : text.toUpperCase();
    }
  }

  interface Columns {
    List<String> of(String query) throws SQLException;
  }

  private static final List<String> TWO_CHAR_OPS = List.of(":=", "||", "..", "<>", "!=", "<=", ">=", "=>");

  private SqlText() {
  }

  static List<Tok> tokenize(String s) {
    List<Tok> out = new ArrayList<>();
    int i = 0, n = s.length();
    while (i < n) {
      char c = s.charAt(i);
      int st = i;
      int type;
      if (Character.isWhitespace(c)) {
        i++;
        continue;
      } else if (s.startsWith("--", i)) {
        i = s.indexOf('\n', i);
        i = i < 0 ? n : i;
        continue;
      } else if (s.startsWith("/*", i)) {
        i = s.indexOf("*/", i + 2);
        i = i < 0 ? n : i + 2;
        continue;
      } else if (c == '\'') {
        for (i++; i < n; i++) {
          if (s.charAt(i) == '\'') {
            if (i + 1 < n && s.charAt(i + 1) == '\'') {
              i++;
            } else {
              break;
            }
          }
        }
        i = Math.min(i + 1, n);
        type = STR;
      } else if (c == '"') {
        i = s.indexOf('"', i + 1) + 1;
        i = i == 0 ? n : i;
        type = QUOTED;
      } else if (Character.isLetter(c) || c == '_') {
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_$#".indexOf(s.charAt(i)) >= 0)) {
          i++;
        }
        type = WORD;
      } else if (Character.isDigit(c)) {
        while (i < n && Character.isDigit(s.charAt(i))) {
          i++;
        }
        if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
          for (i++; i < n && Character.isDigit(s.charAt(i)); i++) {
          }
        }
        type = NUM;
      } else {
        i += i + 1 < n && TWO_CHAR_OPS.contains(s.substring(i, i + 2)) ? 2 : 1;
        type = OP;
      }
      out.add(new Tok(type, s.substring(st, i), st, i));
    }
    return out;
  }

  /** The text of tokens [from, to), keeping what lies between them; repl may replace a token's text (null: keep). */
  static String join(String src, List<Tok> t, int from, int to, IntFunction<String> repl) {
    StringBuilder sb = new StringBuilder();
    for (int k = from; k < to; k++) {
      if (k > from) {
        sb.append(src, t.get(k - 1).end(), t.get(k).start());
      }
      String r = repl == null ? null : repl.apply(k);
      sb.append(r != null ? r : t.get(k).text());
    }
    return sb.toString();
  }

  /** index of the parenthesis closing the one at open */
  static int close(List<Tok> t, int open) {
    int depth = 0;
    for (int k = open; k < t.size(); k++) {
      if (t.get(k).is("(")) {
        depth++;
      } else if (t.get(k).is(")") && --depth == 0) {
        return k;
      }
    }
    return t.size();
  }

  /** ranges [a, b) of the parts of [from, to) separated by the word or operator sep at depth 0 */
  static List<int[]> split(List<Tok> t, int from, int to, String sep) {
    List<int[]> parts = new ArrayList<>();
    int depth = 0, a = from;
    for (int k = from; k < to; k++) {
      Tok x = t.get(k);
      if (x.is("(")) {
        depth++;
      } else if (x.is(")")) {
        depth--;
      } else if (depth == 0 && x.is(sep)) {
        parts.add(new int[] { a, k });
        a = k + 1;
      }
    }
    parts.add(new int[] { a, to });
    return parts;
  }

  /**
   * Token rewrites: SYS.DBMS_ASSERT.f -> DBMS_ASSERT.f; CAST(COLLECT(x) AS sys.odcivarchar2list) -> ARRAY_AGG(x);
   * ROWNUM next to a window function -> ROW_NUMBER() OVER () (H2 gives ROWNUM the row count there);
   * NUMBER without precision in CREATE/ALTER TABLE -> NUMERIC(38,10) (H2's DECFLOAT prints 100 as 1E+2);
   * JSON_ARRAYAGG(..) -> CAST(JSON_ARRAYAGG(..) AS VARCHAR) (Oracle returns text, H2 a JSON value).
   */
  static String rewriteTokens(String sql) {
    List<Tok> t = tokenize(sql);
    Map<Integer, String> r = new HashMap<>();
    boolean window = t.stream().anyMatch(x -> x.is("OVER"));
    boolean tableDdl = t.size() > 2 && (t.get(0).is("CREATE") || t.get(0).is("ALTER"))
        && t.subList(1, Math.min(t.size(), 6)).stream().anyMatch(x -> x.is("TABLE"));
    for (int k = 0; k < t.size(); k++) {
      Tok x = t.get(k);
      if (x.is("SYS") && k + 3 < t.size() && t.get(k + 1).is(".") && t.get(k + 2).is("DBMS_ASSERT")) {
        r.put(k, "");
        r.put(k + 1, "");
      } else if (x.is("CAST") && k + 3 < t.size() && t.get(k + 2).is("COLLECT")) {
        int collectEnd = close(t, k + 3), castEnd = close(t, k + 1);
        r.put(k, "");
        r.put(k + 1, "");
        r.put(k + 2, "ARRAY_AGG");
        for (int j = collectEnd + 1; j <= castEnd && j < t.size(); j++) {
          r.put(j, "");
        }
      } else if (x.is("ROWNUM") && window && k + 1 < t.size() && t.get(k + 1).type() == WORD
          && !t.get(k + 1).is("FROM")) {
        r.put(k, "ROW_NUMBER() OVER ()");
      } else if (x.is("JSON_ARRAYAGG") && k + 1 < t.size() && t.get(k + 1).is("(")) {
        r.put(k, "CAST(JSON_ARRAYAGG");
        r.put(close(t, k + 1), ") AS VARCHAR)");
      } else if (x.is("NUMBER") && tableDdl && (k + 1 == t.size() || !t.get(k + 1).is("("))) {
        r.put(k, "NUMERIC(38,10)");
      }
    }
    return r.isEmpty() ? sql : join(sql, t, 0, t.size(), r::get);
  }

  /** Oracle (+) outer joins -> ANSI LEFT JOINs, one SELECT level at a time. */
  static String outerJoins(String sql) {
    for (;;) {
      List<Tok> t = tokenize(sql);
      int p = -1;
      for (int k = 0; k + 2 < t.size() && p < 0; k++) {
        if (t.get(k).is("(") && t.get(k + 1).is("+") && t.get(k + 2).is(")")) {
          p = k;
        }
      }
      if (p < 0) {
        return sql;
      }
      int lo = -1;
      for (int k = p - 1, depth = 0; k >= 0 && lo < 0; k--) {
        if (t.get(k).is(")")) {
          depth++;
        } else if (t.get(k).is("(") && depth-- == 0) {
          lo = k;
        }
      }
      int hi = lo < 0 ? t.size() : close(t, lo);
      int from = -1, where = -1, end = hi;
      for (int k = lo + 1, depth = 0; k < hi; k++) {
        Tok x = t.get(k);
        depth += x.is("(") ? 1 : x.is(")") ? -1 : 0;
        if (depth != 0 || x.type() != WORD) {
          continue;
        }
        if (from < 0 && x.is("FROM")) {
          from = k;
        } else if (from >= 0 && where < 0 && x.is("WHERE")) {
          where = k;
        } else if (where >= 0 && end == hi && List.of("ORDER", "GROUP", "HAVING", "UNION", "MINUS", "INTERSECT",
            "FETCH", "OFFSET", "CONNECT").contains(x.text().toUpperCase())) {
          end = k;
        }
      }
      if (from < 0 || where < 0) {
        throw new IllegalArgumentException("(+) outside of a FROM ... WHERE: " + sql);
      }
      Set<Integer> drop = new HashSet<>();
      for (int k = 0; k + 2 < t.size(); k++) {
        if (t.get(k).is("(") && t.get(k + 1).is("+") && t.get(k + 2).is(")")) {
          drop.addAll(List.of(k, k + 1, k + 2));
        }
      }
      List<String> inner = new ArrayList<>(), outerAlias = new ArrayList<>(), outerItem = new ArrayList<>();
      List<String> whereConds = new ArrayList<>();
      Map<String, List<String>> on = new HashMap<>();
      for (int[] it : split(t, from + 1, where, ",")) {
        inner.add(join(sql, t, it[0], it[1], null));
        outerAlias.add(t.get(it[1] - 1).name());
      }
      for (int[] c : split(t, where + 1, end, "AND")) {
        String alias = null;
        for (int k = c[0]; k < c[1]; k++) {
          if (drop.contains(k) && t.get(k).is("(")) {
            alias = t.get(k - 3).name();
          }
        }
        String text = join(sql, t, c[0], c[1], k -> drop.contains(k) ? "" : null);
        if (alias == null) {
          whereConds.add(text);
        } else {
          on.computeIfAbsent(alias, a -> new ArrayList<>()).add(text);
        }
      }
      StringBuilder sb = new StringBuilder("FROM ");
      List<String> joined = new ArrayList<>();
      for (int i = 0; i < inner.size(); i++) {
        if (!on.containsKey(outerAlias.get(i))) {
          joined.add(inner.get(i));
        } else {
          outerItem.add(inner.get(i) + " ON " + String.join(" AND ", on.get(outerAlias.get(i))));
        }
      }
      sb.append(String.join(" CROSS JOIN ", joined));
      outerItem.forEach(o -> sb.append(" LEFT JOIN ").append(o));
      if (!whereConds.isEmpty()) {
        sb.append(" WHERE ").append(String.join(" AND ", whereConds));
      }
      sql = sql.substring(0, t.get(from).start()) + sb + (end < t.size() ? " " + sql.substring(t.get(end).start())
          : "");
    }
  }

  /** Oracle's recursive WITH (no RECURSIVE keyword) -> WITH RECURSIVE, with the column lists H2 then needs. */
  static String recursiveWith(String sql, Columns columns) throws SQLException {
    for (int start = 0;;) {
      List<Tok> t = tokenize(sql);
      int w = -1;
      for (int k = start; k + 2 < t.size() && w < 0; k++) {
        if (t.get(k).is("WITH") && (t.get(k + 2).is("AS") || t.get(k + 2).is("("))
            && !t.get(k + 1).is("RECURSIVE") && !t.get(k + 1).is("FUNCTION")) {
          w = k;
        }
      }
      if (w < 0) {
        return sql;
      }
      List<int[]> ctes = new ArrayList<>(); // name, column list open (or -1), body open, body close
      boolean recursive = false;
      for (int k = w + 1;;) {
        int list = t.get(k + 1).is("(") ? k + 1 : -1;
        int as = list < 0 ? k + 1 : close(t, list) + 1;
        if (as + 1 >= t.size() || !t.get(as).is("AS") || !t.get(as + 1).is("(")) {
          break;
        }
        int bodyEnd = close(t, as + 1);
        ctes.add(new int[] { k, list, as + 1, bodyEnd });
        for (int j = as + 2; j < bodyEnd; j++) {
          recursive |= t.get(j).type() <= QUOTED && t.get(j).name().equals(t.get(k).name());
        }
        if (bodyEnd + 2 >= t.size() || !t.get(bodyEnd + 1).is(",")) {
          break;
        }
        k = bodyEnd + 2;
      }
      start = w + 1;
      if (!recursive || ctes.isEmpty()) {
        continue;
      }
      List<String> parts = new ArrayList<>();
      for (int[] c : ctes) {
        String body = join(sql, t, c[2], c[3] + 1, null);
        String list = c[1] >= 0 ? join(sql, t, c[1], close(t, c[1]) + 1, null) : null;
        if (list == null) {
          String probe = (parts.isEmpty() ? "" : "WITH RECURSIVE " + String.join(", ", parts) + " ")
              + "SELECT * FROM " + body + " q__";
          list = "(\"" + String.join("\", \"", columns.of(probe)) + "\")";
        }
        parts.add(t.get(c[0]).text() + list + " AS " + body);
      }
      int[] last = ctes.get(ctes.size() - 1);
      sql = sql.substring(0, t.get(w).start()) + "WITH RECURSIVE " + String.join(", ", parts)
          + sql.substring(t.get(last[3]).end());
    }
  }
}
