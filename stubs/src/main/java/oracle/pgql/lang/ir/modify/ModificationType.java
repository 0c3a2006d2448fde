// Replaces part of Oracle's PGQL library: the kinds of modification. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

public enum ModificationType {
  INSERT, UPDATE, DELETE
}
