// Replaces part of Oracle's PGQL library: a path pattern (reachability / quantified path) between two vertices.
// Written from how this project calls it. Its inner pattern's first vertex is the start, the last one the end.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import oracle.pgql.lang.ir.unnest.OneRowPerMatch;
import oracle.pgql.lang.ir.unnest.RowsPerMatch;

public class QueryPath extends VertexPairConnection {

  private final List<QueryVertex> vertices;
  private final List<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;
  private PathFindingGoal pathFindingGoal;
  private int kValue;
  private boolean withTies;
  private PathMode pathMode;
  private long minHops;
  private long maxHops;
  private RowsPerMatch rowsPerMatch;

  public QueryPath(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction,
      List<QueryVertex> vertices, List<VertexPairConnection> connections, Set<QueryExpression> constraints,
      PathFindingGoal pathFindingGoal, int kValue, boolean withTies, PathMode pathMode, long minHops, long maxHops,
      RowsPerMatch rowsPerMatch) {
    super(src, dst, name, anonymous, direction);
    this.vertices = vertices == null ? new ArrayList<>() : new ArrayList<>(vertices);
    this.connections = connections == null ? new ArrayList<>() : new ArrayList<>(connections);
    this.constraints = constraints == null ? new LinkedHashSet<>() : new LinkedHashSet<>(constraints);
    this.pathFindingGoal = pathFindingGoal;
    this.kValue = kValue;
    this.withTies = withTies;
    this.pathMode = pathMode;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.rowsPerMatch = rowsPerMatch == null ? new OneRowPerMatch() : rowsPerMatch;
  }

  public List<QueryVertex> getVertices() { return vertices; }
  public List<VertexPairConnection> getConnections() { return connections; }
  public Set<QueryExpression> getConstraints() { return constraints; }
  public PathFindingGoal getPathFindingGoal() { return pathFindingGoal; }
  public int getKValue() { return kValue; }
  public boolean getWithTies() { return withTies; }
  public PathMode getPathMode() { return pathMode; }
  /** Minimal number of hops. */
  public long getMinHops() { return minHops; }
  /** Maximal number of hops; -1 if unbounded. */
  public long getMaxHops() { return maxHops; }
  public RowsPerMatch getRowsPerMatch() { return rowsPerMatch; }
  public void setRowsPerMatch(RowsPerMatch rowsPerMatch) { this.rowsPerMatch = rowsPerMatch; }

  @Override
  public VariableType getVariableType() { return VariableType.PATH; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  String printHops() {
    return "{" + minHops + "," + (maxHops < 0 ? "" : maxHops) + "}";
  }

  String printGoal() {
    String goal = pathFindingGoal == PathFindingGoal.ALL ? "ALL "
        : (withTies ? "ALL " : kValue == 1 ? "ANY " : kValue + " ") + pathFindingGoal + " ";
    return goal + (pathMode == null || pathMode == PathMode.WALK ? "" : pathMode + " ");
  }
}
