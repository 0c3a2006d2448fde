// Replaces part of Oracle's PGQL library: the result of parsing a PGQL text. Written from how this project calls it.
package oracle.pgql.lang;

import oracle.pgql.lang.ir.PgqlStatement;

public class PgqlResult {

  private final boolean queryValid;
  private final String errorMessages;
  private final PgqlStatement pgqlStatement;

  public PgqlResult(boolean queryValid, String errorMessages, PgqlStatement pgqlStatement) {
    this.queryValid = queryValid;
    this.errorMessages = errorMessages;
    this.pgqlStatement = pgqlStatement;
  }

  public boolean isQueryValid() { return queryValid; }
  /** The error messages (line, column, offending token), or null if the text is valid. */
  public String getErrorMessages() { return errorMessages; }
  /** The parsed statement, or null if the text is invalid. */
  public PgqlStatement getPgqlStatement() { return pgqlStatement; }
}
