// Replaces part of Oracle's PGQL library: the kinds of insertion. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

public enum InsertionType {
  VERTEX_INSERTION, EDGE_INSERTION
}
