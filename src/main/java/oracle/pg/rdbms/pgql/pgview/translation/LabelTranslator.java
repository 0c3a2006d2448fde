package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Not;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Resolves the label expressions of a pattern (has_label(x, 'L') with AND, OR and NOT) into the graph labels each
 * vertex and edge variable can have; a label matches the graph label of the same name, else one differing in case.
 */
public class LabelTranslator {

  /**
   * Entry point for a whole graph pattern; the result holds every vertex and every connection of
   * the pattern.
   */
  static Map<QueryVariable, Set<String>> generateVariableLabelMap(GraphPattern graphPattern, MetadataConnector metadataConnector) {
    return generateVariableLabelMap(graphPattern.getVertices(), graphPattern.getConnections(), graphPattern.getConstraints(),
        metadataConnector);
  }

  /**
   * Same as for a graph pattern, but over the vertices, connections and constraints inside one
   * path.
   */
  static Map<QueryVariable, Set<String>> generateVariableLabelMap(QueryPath queryPath, MetadataConnector metadataConnector) {
    return generateVariableLabelMap(queryPath.getVertices(), queryPath.getConnections(), queryPath.getConstraints(),
        metadataConnector);
  }

  private static Map<QueryVariable, Set<String>> generateVariableLabelMap(Collection<QueryVertex> vertices,
      Collection<VertexPairConnection> connections, Collection<QueryExpression> constraints, MetadataConnector mc) {
    Map<QueryVariable, Set<String>> labels = new HashMap<>();
    // Every vertex starts with all vertex labels; the label constraints below can only narrow this
    // set.
    vertices.forEach(v -> labels.put(v, new HashSet<>(mc.getAllVertexLabels())));
    for (VertexPairConnection c : connections) {
      // putIfAbsent keeps the set of a vertex already added; connection ends missing from the
      // vertex list still get all vertex labels.
      labels.putIfAbsent(c.getSrc(), new HashSet<>(mc.getAllVertexLabels()));
      labels.putIfAbsent(c.getDst(), new HashSet<>(mc.getAllVertexLabels()));
      // Only edges have labels here; any other connection, such as a path, maps to an empty set.
      labels.put(c, c.getVariableType() == VariableType.EDGE ? new HashSet<>(mc.getAllEdgeLabels()) : new HashSet<>());
    }
    for (QueryExpression constraint : constraints) {
      QueryVariable var = getLabelVariable(constraint);
      // Constraints on variables not in this map, or on paths, are skipped. Several constraints on
      // one variable intersect, and the set may end up empty.
      if (var != null && labels.containsKey(var) && var.getVariableType() != VariableType.PATH) {
        Set<String> all = var.getVariableType() == VariableType.VERTEX ? mc.getAllVertexLabels() : mc.getAllEdgeLabels();
        // Labels are tested one at a time against the whole expression, so NOT and OR need no set
        // algebra.
        labels.get(var).removeIf(label -> !holds(constraint, label, all));
      }
    }
    return labels;
  }

  /** True for constraints that only test labels of one variable; they are consumed by the table binding. */
  static boolean isLabelExpression(QueryExpression exp) {
    return getLabelVariable(exp) != null;
  }

  /** The variable whose labels the expression tests, or null if it is not a label expression. */
  private static QueryVariable getLabelVariable(QueryExpression exp) {
    switch (exp.getExpType()) {
      case FUNCTION_CALL: {
        FunctionCall fc = (FunctionCall) exp;
        // The cast is sound because isHasLabel has already checked that the first argument is a
        // VARREF.
        return isHasLabel(fc) ? ((VarRef) fc.getArgs().get(0)).getVariable() : null;
      }
      case NOT:
        return getLabelVariable(((Not) exp).getExp());
      case AND:
      case OR: {
        QueryVariable v1 = getLabelVariable(((BinaryExpression) exp).getExp1());
        QueryVariable v2 = getLabelVariable(((BinaryExpression) exp).getExp2());
        // AND and OR count as label expressions only if both sides test the same variable object;
        // has_label(a,'X') OR has_label(b,'Y') gives null.
        return v1 != null && v1 == v2 ? v1 : null;
      }
      default:
        return null;
    }
  }

  private static boolean isHasLabel(FunctionCall fc) {
    return fc.getFunctionName().equalsIgnoreCase("has_label") && fc.getArgs().size() == 2
        && fc.getArgs().get(0).getExpType() == QueryExpression.ExpressionType.VARREF
        && fc.getArgs().get(1).getExpType() == QueryExpression.ExpressionType.STRING;
  }

  /** Evaluates a label expression for a variable that has the given label. */
  private static boolean holds(QueryExpression exp, String label, Set<String> allLabels) {
    switch (exp.getExpType()) {
      case FUNCTION_CALL:
        // Only has_label calls reach this case, because getLabelVariable accepted the expression.
        return labelMatches(label, ((ConstString) ((FunctionCall) exp).getArgs().get(1)).getValue(), allLabels);
      case NOT:
        return !holds(((Not) exp).getExp(), label, allLabels);
      case AND:
        return holds(((BinaryExpression) exp).getExp1(), label, allLabels) && holds(((BinaryExpression) exp).getExp2(), label, allLabels);
      // getLabelVariable accepts only FUNCTION_CALL, NOT, AND and OR, so what is left here is OR.
      default: // OR
        return holds(((BinaryExpression) exp).getExp1(), label, allLabels) || holds(((BinaryExpression) exp).getExp2(), label, allLabels);
    }
  }

  /** Whether the graph label {@code label} is the one named {@code name} in the query. */
  static boolean labelMatches(String label, String name, Set<String> allLabels) {
    // An exact name wins over case folding. With labels {Person, person}, 'person' matches only
    // person. With {Person}, 'PERSON' matches Person.
    return allLabels.contains(name) ? label.equals(name) : label.equalsIgnoreCase(name);
  }
}
