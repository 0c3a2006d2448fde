/*
 * Turns a CREATE PROPERTY GRAPH statement into SQL query strings over the graph's source tables.
 * Vertex and edge tables go through one shared routine, translateTables, which is parameterised
 * with lambdas supplying the element id hash, the edge endpoint columns and the edge null-key
 * filter. Each label becomes a materialised WITH block, and each property becomes an UNPIVOT
 * branch yielding K, T, V, VN and VT columns. The column's database type picks both the type code
 * written to T and which value column carries the value. Two further statements count rows per
 * vertex and per edge id when the context asks for them.
 */
package oracle.pg.rdbms.pgql;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.SchemaQualifiedName;

public class PgqlCreatePgTranslator {

  private static final String VERTEX_ID_SELECT_COLUMNS = PgqlTranslator.COLS[3];
  private static final String EDGE_ID_SELECT_COLUMNS = PgqlTranslator.COLS[0] + ", " +PgqlTranslator.COLS[1] + ", " +PgqlTranslator.COLS[2];
  /**
   * Starts with a comma because it is always appended straight after the id and optional label
   * columns.
   */
  private static final String KEY_VALUE_SELECT_COLUMNS = ", K, T, V, VN, VT";
  private static final String KEY_COLUMN = "TABLE_KEY";
  /**
   * Name of the column that UNPIVOT fills with the raw value; every expression in
   * pgSchemaValueExpression reads it by this name.
   */
  private static final String UNPIVOT_COLUMN = "property_value";
  /**
   * Alias of the materialised per-label WITH block that every property branch selects from.
   */
  private static final String WITH_ALIAS = "T0";

  private static final String COLUMN_TYPE_CHAR = "CHAR";
  private static final String COLUMN_TYPE_DATE = "DATE";
  private static final String COLUMN_TYPE_NCHAR = "NCHAR";
  private static final String COLUMN_TYPE_NUMBER = "NUMBER";
  private static final String COLUMN_TYPE_NVARCHAR2 = "NVARCHAR2";
  private static final String COLUMN_TYPE_VARCHAR = "VARCHAR";
  private static final String COLUMN_TYPE_VARCHAR2 = "VARCHAR2";
  private static final String COLUMN_TYPE_TIMESTAMP = "TIMESTAMP";
  private static final String COLUMN_TYPE_TIMESTAMP_WITH_TIME_ZONE = "TIMESTAMP WITH TIME ZONE";

  private static final String ERROR_COLUMN_TYPE_NOT_SUPPORTED = "Column type not supported:";
  private static final int DEFAULT_PRECISION = 38;
  /**
   * Digit limits: any 9-digit integer fits a Java int, any 18-digit one fits a long, and a float
   * keeps about 6 significant decimal digits with exponents up to 38.
   */
  private static final int INT_MAXLENGTH = 9;
  private static final int LONG_MAXLENGTH = 18;
  private static final int FLOAT_SIGNIFICANT_DIGITS =  6;
  private static final int FLOAT_MAX_EXPONENT = 38;
  /**
   * TM9 is the text-minimum number format, and the NLS setting fixes '.' as decimal separator and
   * ',' as group separator, so the text does not depend on session settings.
   */
  private static final String NUMBER_FORMAT = "'TM9'";
  private static final String NLS_NUMERIC_CHARACTERS = "'NLS_Numeric_Characters=''.,'''";
  private static final String TIME_FORMAT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM'";

  /**
   * Keyed by bare type names only; a NUMBER with precision is routed elsewhere by getPGSchemaType
   * before this map is consulted.
   */
  private static Map<String, Integer> pgSchemaTypeMap = buildPGSchemaTypeMap();

  /**
   * Each entry converts property_value into exactly one of V, VN or VT, matching the type code the
   * same type gets in pgSchemaTypeMap.
   */
  private static Map<String, String> pgSchemaValueExpression = buildPGSchemaValueExpressionMap();


  /**
   * Builds a map from column type to PG schema type code
   * (1 string, 2 integer, 3 float, 4 number, 5 timestamp with time zone, 7 long)
   */
  private static Map<String, Integer> buildPGSchemaTypeMap() {
    Map<String, Integer> pgSchemaTypeMap = new HashMap<String, Integer>();
    pgSchemaTypeMap.put(COLUMN_TYPE_CHAR, PgDatatypeConstants.TYPE_DT_STRING);
    pgSchemaTypeMap.put(COLUMN_TYPE_DATE, PgDatatypeConstants.TYPE_DT_DATE);
    pgSchemaTypeMap.put(COLUMN_TYPE_NCHAR, PgDatatypeConstants.TYPE_DT_STRING);
    pgSchemaTypeMap.put(COLUMN_TYPE_NUMBER, PgDatatypeConstants.TYPE_DT_DOUBLE);
    pgSchemaTypeMap.put(COLUMN_TYPE_NVARCHAR2, PgDatatypeConstants.TYPE_DT_STRING);
    pgSchemaTypeMap.put(COLUMN_TYPE_VARCHAR, PgDatatypeConstants.TYPE_DT_STRING);
    pgSchemaTypeMap.put(COLUMN_TYPE_VARCHAR2, PgDatatypeConstants.TYPE_DT_STRING);
    pgSchemaTypeMap.put(COLUMN_TYPE_TIMESTAMP, PgDatatypeConstants.TYPE_DT_DATE);
    pgSchemaTypeMap.put(COLUMN_TYPE_TIMESTAMP_WITH_TIME_ZONE, PgDatatypeConstants.TYPE_DT_DATE);

    return pgSchemaTypeMap;
  }

  /**
   * Builds a map from column data type to its value translation
   */
  private static Map<String, String> buildPGSchemaValueExpressionMap() {
    Map<String, String> pgSchemaValueExpression = new HashMap<String, String>();
    // CHAR, VARCHAR and VARCHAR2 go through to_nchar so that V is always a national-character
    // value; NCHAR and NVARCHAR2 already are and pass through as they are.
    pgSchemaValueExpression.put(COLUMN_TYPE_CHAR, "to_nchar(property_value) as V");
    // DATE and plain TIMESTAMP carry no zone, so they are tagged with offset +00:00 to fit the
    // zoned VT column.
    pgSchemaValueExpression.put(COLUMN_TYPE_DATE, "from_tz(cast(property_value as timestamp), '+00:00') as VT");
    pgSchemaValueExpression.put(COLUMN_TYPE_NCHAR, "property_value as V");
    pgSchemaValueExpression.put(COLUMN_TYPE_NUMBER, "to_number(property_value) as VN");
    pgSchemaValueExpression.put(COLUMN_TYPE_NVARCHAR2, "property_value as V");
    pgSchemaValueExpression.put(COLUMN_TYPE_VARCHAR, "to_nchar(property_value) as V");
    pgSchemaValueExpression.put(COLUMN_TYPE_VARCHAR2, "to_nchar(property_value) as V");
    pgSchemaValueExpression.put(COLUMN_TYPE_TIMESTAMP, "from_tz(property_value, '+00:00') as VT");
    pgSchemaValueExpression.put(COLUMN_TYPE_TIMESTAMP_WITH_TIME_ZONE, "property_value as VT");

    return pgSchemaValueExpression;
  }


  /*
     The translation happens in 3 steps:
     1- translates vertex tables (returns SQL strings)
     2- translates edge tables (returns SQL strings)
     3- translates tables to devise GT and VD tables (returns SQL strings, null where GT or
     VD is not used)
   */
  public static PgqlSqlCreateTrans translateCreatePropertyGraph(CreatePropertyGraph cpg, QueryContext ctx) {

    PgqlConnection pgqlConn = ctx.pgqlConn;

    PgqlCpgRdbmsExpander expander = PgqlCpgRdbmsExpander.getPgqlCpgRdbmsExpander(pgqlConn, false);

    // The expander's return value is ignored, so its effect is on cpg itself; it must run before
    // verification and before the translation reads the tables.
    expander.expand(cpg);

    // verify property graph
    PgqlCreatePgVerifier.verify(cpg);

    try {
      // Set the name used to identify the property graph
      SchemaQualifiedName graphName = cpg.getGraphName();
      // The sanitised owner feeds only the distinct-table statements; the result object below gets
      // the schema name as written in the statement.
      String schemaName = DbmsUtils.sanitizeGraphOwner(pgqlConn.getJdbcConnection(), graphName.getSchemaName());

      // Steps 1 to 3
      String[] vertexTablesTranslation = 
        translateTables(
            pgqlConn, 
            cpg.getVertexTables(), 
            VERTEX_ID_SELECT_COLUMNS, 
            ctx.useVLCol,
            "VL",
            getVertexTableIdExpr, 
            getVertexSrcAndDstColumns,
            getVertexNullKeyChecks);
      // Edge tables always project their label as EL, whereas vertex tables project VL only when
      // ctx.useVLCol is set.
      String[] edgeTablesTranslation   = 
        translateTables(
            pgqlConn, 
            cpg.getEdgeTables(), 
            EDGE_ID_SELECT_COLUMNS, 
            true, 
            "EL",
            getEdgeTableIdExpr, 
            getEdgeSrcAndDstColumns,
            getEdgeNullKeyChecks);
      String[] distinctTablesTranslation = translateDistinctTables(pgqlConn, schemaName, graphName.getName(), ctx.useVLCol, ctx.useGtTab, ctx.useVdTab);

      // Fixed order of vertex, edge, distinct; either of the first two is null when the graph has
      // no such tables, and the third always has two slots.
      Object[] translations = new Object[]{vertexTablesTranslation, edgeTablesTranslation, distinctTablesTranslation};

      return new PgqlSqlCreateTransImpl(graphName.getSchemaName(), graphName.getName(), translations);

    } catch (SQLException ex) {
      // SQLException from metadata lookups or quoting is rethrown unchecked as PgqlToSqlException.
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Builds one SELECT per element table, in list order, and returns null rather than an empty
   * array for no tables. The three lambdas are the only place vertex and edge handling differ.
   */
  private static String[] translateTables(
      PgqlConnection pgqlConn, 
      List<? extends ElementTable> tables, 
      String idColumns, 
      boolean projectLabel,
      String labelColumn,
      BiFunction<ElementTable, PgqlConnection, String> getIdExpr,
      BiFunction<ElementTable, PgqlConnection, String> getSrcAndDstColumnsExpr,
      BiFunction<ElementTable, PgqlConnection, String> getNullKeyChecks) throws SQLException {

    if (tables.size() == 0) {
      return null;
    }

    String[] tablesTranslation = new String[tables.size()];

    for (int i = 0; i < tables.size(); ++i) {
      ElementTable et = tables.get(i);

      // The key, id, endpoint and null-check expressions built below are shared by the table's
      // label query; the key is aliased TABLE_KEY so the id hash can name it in the enclosing
      // select.
      StringBuilder labelsTranslation = new StringBuilder();

      // get key expression
      String keyExpr = new StringBuilder()
        .append(PgqlCreatePgUtils.getKeyExpr(pgqlConn, et.getKey())).append(" AS ")
        .append(KEY_COLUMN)
        .toString();

      // build element id expression
      String idsExpr = getIdExpr.apply(et, pgqlConn);

      // get source and dest identifiers if edges
      String srcAndDestColumnsExpr = getSrcAndDstColumnsExpr.apply(et, pgqlConn);

      // check key not null for edges
      String nullKeyChecks = getNullKeyChecks.apply(et, pgqlConn);

      // With more than one label rejected, the loop below appends zero or one per-label query.
      if ( et.getLabels().size() > 1 ) {
        throw new PgqlToSqlException("Table " + et.getTableAlias() + " has multiple labels. Multiple labels are not supported");
      }

      for (Label label : et.getLabels()) {
        SchemaQualifiedName tableName = et.getTableName();
        labelsTranslation.append(translateLabel(
              pgqlConn, label, idColumns, projectLabel, labelColumn,
              tableName.getSchemaName(),
              tableName.getName(), 
              keyExpr, 
              idsExpr, 
              srcAndDestColumnsExpr,
              nullKeyChecks));
      }

      // The outer wrapper re-selects the id, optional label and key/value columns from the label
      // query.
      tablesTranslation[i] =  new StringBuilder()
        .append("SELECT ")
        .append(idColumns)
        .append(prependCommaIfProjected(labelColumn, projectLabel))
        .append(KEY_VALUE_SELECT_COLUMNS)
        .append("\nFROM (")
        .append(labelsTranslation)
        .append("\n)")
        .toString();
    }
    return tablesTranslation;
  }

  /**
   * Builds the query for one label of one table and returns it as a StringBuilder that the caller
   * appends.
   */
  private static StringBuilder translateLabel(
      PgqlConnection pgqlConn, 
      Label label,
      String idColumns,
      boolean projectLabel,
      String labelColumn,
      String tableOwner, 
      String tableName, 
      String keyExpr,
      String idsExpr,
      String srcAndDstColumnsExpr,
      String nullKeyChecks) throws SQLException {

    List<Property> properties = label.getProperties();
    String labelNameExpr = "";
    // The label name is projected as a quoted literal in the innermost select; labelExpr below is
    // just the column name that outer levels refer to.
    if (projectLabel) {
      labelNameExpr = ", " + DbmsUtils.escapeAndEnquoteLiteral(label.getName()) + " AS " + labelColumn;
    }

    // Layout: an inner select reads the key, the endpoint hashes, the label literal and the
    // property columns from the table; the materialised T0 block wraps it and applies idsExpr. For
    // edges idColumns lists three names, so "idsExpr AS a, b, c" aliases only the hash as the
    // first, and the other two are the endpoint columns passed through from the inner select. The
    // property branches then select from T0.
    StringBuilder sb = new StringBuilder();
    StringBuilder sanitizedTableName = new StringBuilder()
      .append(DbmsUtils.sanitizeGraphOwner(pgqlConn.getJdbcConnection(), tableOwner)).append(".")
      .append(DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), tableName));
    StringBuilder columnNames = new StringBuilder();
    StringBuilder propertiesTranslation = new StringBuilder();

    String labelExpr = prependCommaIfProjected(labelColumn, projectLabel);

    // Without properties, one all-null key/value row is still produced per T0 row, so the element
    // appears in the output.
    if (properties.size() == 0) {
      propertiesTranslation
        .append("\n    SELECT ")
        .append("\n      ").append(idColumns)
        .append("\n      ").append(labelExpr).append(",")
        .append("\n      to_nchar(null) AS ").append("K").append(",")
        .append("\n      to_number(null) AS ").append("T").append(",")
        .append("\n      to_nchar(null) AS ").append("V").append(",")
        .append("\n      to_number(null) AS ").append("VN").append(",")
        .append("\n      to_timestamp_tz(null) AS ").append("VT")
        .append("\n    FROM ").append(WITH_ALIAS);

    } else { // one or more properties are selected from the table
      // UNION ALL goes between branches only, never before the first one.
      boolean addUnionAll = false;
      for (Property property : properties) {
        if (addUnionAll) {
          propertiesTranslation.append("\n  UNION ALL");
        }
        addUnionAll = true;

        // Set the column name
        QueryExpression qe = property.getValueExpression();
        // The cast requires each property value to be a plain column reference; any other
        // expression throws ClassCastException. The same column names are gathered into
        // columnNames so T0 carries them.
        String columnName = ((QueryExpression.VarRef)qe).getVariable().getName();

        // Set the property name
        String propertyName = property.getPropertyName();

        // Safely set the table columns
        columnNames.append(", ").append(DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), columnName)); 

        // Build the translation
        propertiesTranslation.append(translateProperty(
              pgqlConn,
              propertyName,
              tableOwner,
              tableName,
              columnName,
              idColumns,
              labelExpr));
      }
    }

    // Template of the per-label query

    sb.append("\n  SELECT ")
      .append("\n    ").append(idColumns).append(labelExpr).append(KEY_VALUE_SELECT_COLUMNS)
      .append("\n  FROM(")
      .append("\n    WITH ").append(WITH_ALIAS).append(" AS (")
      .append("\n      SELECT /*+ materialize */")
      .append("\n        ").append(idsExpr).append(" AS ").append(idColumns)
      .append("\n        ").append(labelExpr).append(columnNames)
      .append("\n      FROM ( ")
      .append("\n        SELECT ")
      .append("\n          ").append(keyExpr).append(srcAndDstColumnsExpr)
      .append("\n          ").append(labelNameExpr).append(columnNames)
      .append("\n        FROM ").append(sanitizedTableName).append(nullKeyChecks)
      .append("\n      )")
      .append("\n    )")
      .append(propertiesTranslation)
      .append("\n  )");

    return sb;
  }

  /**
   * Emits one UNPIVOT branch that turns a single table column into rows of (ids, label, K =
   * property name, T = type code, V, VN, VT).
   */
  private static StringBuilder translateProperty(
      PgqlConnection pgqlConn,
      String propertyName,
      String tableOwner,
      String tableName, 
      String columnName,
      String idColumns,
      String labelExpr) throws SQLException {

    // Get the types before escaping the name
    String columnType = PgqlCreatePgUtils.getDataType(pgqlConn, tableOwner, tableName, columnName);
    String verifiedColumnName = DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), columnName);

    // The type code is computed before precision is removed, so precision and scale still choose
    // it. For example, NUMBER(6,2) gives scale 2, which rules out integer and long, and precision
    // 6 fits float.
    int pgType = getPGSchemaType(columnType);
    // The value expressions below look up the type after precision removal, because their maps and
    // switches hold bare type names only.
    columnType = PgqlCreatePgUtils.removeTypePrecision(columnType);

    // Build the translation
    return new StringBuilder()
      .append("\n    SELECT ").append(idColumns).append(labelExpr).append(", ")
      .append("K").append(", ")
      .append("T").append(", ")
      .append(getVColumnTranslation(columnType)).append(", ")
      .append("VN").append(", ")
      .append("VT")
      .append("\n    FROM (")
      .append("\n      SELECT")
      .append("\n        ").append(idColumns).append(labelExpr).append(", ")
      .append("K").append(",")
      .append("\n          to_number(").append(pgType).append(") AS ").append("T").append(",")
      .append("\n          ").append(getValueColumnsTranslation(columnType))
      .append("\n      FROM ").append(WITH_ALIAS)
      .append("\n      UNPIVOT (")
      .append("\n        ").append(UNPIVOT_COLUMN).append(" FOR ").append("K").append(" IN (")
      .append("\n          ").append(verifiedColumnName).append(" AS ").append(DbmsUtils.escapeAndEnquoteLiteral(propertyName))
      .append("\n        )")
      .append("\n      )")
      .append("\n    )");
  }

  /**
   * Method to get a corresponding PGSchema type 
   */
  public static int getPGSchemaType(String columnType) {
    // Any NUMBER variant is handled here before the map lookup, since the map holds only the bare
    // NUMBER key; other unlisted types throw.
    if (columnType.startsWith(COLUMN_TYPE_NUMBER)) {
      return getPGSchemaTypeForNumber(columnType);
    }

    if (!pgSchemaTypeMap.containsKey(columnType)) {
      throw new PgqlToSqlException(ERROR_COLUMN_TYPE_NOT_SUPPORTED + columnType);
    }

    return pgSchemaTypeMap.get(columnType);
  }

  public static int getPGSchemaTypeForNumber (String columnType) {
    String precisionAndScale = getTypePrecision(columnType);
    if (precisionAndScale == null) {
      return PgDatatypeConstants.TYPE_DT_DOUBLE;
    }
    // Example: "10,2" splits to precision "10" and scale "2"; "10" alone leaves scale null.
    String[] precisionAndScaleArray = precisionAndScale.split(",");
    String precision = precisionAndScaleArray[0];
    String scale = precisionAndScaleArray.length > 1 ? precisionAndScaleArray[1] : null;
    return getPGSchemaTypeForNumber(precision, scale);
  }

  private static String getTypePrecision (String columnType) {
    // Example: "NUMBER(10,2)" yields "10,2"; it returns null when there is no "(" or it sits at
    // index 0.
    int parenStart = columnType.indexOf("(");
    if (parenStart > 0) {
      int parenEnd = columnType.indexOf(")");
      return columnType.substring(parenStart+1, parenEnd);
    }
    return null;
  }

  /**
   * dataPrecision could be NULL, "*", number
   * dataScale could be NULL or number 
   */
  public static int getPGSchemaTypeForNumber (String dataPrecision, String dataScale) {

    // Null or zero precision counts as unconstrained and maps to double.
    if (dataPrecision == null || dataPrecision.equals("0")) {
      return PgDatatypeConstants.TYPE_DT_DOUBLE;
    }
    try {
      int precision = dataPrecision.equals("*") ? DEFAULT_PRECISION : Integer.parseInt(dataPrecision);
      int scale = (dataScale == null ? 0 : Integer.parseInt(dataScale));

      // The checks run from narrowest to widest: NUMBER(5) gives integer, NUMBER(10) fails the
      // 9-digit integer limit and gives long, and NUMBER(*) uses 38 digits and falls through to
      // double. A negative scale widens the digit count: NUMBER(5,-2) gives 5 - (-2) = 7 digits
      // and still counts as integer.
      if (fitsInInteger(precision, scale)) {
        return PgDatatypeConstants.TYPE_DT_INTEGER;
      } 

      if (fitsInLong(precision, scale)) {
        return PgDatatypeConstants.TYPE_DT_LONG;
      }

      // Only reached with a positive scale or more than 18 integer digits.
      if (fitsInFloat(precision, scale)) {
        return PgDatatypeConstants.TYPE_DT_FLOAT;
      }  
    } catch (NumberFormatException nfe) {
      assert false;
    }

    // Fallback for wide numbers and for unparsable precision or scale text.
    return PgDatatypeConstants.TYPE_DT_DOUBLE;
  }

  /**
   * if dataPrecision and scale are ok for integer, then scale can't be greater than zero 
   */
  private static boolean fitsInInteger (int precision, int scale) {

    // ex: 6,2
    if (scale > 0) {
      return false;
    }

    // ex: 18. Precision greater than max
    if (precision - scale > INT_MAXLENGTH) {
      return false;
    }

    // ex: 5
    return true;
  }

  /**
   * if dataPrecision and scale are ok for long, then scale can't be greater than zero
   */
  private static boolean fitsInLong (int precision, int scale) {

    // ex: 6,2
    if (scale > 0) {
      return false;
    }

    // ex: 29. Precision greater than max
    if (precision - scale > LONG_MAXLENGTH) {
      return false;
    }

    // ex: 10
    return true;
  }

  /**
   * Precision alone decides here, regardless of scale: NUMBER(6,2) fits float, while NUMBER(7,2)
   * does not and becomes double.
   */
  private static boolean fitsInFloat (int precision, int scale) {
    // ex: 32 
    if (precision > FLOAT_SIGNIFICANT_DIGITS) {
      return false;
    }

    // ex: 65 
    if (Math.abs(scale) > FLOAT_MAX_EXPONENT) {
      return false;
    }

    return true;
  }

  /**
   * Method to get the select statement for the corresponding column by data type
   */
  public static String getPGSchemaValueExpression(String columnType) {
    // Unlike getPGSchemaType, this lookup expects a bare type name: "NUMBER(5)" is not a key and
    // throws.
    if(!pgSchemaValueExpression.containsKey(columnType)) {
      throw new PgqlToSqlException(ERROR_COLUMN_TYPE_NOT_SUPPORTED + columnType);
    }
    return pgSchemaValueExpression.get(columnType);
  }

  /**
   * Method to get the select statements for all value columns (V, VN, VT)
   */

  public static StringBuilder getValueColumnsTranslation(String columnType) {
    // Exactly one of the three defaults is replaced, chosen by type code. The switch only handles
    // the string, double and date codes, so the type must already be bare: a bare NUMBER maps to
    // double and fills VN.
    int pgSchemaType = getPGSchemaType(columnType);
    String vExpr = "to_nchar(null) as V";
    String vnExpr = "to_number(null) as VN";
    String vtExpr = "to_timestamp_tz(null) VT";

    String newExpr = getPGSchemaValueExpression(columnType);

    switch (pgSchemaType) {
      case PgDatatypeConstants.TYPE_DT_STRING :
        vExpr = newExpr;
        break;
      case PgDatatypeConstants.TYPE_DT_DOUBLE :
        vnExpr = newExpr;
        break;
      case PgDatatypeConstants.TYPE_DT_DATE :
        vtExpr = newExpr;
        break;
      default :
        break;
    }

    // The order determines which column are returned. 
    return new StringBuilder()        
      .append(vExpr).append(", ")
      .append(vnExpr).append(", ")
      .append(vtExpr);
  }  

  /**
   * Return the V column translation according to column type 
   */
  public static String getVColumnTranslation (String columnType) {
    String vColumnTranslation;
    // Numbers and dates get a text rendering in V built from VN or VT; every other type already
    // filled V in the inner select, so it is passed through by name.
    switch (columnType) {
      case COLUMN_TYPE_NUMBER :
        vColumnTranslation =  "to_nchar(VN, " 
          + NUMBER_FORMAT+ ", " 
          + NLS_NUMERIC_CHARACTERS + ") || n'' AS V";

        break;

      case COLUMN_TYPE_DATE :
      case COLUMN_TYPE_TIMESTAMP :
      case COLUMN_TYPE_TIMESTAMP_WITH_TIME_ZONE :
        vColumnTranslation = "to_nchar(VT, " + TIME_FORMAT + ") AS V";
        break;

      default :
        vColumnTranslation = "V";
    }

    return vColumnTranslation;
  }

  /**
   * The vertex id hashes the table alias together with the TABLE_KEY value produced by the inner
   * select.
   */
  private static BiFunction<ElementTable, PgqlConnection, String> getVertexTableIdExpr = 
    (table, pgqlConn) ->
    getTableIdHashExpr(pgqlConn, table, KEY_COLUMN, "");

  private static BiFunction<ElementTable, PgqlConnection, String> getEdgeTableIdExpr = 
    (table, pgqlConn) -> {
      String suffix = "";
      // A keyless edge table hashes its endpoint ids into its own id, so edges of the same table
      // with the same endpoints get the same id.
      if (table.getKey() == null) {
        // source and destination expressed as string
        suffix = " || '|' || " + PgqlTranslator.COLS[1] 
          + " || '|' || " + PgqlTranslator.COLS[2];
      } 
      return getTableIdHashExpr(pgqlConn, table, KEY_COLUMN, suffix);
    };

  private static BiFunction<ElementTable, PgqlConnection, String> getVertexSrcAndDstColumns = 
    (table, pgqlConn) -> "";

  /**
   * Endpoints are hashed with the vertex table's alias and the edge's source or destination key,
   * mirroring how vertex ids are built, so an endpoint equals its vertex id when the key
   * expressions render the same value.
   */
  private static BiFunction<ElementTable, PgqlConnection, String> getEdgeSrcAndDstColumns = (table, pgqlConn) -> {
    EdgeTable edgeTable = (EdgeTable)table;

    VertexTable sourceVertexTable = edgeTable.getSourceVertexTable();
    String sourceKey = PgqlCreatePgUtils.getKeyExpr(pgqlConn, edgeTable.getEdgeSourceKey());

    VertexTable destinationVertexTable = edgeTable.getDestinationVertexTable();
    String destinationKey = PgqlCreatePgUtils.getKeyExpr(pgqlConn, edgeTable.getEdgeDestinationKey());

    return ",\n          " 
      + getTableIdHashExpr(pgqlConn, sourceVertexTable, sourceKey, "")
      + " AS " + PgqlTranslator.COLS[1] + ",\n          "
      + getTableIdHashExpr(pgqlConn, destinationVertexTable, destinationKey, "")
      + " AS " + PgqlTranslator.COLS[2];
  };

  private static BiFunction<ElementTable, PgqlConnection, String> getVertexNullKeyChecks = (table, pgqlConn) -> "";

  /**
   * The WHERE clause is appended right after the table name in the inner select and drops edge
   * rows whose source or destination key is null.
   */
  private static BiFunction<ElementTable, PgqlConnection, String> getEdgeNullKeyChecks = (table, pgqlConn) -> {
    EdgeTable edgeTable = (EdgeTable)table;

    String sourceKey = PgqlCreatePgUtils.getNotNullKeyExpr(pgqlConn, edgeTable.getEdgeSourceKey());
    String destinationKey = PgqlCreatePgUtils.getNotNullKeyExpr(pgqlConn, edgeTable.getEdgeDestinationKey());

    return "\n        WHERE " + sourceKey
      + " IS NOT NULL AND " + destinationKey
      + " IS NOT NULL";
  };

  private static String getTableIdHashExpr(PgqlConnection pgqlConn, ElementTable table, String key, String suffix) {

    String sanitizedAlias;
    try {
      sanitizedAlias = DbmsUtils.enquoteTableName(pgqlConn.getJdbcConnection(), table.getTableAlias());
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }

    // The quoted alias text is embedded as a string literal and joined to the key with '|', so
    // equal keys in different tables hash differently.
    return "round(" + "sys_op_combined_hash(" 
      + DbmsUtils.escapeAndEnquoteLiteral(sanitizedAlias) 
      + " || '|' || " + key 
      + suffix + ")/2)";
  }

  /**
   * Returns ", label" when the label is projected and an empty string otherwise, so call sites can
   * append it unconditionally.
   */
  private static String prependCommaIfProjected(String label, boolean projectLabel) {
    if (projectLabel) {
      return ", " + label;
    }
    return "";
  }

  private static String[] translateDistinctTables(PgqlConnection pgqlConn, String graphOwner, String graphName, boolean populateVLColumn, boolean useGtTab, boolean useVdTab) 
    throws  SQLException {
      // Slot 0 holds the vertex count query and slot 1 the edge count query; each is null when its
      // table is not used.
      String[] populateStatements = new String[2];

      if (useVdTab) {
        String vertexTableName = PgqlUtils.getVertexTabName(pgqlConn.getJdbcConnection(), graphOwner, graphName);
        String vlClause = "";
        if(populateVLColumn) {
          vlClause = ", VL";
        }
        // Counts rows per vertex id, and per label too when VL is populated.
        populateStatements[0] = 
          "\nSELECT VID" + vlClause + ", CNT" +
          "\nFROM (SELECT VID" + vlClause + ", COUNT(*) AS CNT" +
          "\n      FROM "    + vertexTableName + 
          "\n      GROUP BY VID" + vlClause + ")";
      } else {
        populateStatements[0] = null;
      }

      if (useGtTab) {
        String edgeTableName = PgqlUtils.getEdgeTabName(pgqlConn.getJdbcConnection(), graphOwner, graphName);
        // Counts rows per edge id, endpoint pair and label, adding a raw hash of EL and its byte
        // length.
        populateStatements[1] = 
          "\nSELECT EID, EL, SVID, DVID, sys_op_numtoraw(sys_op_combined_hash(EL)) AS ELH, lengthb(EL) AS ELS, CNT" +
          "\nFROM (SELECT EID, EL, SVID, DVID, COUNT(*) AS CNT" +
          "\n      FROM "    + edgeTableName + 
          "\n      GROUP BY " + "EID, SVID, DVID, EL)";
      } else {
        populateStatements[1] = null;
      }

      return populateStatements;
    }
}
