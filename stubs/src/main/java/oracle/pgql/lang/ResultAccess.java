// Replaces part of Oracle's PGQL library: the row-access type argument of ResultSet. Written from how this project calls it.
package oracle.pgql.lang;

import java.time.OffsetDateTime;

/** Access to the values of the current row; columns by one-based index or by name. */
public interface ResultAccess {

  Object getObject(int columnIndex) throws PgqlException;

  Object getObject(String columnName) throws PgqlException;

  String getString(int columnIndex) throws PgqlException;

  String getString(String columnName) throws PgqlException;

  Integer getInteger(int columnIndex) throws PgqlException;

  Integer getInteger(String columnName) throws PgqlException;

  Long getLong(int columnIndex) throws PgqlException;

  Long getLong(String columnName) throws PgqlException;

  Float getFloat(int columnIndex) throws PgqlException;

  Float getFloat(String columnName) throws PgqlException;

  Double getDouble(int columnIndex) throws PgqlException;

  Double getDouble(String columnName) throws PgqlException;

  Boolean getBoolean(int columnIndex) throws PgqlException;

  Boolean getBoolean(String columnName) throws PgqlException;

  OffsetDateTime getTimestampWithTimezone(int columnIndex) throws PgqlException;

  OffsetDateTime getTimestampWithTimezone(String columnName) throws PgqlException;
}
