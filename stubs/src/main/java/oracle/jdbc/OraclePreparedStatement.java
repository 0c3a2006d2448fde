/*
 * Stand-in for Oracle's JDBC interface oracle.jdbc.OraclePreparedStatement (Oracle's driver is not used).
 * Only the member the product calls. The statements of the database stand-in (oracle.standin) implement it.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.TIMESTAMPTZ;

public interface OraclePreparedStatement extends PreparedStatement {

  void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ x) throws SQLException;
}
