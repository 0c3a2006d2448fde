// Replaces part of Oracle's PGQL library: an element table taken from a base graph (BASE GRAPHS ... ELEMENT TABLES ( t [AS a] )).
// Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import oracle.pgql.lang.ir.PgqlUtils;

public class BaseElementTable {

  private final String referencedTableName;
  private String tableAlias;

  /** tableAlias = referencedTableName when there is no AS. */
  public BaseElementTable(String referencedTableName, String tableAlias) {
    this.referencedTableName = referencedTableName;
    this.tableAlias = tableAlias;
  }

  public String getReferencedTableName() { return referencedTableName; }
  public String getTableAlias() { return tableAlias; }
  public void setTableAlias(String tableAlias) { this.tableAlias = tableAlias; }

  @Override
  public String toString() {
    return PgqlUtils.printIdentifier(referencedTableName)
        + (tableAlias == null || tableAlias.equals(referencedTableName) ? "" : " AS " + PgqlUtils.printIdentifier(tableAlias));
  }
}
