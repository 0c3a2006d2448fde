package oracle.pg.rdbms.pgql;

import java.io.PrintStream;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultAccess;
import oracle.pgql.lang.ResultSet;

/**
 * PGQL result set. All print overloads end in the three-argument PrintStream version and return
 * this result set for chaining.
 */
public interface PgqlResultSet extends ResultSet<ResultAccess> {

  /**
   * Returns the type of a value in the column. The column is identified by its one-based
   * index. The value type is as defined by oracle.pgql.lang.Pgql.
   * (e.g. STRING, INTEGER, DATE, ARRAY etc.)
   *
   * @param columnIndex the one-based index of the column
   * @return the type of the column value
   * @throws PgqlException if an error occurs. (E.g. column not found).
   */
  int getValueType(int columnIndex) throws PgqlException;

  /**
   * Returns the type of a value in the column. The column is identified by its name.
   * The value type is as defined by oracle.pgql.lang.Pgql.
   * (e.g. STRING, INTEGER, DATE, ARRAY etc.)
   *
   * @param columnName the name of the column
   * @return the type of the column value
   * @throws PgqlException if an error occurs. (E.g. column not found).
   */
  int getValueType(String columnName) throws PgqlException;

  /**
   * Closes this ResultSet and free's the underlying resources.
   *
   * @throws PgqlException if an error occurs
   */
  void close() throws PgqlException;

  /**
   * Print the ResultSet to standard out up to a default maximum number of rows.
   *
   * @return this ResultSet
   */
  PgqlResultSet print();

  /**
   * Print the ResultSet to standard out up to a maximum number of rows.
   *
   * @param maxNumRows maximum number of rows to print
   * @return this ResultSet
   */
  default PgqlResultSet print(long maxNumRows) {
    // Passes 0 unchanged as maxNumCharsPerColumn to the next overload.
    print(maxNumRows, 0);
    return this;
  }

  /**
   * Print the ResultSet to standard out up to a maximum number of rows.
   *
   * @param maxNumRows maximum number of rows to print
   * @param maxNumCharsPerColumn maximum number of characters per column
   * @return this ResultSet
   */
  default PgqlResultSet print(long maxNumRows, int maxNumCharsPerColumn) {
    // Output always goes to System.out. The return value of the delegated call is ignored and this
    // instance is returned.
    print(System.out, maxNumRows, maxNumCharsPerColumn);
    return this;
  }

  /**
   * Print the ResultSet to an OutputStream up to a maximum number of rows.
   *
   * @param out OutputStream (e.g. System.out)
   * @param maxNumRows maximum number of rows to print
   * @param maxNumCharsPerColumn maximum number of characters per column
   * @return this ResultSet
   */
  PgqlResultSet print(PrintStream out, long maxNumRows, int maxNumCharsPerColumn);

}
