/*
 * Walks a derived table or a graph pattern with a visitor and gathers each property access whose
 * variable name is missing from the given variables but present in the projected set, grouping
 * them by that name. Each entry point builds a fresh Collector, runs it over the whole tree, then
 * returns its map.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Collects, by variable name, the property accesses in a table expression on variables bound by other table
 * expressions, which project them so that they can be replaced by references to their columns.
 */
public class OuterExpressionsGetter {

  static Map<String, Set<QueryExpression>> getOuterExpressions(DerivedTable derivedTable, Map<String, QueryVariable> variables,
      Set<String> projectedVerticesAndEdges) {
    Collector collector = new Collector(variables, projectedVerticesAndEdges);
    derivedTable.accept(collector);
    return collector.outerExpressions;
  }

  static Map<String, Set<QueryExpression>> getOuterExpressions(GraphPattern graphPattern, Map<String, QueryVariable> variables,
      Set<String> projectedVerticesAndEdges) {
    Collector collector = new Collector(variables, projectedVerticesAndEdges);
    graphPattern.accept(collector);
    return collector.outerExpressions;
  }

  private static class Collector extends AbstractQueryExpressionVisitor {
    /**
     * Only names with at least one qualifying access become keys, so the map is empty when nothing
     * qualifies.
     */
    private final Map<String, Set<QueryExpression>> outerExpressions = new HashMap<>();
    private final Map<String, QueryVariable> variables;
    private final Set<String> projectedVerticesAndEdges;

    Collector(Map<String, QueryVariable> variables, Set<String> projectedVerticesAndEdges) {
      this.variables = variables;
      this.projectedVerticesAndEdges = projectedVerticesAndEdges;
    }

    @Override
    public void visit(PropertyAccess propertyAccess) {
      String name = propertyAccess.getVariable().getName();
      // A name found in both maps belongs to this expression and is skipped, as is a name in
      // neither; with variables {a} and projected {a, b}, b.age is kept under "b" but a.age is
      // not.
      if (!variables.containsKey(name) && projectedVerticesAndEdges.contains(name)) {
        outerExpressions.computeIfAbsent(name, n -> new HashSet<>()).add(propertyAccess);
      }
    }
  }
}
