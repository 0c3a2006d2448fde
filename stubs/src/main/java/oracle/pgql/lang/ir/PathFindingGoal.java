// Replaces part of Oracle's PGQL library: path-finding goals. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum PathFindingGoal {
  ALL, SHORTEST, CHEAPEST
}
