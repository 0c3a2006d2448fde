// Replaces part of Oracle's PGQL library: the kinds of table expression. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum TableExpressionType {
  GRAPH_PATTERN, DERIVED_TABLE
}
