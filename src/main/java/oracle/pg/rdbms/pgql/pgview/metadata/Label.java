package oracle.pg.rdbms.pgql.pgview.metadata;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A label of an element table with its properties (in definition order).
 */
public class Label {

  private final String label;
  private final Map<String, Property> properties = new LinkedHashMap<>();

  public Label(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public void addProperty(Property property) {
    // Adding a property name again replaces the Property but keeps its first position.
    properties.put(property.getName(), property);
  }

  public boolean hasProperty(String propertyName) {
    return properties.containsKey(propertyName);
  }

  public Property getProperty(String propertyName) {
    return properties.get(propertyName);
  }

  /** @return the property names */
  public Set<String> getProperties() {
    // A live view, not a copy: removing a name from it removes that property.
    return properties.keySet();
  }
}
