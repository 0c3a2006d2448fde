/*
 * Works out which underlying tables each vertex and edge variable of a graph pattern or path can
 * be bound to, then expands that into each one-table-per-variable assignment that survives
 * pruning. LabelTranslator supplies labels, and the MetadataConnector turns them into candidate
 * table sets held in a VariableTableBinding. That binding is pruned repeatedly until nothing
 * changes: edge candidates are checked against their endpoints' candidates, and vertex candidates
 * against their edges' endpoint tables. Enumeration then branches on the variable with the fewest
 * candidates above one, prunes again in each branch and collects the fully fixed bindings.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Translates variables used in the graph pattern to underlying tables.
 */
public class TableTranslator
{
  static VariableTableBinding generateVariableTableBinding(GraphPattern graphPattern, MetadataConnector metadataConnector)
  {
    if (graphPattern == null)
    {
      return null;
    }
    Map<QueryVariable, Set<String>> variableLabelMap = LabelTranslator.generateVariableLabelMap(graphPattern, metadataConnector);
    return generateVariableTableBinding(variableLabelMap, metadataConnector);
  }

  static VariableTableBinding generateVariableTableBinding(QueryPath queryPath, MetadataConnector metadataConnector)
  {
    Map<QueryVariable, Set<String>> variableLabelMap = LabelTranslator.generateVariableLabelMap(queryPath, metadataConnector);
    return generateVariableTableBinding(variableLabelMap, metadataConnector);
  }

  /**
   * Builds the unpruned binding. A vertex or edge variable gets the union of the tables of each of
   * its labels, so labels with tables {T1} and {T1, T2} give {T1, T2}, and an empty label set
   * gives an empty candidate set.
   */
  private static VariableTableBinding generateVariableTableBinding(Map<QueryVariable, Set<String>> variableLabelMap, MetadataConnector metadataConnector)
  {
    Map<QueryVertex, Set<String>> vertexTableMap = new HashMap<>();
    Map<QueryEdge, Set<String>> edgeTableMap = new HashMap<>();
    Map<QueryPath, String> pathTableMap = new HashMap<>();

    for (QueryVariable var: variableLabelMap.keySet())
    {
      Set<String> labels = variableLabelMap.get(var);
      switch (var.getVariableType())
      {
      case VERTEX:
      {
        Set<String> vertexTables = new HashSet<>();
        for (String label : labels)
        {
          vertexTables.addAll(metadataConnector.getVertexTablesForLabel(label));
        }
        vertexTableMap.put((QueryVertex) var, vertexTables);
        break;
      }
      case EDGE:
      {
        Set<String> edgeTables = new HashSet<>();
        for (String label : labels)
        {
          edgeTables.addAll(metadataConnector.getEdgeTablesForLabel(label));
        }
        edgeTableMap.put((QueryEdge) var, edgeTables);
        break;
      }
      case PATH:
      {
        // A path gets no table lookup; its empty-string entry is only carried along, counted as
        // one option and copied into the flattened result.
        pathTableMap.put((QueryPath) var, "");
        break;
      }
      default:
        throw new UnsupportedOperationException("Label for a var that is not vertex nor edge");
      }
    }

    return new VariableTableBinding(vertexTableMap, edgeTableMap, pathTableMap);
  }

  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(GraphPattern graphPattern, VariableTableBinding variableTableBinding, MetadataConnector metadataConnector)
  {
    return generateAllPatternInstantiations(graphPattern.getVertices(), graphPattern.getConnections(), variableTableBinding, metadataConnector);
  }

  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(QueryPath queryPath, VariableTableBinding variableTableBinding, MetadataConnector metadataConnector)
  {
    return generateAllPatternInstantiations(new HashSet<>(queryPath.getVertices()), new HashSet<>(queryPath.getConnections()), variableTableBinding, metadataConnector);
  }

  /**
   * Prunes the given binding's maps in place before counting, so a caller's binding holds pruned
   * candidates afterwards.
   */
  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(Set<QueryVertex> vertices, Set<VertexPairConnection> connections,
                                                                          VariableTableBinding variableTableBinding, MetadataConnector metadataConnector)
  {
    Map<QueryVariable, Integer> possibilitiesPerVar = new HashMap<>();

    // Pruning first keeps the branching small: a vertex with {T1, T2} whose only edge's candidates
    // all start at T1 drops to one option, so no branch is made for T2.
    sanitizeWhileMakesSense(variableTableBinding, vertices, connections, metadataConnector);

    variableTableBinding.vertexTableMap.forEach((vertexVar, metadata) ->
    {
      possibilitiesPerVar.put(vertexVar, metadata.size());
    });
    variableTableBinding.edgeTableMap.forEach((edgeVar, metadata) ->
    {
      possibilitiesPerVar.put(edgeVar, metadata.size());
    });
    variableTableBinding.pathTableMap.forEach((pathVar, metadata) ->
    {
      // Paths always count as one option, so they are never chosen for splitting, and splitAt only
      // has to handle vertices and edges.
      possibilitiesPerVar.put(pathVar, 1);
    });

    List<QueryVariable> vars = new ArrayList<>(possibilitiesPerVar.keySet());
    // Ascending by option count, so the loop meets zero-option variables first and splits on the
    // smallest count above one.
    vars.sort(Comparator.comparing(possibilitiesPerVar::get));

    // No variables yields no instantiation, not one empty map.
    if (vars.size() == 0)
    {
      return Collections.emptyList();
    }

    // If the one with most possibilities left is a singleton, then the rest is too.
    if (possibilitiesPerVar.get(vars.get(vars.size() - 1)) == 1)
    {
      // Flatten returns null when some variable has zero options, e.g. counts {0, 1, 1}, which
      // gives an empty list; otherwise the single fixed binding is the only instantiation.
      List<Map<QueryVariable, String>> list = new ArrayList<>();
      Map<QueryVariable, String> flatten = variableTableBinding.flatten();
      if (flatten != null)
      {
        list.add(flatten);
      }
      return list;
    }

    // Example: counts e=1, b=1, a=2 sort to e, b, a. The loop passes over e and b, splits a into
    // two bindings, one per table, enumerates each recursively and concatenates the results.
    Iterator<QueryVariable> firstToSplit = vars.iterator();
    while (firstToSplit.hasNext())
    {
      QueryVariable splitAt = firstToSplit.next();
      int numOfPossibleDecisions = possibilitiesPerVar.get(splitAt);

      // A variable with no candidate table left means no table combination can match the pattern.
      if (numOfPossibleDecisions == 0)
      {
        return Collections.emptyList();
      }

      if (numOfPossibleDecisions > 1)
      {
        return variableTableBinding.splitAt(splitAt).stream()
            .flatMap(binding -> generateAllPatternInstantiations(vertices, connections, binding, metadataConnector).stream())
            .collect(Collectors.toList());
      }
    }

    throw new IllegalStateException("Not splittable, but also not every one is singleton");
  }

  private static void sanitizeWhileMakesSense(VariableTableBinding variableTableBinding, Set<QueryVertex> vertices,
      Set<VertexPairConnection> connections, MetadataConnector metadataConnector)
  {
    boolean hasEffect = true;
    while (hasEffect)
    {
      // The || short-circuits, so after an edge pass that removes something, the vertex pass waits
      // for the next round. The loop ends because each reported effect strictly shrinks a finite
      // set.
      hasEffect = sanitizeEdgeTables(variableTableBinding, connections, metadataConnector) ||
          sanitizeVertexTables(variableTableBinding, vertices, connections, metadataConnector);
    }
  }

  /**
   * Keeps only the edge tables whose metadata source and destination tables are still candidates
   * of the edge's endpoints, and skips non-edge connections. Returns whether any set shrank.
   */
  private static boolean sanitizeEdgeTables(VariableTableBinding variableTableBinding, Set<VertexPairConnection> connections,
                                            MetadataConnector metadataConnector)
  {
    boolean hasEffect = false;
    for (VertexPairConnection vertexPairConnection : connections)
    {
      QueryVertex src = vertexPairConnection.getSrc();
      QueryVertex dest = vertexPairConnection.getDst();

      Set<String> possibleSrcTables = variableTableBinding.vertexTableMap.get(src);
      Set<String> possibleDestTables = variableTableBinding.vertexTableMap.get(dest);

      if (vertexPairConnection.getVariableType() == QueryVariable.VariableType.EDGE)
      {
        QueryEdge queryEdge = (QueryEdge) vertexPairConnection;

        Set<String> possibleEdgeTables = variableTableBinding.edgeTableMap.get(queryEdge);

        Set<String> updatedPossibleEdgeTables = possibleEdgeTables.stream()
            .filter(edgeTable -> possibleSrcTables.contains(metadataConnector.getSrcTable(edgeTable)))
            .filter(edgeTable -> possibleDestTables.contains(metadataConnector.getDstTable(edgeTable)))
            .collect(Collectors.toSet());

        if(possibleEdgeTables.size() > updatedPossibleEdgeTables.size())
        {
          hasEffect = true;
        }
        // The entry is replaced by a new set rather than edited. Split bindings share these sets
        // through their copied maps, so editing one in place would change the other branches too.
        variableTableBinding.edgeTableMap.put(queryEdge, updatedPossibleEdgeTables);
      }
    }
    return hasEffect;
  }

  /**
   * For each vertex, keeps only the tables that are the source table of some candidate of every
   * outgoing edge and the destination table of some candidate of every incoming edge. Returns
   * whether any set shrank.
   */
  private static boolean sanitizeVertexTables(VariableTableBinding variableTableBinding, Set<QueryVertex> vertices,
                                              Set<VertexPairConnection> connections, MetadataConnector metadataConnector)
  {
    boolean hasEffect = false;

    for (QueryVertex vertex : vertices)
    {
      // Endpoints are compared by identity. Equal per-edge sets collapse in the outer set, which
      // does not change the allMatch tests below.
      Set<Set<String>> sourceOf = connections.stream()
          .filter(vc -> vc.getVariableType() == QueryVariable.VariableType.EDGE)
          .map(vc -> (QueryEdge) vc)
          .filter(edge -> edge.getSrc() == vertex)
          .map(variableTableBinding.edgeTableMap::get)
          .map(set -> set.stream().map(metadataConnector::getSrcTable).collect(Collectors.toSet()))
          .collect(Collectors.toSet());
      Set<Set<String>> destOf = connections.stream()
          .filter(vc -> vc.getVariableType() == QueryVariable.VariableType.EDGE)
          .map(vc -> (QueryEdge) vc)
          .filter(edge -> edge.getDst() == vertex)
          .map(variableTableBinding.edgeTableMap::get)
          .map(set -> set.stream().map(metadataConnector::getDstTable).collect(Collectors.toSet()))
          .collect(Collectors.toSet());

      Set<String> possibleVertexTables = variableTableBinding.vertexTableMap.get(vertex);

      // A vertex with no edges keeps every table, since allMatch over an empty stream is true. An
      // edge with no candidates adds an empty set and so empties the vertex. Example: candidates
      // {Person, Company} and one outgoing edge whose candidates all start at Person leave
      // {Person}.
      Set<String> actuallyPossibleVertexTables = possibleVertexTables.stream()
          .filter(vertexTable ->
              sourceOf.stream().allMatch(set -> set.contains(vertexTable)) &&
                  destOf.stream().allMatch(set -> set.contains(vertexTable)))
          .collect(Collectors.toSet());

      if (possibleVertexTables.size() > actuallyPossibleVertexTables.size())
      {
        hasEffect = true;
      }

      variableTableBinding.vertexTableMap.put(vertex, actuallyPossibleVertexTables);
    }
    return hasEffect;
  }


  /**
   * Holds the candidate tables still open for each vertex and edge variable, plus an entry for
   * each path variable.
   */
  static class VariableTableBinding
  {
    final Map<QueryVertex, Set<String>> vertexTableMap;
    final Map<QueryEdge, Set<String>> edgeTableMap;
    final Map<QueryPath, String> pathTableMap;

    private VariableTableBinding(Map<QueryVertex, Set<String>> vertexTableMap, Map<QueryEdge, Set<String>> edgeTableMap, Map<QueryPath, String> pathTableMap)
    {
      this.vertexTableMap = vertexTableMap;
      this.edgeTableMap = edgeTableMap;
      this.pathTableMap = pathTableMap;
    }

    /**
     * Flattens a binding in which every vertex and edge has exactly one candidate into a
     * variable-to-table map, returning null as soon as one has zero or several.
     */
    public Map<QueryVariable, String> flatten()
    {
      Map<QueryVariable, String> entityTables = new HashMap<>();
      for (QueryVertex vertex : vertexTableMap.keySet())
      {
        Set<String> vertexTableNames = vertexTableMap.get(vertex);
        if (vertexTableNames.size() != 1)
        {
          return null;
        }
        entityTables.put(vertex, vertexTableNames.iterator().next());
      }

      for (QueryEdge edge : edgeTableMap.keySet())
      {
        Set<String> edgeTableNames = edgeTableMap.get(edge);
        if (edgeTableNames.size() != 1)
        {
          return null;
        }
        entityTables.put(edge, edgeTableNames.iterator().next());
      }

      for (QueryPath path : pathTableMap.keySet())
      {
        entityTables.put(path, pathTableMap.get(path));
      }

      return entityTables;
    }

    /**
     * Returns one binding per candidate of the given variable, each with that variable fixed to a
     * singleton. The other variables keep their current sets, shared with this binding, in fresh
     * map copies. Any variable that is not a vertex is treated as an edge.
     */
    List<VariableTableBinding> splitAt(QueryVariable var)
    {
      if (var.getVariableType() == QueryVariable.VariableType.VERTEX)
      {
        QueryVertex vertex = (QueryVertex) var;
        Set<String> allOptions = vertexTableMap.get(vertex);
        return allOptions.stream()
            .map(chosenMetadata ->
            {
              Map<QueryVertex, Set<String>> newVertexTableMaps = new HashMap<>(vertexTableMap);
              newVertexTableMaps.put(vertex, Collections.singleton(chosenMetadata));

              Map<QueryEdge, Set<String>> newEdgeTableMaps = new HashMap<>(edgeTableMap);
              Map<QueryPath,String> newPathTableMaps = new HashMap<>(pathTableMap);

              return new VariableTableBinding(newVertexTableMaps, newEdgeTableMaps, newPathTableMaps);
            })
            .collect(Collectors.toList());
      }
      else
      {
        QueryEdge edge = (QueryEdge) var;
        Set<String> allOptions = edgeTableMap.get(edge);
        return allOptions.stream()
            .map(chosenMetadata ->
            {
              Map<QueryVertex, Set<String>> newVertexTableMaps = new HashMap<>(vertexTableMap);

              Map<QueryEdge, Set<String>> newEdgeTableMaps = new HashMap<>(edgeTableMap);
              newEdgeTableMaps.put(edge, Collections.singleton(chosenMetadata));

              Map<QueryPath,String> newPathTableMaps = new HashMap<>(pathTableMap);

              return new VariableTableBinding(newVertexTableMaps, newEdgeTableMaps, newPathTableMaps);
            })
            .collect(Collectors.toList());
      }
    }

    public boolean hasPathTable()
    {
      return pathTableMap.size() > 0;
    }
  }

}
