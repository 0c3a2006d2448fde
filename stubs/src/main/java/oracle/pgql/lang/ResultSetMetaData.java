// Replaces part of Oracle's PGQL library: result-set metadata. Written from how this project calls it.
package oracle.pgql.lang;

public interface ResultSetMetaData {

  int getColumnCount();

  String getColumnName(int column);
}
