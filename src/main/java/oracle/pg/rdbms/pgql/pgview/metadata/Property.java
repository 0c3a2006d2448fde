package oracle.pg.rdbms.pgql.pgview.metadata;

/**
 * A property of a label and the column that holds it.
 */
public class Property {

  private final String name;
  private final Column column;

  public Property(String propertyName, String columnName, String dataType, int dataLength) {
    this.name = propertyName;
    // Each property gets its own Column, built from the given column name, type and length.
    this.column = new Column(columnName, dataType, dataLength);
  }

  public String getName() {
    return name;
  }

  public Column getColumn() {
    return column;
  }
}
