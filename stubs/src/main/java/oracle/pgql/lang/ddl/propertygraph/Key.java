// Replaces part of Oracle's PGQL library: a KEY ( columns ) of a CREATE PROPERTY GRAPH (value equality). Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlUtils;

public class Key {

  private final List<String> columnNames;

  public Key(List<String> columnNames) {
    this.columnNames = columnNames == null ? new ArrayList<>() : new ArrayList<>(columnNames);
  }

  public List<String> getColumnNames() { return columnNames; }

  @Override
  public boolean equals(Object o) { return o instanceof Key && columnNames.equals(((Key) o).columnNames); }

  @Override
  public int hashCode() { return columnNames.hashCode(); }

  @Override
  public String toString() {
    return "( " + columnNames.stream().map(PgqlUtils::printIdentifier).collect(Collectors.joining(", ")) + " )";
  }
}
