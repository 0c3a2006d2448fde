/*
 * Lets a caller run through every orientation of a pattern's edges that have no direction, by
 * rewriting those edges in place. The constructor collects the edge connections with direction ANY
 * and remembers their original ends. For each i from 0 to getExtendedConnectionsSize() - 1,
 * replaceExtendedEdges(i) sets the source and destination of edge j from bit j of i. The pattern
 * keeps whatever orientation was last set until compressExtendedEdges puts back the original one.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Expands the any-directed edges of a pattern into their 2^k orientations (bit j set = edge j reversed), translated
 * separately and combined with a union; {@link #compressExtendedEdges()} puts the edges back.
 */
public class AnyDirectedEdgeExtender {

  private final List<VertexPairConnection> anyDirectedEdges;

  /**
   * Entry j holds edge j's ends from before any change, so every orientation is built from the
   * original ends and not from the previous call's result.
   */
  private final List<QueryVertex[]> originalEnds;

  public AnyDirectedEdgeExtender(GraphPattern graphPattern, List<ExpAsVar> subSelectElems) {
    this(graphPattern.getConnections());
  }

  public AnyDirectedEdgeExtender(QueryPath queryPath, List<ExpAsVar> subSelectElems) {
    this(queryPath.getConnections());
  }

  private AnyDirectedEdgeExtender(Collection<VertexPairConnection> connections) {
    anyDirectedEdges = connections.stream()
        .filter(c -> c.getDirection() == Direction.ANY && c.getVariableType() == VariableType.EDGE)
        .collect(Collectors.toList());
    originalEnds = anyDirectedEdges.stream().map(e -> new QueryVertex[] { e.getSrc(), e.getDst() }).collect(Collectors.toList());
  }

  public int getExtendedConnectionsSize() {
    // There is one orientation per subset of reversed edges: 3 such edges give 1 << 3 = 8, and no
    // such edge gives 1, the pattern as it is.
    return 1 << anyDirectedEdges.size();
  }

  public void replaceExtendedEdges(int extension) {
    for (int j = 0; j < anyDirectedEdges.size(); j++) {
      // Example: extension 5 (binary 101) reverses edges 0 and 2 and keeps edge 1 as written.
      boolean reversed = ((extension >> j) & 1) == 1;
      QueryVertex[] ends = originalEnds.get(j);
      anyDirectedEdges.get(j).setSrc(ends[reversed ? 1 : 0]);
      anyDirectedEdges.get(j).setDst(ends[reversed ? 0 : 1]);
    }
  }

  public void compressExtendedEdges() {
    // Extension 0 has no bit set, so every edge gets its original source and destination back.
    replaceExtendedEdges(0);
  }
}
