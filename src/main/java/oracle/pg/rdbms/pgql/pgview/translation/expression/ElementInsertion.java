package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;

/**
 * One row to insert: a vertex, an edge, or both when the edge is stored in the row of a vertex inserted in the
 * same INSERT clause.
 */
public class ElementInsertion {
  final String varName;
  private final String tableName;
  private final List<String> keyColumns;
  // quoted column -> value (SQL text)
  final Map<String, String> values = new LinkedHashMap<>();
  // quoted key column -> name of the vertex its value refers to
  private final Map<String, String> refs = new HashMap<>();
  // vertices inserted in the same table as this edge, candidates for sharing its row
  private final List<ElementInsertion> duplicates = new ArrayList<>();
  // the edge insertion that inserts this vertex's row
  ElementInsertion combinedInto;
  boolean hasVertex;

  /**
   * @param varName the PGQL variable inserted
   * @param tableName the table to insert into
   * @param keyColumns the key columns of the table
   */
  public ElementInsertion(String varName, String tableName, List<String> keyColumns) {
    this.varName = varName;
    this.tableName = tableName;
    this.keyColumns = keyColumns;
  }

  public String getTableName() {
    return tableName;
  }

  /**
   * @param value the value: SQL text, a match table column or, for the key of a vertex inserted in the same clause,
   *          the quoted name <code>vertex_keyColumn</code>
   * @param column the quoted column
   * @param isKey whether the column is a source or destination key column of an edge
   * @param refVertexName the vertex the key column refers to, null for a property
   */
  public void addValue(String value, String column, boolean isKey, String refVertexName) {
    // Only a key column can make the edge share a row with a vertex.
    if (isKey) {
      // the edge is stored in the row of the vertex when its key columns are the vertex's key columns
      for (ElementInsertion vertex : duplicates) {
        // The vertex must be the one the key refers to, and the column one of that vertex's quoted
        // key columns.
        if (vertex.varName.equals(refVertexName)
            && vertex.keyColumns.stream().anyMatch(k -> PgqlUtils.escapeAndEnquoteIdentifier(k).equals(column))) {
          // A combined vertex gets no INSERT of its own; hasVertex sorts this edge among the
          // vertex inserts.
          vertex.combinedInto = this;
          hasVertex = true;
          // The vertex's values are copied without overwriting values the edge already has.
          vertex.values.forEach(values::putIfAbsent);
        }
      }
    }
    // A column keeps its first value. A reference is recorded only when the value is new and a
    // vertex is named.
    if (values.putIfAbsent(column, value) == null && refVertexName != null) {
      refs.put(column, refVertexName);
    }
  }

  /**
   * The vertex is inserted in this edge's table in the same clause: the edge is inserted in the vertex's row if
   * its key columns for the vertex are the vertex's key columns.
   */
  public void combine(ElementInsertion vertex) {
    duplicates.add(vertex);
  }

  /**
   * @return the value of a column, with references to the key of a vertex inserted in the same clause replaced by
   *         the value of that key
   */
  String getValue(String column, List<ElementInsertion> insertions) {
    String value = values.get(column);
    String ref = refs.get(column);
    if (ref == null) {
      return value;
    }
    for (ElementInsertion vertex : insertions) {
      if (vertex.varName.equals(ref)) {
        for (String key : vertex.keyColumns) {
          // A value equal to the quoted "vertex_key" marks that vertex's key; e.g. ref v with key
          // ID matches the quoted name of v_ID.
          if (PgqlUtils.escapeAndEnquoteIdentifier(ref + "_" + key).equals(value)) {
            String keyValue = vertex.values.get(PgqlUtils.escapeAndEnquoteIdentifier(key));
            // The vertex is inserted in this clause but was given no value for this key, so the
            // edge cannot refer to it.
            if (keyValue == null) {
              throw new PgqlToSqlException("Cannot insert edge " + varName + ". Key column " + key + " of vertex "
                  + ref + " has no value");
            }
            return keyValue;
          }
        }
      }
    }
    // vertex bound in the match clause: the value is a match table column
    return value;
  }

  /**
   * Any column that refers to a vertex makes this an edge; insertions with properties only count
   * as vertices.
   */
  boolean isEdge() {
    return !refs.isEmpty();
  }
}
