/*
 * Wraps a JDBC result set as a PGQL result set. Subclasses supply getObject(int), and the typed
 * getters, the by-name lookups and print all convert what it returns. Navigation calls pass
 * straight to the JDBC cursor, rethrowing each SQLException as a PgqlException. Closing closes the
 * JDBC result set, closes its statement only when this object owns it, and in every case
 * deregisters the id from the execution that made it.
 */
package oracle.pg.rdbms.pgql;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSetMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the PGQL result sets: a JDBC result set (and the statement that made it), navigation, closing, printing,
 * metadata and the typed getters, which convert the value given by getObject(int).
 */
public abstract class PgqlResultSetImpl implements PgqlResultSet {

  private static final Logger ms_log = LoggerFactory.getLogger(PgqlResultSetImpl.class);

  private static final long DEFAULT_PRINT_MAX_ROWS = 1000;

  protected final ResultSet rs;
  protected final QueryContext ctx;
  private final Statement stmt;
  private final PgqlExecution ope;
  private final long id;
  /**
   * When false, closing leaves the statement open.
   */
  private final boolean ownsStmt;
  /**
   * Makes close run its work once only.
   */
  private boolean closed;

  /**
   * @param ownsStmt whether closing this result set closes the statement too
   */
  public PgqlResultSetImpl(ResultSet rs, Statement stmt, int fetchSize, QueryContext ctx, PgqlExecution ope, long id,
      boolean ownsStmt) throws SQLException {
    this.rs = rs;
    this.stmt = stmt;
    this.ctx = ctx;
    this.ope = ope;
    this.id = id;
    this.ownsStmt = ownsStmt;
    // The fetch size is set on the JDBC result set at construction, before any row is read.
    rs.setFetchSize(fetchSize);
  }

  @Override
  public abstract Object getObject(int columnIndex) throws PgqlException;

  @Override
  public Object getObject(String columnName) throws PgqlException {
    // The name is resolved through JDBC findColumn; an unknown name becomes a PgqlException from
    // findColumn below.
    return getObject(findColumn(columnName));
  }

  @Override
  public int getValueType(String columnName) throws PgqlException {
    return getValueType(findColumn(columnName));
  }

  protected int findColumn(String columnName) throws PgqlException {
    try {
      return rs.findColumn(columnName);
    } catch (SQLException ex) {
      throw new PgqlException("Column name not found: " + columnName, ex);
    }
  }

  @Override
  public boolean next() throws PgqlException {
    try {
      return rs.next();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean previous() throws PgqlException {
    try {
      return rs.previous();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean first() throws PgqlException {
    try {
      return rs.first();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean last() throws PgqlException {
    try {
      return rs.last();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public void beforeFirst() throws PgqlException {
    try {
      rs.beforeFirst();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public void afterLast() throws PgqlException {
    try {
      rs.afterLast();
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean absolute(long row) throws PgqlException {
    try {
      return rs.absolute((int) row);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public boolean relative(long rows) throws PgqlException {
    try {
      return rs.relative((int) rows);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public void close() throws PgqlException {
    // A second close returns here, so the statement is not closed twice and the id is not
    // deregistered twice.
    if (closed) {
      return;
    }
    // Set before closing, so a close that throws is not attempted again.
    closed = true;
    ms_log.debug("Closing PgqlResultSet id=[" + id + "]");
    try {
      rs.close();
      if (ownsStmt && stmt != null) {
        stmt.close();
      }
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    } finally {
      // In finally, so the execution drops this id even when closing the result set or statement
      // throws.
      ope.deregisterResultSet(id);
    }
  }

  /**
   * Columns as named by the query; their type is VALUE (vertices and edges come as id strings).
   */
  @Override
  public ResultSetMetaData getMetaData() throws PgqlException {
    try {
      java.sql.ResultSetMetaData md = rs.getMetaData();
      PgqlColumnDescriptor[] colDesc = new PgqlColumnDescriptor[md.getColumnCount()];
      for (int i = 0; i < colDesc.length; i++) {
        // JDBC columns are numbered from 1, so array slot i describes column i + 1.
        colDesc[i] = new PgqlColumnDescriptorImpl(md.getColumnLabel(i + 1), PgqlColumnDescriptor.Type.VALUE, i + 1);
      }
      return new PgqlResultSetMetaDataImpl(colDesc);
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  @Override
  public PgqlResultSet print() {
    // Prints to System.out, at most 1000 rows, with no limit on column width.
    return print(System.out, DEFAULT_PRINT_MAX_ROWS, 0);
  }

  /**
   * Prints the rows from the first one as a text table; the cursor stays where it was.
   *
   * @param maxNumRows at most this many rows (all when negative)
   * @param maxNumCharsPerColumn longer values are cut (no limit when 0 or less)
   */
  @Override
  public PgqlResultSet print(PrintStream out, long maxNumRows, int maxNumCharsPerColumn) {
    try {
      java.sql.ResultSetMetaData md = rs.getMetaData();
      int n = md.getColumnCount();
      List<String[]> lines = new ArrayList<>();
      String[] header = new String[n];
      for (int i = 0; i < n; i++) {
        header[i] = cut(md.getColumnLabel(i + 1), maxNumCharsPerColumn);
      }
      lines.add(header);
      // getRow gives 0 when there is no current row, that is, before the first row, after the last
      // row, or on an empty result.
      int row = rs.getRow();
      // Rewinding needs a scrollable result set; on a forward-only one the driver throws, and
      // print fails with PgqlToSqlException.
      rs.beforeFirst();
      // The row limit is tested before rs.next, so no extra row is fetched. For example,
      // maxNumRows 2 over 5 rows prints 2.
      for (long r = 0; (maxNumRows < 0 || r < maxNumRows) && rs.next(); r++) {
        String[] line = new String[n];
        for (int i = 0; i < n; i++) {
          // Uses the subclass's getObject, so printed values match what callers get; a null prints
          // as "null".
          line[i] = cut(String.valueOf(getObject(i + 1)), maxNumCharsPerColumn);
        }
        lines.add(line);
      }
      // A cursor that was after the last row also ends up before the first row.
      if (row > 0) {
        rs.absolute(row);
      } else {
        rs.beforeFirst();
      }
      int[] width = new int[n];
      // Each width is the longest of the header and the cells of that column; header a with cells
      // Ann and Bob gives 3.
      lines.forEach(l -> Arrays.setAll(width, i -> Math.max(width[i], l[i].length())));
      StringBuilder sep = new StringBuilder("+");
      // Each column gets width + 2 dashes for the single space on each side; width 3 gives
      // +-----+.
      Arrays.stream(width).forEach(w -> sep.append("-".repeat(w + 2)).append('+'));
      out.println(sep);
      for (int l = 0; l < lines.size(); l++) {
        StringBuilder sb = new StringBuilder("|");
        for (int i = 0; i < n; i++) {
          // The minimum of 1 avoids a zero width, which would make an invalid format when a label
          // and all its values are empty.
          sb.append(' ').append(String.format("%-" + Math.max(1, width[i]) + "s", lines.get(l)[i])).append(" |");
        }
        out.println(sb);
        if (l == 0) {
          out.println(sep);
        }
      }
      out.println(sep);
    } catch (SQLException | PgqlException ex) {
      throw new PgqlToSqlException(ex);
    }
    return this;
  }

  private static String cut(String s, int maxChars) {
    // Cuts only for a positive limit; with maxChars 3, Alice becomes Ali.
    return maxChars > 0 && s.length() > maxChars ? s.substring(0, maxChars) : s;
  }

  @Override
  public String getString(int columnIndex) throws PgqlException {
    Object o = getObject(columnIndex);
    return o == null ? null : o.toString();
  }

  @Override
  public String getString(String columnName) throws PgqlException {
    return getString(findColumn(columnName));
  }

  @Override
  public Integer getInteger(int columnIndex) throws PgqlException {
    Number n = getNumber(columnIndex);
    // Narrows with intValue, so a fraction is dropped: 2.9 gives 2.
    return n == null ? null : n.intValue();
  }

  @Override
  public Integer getInteger(String columnName) throws PgqlException {
    return getInteger(findColumn(columnName));
  }

  @Override
  public Long getLong(int columnIndex) throws PgqlException {
    Number n = getNumber(columnIndex);
    return n == null ? null : n.longValue();
  }

  @Override
  public Long getLong(String columnName) throws PgqlException {
    return getLong(findColumn(columnName));
  }

  @Override
  public Float getFloat(int columnIndex) throws PgqlException {
    Number n = getNumber(columnIndex);
    return n == null ? null : n.floatValue();
  }

  @Override
  public Float getFloat(String columnName) throws PgqlException {
    return getFloat(findColumn(columnName));
  }

  @Override
  public Double getDouble(int columnIndex) throws PgqlException {
    Number n = getNumber(columnIndex);
    return n == null ? null : n.doubleValue();
  }

  @Override
  public Double getDouble(String columnName) throws PgqlException {
    return getDouble(findColumn(columnName));
  }

  /**
   * A boolean value, or a string or number standing for one (true, T, 1).
   */
  @Override
  public Boolean getBoolean(int columnIndex) throws PgqlException {
    Object o = getObject(columnIndex);
    if (o == null) {
      return null;
    }
    String s = o.toString();
    // TRUE, t and 1 give true. Any other text gives false, including a Double 1.0, whose text is
    // 1.0.
    return "true".equalsIgnoreCase(s) || "T".equalsIgnoreCase(s) || "1".equals(s);
  }

  @Override
  public Boolean getBoolean(String columnName) throws PgqlException {
    return getBoolean(findColumn(columnName));
  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(int columnIndex) throws PgqlException {
    Object o = getObject(columnIndex);
    // Only an OffsetDateTime passes; another date type such as a Timestamp is rejected, not
    // converted.
    if (o == null || o instanceof OffsetDateTime) {
      return (OffsetDateTime) o;
    }
    throw new PgqlException("Value of column " + columnIndex + " is not a timestamp with time zone: " + o);
  }

  @Override
  public OffsetDateTime getTimestampWithTimezone(String columnName) throws PgqlException {
    return getTimestampWithTimezone(findColumn(columnName));
  }

  private Number getNumber(int columnIndex) throws PgqlException {
    Object o = getObject(columnIndex);
    // Shared by the four numeric getters. Strings are not parsed, so the text 42 is rejected.
    if (o == null || o instanceof Number) {
      return (Number) o;
    }
    throw new PgqlException("Value of column " + columnIndex + " is not a number: " + o);
  }
}
