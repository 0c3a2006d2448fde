package oracle.pg.rdbms.pgql;

/**
 * Descriptor for PGQL result set columns
 */
public interface PgqlColumnDescriptor {

    /**
     * Tells whether a column holds a vertex, an edge or a plain value.
     */
    public enum Type {VERTEX, EDGE, VALUE};
   
    String getColName();
    Type getColType();
    int getSqlOffset();
}
