package oracle.pg.rdbms.pgql;

/**
 * Type of a property graph: PG_VIEWS graphs (OPTIONS PG_PGQL / PG_VIEW), whose metadata lives in tables, and SQL property
 * graphs (OPTIONS PG_SQL).
 */
public enum GraphType {
  /**
   * Only PG_VIEWS graphs get property names from MetadataProvider; for the others it returns null.
   */
  PG_VIEWS, PG_SQL
}
