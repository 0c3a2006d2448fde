package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A vertex table of a graph.
 */
public class VertexTable extends ElementTable {

  /**
   * Adds nothing to ElementTable; the subtype alone marks a vertex table.
   */
  public VertexTable(SchemaQualifiedName tableName) {
    super(tableName);
  }
}
