// Replaces part of Oracle's PGQL library: a MATCH graph pattern (vertices, connections, constraints).
// Written from how this project calls it. All three are mutable LinkedHashSets.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GraphPattern implements TableExpression {

  private final Set<QueryVertex> vertices;
  private final Set<VertexPairConnection> connections;
  private final Set<QueryExpression> constraints;

  public GraphPattern(Set<QueryVertex> vertices, Set<VertexPairConnection> connections, Set<QueryExpression> constraints) {
    this.vertices = vertices == null ? new LinkedHashSet<>() : new LinkedHashSet<>(vertices);
    this.connections = connections == null ? new LinkedHashSet<>() : new LinkedHashSet<>(connections);
    this.constraints = constraints == null ? new LinkedHashSet<>() : new LinkedHashSet<>(constraints);
  }

  public Set<QueryVertex> getVertices() { return vertices; }
  public Set<VertexPairConnection> getConnections() { return connections; }
  public Set<QueryExpression> getConstraints() { return constraints; }

  @Override
  public TableExpressionType getTableExpressionType() { return TableExpressionType.GRAPH_PATTERN; }

  @Override
  public void accept(QueryExpressionVisitor v) { v.visit(this); }

  /** MATCH followed by the connections and the vertices that are in none of them (constraints are printed by the query). */
  @Override
  public String toString() {
    List<String> parts = new ArrayList<>();
    Set<QueryVertex> connected = new LinkedHashSet<>();
    for (VertexPairConnection c : connections) {
      parts.add(printConnection(c));
      connected.add(c.getSrc());
      connected.add(c.getDst());
    }
    vertices.stream().filter(v -> !connected.contains(v)).forEach(v -> parts.add("(" + v.getName() + ")"));
    return "MATCH " + String.join(", ", parts);
  }

  static String printConnection(VertexPairConnection c) {
    String left = c.getDirection() == Direction.INCOMING ? "<-" : "-";
    String right = c.getDirection() == Direction.OUTGOING ? "->" : "-";
    String inner = c instanceof QueryPath ? "/" + c.getName() + ((QueryPath) c).printHops() + "/" : "[" + c.getName() + "]";
    String prefix = c instanceof QueryPath ? ((QueryPath) c).printGoal() : "";
    return prefix + "(" + c.getSrc().getName() + ") " + left + inner + right + " (" + c.getDst().getName() + ")";
  }
}
