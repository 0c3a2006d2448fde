// Replaces part of Oracle's PGQL library: ONE ROW PER STEP (v1, e, v2). Written from how this project calls it.
package oracle.pgql.lang.ir.unnest;

import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryVertex;

public class OneRowPerStep extends RowsPerMatch {

  private final QueryVertex vertex1;
  private final QueryEdge edge;
  private final QueryVertex vertex2;

  public OneRowPerStep(QueryVertex vertex1, QueryEdge edge, QueryVertex vertex2) {
    this.vertex1 = vertex1;
    this.edge = edge;
    this.vertex2 = vertex2;
  }

  public QueryVertex getVertex1() { return vertex1; }
  public QueryEdge getEdge() { return edge; }
  public QueryVertex getVertex2() { return vertex2; }

  @Override
  public RowsPerMatchType getRowsPerMatchType() { return RowsPerMatchType.ONE_ROW_PER_STEP; }

  @Override
  public String toString() { return "ONE ROW PER STEP ( " + vertex1 + ", " + edge + ", " + vertex2 + " )"; }
}
