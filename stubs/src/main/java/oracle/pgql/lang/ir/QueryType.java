// Replaces part of Oracle's PGQL library: the kinds of graph query. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum QueryType {
  SELECT, MODIFY
}
