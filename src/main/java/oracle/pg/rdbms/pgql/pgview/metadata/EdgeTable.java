package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * An edge table of a graph: besides its own key, the names of its source and destination vertex tables and the edge
 * table columns that reference their keys.
 */
public class EdgeTable extends ElementTable {

  /**
   * Null until set.
   */
  private String source;
  private String destination;
  /**
   * Never null: there is no setter, so both keys are created empty and filled in place through
   * add.
   */
  private final Key sourceKey = new Key();
  private final Key destinationKey = new Key();

  public EdgeTable(SchemaQualifiedName tableName) {
    super(tableName);
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }

  public Key getSourceKey() {
    return sourceKey;
  }

  public Key getDestinationKey() {
    return destinationKey;
  }
}
