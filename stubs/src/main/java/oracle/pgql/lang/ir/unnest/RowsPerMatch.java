// Replaces part of Oracle's PGQL library: the ROWS PER MATCH clause of a path. Written from how this project calls it.
package oracle.pgql.lang.ir.unnest;

public abstract class RowsPerMatch {

  public abstract RowsPerMatchType getRowsPerMatchType();
}
