/*
 * Stand-in for Oracle's JDBC type oracle.sql.TIMESTAMPTZ (Oracle's driver is not used).
 * Holds a TIMESTAMP WITH TIME ZONE value; the database stand-in binds it as an OffsetDateTime.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;

public class TIMESTAMPTZ {

  private final OffsetDateTime value;

  public TIMESTAMPTZ(Connection conn, Timestamp timestamp, ZoneId zone) {
    value = timestamp.toInstant().atZone(zone).toOffsetDateTime();
  }

  public OffsetDateTime offsetDateTimeValue() {
    return value;
  }
}
