// Replaces part of Oracle's PGQL library: ONE ROW PER MATCH (the default). Written from how this project calls it.
package oracle.pgql.lang.ir.unnest;

public class OneRowPerMatch extends RowsPerMatch {

  @Override
  public RowsPerMatchType getRowsPerMatchType() { return RowsPerMatchType.ONE_ROW_PER_MATCH; }

  @Override
  public String toString() { return "ONE ROW PER MATCH"; }
}
