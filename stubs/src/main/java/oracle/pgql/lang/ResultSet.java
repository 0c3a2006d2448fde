// Replaces part of Oracle's PGQL library: the result-set type the project's PgqlResultSet extends. Written from how this project calls it.
package oracle.pgql.lang;

/** A result set: a cursor over rows (navigation as in JDBC), the current row's values, its metadata. */
public interface ResultSet<T> extends ResultAccess, AutoCloseable {

  boolean next() throws PgqlException;

  boolean previous() throws PgqlException;

  boolean first() throws PgqlException;

  boolean last() throws PgqlException;

  void beforeFirst() throws PgqlException;

  void afterLast() throws PgqlException;

  boolean absolute(long row) throws PgqlException;

  boolean relative(long rows) throws PgqlException;

  ResultSetMetaData getMetaData() throws PgqlException;

  @Override
  void close() throws PgqlException;
}
