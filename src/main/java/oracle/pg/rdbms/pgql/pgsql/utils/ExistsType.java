package oracle.pg.rdbms.pgql.pgsql.utils;

/**
 * How an EXISTS subquery combines with the rest of the WHERE clause.
 */
public enum ExistsType {
  AND, OR, AND_NOT, OR_NOT
}
