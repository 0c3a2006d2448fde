package oracle.pg.rdbms.pgql;

/**
 * Translation of a DROP PROPERTY GRAPH statement.
 */
public interface PgqlSqlDropTrans extends PgqlSqlTrans {
}
