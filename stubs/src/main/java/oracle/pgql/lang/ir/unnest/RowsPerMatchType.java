// Replaces part of Oracle's PGQL library: the ROWS PER MATCH options of a path. Written from how this project calls it.
package oracle.pgql.lang.ir.unnest;

public enum RowsPerMatchType {
  ONE_ROW_PER_MATCH, ONE_ROW_PER_STEP
}
