package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.translation.GraphPatternTranslator;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;

/**
 * Checks that every table providing the same label declares the same property names and, when
 * requested, column types that are compatible with those of the first provider.
 */
public class PgqlCreatePgVerifier {
    private static final String CHECK_TYPE_STMT =
            "select data_type, data_length\n" +
                    "from sys.all_tab_columns atc\n" +
                    "where atc.owner = ?\n" +
                    "  and atc.table_name = ?\n" +
                    "  and atc.column_name = ?";

    /**
     * One prepared statement is reused for every type lookup and is closed even when verification
     * throws. Vertex tables are visited before edge tables, so the first vertex provider of a
     * label becomes the reference.
     */
    public static void verify(CreatePropertyGraph cpg, Connection conn, boolean checkTypes) throws SQLException {
        Map<String, Pair<String, Set<String>>> labelProperties = new HashMap<>();
        Map<String, Pair<String, Map<String,String>>> labelTypes = new HashMap<>();

        PreparedStatement ps = null;
        try {
            // When types are not checked, ps stays null and getColumnType is never called.
            if(checkTypes) {
                ps = conn.prepareStatement(CHECK_TYPE_STMT);
            }

            for(VertexTable vt : cpg.getVertexTables()) {
                verifyElementTable(vt, labelProperties, labelTypes, ps, checkTypes);
            }

            for(EdgeTable et : cpg.getEdgeTables()) {
                verifyElementTable(et, labelProperties, labelTypes, ps, checkTypes);
            }
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    public static void verifyElementTable(ElementTable et,
                                          Map<String, Pair<String, Set<String>>> labelProperties,
                                          Map<String, Pair<String, Map<String, String>>> labelTypes,
                                          PreparedStatement ps, boolean checkTypes) throws SQLException {
        String tableAlias = et.getTableAlias();
        String tableSchema = et.getTableName().getSchemaName();
        String tableName = et.getTableName().getName();

        // A table may carry zero or one label. A table with no labels passes without any check.
        if (et.getLabels().size() > 1) {
            throw new PgqlToSqlException("Table " + et.getTableAlias() +
                    " has multiple labels. Multiple labels are not supported");
        }

        for (Label l : et.getLabels()) {
            verifyLabel(tableAlias, tableSchema, tableName, l, labelProperties, labelTypes, ps, checkTypes);
        }
    }

    private static void verifyLabel(String tableAlias, String tableSchema, String tableName, Label l,
                                    Map<String, Pair<String, Set<String> >> labelProperties,
                                    Map<String, Pair<String, Map<String, String>>> labelTypes,
                                    PreparedStatement ps, boolean checkTypes) throws SQLException {
        Set<String> properties = new HashSet<>();
        Map<String, String> types = new HashMap<>();

        for (Property property : l.getProperties()) {
            String propertyName = property.getPropertyName();
            properties.add(propertyName);

            if(checkTypes) {
                // Each property value must be a plain column reference, otherwise this cast throws
                // ClassCastException.
                String columnName = ((QueryExpression.VarRef) property.getValueExpression()).getVariable().getName();

                String type = getColumnType(ps, tableSchema, tableName, columnName);
                types.put(propertyName, type);
            }
        }

        String labelName = l.getName();
        if (labelProperties.containsKey(labelName)) {
            if (!labelProperties.get(labelName).second.equals(properties)) {
                Set<String> checkProperties = labelProperties.get(labelName).second;

                Set<String> difference;
                String provider1, provider2;
                // The difference is taken from the larger set, or from the new set when sizes are
                // equal. Since the sets differ, it is never empty and next() cannot fail.
                // provider1 is always the table missing the property.
                if (properties.size() < checkProperties.size()) {
                    difference = new HashSet<>(checkProperties);
                    difference.removeAll(properties);

                    provider1 = tableAlias;
                    provider2 = labelProperties.get(labelName).first;
                } else {
                    difference = new HashSet<>(properties);
                    difference.removeAll(checkProperties);

                    provider1 = labelProperties.get(labelName).first;
                    provider2 = tableAlias;
                }

                throw new PgqlToSqlException("Property " + difference.iterator().next() + " is not in label " +
                        labelName + " of provider " + provider1 + ", but it is in label " + labelName + " of provider " + provider2);
            }

            // Property sets are equal at this point, so every key of previousTypes has a type in
            // types. Each later provider is compared only with the first one.
            if(checkTypes) {
                Map<String, String> previousTypes = labelTypes.get(labelName).second;
                for(String property : previousTypes.keySet()) {
                    String  type1, type2;
                    type1 = types.get(property);
                    type2 = previousTypes.get(property);

                    if(!GraphPatternTranslator.areCompatibleTypes(type1, type2)) {
                        String provider2 = labelProperties.get(labelName).first;

                        throw new PgqlToSqlException("Incompatible types. Property " + property + " of label " +
                                labelName + " is of type " + type2 + " in provider " + provider2 + " but it is of type " +
                                type1 + " in provider " + tableAlias);
                    }
                }
            }
        } else {
            // The first table using a label becomes the reference for all later providers of it.
            labelProperties.put(labelName, new Pair<>(tableAlias, properties));
            if(checkTypes) {
                labelTypes.put(labelName, new Pair<>(tableAlias, types));
            }
        }
    }

    /**
     * Returns only data_type. data_length is selected but not read. The row is not checked, so a
     * column that does not exist surfaces as an SQLException from getString.
     */
    private static String getColumnType(PreparedStatement ps, String owner, String tableName, String columnName)
            throws SQLException {
        String type;

        ps.setString(1, owner);
        ps.setString(2, tableName);
        ps.setString(3, columnName);

        try (ResultSet rs = ps.executeQuery()) {
            rs.next();
            type = rs.getString(1);
        }

        return type;
    }
}
