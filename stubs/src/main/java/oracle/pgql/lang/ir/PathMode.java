// Replaces part of Oracle's PGQL library: path modes. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum PathMode {
  WALK, TRAIL, ACYCLIC, SIMPLE
}
