// Replaces part of Oracle's PGQL library: ONE ROW PER VERTEX (v). Written from how this project calls it.
package oracle.pgql.lang.ir.unnest;

import oracle.pgql.lang.ir.QueryVertex;

public class OneRowPerVertex extends RowsPerMatch {

  private final QueryVertex vertex;

  public OneRowPerVertex(QueryVertex vertex) { this.vertex = vertex; }

  public QueryVertex getVertex() { return vertex; }

  @Override
  public RowsPerMatchType getRowsPerMatchType() { return RowsPerMatchType.ONE_ROW_PER_VERTEX; }

  @Override
  public String toString() { return "ONE ROW PER VERTEX ( " + vertex + " )"; }
}
