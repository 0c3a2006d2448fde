// Replaces part of Oracle's PGQL library: an optionally schema-qualified name (value equality). Written from how this project calls it.
package oracle.pgql.lang.ir;

import java.util.Objects;

public class SchemaQualifiedName {

  private String schemaName;
  private String name;

  public SchemaQualifiedName(String schemaName, String name) {
    this.schemaName = schemaName;
    this.name = name;
  }

  public String getSchemaName() { return schemaName; }
  public void setSchemaName(String schemaName) { this.schemaName = schemaName; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaQualifiedName && Objects.equals(schemaName, ((SchemaQualifiedName) o).schemaName)
        && Objects.equals(name, ((SchemaQualifiedName) o).name);
  }

  @Override
  public int hashCode() { return Objects.hash(schemaName, name); }

  @Override
  public String toString() { return schemaName == null ? name : schemaName + "." + name; }
}
