package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * State shared by the translation of a query and of its table expressions; for a subquery also what it sees of its
 * parent (its variables and connections, and parentConf in the WHERE of a parent solution block).
 */
public class SubqueryInfo {

  /** variable name -> (whether its id can be split into key columns, variable) */
  Map<String, Pair<Boolean, QueryVariable>> variables;

  /** one-row-per-step variable name -> its path */
  Map<String, QueryPath> unnestedVariables;

  /** select aliases of vertices and edges */
  Map<String, Pair<Boolean, QueryVariable>> selectAliases = new HashMap<>();

  /** null until the query has a GROUP BY */
  Map<String, Pair<Boolean, QueryVariable>> groupByVariables;

  Set<VertexPairConnection> connections;

  boolean forParentWhere;

  Map<QueryVariable, String> parentConf;

  List<Constraints> extraConstraints;

  /**
   * Carried over to subqueries so they know they are translated inside an aggregate.
   */
  boolean insideAggregate;

  /** the variables and connections of the parent query, as they were when this subquery started */
  final Map<String, Pair<Boolean, QueryVariable>> parentVariables;

  final Set<VertexPairConnection> parentConnections;

  SubqueryInfo(Map<String, Pair<Boolean, QueryVariable>> variables, Map<String, QueryPath> unnestedVariables,
      List<Constraints> extraConstraints, Set<VertexPairConnection> connections, boolean forParentWhere,
      Map<QueryVariable, String> parentConf, boolean insideAggregate) {
    // The maps and set are kept as given, not copied, so later additions reach whoever passed them
    // in.
    this.variables = variables;
    this.unnestedVariables = unnestedVariables;
    this.extraConstraints = extraConstraints;
    this.connections = connections;
    this.forParentWhere = forParentWhere;
    this.parentConf = parentConf;
    this.insideAggregate = insideAggregate;
    // A snapshot: variables this subquery adds to its own maps never show up as parent variables.
    this.parentVariables = new HashMap<>(variables);
    this.parentConnections = new HashSet<>(connections);
  }

  /** The info for a subquery of the query this info belongs to. */
  SubqueryInfo forSubquery(boolean forParentWhere, Map<QueryVariable, String> parentConf) {
    // Everything is copied so the subquery's additions do not leak into this query. A subquery
    // starts with no extra constraints.
    return new SubqueryInfo(new HashMap<>(variables), new HashMap<>(unnestedVariables), null, new HashSet<>(connections), forParentWhere,
        parentConf, insideAggregate);
  }

  boolean isGroupByVariable(String name) {
    // Null-safe, because groupByVariables stays null until a GROUP BY is translated.
    return groupByVariables != null && groupByVariables.containsKey(name);
  }

  /**
   * Extra (correlation) constraints for the solution blocks of a subquery. The translation correlates subqueries through
   * parentConf and the parent's variables, so no such constraints are produced; the type is only handed around.
   */
  static class Constraints {
  }
}
