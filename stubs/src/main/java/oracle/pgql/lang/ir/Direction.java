// Replaces part of Oracle's PGQL library: the direction of an edge or path pattern. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum Direction {
  OUTGOING, INCOMING, ANY
}
