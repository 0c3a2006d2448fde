// Replaces part of Oracle's PGQL library: its checked exception. Written from how this project calls it.
package oracle.pgql.lang;

public class PgqlException extends Exception {

  public PgqlException(String message) { super(message); }

  public PgqlException(Throwable cause) { super(cause); }

  public PgqlException(String message, Throwable cause) { super(message, cause); }
}
