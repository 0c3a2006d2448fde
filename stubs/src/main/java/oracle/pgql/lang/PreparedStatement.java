// Replaces part of Oracle's PGQL library: the prepared-statement type the project's PgqlPreparedStatement extends.
// Written from how this project calls it.
package oracle.pgql.lang;

public interface PreparedStatement {

  ResultSet<?> executeQuery() throws PgqlException;
}
