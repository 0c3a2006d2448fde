package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * A vertex or edge table of a graph: the underlying table, its key and its labels (in definition order).
 */
public abstract class ElementTable {

  private final SchemaQualifiedName tableName;
  /**
   * Never null: it is filled in place through getKey().add.
   */
  private final Key key = new Key();
  private final List<Label> labels = new ArrayList<>();

  protected ElementTable(SchemaQualifiedName tableName) {
    this.tableName = tableName;
  }

  public SchemaQualifiedName getTableName() {
    return tableName;
  }

  public Key getKey() {
    return key;
  }

  public void addLabel(Label label) {
    labels.add(label);
  }

  /**
   * The live list, not a copy: changes made through it change this table.
   */
  public List<Label> getLabels() {
    return labels;
  }
}
