// Replaces part of Oracle's PGQL library: the common type of parsed statements. Written from how this project calls it.
package oracle.pgql.lang.ir;

public interface PgqlStatement {

  StatementType getStatementType();
}
