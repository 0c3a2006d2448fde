// Replaces part of Oracle's PGQL library: a vertex or edge table of a CREATE PROPERTY GRAPH. Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public abstract class ElementTable {

  private SchemaQualifiedName tableName;
  private String tableAlias;
  private Key key;
  private final List<Label> labels;

  /** key may be null (not given). */
  protected ElementTable(SchemaQualifiedName tableName, String tableAlias, Key key, List<Label> labels) {
    this.tableName = tableName;
    this.tableAlias = tableAlias;
    this.key = key;
    this.labels = labels == null ? new ArrayList<>() : new ArrayList<>(labels);
  }

  public SchemaQualifiedName getTableName() { return tableName; }
  public String getTableAlias() { return tableAlias; }
  public void setTableAlias(String tableAlias) { this.tableAlias = tableAlias; }
  public Key getKey() { return key; }
  public void setKey(Key key) { this.key = key; }
  public List<Label> getLabels() { return labels; }

  protected String printName() {
    String name = (tableName.getSchemaName() == null ? "" : PgqlUtils.printIdentifier(tableName.getSchemaName()) + ".")
        + PgqlUtils.printIdentifier(tableName.getName());
    return name + (tableAlias == null || tableAlias.equals(tableName.getName()) ? "" : " AS " + PgqlUtils.printIdentifier(tableAlias))
        + (key == null ? "" : " KEY " + key);
  }

  protected String printLabels() {
    return labels.isEmpty() ? "" : " " + labels.stream().map(String::valueOf).collect(Collectors.joining(" "));
  }
}
