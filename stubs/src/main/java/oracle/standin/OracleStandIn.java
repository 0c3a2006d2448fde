/*
 * Oracle Database stand-in (no Oracle code; no Oracle database can be had here): an in-memory H2 database in Oracle
 * mode with look-alike dictionary views, on which the PL/SQL blocks and Oracle-only SQL the product sends run.
 */
package oracle.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OracleStandIn {

  /**
   * ALL_OBJECTS lists only tables and views, always with STATUS VALID, and ALL_CONSTRAINTS shows
   * every constraint as ENABLED and VALIDATED; Oracle also lists other object types, INVALID
   * objects and disabled constraints. ALL_TAB_COLS repeats ALL_TAB_COLUMNS without Oracle's hidden
   * columns. These ALL_ views also list every schema without Oracle's filter on what the user may
   * access.
   */
  private static final String SETUP =
      "CREATE SCHEMA IF NOT EXISTS SYS;\n"
      + "CREATE SCHEMA IF NOT EXISTS DBMS_ASSERT;\n"
      + "CREATE TABLE IF NOT EXISTS SYS.STANDIN_DDL_TIME (OWNER VARCHAR2(128), OBJECT_NAME VARCHAR2(128),"
      + " LAST_DDL_TIME TIMESTAMP(0), PRIMARY KEY (OWNER, OBJECT_NAME));\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_TAB_COLUMNS AS SELECT c.TABLE_SCHEMA OWNER, c.TABLE_NAME, c.COLUMN_NAME,\n"
      + "  CASE c.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'VARCHAR2' WHEN 'CHARACTER' THEN 'CHAR'\n"
      + "    WHEN 'NUMERIC' THEN 'NUMBER' WHEN 'DECFLOAT' THEN 'NUMBER' WHEN 'INTEGER' THEN 'NUMBER'"
      + " WHEN 'BIGINT' THEN 'NUMBER'\n"
      + "    WHEN 'SMALLINT' THEN 'NUMBER' WHEN 'TINYINT' THEN 'NUMBER' WHEN 'DOUBLE PRECISION' THEN 'BINARY_DOUBLE'"
      + " WHEN 'REAL' THEN 'BINARY_FLOAT'\n"
      + "    WHEN 'TIMESTAMP' THEN CASE WHEN c.DATETIME_PRECISION = 0 THEN 'DATE'"
      + " ELSE 'TIMESTAMP(' || c.DATETIME_PRECISION || ')' END\n"
      + "    WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'TIMESTAMP(' || c.DATETIME_PRECISION || ') WITH TIME ZONE'\n"
      + "    WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB'"
      + " ELSE c.DATA_TYPE END DATA_TYPE,\n"
      + "  CAST(CASE WHEN c.DATA_TYPE IN ('CHARACTER VARYING','CHARACTER') THEN c.CHARACTER_MAXIMUM_LENGTH\n"
      + "    WHEN c.DATA_TYPE IN ('NUMERIC','DECFLOAT','INTEGER','BIGINT','SMALLINT','TINYINT') THEN 22\n"
      + "    WHEN c.DATA_TYPE = 'TIMESTAMP WITH TIME ZONE' THEN 13\n"
      + "    WHEN c.DATA_TYPE = 'TIMESTAMP' THEN CASE WHEN c.DATETIME_PRECISION = 0 THEN 7 ELSE 11 END\n"
      + "    WHEN c.DATA_TYPE = 'DOUBLE PRECISION' THEN 8 WHEN c.DATA_TYPE = 'REAL' THEN 4 ELSE 0 END AS INTEGER)"
      + " DATA_LENGTH,\n"
      + "  CASE WHEN c.DATA_TYPE IN ('NUMERIC','INTEGER','BIGINT','SMALLINT','TINYINT')"
      + " THEN CAST(c.NUMERIC_PRECISION AS INTEGER) END DATA_PRECISION,\n"
      + "  CASE WHEN c.DATA_TYPE IN ('NUMERIC','INTEGER','BIGINT','SMALLINT','TINYINT')"
      + " THEN CAST(c.NUMERIC_SCALE AS INTEGER) END DATA_SCALE,\n"
      + "  CASE c.IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END NULLABLE,"
      + " CAST(c.ORDINAL_POSITION AS INTEGER) COLUMN_ID\n"
      + "  FROM INFORMATION_SCHEMA.COLUMNS c WHERE c.TABLE_SCHEMA <> 'INFORMATION_SCHEMA';\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_TAB_COLS AS SELECT * FROM SYS.ALL_TAB_COLUMNS;\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_OBJECTS AS SELECT t.TABLE_SCHEMA OWNER, t.TABLE_NAME OBJECT_NAME,\n"
      + "  CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END OBJECT_TYPE,\n"
      + "  CAST(COALESCE(d.LAST_DDL_TIME, TIMESTAMP '2000-01-01 00:00:00') AS TIMESTAMP(0)) LAST_DDL_TIME,"
      + " 'VALID' STATUS\n"
      + "  FROM INFORMATION_SCHEMA.TABLES t LEFT JOIN SYS.STANDIN_DDL_TIME d"
      + " ON d.OWNER = t.TABLE_SCHEMA AND d.OBJECT_NAME = t.TABLE_NAME\n"
      + "  WHERE t.TABLE_SCHEMA <> 'INFORMATION_SCHEMA' AND t.TABLE_TYPE IN ('BASE TABLE','VIEW');\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME"
      + " FROM INFORMATION_SCHEMA.TABLES\n"
      + "  WHERE TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA <> 'INFORMATION_SCHEMA';\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_CONSTRAINTS AS SELECT tc.CONSTRAINT_SCHEMA OWNER, tc.CONSTRAINT_NAME,\n"
      + "  CASE tc.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' WHEN 'FOREIGN KEY' THEN 'R'"
      + " WHEN 'CHECK' THEN 'C' END CONSTRAINT_TYPE,\n"
      + "  tc.TABLE_NAME, rc.UNIQUE_CONSTRAINT_SCHEMA R_OWNER, rc.UNIQUE_CONSTRAINT_NAME R_CONSTRAINT_NAME,"
      + " 'ENABLED' STATUS, 'VALIDATED' VALIDATED\n"
      + "  FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc LEFT JOIN INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc\n"
      + "    ON rc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND rc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME;\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_CONS_COLUMNS AS SELECT k.CONSTRAINT_SCHEMA OWNER, k.CONSTRAINT_NAME,"
      + " k.TABLE_NAME, k.COLUMN_NAME,\n"
      + "  CAST(k.ORDINAL_POSITION AS INTEGER) POSITION FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE k;\n"
      + "CREATE TABLE IF NOT EXISTS SYS.STANDIN_PG (OWNER VARCHAR2(128), GRAPH_NAME VARCHAR2(128),"
      + " ELEMENT_NAME VARCHAR2(128), KIND VARCHAR2(8), NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128), POS INTEGER);\n"
      + "CREATE OR REPLACE VIEW SYS.ALL_PROPERTY_GRAPHS AS SELECT OWNER, GRAPH_NAME FROM SYS.STANDIN_PG"
      + " WHERE KIND = 'GRAPH';\n"
      + "CREATE OR REPLACE VIEW SYS.USER_PG_ELEMENT_LABELS AS SELECT GRAPH_NAME, ELEMENT_NAME, NAME LABEL_NAME"
      + " FROM SYS.STANDIN_PG WHERE KIND = 'LABEL' AND OWNER = CURRENT_SCHEMA;\n"
      + "CREATE OR REPLACE VIEW SYS.USER_PG_KEYS AS SELECT GRAPH_NAME, ELEMENT_NAME, COLUMN_NAME, POS KEY_POS"
      + " FROM SYS.STANDIN_PG WHERE KIND = 'KEY' AND OWNER = CURRENT_SCHEMA;\n"
      + "CREATE OR REPLACE VIEW SYS.USER_PG_PROP_DEFINITIONS AS SELECT GRAPH_NAME, ELEMENT_NAME, NAME PROPERTY_NAME,"
      + " COLUMN_NAME FROM SYS.STANDIN_PG WHERE KIND = 'PROPERTY' AND OWNER = CURRENT_SCHEMA;\n"
      + "CREATE ALIAS IF NOT EXISTS PUBLIC.REGEXP_INSTR FOR \"oracle.standin.OracleStandIn.regexpInstr\";\n"
      + "CREATE ALIAS IF NOT EXISTS DBMS_ASSERT.QUALIFIED_SQL_NAME"
      + " FOR \"oracle.standin.OracleStandIn.qualifiedSqlName\";\n"
      + "CREATE ALIAS IF NOT EXISTS DBMS_ASSERT.ENQUOTE_NAME FOR \"oracle.standin.OracleStandIn.enquoteName\";\n"
      + "CREATE ALIAS IF NOT EXISTS DBMS_ASSERT.ENQUOTE_LITERAL FOR \"oracle.standin.OracleStandIn.enquoteLiteral\";\n"
      + "SET SCHEMA_SEARCH_PATH PUBLIC";

  /** H2 error code -> Oracle error code, with Oracle's text where the H2 text would not do */
  private static final Map<Integer, Integer> ORA_CODES = Map.ofEntries(Map.entry(42102, 942), Map.entry(42103, 942),
      Map.entry(42104, 942), Map.entry(90079, 942), Map.entry(90037, 942), Map.entry(42101, 955),
      Map.entry(23505, 1), Map.entry(42122, 904), Map.entry(90022, 904), Map.entry(23502, 1400),
      Map.entry(22001, 12899), Map.entry(23503, 2292), Map.entry(23506, 2291), Map.entry(23513, 2290));
  private static final Map<Integer, String> ORA_TEXTS = Map.of(942, "table or view does not exist", 955,
      "name is already used by an existing object", 1, "unique constraint violated");

  private static final String NAME = "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";
  private static final Pattern QUALIFIED = Pattern.compile(NAME + "(\\." + NAME + ")*");

  private OracleStandIn() {
  }

  /** A connection to the in-memory stand-in database of that name (created on first use, kept while the JVM runs). */
  public static Connection connect(String name) throws SQLException {
    Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name
        + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
    try (Statement st = h2.createStatement()) {
      st.execute(SETUP);
    }
    return new Session(h2).proxy;
  }

  /** the SQLException with Oracle's code and an "ORA-nnnnn: " message ending in a newline */
  static SQLException ora(SQLException e) {
    Integer code = ORA_CODES.get(e.getErrorCode());
    if (code == null || e.getMessage().startsWith("ORA-")) {
      return e;
    }
    String text = ORA_TEXTS.getOrDefault(code, e.getMessage().split("\n")[0]);
    return new SQLException(String.format("ORA-%05d: %s\n", code, text), e.getSQLState(), code, e);
  }

  static SQLException ora(int code, String text) {
    return new SQLException(String.format("ORA-%05d: %s\n", code, text), code >= 20000 ? "72000" : "42000", code);
  }

  // functions H2 lacks, declared as aliases in SETUP

  public static Integer regexpInstr(String source, String pattern) {
    if (source == null || pattern == null) {
      return null;
    }
    Matcher m = Pattern.compile(pattern).matcher(source);
    return m.find() ? m.start() + 1 : 0;
  }

  public static String qualifiedSqlName(String name) throws SQLException {
    if (name == null || !QUALIFIED.matcher(name.trim()).matches()) {
      throw ora(44004, "invalid qualified SQL name");
    }
    return name;
  }

  public static String enquoteName(String name) throws SQLException {
    return enquoteName(name, true);
  }

  public static String enquoteName(String name, boolean capitalize) throws SQLException {
    if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
      if (name.substring(1, name.length() - 1).contains("\"")) {
        throw ora(44003, "invalid SQL name");
      }
      return name;
    }
    if (name.contains("\"")) {
      throw ora(44003, "invalid SQL name");
    }
    return "\"" + (capitalize ? name.toUpperCase() : name) + "\"";
  }

  /**
   * The value is wrapped as it stands, while Oracle's ENQUOTE_LITERAL raises an error when a
   * single quote inside it is not doubled.
   */
  public static String enquoteLiteral(String value) {
    return "'" + (value == null ? "" : value) + "'";
  }
}
