package oracle.pg.rdbms.pgql.pgview.metadata;

/**
 * A column of an element table, with its Oracle data type (as in ALL_TAB_COLUMNS) and length.
 */
public class Column {

  private final String name;
  private final String dataType; // null when the column was not found (outer join)
  private final int dataLength;

  public Column(String name, String dataType, int dataLength) {
    this.name = name;
    this.dataType = dataType;
    this.dataLength = dataLength;
  }

  public String getName() {
    return name;
  }

  /**
   * @param appendLength true: a type usable in a column definition (length added to character and RAW types);
   *                     false: the bare type name, without length or precision (e.g. TIMESTAMP for TIMESTAMP(6))
   */
  public String getType(boolean appendLength) {
    if (dataType == null) {
      return null;
    }
    if (appendLength) {
      // For example, VARCHAR2 with length 100 gives VARCHAR2(100); NUMBER or DATE are returned
      // without a length.
      return isStringType(dataType) || dataType.equals("RAW") ? dataType + "(" + dataLength + ")" : dataType;
    }
    // Removes every "(n)" group: TIMESTAMP(6) WITH TIME ZONE becomes TIMESTAMP WITH TIME ZONE.
    return dataType.replaceAll("\\(\\d+\\)", "");
  }

  public static boolean isStringType(String type) {
    return "VARCHAR2".equals(type) || "CHAR".equals(type) || "NVARCHAR2".equals(type) || "NCHAR".equals(type);
  }
}
