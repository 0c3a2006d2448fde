/*
 * Builds an inline recursive WITH that walks path hops from each source row. The anchor member
 * starts at hop 0, and the recursive member joins the hop query on the previous row's destination.
 * VPATH and EPATH collect the visited vertices and edges as '|'-delimited strings for the cycle
 * checks, while the XML column concatenates each hop's "exp". The outer select then filters by
 * minimum hops, optionally keeps the k shortest rows per vertex pair, and numbers the rows.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryPath;

/**
 * A path item matched with a recursive WITH (goal ALL, mode WALK, ACYCLIC or TRAIL): one row per match; a k from 1 to
 * {@code Integer.MAX_VALUE - 1} keeps the k shortest matches per pair of vertices (k = 1: reachability).
 */
public class RecursiveWith extends TableExpression {

  private final QueryPath path;
  private final String srcSql;
  private final String hopSql;
  private final int k;
  private final long minHops;
  private final long maxHops;
  private final boolean acyclic;
  private final boolean trail;

  /**
   * @param maxHops -1 when unbounded
   */
  public RecursiveWith(QueryPath path, String srcSql, String dstSql, String hopSql, int k, long minHops, long maxHops,
      boolean acyclic, boolean trail, boolean oneRowPerStep) {
    this.path = path;
    this.srcSql = srcSql;
    this.hopSql = hopSql;
    this.k = k;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.acyclic = acyclic;
    this.trail = trail;
  }

  @Override
  public String prettyPrint() {
    String rw = PgqlUtils.escapeAndEnquoteIdentifier(path.getName() + "$RW");
    String xml = XmlTable.PATH_XML_COLUMN;
    // A walk with no maximum hops and no acyclic or trail restriction would recurse forever around
    // a cycle, so it gets a vertex check that depends on the hop level.
    boolean unboundedWalk = maxHops < 0 && !acyclic && !trail;
    // vertices visited so far, as |level:TABLE(key)|; the level is the depth below the minimum hops, else 0
    String level = unboundedWalk ? "LEAST(R.HOPS + 1, " + minHops + ")" : "0";
    // With minHops 2 on a cycle A→B→A, starting from '|0:A|': B at hop 1 is tagged 1:B, A at hop 2
    // is tagged 2:A, which is not yet present. B at hop 3 is tagged LEAST(3,2)=2, giving 2:B. A at
    // hop 4 gives 2:A again, which is found, so the walk stops. With level "0", any revisit is
    // refused.
    String dstVertex = level + " || ':' || H.\"dst_table\" || '(' || H.\"dst_key\" || ')|'";
    String edge = "H.\"edge_table\" || '(' || H.\"edge_key\" || ')|'";

    List<String> join = new ArrayList<>();
    join.add("R.DST_TABLE = H.\"src_table\"");
    join.add("R.DST_KEY = H.\"src_key\"");
    // The step is allowed only while the previous row has fewer hops than the maximum, so no row
    // exceeds maxHops.
    if (maxHops >= 0) {
      join.add("R.HOPS < " + maxHops);
    }
    // INSTR searches for '|' followed by the whole entry, and each entry ends in ')|', so only
    // complete entries match, never a suffix of another entry.
    if (acyclic || unboundedWalk) {
      join.add("INSTR(R.VPATH, '|' || " + dstVertex + ") = 0");
    }
    if (trail) {
      join.add("INSTR(R.EPATH, '|' || " + edge + ") = 0");
    }

    String cols = "SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY, " + xml;
    String matches;
    // For k = 1 only the row with the fewest hops per source/destination pair is kept; ties are
    // broken in no defined order. Any other k returns every row at or above minHops.
    if (k >= 1 && k < Integer.MAX_VALUE) {
      matches = "(SELECT " + cols
          + ", ROW_NUMBER() OVER (PARTITION BY SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY ORDER BY HOPS) AS RN$ FROM " + rw
          + " WHERE HOPS >= " + minHops + ") WHERE RN$ <= " + k;
    } else {
      matches = rw + " WHERE HOPS >= " + minHops;
    }

    // The anchor casts its text columns to VARCHAR2(4000) so their types match the recursive
    // member, and it starts EPATH as '|' and the XML as empty. The result is aliased by the path
    // variable's name, and ROWNUM numbers the matches.
    return "(WITH " + rw + "(SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY, HOPS, VPATH, EPATH, " + xml + ") AS ("
        + "SELECT CAST(S.\"src_table\" AS VARCHAR2(4000)), S.\"src_key\", CAST(S.\"src_table\" AS VARCHAR2(4000)), "
        + "S.\"src_key\", 0, CAST('|0:' || S.\"src_table\" || '(' || S.\"src_key\" || ')|' AS VARCHAR2(4000)), "
        + "CAST('|' AS VARCHAR2(4000)), CAST('' AS VARCHAR2(4000)) FROM (" + srcSql + ") S"
        + " UNION ALL "
        + "SELECT R.SRC_TABLE, R.SRC_KEY, CAST(H.\"dst_table\" AS VARCHAR2(4000)), H.\"dst_key\", R.HOPS + 1, "
        + "CAST(R.VPATH || " + dstVertex + " AS VARCHAR2(4000)), CAST(R.EPATH || " + edge + " AS VARCHAR2(4000)), "
        + "CAST(R." + xml + " || H.\"exp\" AS VARCHAR2(4000)) FROM " + rw + " R, (" + hopSql + ") H"
        + " WHERE " + String.join(" AND ", join) + ") "
        + "SELECT " + cols + ", ROWNUM AS " + ROWNUM_COLUMN + " FROM " + matches + ") "
        + PgqlUtils.escapeAndEnquoteIdentifier(path.getName());
  }
}
