package oracle.pg.rdbms.pgql.pgview;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.temporal.Temporal;

import oracle.pg.rdbms.pgql.PgDatatypeConstants;
import oracle.pg.rdbms.pgql.PgqlExecution;
import oracle.pg.rdbms.pgql.PgqlResultSetImpl;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pgql.lang.PgqlException;

/**
 * Result set of a query on a PG_PGQL graph. Values come from the JDBC result set: numbers as Integer, Long or Double,
 * character data as String (vertex and edge columns are id strings), date and time values as the driver gives them.
 */
public class PgViewResultSet extends PgqlResultSetImpl {

  public PgViewResultSet(ResultSet rs, Statement stmt, int fetchSize, QueryContext ctx, PgqlExecution ope, long id,
      boolean ownsStmt) throws SQLException {
    super(rs, stmt, fetchSize, ctx, ope, id, ownsStmt);
  }

  /**
   * The type of the value in the current row, one of the PgDatatypeConstants (TYPE_DT_EMPTY for null).
   */
  @Override
  public int getValueType(int columnIndex) throws PgqlException {
    Object o = getObject(columnIndex);
    if (o == null) {
      return PgDatatypeConstants.TYPE_DT_EMPTY;
    } else if (o instanceof String) {
      return PgDatatypeConstants.TYPE_DT_STRING;
    } else if (o instanceof Integer) {
      return PgDatatypeConstants.TYPE_DT_INTEGER;
    } else if (o instanceof Long) {
      return PgDatatypeConstants.TYPE_DT_LONG;
    } else if (o instanceof Float) {
      return PgDatatypeConstants.TYPE_DT_FLOAT;
    } else if (o instanceof Double) {
      return PgDatatypeConstants.TYPE_DT_DOUBLE;
    } else if (o instanceof Boolean) {
      return PgDatatypeConstants.TYPE_DT_BOOL;
    } else if (o instanceof java.util.Date || o instanceof Temporal) {
      return PgDatatypeConstants.TYPE_DT_DATE;
    }
    // Anything getObject does not convert, such as the byte[] of a RAW column, ends up here.
    return PgDatatypeConstants.TYPE_DT_SERI;
  }

  @Override
  public Object getObject(int columnIndex) throws PgqlException {
    try {
      Object o = rs.getObject(columnIndex);
      // Clob values are read in full as a String, so getValueType reports them as TYPE_DT_STRING.
      if (o instanceof Clob) {
        return rs.getString(columnIndex);
      } else if (o instanceof BigInteger) {
        return toNumber(new BigDecimal((BigInteger) o));
      } else if (o instanceof BigDecimal) {
        return toNumber((BigDecimal) o);
      } else if (o instanceof Short || o instanceof Byte) {
        return ((Number) o).intValue();
      }
      return o;
    } catch (SQLException ex) {
      throw new PgqlException(ex);
    }
  }

  private static Number toNumber(BigDecimal d) {
    // A value is integral if its fractional part is zero: 5.00 strips to scale 0 and 1E+3 to scale
    // -3. Zero is tested by its sign, whatever its scale.
    if (d.signum() == 0 || d.stripTrailingZeros().scale() <= 0) {
      if (d.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0 && d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
        return d.intValue();
      } else if (d.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0 && d.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0) {
        return d.longValue();
      }
    }
    // Fractions and integers beyond the long range become Double, which may round:
    // 100000000000000000001 becomes 1.0E20.
    return d.doubleValue();
  }
}
