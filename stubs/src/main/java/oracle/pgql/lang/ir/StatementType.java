// Replaces part of Oracle's PGQL library: the kinds of statement. Written from how this project calls it.
package oracle.pgql.lang.ir;

public enum StatementType {
  SELECT, GRAPH_MODIFY, CREATE_PROPERTY_GRAPH, CREATE_SUPER_PROPERTY_GRAPH, DROP_PROPERTY_GRAPH, CALL
}
