/*
 * An ordered list of a table's key columns, stored by name so that lookups by column name are
 * direct.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * An ordered list of key columns.
 */
public class Key {

  private final Map<String, Column> columns = new LinkedHashMap<>();

  public void add(Column column) {
    // Adding a column whose name is already present replaces its Column but keeps its original
    // position in the order.
    columns.put(column.getName(), column);
  }

  public List<String> getColumnsList() {
    return new ArrayList<>(columns.keySet());
  }

  public List<String> getColumnsTypes() {
    // Uses the bare type names, and gives null for a column whose type was not found.
    return columns.values().stream().map(c -> c.getType(false)).collect(Collectors.toList());
  }

  public boolean hasColumn(String columnName) {
    return columns.containsKey(columnName);
  }

  public Column getColumn(String columnName) {
    return columns.get(columnName);
  }
}
