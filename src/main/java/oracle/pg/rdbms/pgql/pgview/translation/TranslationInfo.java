package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathExpressionInfo;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * What the translation of one pattern's solution blocks needs to know about its vertices: their connections, which of
 * them need their table in the FROM clause, which belong to the parent query, and the filters pushed into path ends.
 */
public class TranslationInfo {

  public enum Position {
    SRC, DST
  }

  SubqueryInfo subqueryInfo;

  private final Map<QueryExpression, PathExpressionInfo> pathExpressions;

  final QueryContext ctx;

  /** the connections of each connected vertex, in pattern order */
  private final Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections = new LinkedHashMap<>();

  /** constraints on a single vertex, for every connected vertex */
  private final Map<QueryVariable, List<QueryExpression>> vertexConstraints = new LinkedHashMap<>();

  private final Map<QueryPath, PathFilters> pathFilters = new HashMap<>();

  /** the variables whose properties are used */
  private final Set<QueryVariable> propertyVariables = new HashSet<>();

  TranslationInfo(List<ExpAsVar> subSelectElems, Set<VertexPairConnection> connections, Set<QueryExpression> constraints,
      Map<QueryExpression, PathExpressionInfo> pathAggr, QueryContext ctx, SubqueryInfo subqueryInfo) {
    this.pathExpressions = pathAggr;
    this.ctx = ctx;
    this.subqueryInfo = subqueryInfo;
    AbstractQueryExpressionVisitor propertyCollector = new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(PropertyAccess propertyAccess) {
        // Any property access marks its variable as needing its own table; see
        // needVertexConnectionJoin.
        propertyVariables.add(ExpressionTranslator.getQueryVariable(propertyAccess.getVariable()));
      }
    };
    subSelectElems.forEach(e -> e.accept(propertyCollector));
    constraints.forEach(c -> c.accept(propertyCollector));
    setVertexConnections(connections);
    // Every connected vertex gets a list, even an empty one; removeConnections relies on
    // vertexConstraints.get never returning null for such a vertex.
    vertexConnections.keySet().forEach(v -> vertexConstraints.put(v, new ArrayList<>()));
    for (QueryExpression constraint : constraints) {
      Set<QueryVariable> vars = PgqlUtils.getVariables(constraint);
      // Only constraints that mention exactly one connected vertex are pushable filters.
      if (vars.size() == 1 && vertexConstraints.containsKey(vars.iterator().next())) {
        vertexConstraints.get(vars.iterator().next()).add(constraint);
      }
    }
    // the filters are pushed before anything is translated, since pushing may reverse a path
    for (VertexPairConnection c : connections) {
      if (c.getVariableType() == VariableType.PATH) {
        PathFilters filters = new PathFilters((QueryPath) c);
        // Gets a copy of the connections, so pushing can add to the lists without changing this
        // object's state.
        PathTranslator.pushFilters((QueryPath) c, filters, getVertexConnections(), vertexConstraints, pathExpressions, ctx);
        pathFilters.put((QueryPath) c, filters);
        // Rebuilt after each path, because pushing may have reversed it and swapped its source and
        // destination.
        setVertexConnections(connections);
      }
    }
  }

  private void setVertexConnections(Set<VertexPairConnection> connections) {
    // Cleared so that endpoints changed by a path reversal do not keep stale entries.
    vertexConnections.clear();
    for (VertexPairConnection c : connections) {
      // A self-loop, where src equals dst, appears twice in its vertex's list: once as SRC and
      // once as DST.
      vertexConnections.computeIfAbsent(c.getSrc(), v -> new ArrayList<>()).add(new Pair<>(c, Position.SRC));
      vertexConnections.computeIfAbsent(c.getDst(), v -> new ArrayList<>()).add(new Pair<>(c, Position.DST));
    }
  }

  Map<QueryExpression, PathExpressionInfo> getPathExpressions() {
    return pathExpressions;
  }

  /** The filters for the start and end vertices of the path. */
  PathFilters getPathFilters(QueryPath queryPath) {
    // Null for a connection that is not a path of this pattern.
    return pathFilters.get(queryPath);
  }

  /** A fresh copy: the caller may add to the lists. */
  Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> getVertexConnections() {
    Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> copy = new LinkedHashMap<>();
    vertexConnections.forEach((v, l) -> copy.put(v, new ArrayList<>(l)));
    return copy;
  }

  boolean isParentVariable(String name) {
    return subqueryInfo.parentVariables.containsKey(name);
  }

  boolean isParentVertex(String name) {
    return isParentVariable(name) && ExpressionTranslator.getQueryVariable(getParentVariable(name)).getVariableType() == VariableType.VERTEX;
  }

  boolean canSplitId(String name) {
    Pair<Boolean, QueryVariable> var = subqueryInfo.parentVariables.get(name);
    return var != null && var.first;
  }

  QueryVariable getParentVariable(String name) {
    // Throws NullPointerException if the name is not a parent variable, so check isParentVariable
    // first.
    return subqueryInfo.parentVariables.get(name).second;
  }

  /** The parent's connections of the vertex. */
  List<Pair<VertexPairConnection, Position>> getCommonVertexConnections(QueryVariable vertex) {
    List<Pair<VertexPairConnection, Position>> result = new ArrayList<>();
    for (VertexPairConnection c : subqueryInfo.parentConnections) {
      // Matched by name, not by object, so the parent's vertex objects match this query's vertex
      // of the same name.
      if (c.getSrc().getName().equals(vertex.getName())) {
        result.add(new Pair<>(c, Position.SRC));
      }
      if (c.getDst().getName().equals(vertex.getName())) {
        result.add(new Pair<>(c, Position.DST));
      }
    }
    return result;
  }

  boolean isForParentWhere() {
    return subqueryInfo.forParentWhere;
  }

  /** A vertex of the parent query whose table is not fixed: the subquery's table for it must have the parent's label. */
  boolean needParentLabelJoin(QueryVertex vertex) {
    return isParentVertex(vertex.getName()) && !isForParentWhere();
  }

  /** Whether the vertex is joined through its own table (false: it is identified by its first edge's foreign key). */
  boolean needVertexConnectionJoin(QueryVariable vertex) {
    List<Pair<VertexPairConnection, Position>> connections = vertexConnections.get(vertex);
    // Only an anonymous, non-parent vertex, touched only by edges and with no property used, can
    // skip its table. A vertex with no connection always joins.
    return isParentVariable(vertex.getName()) || connections == null || !vertex.isAnonymous() || propertyVariables.contains(vertex)
        || connections.stream().anyMatch(c -> c.first.getVariableType() != VariableType.EDGE);
  }

  /** The first edge of the vertex, or null. */
  Pair<VertexPairConnection, Position> getEdgeConnection(QueryVariable vertex) {
    // The first edge in pattern order, since both the map and its lists keep insertion order.
    return vertexConnections.getOrDefault(vertex, Collections.emptyList()).stream()
        .filter(c -> c.first.getVariableType() == VariableType.EDGE).findFirst().orElse(null);
  }

  boolean isNotCommonVariableInSubquery(String name) {
    return !isParentVariable(name);
  }

  /** The filters that are pushed into the queries for the start and the end vertices of a path. */
  static class PathFilters {

    Filter srcFilter;

    Filter dstFilter;

    PathFilters(QueryPath queryPath) {
      srcFilter = new Filter(queryPath.getSrc(), queryPath);
      dstFilter = new Filter(queryPath.getDst(), queryPath);
    }

    void reverseFilter() {
      Filter aux = srcFilter;
      srcFilter = dstFilter;
      dstFilter = aux;
    }

    /** A vertex reached through a connection, with the vertices, connections and constraints on the way to it. */
    static class Filter {

      QueryVertex vertex;

      Pair<VertexPairConnection, Position> connection;

      Set<QueryVertex> vertices = new LinkedHashSet<>();

      Set<VertexPairConnection> connections = new LinkedHashSet<>();

      Set<QueryExpression> constraints = new LinkedHashSet<>();

      Filter(QueryVertex vertex, VertexPairConnection connection) {
        this.vertex = vertex;
        // Compared by identity; for a path whose src is dst, both filters get SRC.
        this.connection = new Pair<>(connection, connection.getSrc() == vertex ? Position.SRC : Position.DST);
        vertices.add(vertex);
      }

      void pushFilter(Filter filter) {
        // Merges the other filter's vertices, connections and constraints; the vertex and
        // connection stay this filter's own.
        vertices.addAll(filter.vertices);
        connections.addAll(filter.connections);
        constraints.addAll(filter.constraints);
      }

      void emptyFilter() {
        vertices.clear();
        connections.clear();
        constraints.clear();
      }

      int filterWeight() {
        // Counts constraints and connections but not vertices, so a filter holding only its vertex
        // weighs 0.
        return constraints.size() + connections.size();
      }

      /** Keeps only the vertex itself and its own constraints. */
      void removeConnections(Map<QueryVariable, List<QueryExpression>> vertexConstraints) {
        vertices.clear();
        vertices.add(vertex);
        connections.clear();
        // vertexConstraints must have an entry for this vertex, or retainAll throws
        // NullPointerException.
        constraints.retainAll(vertexConstraints.get(vertex));
      }

      void removeConstraints() {
        constraints.clear();
      }
    }
  }
}
