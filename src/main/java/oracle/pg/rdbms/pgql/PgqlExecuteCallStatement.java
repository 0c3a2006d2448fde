/*
 * Runs a PGQL CALL statement against the database. execute() matches the package and routine names
 * and accepts only PG.VALIDATE; any other name raises PgqlToSqlException. The validate path has
 * two steps in a fixed order. verifyValidateParams turns the CALL arguments into a
 * schema-qualified graph name and checks that the graph exists and has the right type. Then
 * executeValidate runs the anonymous PL/SQL block from validatePlSql over the connection's JDBC
 * connection. Checks inside that block report problems through raise_application_error with code
 * -20001, and executeValidate turns those into PgqlToSqlException messages.
 */
package oracle.pg.rdbms.pgql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.pgql.lang.ddl.CallStatement;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Holds one parsed CALL statement and the PGQL connection it runs on. As a PgqlSqlTrans, it
 * reports the CALL translation type instead of producing SQL text.
 */
public class PgqlExecuteCallStatement implements PgqlSqlTrans {

  /**
   * Source of the default schema when the CALL names only the graph, and of the JDBC connection
   * used both for the graph-type lookup and for running the PL/SQL block.
   */
  private PgqlConnection pgqlConn;
  /**
   * Parsed CALL whose package name, routine name and argument list decide what execute() does.
   */
  private CallStatement callStatement;

  /**
   * Stores both references without checks. A null statement only fails later, when execute() reads
   * its package name.
   */
  public PgqlExecuteCallStatement(PgqlConnection pgqlConn, CallStatement callStatement) {
    this.pgqlConn = pgqlConn;
    this.callStatement = callStatement;
  }

  /**
   * A switch on a String compares with equals, so the names must be exactly "PG" and "VALIDATE"
   * with this case. A null package name throws NullPointerException from the switch itself.
   */
  public void execute() {
    switch(callStatement.getPackageName()){
      case "PG":
        switch(callStatement.getRoutineName()){
          case "VALIDATE":
            // Verification runs before any PL/SQL is prepared. Because of this, a missing graph, a
            // graph of another type, or a wrong argument count fails with a plain
            // PgqlToSqlException and no database round trip beyond the type lookup.
            SchemaQualifiedName schemaQualifiedName = verifyValidateParams();
            executeValidate(schemaQualifiedName);
            return;
          default:
            // Every path in case "PG" either returns or throws, so control never falls through
            // into the outer default branch.
            throw new PgqlToSqlException("Function " + callStatement.getPackageName() + "." + callStatement.getRoutineName() + " does not exist");
        }
      default:
        throw new PgqlToSqlException("Package " + callStatement.getPackageName() + " does not exist");
    }
  }

  /**
   * Builds the graph's schema-qualified name from the CALL arguments. With one argument, the
   * schema is the connection's current schema; with two, the first argument is the schema and the
   * second the graph name. For example, PG.VALIDATE('G') on a connection whose schema is MYSCHEMA
   * yields MYSCHEMA.G. Each argument is cast to a string constant, so an argument of any other
   * expression type throws ClassCastException.
   */
  private SchemaQualifiedName verifyValidateParams() {
    // Read before the switch so the one-argument case keeps it; the two-argument case overwrites
    // it.
    String graphSchema = pgqlConn.getSchema();
    String graphName;
    // Zero arguments or more than two both reach the default branch and are rejected.
    switch (callStatement.getArgumentList().size()) {
      case 1:
        graphName = ((QueryExpression.Constant.ConstString) callStatement.getArgumentList().get(0)).getValue();
        break;
      case 2:
        graphSchema = ((QueryExpression.Constant.ConstString) callStatement.getArgumentList().get(0)).getValue();
        graphName = ((QueryExpression.Constant.ConstString) callStatement.getArgumentList().get(1)).getValue();
        break;
      default:
        throw new PgqlToSqlException("Invalid number of parameters for " + callStatement.getPackageName() + "." + callStatement.getRoutineName());
    }
    // A null result means no graph with this schema and name was found. That case is checked
    // first, so the type comparison below never sees null.
    GraphType graphType = PgqlUtils.getGraphType(pgqlConn.getJdbcConnection(),graphSchema, graphName, true);
    SchemaQualifiedName schemaQualifiedName = new SchemaQualifiedName(graphSchema, graphName);

    // The schema-qualified name is built before these checks so both error messages can show the
    // full name.
    if (graphType == null) {
      throw new PgqlToSqlException("Graph " + schemaQualifiedName + " does not exist");
    }
    else if (graphType != GraphType.PG_VIEWS) {
      throw new PgqlToSqlException("Graph " + schemaQualifiedName + " is a " + graphType +
          " graph, only PG_PGQL graphs are allowed for PG.VALIDATE() CALL");
    }
    // The caller passes this name straight to executeValidate as the two bind values.
    return schemaQualifiedName;
  }

  /**
   * Runs the validation block with the graph's schema and name bound as parameters.
   * try-with-resources closes the PreparedStatement on success and on failure. The block stops at
   * its first failed check, so one call reports at most one problem.
   */
  private void executeValidate(SchemaQualifiedName schemaQualifiedName) {
    // The SQL text is built on every call; the two question marks in its DECLARE section are the
    // only bind positions.
    try (PreparedStatement ps = pgqlConn.getJdbcConnection().prepareStatement(validatePlSql())) {
      // The order matters: position 1 fills graph_schema and position 2 fills graph_name in the
      // block's DECLARE section.
      ps.setString(1, schemaQualifiedName.getSchemaName());
      ps.setString(2, schemaQualifiedName.getName());
      ps.execute();
    } catch (SQLException ex) {
      // The block signals validation failures with raise_application_error(-20001, ...), which
      // JDBC reports as error code 20001. Any other code is a genuine database error and falls
      // through to be wrapped.
      if (ex.getErrorCode() == 20001) {
        // The driver message starts with the ORA-20001 prefix and has later stack lines after a
        // newline. Taking the text between the prefix and the first newline keeps only the block's
        // own message. For example, "ORA-20001: Duplicate vertex key 5 for V (column(s):
        // \"ID\")\nORA-06512: ..." becomes "Duplicate vertex key 5 for V (column(s): \"ID\")".
        String message = ex.getMessage();
        throw new PgqlToSqlException(message.substring(
            message.indexOf("ORA-20001: ") + "ORA-20001: ".length(),
            message.indexOf("\n")));
      }
      // Other SQL errors are passed on as the cause, so their code and full message remain
      // available.
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Returns a PL/SQL block that loops over one row per element table. Each row comes from the
   * graph's _ELEM_TABLE$ metadata joined with its _KEY$ metadata and carries the ordered key
   * columns. For each table, the block compares the comma-joined key column list with the column
   * lists of enabled, validated UNIQUE and PRIMARY KEY constraints. If none matches, it runs GROUP
   * BY key HAVING COUNT(*) > 1 on the table and raises -20001 naming the first duplicate key
   * found.
   */
  private String validatePlSql() {
      // Edge tables get a second check. For each source and destination entry in _SRC_DST_KEY$,
      // the block loads the referenced vertex table and its key columns. It skips the entry when
      // the edge columns are that same table's own vertex key. Otherwise, if no validated foreign
      // key links the columns, it left-joins the edge table to the vertex table, pairing the i-th
      // edge column with the i-th vertex key column. It then raises -20001 for the first edge
      // whose vertex row is missing. Key values are joined with ', ' for the message, so columns A
      // and B holding 1 and 2 read "1, 2".
      return
          "DECLARE\n"
          + "  graph_schema                VARCHAR2(128) := ?;\n"
          + "  graph_name                  VARCHAR2(128) := ?;\n"
          + "  v_elem_table_join_key       VARCHAR2(2048);\n"
          + "  v_cursor                    SYS_REFCURSOR;\n"
          + "  v_elem_schema               VARCHAR2(128);\n"
          + "  v_elem_table                VARCHAR2(128);\n"
          + "  v_elem_name                 VARCHAR2(128);\n"
          + "  v_elem_type                 VARCHAR2(8);\n"
          + "  v_columns                   sys.odcivarchar2list;\n"
          + "  v_columns_comma_sep         VARCHAR2(2048);\n"
          + "  v_columns_concat            VARCHAR2(2048);\n"
          + "  v_count_unique_match        INTEGER;\n"
          + "  v_duplicate_value           VARCHAR2(2048);\n"
          + "  v_edge_src_dst_key          VARCHAR2(2048);\n"
          + "  v_edge_cursor               SYS_REFCURSOR;\n"
          + "  v_edge_vt_name              VARCHAR2(128);\n"
          + "  v_edge_vt_type              VARCHAR2(16);\n"
          + "  v_edge_vt_columns           sys.odcivarchar2list;\n"
          + "  v_edge_vt_columns_comma_sep VARCHAR2(2048);\n"
          + "  v_edge_vt_columns_concat    VARCHAR2(2048);\n"
          + "  v_vertex_sql                VARCHAR2(2048);\n"
          + "  v_vertex_schema_name        VARCHAR2(128);\n"
          + "  v_vertex_table_name         VARCHAR2(128);\n"
          + "  v_vertex_columns            sys.odcivarchar2list;\n"
          + "  v_vertex_columns_comma_sep  VARCHAR2(2048);\n"
          + "  v_count_fk_cons             INTEGER;\n"
          + "  v_join_condition            VARCHAR2(2048);\n"
          + "  v_condition                 VARCHAR2(2048);\n"
          + "  v_edge_key_values           VARCHAR2(2048);\n"
          + "  v_mismatched_value          VARCHAR2(2048);\n"
          + "BEGIN\n"
          + "   -- Retrieve element table information (vertices or edges) and associated keys\n"
          + "  v_elem_table_join_key := 'SELECT et.SCHEMA_NAME, et.TABLE_NAME, et.ET_NAME, et.ET_TYPE, CAST(COLLECT(k.COLUMN_NAME ORDER BY k.column_number) AS sys.odcivarchar2list) '\n"
          + "                           || 'FROM '\n"
          + "                           || sys.dbms_assert.enquote_name(graph_schema, false)\n"
          + "                           || '.'\n"
          + "                           || sys.dbms_assert.enquote_name(graph_name || '_ELEM_TABLE$', false)\n"
          + "                           || ' et '\n"
          + "                           || 'JOIN '\n"
          + "                           || sys.dbms_assert.enquote_name(graph_schema, false)\n"
          + "                           || '.'\n"
          + "                           || sys.dbms_assert.enquote_name(graph_name || '_KEY$', false)\n"
          + "                           || ' k '\n"
          + "                           || 'ON et.ET_NAME = k.ET_NAME AND et.ET_TYPE = k.KEY_TYPE '\n"
          + "                           || 'GROUP BY et.ET_TYPE, et.ET_NAME, et.SCHEMA_NAME, et.TABLE_NAME';\n"
          + "\n"
          + "  OPEN v_cursor FOR v_elem_table_join_key;\n"
          + "\n"
          + "  LOOP\n"
          + "    FETCH v_cursor INTO\n"
          + "      v_elem_schema,\n"
          + "      v_elem_table,\n"
          + "      v_elem_name,\n"
          + "      v_elem_type,\n"
          + "      v_columns;\n"
          + "    EXIT WHEN v_cursor%notfound;\n"
          + "    v_columns_comma_sep := '';\n"
          + "    v_columns_concat := '';\n"
          + "    FOR i IN 1..v_columns.count LOOP\n"
          + "      v_columns_comma_sep := v_columns_comma_sep || sys.dbms_assert.enquote_name(v_columns(i), false);\n"
          + "      v_columns_concat := v_columns_concat || sys.dbms_assert.enquote_name(v_columns(i), false);\n"
          + "      IF i <> v_columns.count THEN\n"
          + "        v_columns_comma_sep := v_columns_comma_sep || ', ';\n"
          + "        v_columns_concat := v_columns_concat || ' ||'', ''|| ';\n"
          + "      END IF;\n"
          + "    END LOOP;\n"
          + "    -- Count unique matches of column names as constraints (UNIQUE or PRIMARY KEY)\n"
          + "    SELECT\n"
          + "      COUNT(*)\n"
          + "    INTO v_count_unique_match\n"
          + "    FROM\n"
          + "      (\n"
          + "        SELECT\n"
          + "          ac.constraint_type AS constraint_type,\n"
          + "          LISTAGG(acc.column_name, ', ') WITHIN GROUP(\n"
          + "          ORDER BY\n"
          + "            acc.position\n"
          + "          )                  AS list_columns\n"
          + "        FROM\n"
          + "          sys.all_constraints ac\n"
          + "          JOIN sys.all_cons_columns acc ON ac.owner = acc.owner\n"
          + "                                       AND ac.table_name = acc.table_name\n"
          + "                                       AND ac.constraint_name = acc.constraint_name\n"
          + "        WHERE\n"
          + "          ac.owner = v_elem_schema\n"
          + "          AND ac.table_name = v_elem_table\n"
          + "          AND ac.status = 'ENABLED'\n"
          + "          AND ac.validated = 'VALIDATED'\n"
          + "          AND ( ac.constraint_type = 'U'\n"
          + "                OR ac.constraint_type = 'P' )\n"
          + "        GROUP BY\n"
          + "          ac.owner,\n"
          + "          ac.table_name,\n"
          + "          ac.constraint_name,\n"
          + "          ac.constraint_type\n"
          + "      ) sub\n"
          + "    WHERE\n"
          + "      sub.list_columns = v_columns_comma_sep;\n"
          + "    IF ( v_count_unique_match = 0 ) THEN\n"
          + "      BEGIN\n"
          + "        -- Check for duplicate values in the element table(vertex or edge)\n"
          + "        EXECUTE IMMEDIATE 'SELECT '\n"
          + "                          || v_columns_concat\n"
          + "                          || ' FROM '\n"
          + "                          || sys.dbms_assert.enquote_name(v_elem_schema, false)\n"
          + "                          || '.'\n"
          + "                          || sys.dbms_assert.enquote_name(v_elem_table, false)\n"
          + "                          || ' GROUP BY '\n"
          + "                          || v_columns_comma_sep\n"
          + "                          || ' HAVING COUNT(*) > 1 FETCH FIRST 1 ROWS ONLY'\n"
          + "        INTO v_duplicate_value;\n"
          + "      EXCEPTION\n"
          + "        WHEN no_data_found THEN\n"
          + "          v_duplicate_value := NULL;\n"
          + "      END;\n"
          + "      IF v_duplicate_value IS NOT NULL THEN\n"
          + "        raise_application_error(\n"
          + "                               -20001,\n"
          + "                               'Duplicate '\n"
          + "                               || lower(v_elem_type)\n"
          + "                               || ' key '\n"
          + "                               || v_duplicate_value\n"
          + "                               || ' for '\n"
          + "                               || v_elem_name\n"
          + "                               || ' (column(s): '\n"
          + "                               || v_columns_comma_sep\n"
          + "                               || ')'\n"
          + "        );\n"
          + "      END IF;\n"
          + "    END IF;\n"
          + "    IF v_elem_type = 'EDGE' THEN\n"
          + "     -- Query to retrieve source and destination keys for edges\n"
          + "      v_edge_src_dst_key := 'SELECT VT_NAME, KEY_TYPE, CAST(COLLECT(ET_COLUMN_NAME ORDER BY ET_COLUMN_NUMBER) AS sys.odcivarchar2list) AS LIST_COLUMNS '\n"
          + "                            || 'FROM '\n"
          + "                            || sys.dbms_assert.enquote_name(graph_schema, false)\n"
          + "                            || '.'\n"
          + "                            || sys.dbms_assert.enquote_name(graph_name || '_SRC_DST_KEY$', false)\n"
          + "                            || ' WHERE ET_NAME = :1 '\n"
          + "                            || 'GROUP BY ET_NAME, VT_NAME, KEY_TYPE';\n"
          + "      OPEN v_edge_cursor FOR v_edge_src_dst_key\n"
          + "        USING v_elem_name;\n"
          + "      LOOP\n"
          + "        FETCH v_edge_cursor INTO\n"
          + "          v_edge_vt_name,\n"
          + "          v_edge_vt_type,\n"
          + "          v_edge_vt_columns;\n"
          + "        EXIT WHEN v_edge_cursor%notfound;\n"
          + "        -- Query to retrieve vertex information (schema, table, and columns)\n"
          + "        v_vertex_sql := 'SELECT et.SCHEMA_NAME, et.TABLE_NAME, CAST(COLLECT(k.COLUMN_NAME ORDER BY k.column_number) AS sys.odcivarchar2list) '\n"
          + "                        || 'FROM '\n"
          + "                        || sys.dbms_assert.enquote_name(graph_schema, false)\n"
          + "                        || '.'\n"
          + "                        || sys.dbms_assert.enquote_name(graph_name || '_ELEM_TABLE$', false)\n"
          + "                        || ' et '\n"
          + "                        || 'JOIN '\n"
          + "                        || sys.dbms_assert.enquote_name(graph_schema, false)\n"
          + "                        || '.'\n"
          + "                        || sys.dbms_assert.enquote_name(graph_name || '_KEY$', false)\n"
          + "                        || ' k '\n"
          + "                        || 'ON et.ET_NAME = k.ET_NAME AND et.ET_TYPE = k.KEY_TYPE '\n"
          + "                        || 'WHERE et.ET_NAME = :1 AND et.ET_TYPE = :2 '\n"
          + "                        || 'GROUP BY et.SCHEMA_NAME, et.TABLE_NAME';\n"
          + "        EXECUTE IMMEDIATE v_vertex_sql\n"
          + "        INTO\n"
          + "          v_vertex_schema_name,\n"
          + "          v_vertex_table_name,\n"
          + "          v_vertex_columns\n"
          + "          USING v_edge_vt_name, 'VERTEX';\n"
          + "        v_vertex_columns_comma_sep := '';\n"
          + "        FOR i IN 1..v_vertex_columns.count LOOP\n"
          + "          v_vertex_columns_comma_sep := v_vertex_columns_comma_sep || sys.dbms_assert.enquote_name(v_vertex_columns(i), false);\n"
          + "          IF i <> v_vertex_columns.count THEN\n"
          + "            v_vertex_columns_comma_sep := v_vertex_columns_comma_sep || ', ';\n"
          + "          END IF;\n"
          + "        END LOOP;\n"
          + "        v_edge_vt_columns_comma_sep := '';\n"
          + "        v_edge_vt_columns_concat := '';\n"
          + "        FOR i IN 1..v_edge_vt_columns.count LOOP\n"
          + "          v_edge_vt_columns_comma_sep := v_edge_vt_columns_comma_sep || sys.dbms_assert.enquote_name(v_edge_vt_columns(i), false);\n"
          + "          IF i <> v_edge_vt_columns.count THEN\n"
          + "            v_edge_vt_columns_comma_sep := v_edge_vt_columns_comma_sep || ', ';\n"
          + "          END IF;\n"
          + "        END LOOP;\n"
          + "        IF\n"
          + "          v_elem_schema = v_vertex_schema_name\n"
          + "          AND v_elem_table = v_vertex_table_name\n"
          + "          AND v_edge_vt_columns_comma_sep = v_vertex_columns_comma_sep\n"
          + "        THEN\n"
          + "          CONTINUE;\n"
          + "        END IF;\n"
          + "        -- Check foreign key constraints between edge and vertex\n"
          + "        SELECT\n"
          + "          COUNT(*)\n"
          + "        INTO v_count_fk_cons\n"
          + "        FROM\n"
          + "          (\n"
          + "            SELECT\n"
          + "              ac.constraint_type AS constraint_type,\n"
          + "              LISTAGG(acc.column_name, ', ') WITHIN GROUP(\n"
          + "              ORDER BY\n"
          + "                acc.position\n"
          + "              )                  AS list_columns,\n"
          + "              r_owner,\n"
          + "              r_constraint_name\n"
          + "            FROM\n"
          + "              sys.all_constraints ac\n"
          + "              JOIN sys.all_cons_columns acc ON ac.owner = acc.owner\n"
          + "                                           AND ac.table_name = acc.table_name\n"
          + "                                           AND ac.constraint_name = acc.constraint_name\n"
          + "            WHERE\n"
          + "              ac.owner = v_elem_schema\n"
          + "              AND ac.table_name = v_elem_table\n"
          + "              AND ac.status = 'ENABLED'\n"
          + "              AND ac.validated = 'VALIDATED'\n"
          + "              AND ac.constraint_type = 'R'\n"
          + "            GROUP BY\n"
          + "              ac.constraint_type,\n"
          + "              ac.owner,\n"
          + "              ac.table_name,\n"
          + "              ac.constraint_name,\n"
          + "              r_owner,\n"
          + "              r_constraint_name\n"
          + "          ) ref\n"
          + "          JOIN (\n"
          + "            SELECT\n"
          + "              LISTAGG(acc.column_name, ', ') WITHIN GROUP(\n"
          + "              ORDER BY\n"
          + "                acc.position\n"
          + "              ) AS list_columns,\n"
          + "              ac.owner,\n"
          + "              ac.constraint_name\n"
          + "            FROM\n"
          + "              sys.all_constraints ac\n"
          + "              JOIN sys.all_cons_columns acc ON ac.owner = acc.owner\n"
          + "                                           AND ac.table_name = acc.table_name\n"
          + "                                           AND ac.constraint_name = acc.constraint_name\n"
          + "            WHERE\n"
          + "              ac.owner = v_vertex_schema_name\n"
          + "              AND ac.table_name = v_vertex_table_name\n"
          + "            GROUP BY\n"
          + "              ac.owner,\n"
          + "              ac.table_name,\n"
          + "              ac.constraint_name\n"
          + "          ) org ON ref.r_owner = org.owner\n"
          + "                   AND ref.r_constraint_name = org.constraint_name\n"
          + "        WHERE\n"
          + "          ref.list_columns = v_edge_vt_columns_comma_sep\n"
          + "          AND org.list_columns = v_vertex_columns_comma_sep;\n"
          + "        -- If no foreign key constraints are found, continue to the next iteration\n"
          + "        IF v_count_fk_cons = 0 THEN\n"
          + "          v_join_condition := '';\n"
          + "          v_condition := '';\n"
          + "          v_edge_vt_columns_concat := '';\n"
          + "          FOR i IN 1..v_edge_vt_columns.count LOOP\n"
          + "            v_join_condition := v_join_condition\n"
          + "                                || 't1.'\n"
          + "                                || sys.dbms_assert.enquote_name(v_edge_vt_columns(i), false)\n"
          + "                                || ' = t2.'\n"
          + "                                || sys.dbms_assert.enquote_name(v_vertex_columns(i), false);\n"
          + "            v_condition := v_condition\n"
          + "                           || 't2.'\n"
          + "                           || sys.dbms_assert.enquote_name(v_vertex_columns(i), false)\n"
          + "                           || ' IS NULL';\n"
          + "            v_edge_vt_columns_concat := v_edge_vt_columns_concat\n"
          + "                                        || 't1.'\n"
          + "                                        || sys.dbms_assert.enquote_name(v_edge_vt_columns(i), false);\n"
          + "            IF i <> v_edge_vt_columns.count THEN\n"
          + "              v_join_condition := v_join_condition || ' AND ';\n"
          + "              v_condition := v_condition || ' AND ';\n"
          + "              v_edge_vt_columns_concat := v_edge_vt_columns_concat || ' ||'', ''|| ';\n"
          + "            END IF;\n"
          + "\n"
          + "          END LOOP;\n"
          + "\n"
          + "          v_columns_concat := '';\n"
          + "          FOR i IN 1..v_columns.count LOOP\n"
          + "            v_columns_concat := v_columns_concat\n"
          + "                                || 't1.'\n"
          + "                                || sys.dbms_assert.enquote_name(v_columns(i), false);\n"
          + "            IF i <> v_columns.count THEN\n"
          + "              v_columns_concat := v_columns_concat || ' ||'', ''|| ';\n"
          + "            END IF;\n"
          + "          END LOOP;\n"
          + "          BEGIN\n"
          + "            -- Execute a dynamic SQL query to check for invalid vertex keys in the edge table\n"
          + "            EXECUTE IMMEDIATE 'SELECT '\n"
          + "                              || v_columns_concat\n"
          + "                              || ', '\n"
          + "                              || v_edge_vt_columns_concat\n"
          + "                              || ' FROM '\n"
          + "                              || sys.dbms_assert.enquote_name(v_elem_schema, false)\n"
          + "                              || '.'\n"
          + "                              || sys.dbms_assert.enquote_name(v_elem_table, false)\n"
          + "                              || ' t1 LEFT JOIN '\n"
          + "                              || sys.dbms_assert.enquote_name(v_vertex_schema_name, false)\n"
          + "                              || '.'\n"
          + "                              || sys.dbms_assert.enquote_name(v_vertex_table_name, false)\n"
          + "                              || ' t2 ON '\n"
          + "                              || v_join_condition\n"
          + "                              || ' WHERE '\n"
          + "                              || v_condition\n"
          + "                              || ' FETCH FIRST 1 ROWS ONLY'\n"
          + "            INTO\n"
          + "              v_edge_key_values,\n"
          + "              v_mismatched_value;\n"
          + "          EXCEPTION\n"
          + "            WHEN no_data_found THEN\n"
          + "              v_edge_key_values := NULL;\n"
          + "          END;\n"
          + "          IF v_edge_key_values IS NOT NULL THEN\n"
          + "            raise_application_error(\n"
          + "                                   -20001,\n"
          + "                                   'Invalid vertex key '\n"
          + "                                   || v_mismatched_value\n"
          + "                                   || ' for edge '\n"
          + "                                   || v_edge_key_values\n"
          + "                                   || ' in edge table '\n"
          + "                                   || v_elem_name\n"
          + "                                   || ' with '\n"
          + "                                   ||(\n"
          + "                                     CASE v_edge_vt_type\n"
          + "                                       WHEN 'EDGE_SOURCE' THEN\n"
          + "                                         'source'\n"
          + "                                       WHEN 'EDGE_DESTINATION' THEN\n"
          + "                                         'destination'\n"
          + "                                     END\n"
          + "                                   )\n"
          + "                                   || ' key column(s) '\n"
          + "                                   || v_edge_vt_columns_comma_sep\n"
          + "                                   || ' referencing '\n"
          + "                                   || v_edge_vt_name\n"
          + "                                   || ' ( '\n"
          + "                                   || v_vertex_columns_comma_sep\n"
          + "                                   || ' )'\n"
          + "            );\n"
          + "          END IF;\n"
          + "        END IF;\n"
          + "      END LOOP;\n"
          + "      CLOSE v_edge_cursor;\n"
          + "    END IF;\n"
          + "  END LOOP;\n"
          + "  CLOSE v_cursor;\n"
          + "END;";
  }

  /**
   * Reports CALL, so the default translateQuery in PgqlPreparedStatement rejects this statement
   * and directs callers to translateStatement().
   */
  @Override
  public TranslationType getTranslationType() {
    return TranslationType.CALL;
  }
}
