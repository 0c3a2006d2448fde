// Replaces part of Oracle's PGQL library: a vertex table. Written from how this project calls it.
// Value equality on table name and alias (separately built copies of one vertex table are equal).
package oracle.pgql.lang.ddl.propertygraph;

import java.util.List;
import java.util.Objects;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class VertexTable extends ElementTable {

  public VertexTable(SchemaQualifiedName tableName, String tableAlias, Key key, List<Label> labels) {
    super(tableName, tableAlias, key, labels);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VertexTable && Objects.equals(getTableName(), ((VertexTable) o).getTableName())
        && Objects.equals(getTableAlias(), ((VertexTable) o).getTableAlias());
  }

  @Override
  public int hashCode() { return Objects.hash(getTableName(), getTableAlias()); }

  @Override
  public String toString() { return printName() + printLabels(); }
}
