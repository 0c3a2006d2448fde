// Replaces part of Oracle's PGQL library: a LABEL with its PROPERTIES. Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlUtils;

public class Label {

  private String name;
  private final List<Property> properties;
  private List<String> allColumnsExcept;

  public Label(String name, List<Property> properties) {
    this.name = name;
    this.properties = properties == null ? new ArrayList<>() : new ArrayList<>(properties);
  }

  /** allColumnsExcept: null if the properties are listed, else PROPERTIES ARE ALL COLUMNS EXCEPT (these columns). */
  public Label(String name, List<Property> properties, List<String> allColumnsExcept) {
    this(name, properties);
    this.allColumnsExcept = allColumnsExcept == null ? null : new ArrayList<>(allColumnsExcept);
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public List<Property> getProperties() { return properties; }
  public List<String> getAllColumnsExcept() { return allColumnsExcept; }
  public void setAllColumnsExcept(List<String> allColumnsExcept) { this.allColumnsExcept = allColumnsExcept; }

  @Override
  public boolean equals(Object o) {
    return o instanceof Label && Objects.equals(name, ((Label) o).name) && properties.equals(((Label) o).properties)
        && Objects.equals(allColumnsExcept, ((Label) o).allColumnsExcept);
  }

  @Override
  public int hashCode() { return Objects.hash(name, properties, allColumnsExcept); }

  @Override
  public String toString() {
    return "LABEL " + PgqlUtils.printIdentifier(name) + (allColumnsExcept != null ? " PROPERTIES ARE ALL COLUMNS"
        + (allColumnsExcept.isEmpty() ? "" : " EXCEPT ( " + String.join(", ", allColumnsExcept) + " )")
        : properties.isEmpty() ? " NO PROPERTIES"
        : " PROPERTIES ( " + properties.stream().map(String::valueOf).collect(Collectors.joining(", ")) + " )");
  }
}
