/*
 * Looks up table metadata in Oracle's SYS.ALL_* data dictionary views for the property-graph DDL
 * code: column lists, primary-key columns, foreign keys from an edge table to a vertex table, and
 * whether a graph, table, view or column exists. Each lookup runs a bind-parameter query on the
 * JDBC connection of the given PgqlConnection. It wraps any SQLException in PgqlToSqlException and
 * closes the result set and statement afterwards. Owner and name arguments are matched by plain
 * equality against dictionary values, so they must be passed in the case the dictionary stores
 * them. No state is kept between calls.
 */
package oracle.pg.rdbms.pgql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class PgqlCreatePgUtils {
    /**
     * Returns every column name visible in ALL_TAB_COLUMNS for the table. The order is whatever
     * the database returns, since the query has no ORDER BY. An unknown or inaccessible table
     * gives an empty list, never null.
     */
    static List<String> getColumns(PgqlConnection pgqlConn, String tableOwner, String tableName) {
        List<String> columns = new ArrayList<>();

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "\n" +
                    "SELECT column_name FROM sys.all_tab_columns \n" +
                    "WHERE owner = ?\n" +
                    " AND table_name= ?";

            ps = pgqlConn.getJdbcConnection().prepareStatement(query);
            ps.setString(1, tableOwner);
            ps.setString(2, tableName);

            rs = ps.executeQuery();
            if (rs != null) {
                while (rs.next())
                    columns.add(rs.getString(1));
            }
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);
        } finally {
            // Closing in finally releases the cursor even when the query fails.
            DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
        }

        return columns;
    }

    /**
     * Returns the primary-key columns ordered by their position in the constraint; for example, a
     * key declared on (B, A) yields [B, A]. It returns null, not an empty list, when the table has
     * no primary-key constraint, so callers must check for null.
     */
    static List<String> getPrimaryKey(PgqlConnection pgqlConn, ElementTable et) {
        SchemaQualifiedName tableName = et.getTableName();

        List<String> primaryKey = null;

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "\n" +
                    "SELECT cls.column_name\n" +
                    "FROM sys.all_cons_columns cls, sys.all_constraints cst\n" +
                    "WHERE cls.owner = ?\n" +
                    "  AND cls.table_name = ?\n" +
                    "  AND cls.owner = cst.owner\n" +
                    "  AND cls.constraint_name = cst.constraint_name\n" +
                    "  AND cst.constraint_type = 'P'\n" +
                    "ORDER BY cls.position";

            ps = pgqlConn.getJdbcConnection().prepareStatement(query);
            ps.setString(1, tableName.getSchemaName());
            ps.setString(2, tableName.getName());

            rs = ps.executeQuery();

            // The list is created only after a first row is found, which is what keeps the no-key
            // result null.
            if (rs != null && rs.next()) {
                primaryKey = new ArrayList<>();

                do {
                    primaryKey.add(rs.getString(1));
                } while (rs.next());
            }
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);

        } finally {
            DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
        }

        return primaryKey;
    }

    /**
     * Finds the foreign-key constraints on the edge table whose referenced constraint belongs to
     * the vertex table, whether that is a primary or a unique key. Each inner list holds one
     * constraint's columns in position order. The result is null when no such constraint exists,
     * and it has several entries when the edge table references the vertex table more than once.
     */
    static List<List<String>> getForeignKeys(PgqlConnection pgqlConn, EdgeTable et, VertexTable vt) {
        SchemaQualifiedName vtName = vt.getTableName();
        SchemaQualifiedName etName = et.getTableName();

        List<List<String>> foreignKeys = null;

        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            String query = "\n" +
                    "SELECT edge_cols.constraint_name, edge_cols.column_name\n" +
                    "FROM sys.all_constraints vertex_cst, sys.all_constraints edge_cst, sys.all_cons_columns edge_cols\n" +
                    "WHERE vertex_cst.owner = ?\n" +
                    "  AND vertex_cst.table_name = ?\n" +
                    "  AND vertex_cst.owner=edge_cst.r_owner\n" +
                    "  AND vertex_cst.constraint_name=edge_cst.r_constraint_name\n" +
                    "  AND edge_cst.constraint_type='R'\n" +
                    "  AND edge_cst.constraint_name=edge_cols.constraint_name\n" +
                    "  AND edge_cols.owner = ?\n" +
                    "  AND edge_cst.table_name = ?\n" +
                    "ORDER BY edge_cols.constraint_name, edge_cols.position";

            ps = pgqlConn.getJdbcConnection().prepareStatement(query);
            ps.setString(1, vtName.getSchemaName());
            ps.setString(2, vtName.getName());
            ps.setString(3, etName.getSchemaName());
            ps.setString(4, etName.getName());

            rs = ps.executeQuery();

            if (rs != null && rs.next()) {

                foreignKeys = new ArrayList<>();

                // The rows arrive sorted by constraint name, so each constraint's columns are
                // contiguous. A new inner list starts whenever the name changes; for example, rows
                // (FK1,A), (FK1,B), (FK2,C) give [[A,B],[C]].
                String previousConstraint = "";
                List<String> currentForeignKey = null;

                do {
                    String currentConstraint = rs.getString(1);
                    if (!currentConstraint.equals(previousConstraint)) {
                        currentForeignKey = new ArrayList<>();
                        foreignKeys.add(currentForeignKey);
                        previousConstraint = currentConstraint;
                    }
                    currentForeignKey.add(rs.getString(2));
                } while (rs.next());
            }
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);
        } finally {
            DbmsUtils.quietlyCloseResultSetAndStmt(rs, ps);
        }

        return foreignKeys;
    }

    /**
     * A graph counts as existing when PgqlUtils.getGraphType returns any non-null type for the
     * owner and name.
     */
    static boolean existsGraph(PgqlConnection pgqlConn, String graphOwner, String graphName) {
        return PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(), graphOwner, graphName, false) != null;
    }

    /**
     * Counts the tables and views with this owner and name. Other object types with the same name,
     * such as synonyms, do not count.
     */
    static boolean existsTableOrView(PgqlConnection pgqlConn, String objectOwner, String objectName) {
        final String query = "SELECT count(*) FROM SYS.ALL_OBJECTS\n" +
                    "WHERE OWNER = ?\n" +
                    "  AND OBJECT_TYPE IN ('TABLE', 'VIEW')" +
                    "  AND OBJECT_NAME = ?";

        ResultSet rs = null;
        try (PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(query)) {
            ps.setString(1, objectOwner);
            ps.setString(2, objectName);

            rs = ps.executeQuery();
            // count(*) always yields exactly one row, so a single next() is enough.
            rs.next();

            return rs.getInt(1) > 0;
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);
        } finally {
            // The statement is closed by try-with-resources, so only the result set is passed
            // here.
            DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
        }
    }

    /**
     * Counts matching rows in ALL_TAB_COLS, the same pattern as existsTableOrView. The name must
     * match the stored column name exactly.
     */
    static boolean existsColumn(PgqlConnection pgqlConn, String tableOwner, String tableName, String columnName) {
        final String query = "SELECT count(*) FROM SYS.ALL_TAB_COLS\n" +
                    "WHERE OWNER = ?\n" +
                    "  AND TABLE_NAME = ?\n" +
                    "  AND COLUMN_NAME = ?";

        ResultSet rs = null;
        try (PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(query)) {
            ps.setString(1, tableOwner);
            ps.setString(2, tableName);
            ps.setString(3, columnName);

            rs = ps.executeQuery();
            rs.next();

            return rs.getInt(1) > 0;
        } catch (SQLException ex) {
            throw new PgqlToSqlException(ex);
        } finally {
            DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
        }
    }
}
