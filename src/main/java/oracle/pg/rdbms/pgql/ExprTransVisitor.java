/*
 * Turns PGQL expression trees into SQL text for a store that keeps each property as four columns:
 * a type code (T), a string value (V), a numeric value (VN) and a datetime value (VT). Each visit
 * overload receives the type families and SQL fragments already produced for a node's children,
 * and returns an ExprTranslation holding the node's own fragments and family. The family, an int
 * from the *_FAM constants, tells the parent which slot to read or which conversion to apply. All
 * calls share one ExprContext that supplies the translation mode, sort direction, bind-variable
 * types and table aliases. getRootTrans then reshapes the root node's result to fit that mode.
 */
package oracle.pg.rdbms.pgql;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Add;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Div;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mod;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mul;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Sub;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.UMin;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstBoolean;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstDate;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstDecimal;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTime;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimeWithTimezone;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestamp;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestampWithTimezone;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.InPredicate.InValueList;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Not;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Greater;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.GreaterEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Less;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.LessEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.NotEqual;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.Star;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates expressions into SQL predicates
 */
public class ExprTransVisitor {

  /**
   * Used for debug messages about variable types and the AVG/SUM SQL.
   */
  private static Logger ms_log = LoggerFactory.getLogger(ExprTransVisitor.class);

  /**
   * Values of eCtx.transMode. getRootTrans shapes the root result differently for each one, and in
   * FILTER_MODE several visitors also turn a bare value into a condition.
   */
  public static final int FILTER_MODE    = 0;
  public static final int ORDER_BY_MODE  = 1;
  public static final int GROUP_BY_MODE  = 2;
  public static final int PROJECT_MODE   = 3;

  /**
   * Values of eCtx.direction, read by getDirKeyword when building ORDER BY keys.
   */
  public static final int ASC_DIR = 0;
  public static final int DESC_DIR = 1;

  //Types of expressions that can used be to infer number, string, boolean, vertex, edge, properties
  static final int FLOAT_FAM = 0;
  /**
   * BOOL_CONST_FAM stands for a value holding the text n'Y' or n'N' (boolean literals, boolean
   * bind variables, casts to BOOLEAN). BOOLEAN_FAM stands for a SQL condition, which must be
   * wrapped in a CASE before it can be projected or aggregated.
   */
  static final int DOUBLE_FAM = 1;
  static final int DOUBLE_CONST_FAM = 2;
  static final int INTEGER_FAM = 3;
  static final int LONG_FAM = 4;
  static final int LONG_CONST_FAM = 5;
  static final int STRING_FAM = 6;
  static final int STRING_CONST_FAM = 7;
  static final int TIMESTAMP_FAM = 8;
  static final int TIMESTAMP_TZ_FAM = 9;
  static final int BOOLEAN_FAM = 10;
  static final int BOOL_CONST_FAM = 11;
  /**
   * PROP_FAM results carry four fragments (type code, string, number, datetime). VERTEX_VAR_FAM
   * and EDGE_VAR_FAM results carry two: the element type marker and the id column. Most other
   * families carry one fragment.
   */
  static final int PROP_FAM = 12;
  static final int VERTEX_VAR_FAM = 13;
  static final int EDGE_VAR_FAM = 14;
  static final int NULL_FAM = 15;
  /**
   * Marks the * argument of COUNT. Its only SQL is the literal *.
   */
  static final int STAR_FAM = 16;

  //Structure tracking the result structure, variables etc.
  private ExprContext eCtx;

  //Formats for constants
  private static final String NLS_NUM_CHAR_ARG = "'NLS_Numeric_Characters=''.,'''";
  /**
   * 'TM9' is the text-minimum number format. The NLS argument fixes '.' as the decimal mark and
   * ',' as the group separator, so a number becomes the same text whatever the session settings
   * are.
   */
  private static final String DEFAULT_NUM_FMT = "'TM9'";
  /**
   * The leading S admits a signed year, FF reads fractional seconds and TZH:TZM reads the zone
   * offset. The ALT variant uses a space instead of a quoted T between the date and the time.
   */
  private static final String DATE_FMT = "'SYYYY-MM-DD'";
  private static final String DATETIME_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FF'";
  private static final String DATETIME_TZ_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";
  private static final String DATETIME_TZ_ALT_FMT = "'SYYYY-MM-DD HH24:MI:SS.FFTZH:TZM'";
  /**
   * Suffixes appended to date-only or zone-less text before it is parsed with DATETIME_TZ_FMT.
   * DEFAULT_TIME_TZ adds midnight in zone Z, and DEFAULT_TZ adds only the zone Z.
   */
  private static final String DEFAULT_TIME_TZ = "n'T00:00:00.00Z'";
  private static final String DEFAULT_TZ = "n'Z'";
  /**
   * The zone that getStrFromTimestampTz converts to before formatting, so that equal instants
   * produce equal text.
   */
  private static final String DEFAULT_TO_CHAR_TZ = "'GMT'";

  // Order positions for each type
  // NOTE: The positions used are fixed and need to be hardcoded in decode() functions
  private static final int DATETIME_ORD_POS = 1;
  /**
   * These positions are the outputs of the DECODE(type code, ...) expressions in getSQLForMinMax
   * and getRootTrans. In an ascending ORDER BY they group values by type: datetimes first, then
   * numbers, strings and booleans.
   */
  private static final int NUMBER_ORD_POS = 2;
  private static final int STRING_ORD_POS = 3;
  private static final int BOOLEAN_ORD_POS = 4;

  //Suffixes for boolean values
  private static final String UPPER_Y_CONST = "Y";
  /**
   * getRootTrans uses these to map either case of Y or N to '1' or '0' when ordering booleans.
   */
  private static final String LOWER_Y_CONST = "y";
  private static final String TRUE_CONST = "true";

  private static final String UPPER_N_CONST = "N";
  private static final String LOWER_N_CONST = "n";
  private static final String FALSE_CONST = "false";


  //XSD datatype URIs
  private static final String XSD_BOOLEAN = "<http://www.w3.org/2001/XMLSchema#boolean>";
  private static final String XSD_DATETIME = "<http://www.w3.org/2001/XMLSchema#dateTime>";
  private static final String XSD_DOUBLE = "<http://www.w3.org/2001/XMLSchema#double>";
  private static final String XSD_FLOAT = "<http://www.w3.org/2001/XMLSchema#float>";
  private static final String XSD_INTEGER = "<http://www.w3.org/2001/XMLSchema#integer>";
  private static final String XSD_STRING = "<http://www.w3.org/2001/XMLSchema#string>";

  //Constant - NULL
  private static final String NULL_CONST = "NULL";

  //Constants for the Vertex and Edge Types
  protected static final String VERTEX_TYPE = "n'V'";
  /**
   * Type markers placed in slot 0 of a variable reference. A projected or compared variable
   * therefore carries whether it is a vertex or an edge.
   */
  protected static final String EDGE_TYPE = "n'E'";

  //For constructing Timestamp, Date constants
  private static final String JAVA_DATETIME_TZ_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  //NULL on conversion error suffix (used in casts)
  private static final String DEFAULT_NULL_ON_CONVERSION_ERROR =
      " default null on conversion error";
  /**
   * Formats with milliseconds and an offset such as +02:00, or Z for zero. The SQL side parses
   * this output with DATETIME_TZ_FMT.
   */
  private static DateTimeFormatter dtzf;

  static {
    // ofPattern throws IllegalArgumentException for a bad pattern. Rethrowing it unchecked makes
    // class initialization fail at once, instead of leaving dtzf null.
    try {
      dtzf = DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT);
    } catch (IllegalArgumentException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static final String JAVA_DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  /**
   * Formats without an offset, for timestamps that have no zone. The SQL side parses this output
   * with DATETIME_FMT.
   */
  private static DateTimeFormatter dtf;

  static {
    try {
      dtf = DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT);
    } catch (IllegalArgumentException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Instances are created only through getExprTransVisitor. Each instance holds one ExprContext,
   * which every translation reads.
   */
  private ExprTransVisitor(ExprContext eCtx) {
    this.eCtx = eCtx;
  }

  public static ExprTransVisitor getExprTransVisitor(ExprContext eCtx) {
    return new ExprTransVisitor(eCtx);
  }

  /**
   * Translates ConstInteger into SQL expression
   */
  public ExprTranslation visit(ConstInteger n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot,  boolean negated) throws PgqlToSqlException {
    // getTypeFamily maps INTEGER to LONG_CONST_FAM. Example: 42 gives the single fragment 42. In
    // project mode getRootTrans expands it to the LONG type code, to_nchar(42,'TM9',...), 42 and a
    // typed NULL timestamp.
    String[] sql = new String[] {Long.toString(n.getValue())};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstDecimal into SQL expression
   */
  public ExprTranslation visit(ConstDecimal n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Double.toString always writes a decimal point or an exponent, for example 2.5 or 1.0E10.
    // Both forms are valid numeric literals in SQL.
    String[] sql = new String[] {Double.toString(n.getValue())};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstString into SQL expression
   */
  public ExprTranslation visit(ConstString n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[1];
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    // DbmsUtils.escapeAndEnquoteLiteral turns the raw value into the text of a SQL string literal.
    // The result is STRING_CONST_FAM.
    sql[0] = DbmsUtils.escapeAndEnquoteLiteral(n.getValue());
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstBoolean into SQL Expression
   */
  public ExprTranslation visit(ConstBoolean n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Booleans are held as the strings n'Y' and n'N', so a boolean literal is a value, not a
    // condition.
    String[] sql = new String[] {n.getValue() ? "n'Y'" : "n'N'"};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
      // A bare value cannot stand as a WHERE condition, so in filter mode the root literal is
      // compared with n'Y'. TRUE becomes n'Y' = n'Y', and FALSE becomes n'N' = n'Y'.
      if (eCtx.transMode == FILTER_MODE) {
        sql[0] = sql[0] + " = n'Y'";
      }

    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstDate into SQL Expression
   */

  public ExprTranslation visit(ConstDate n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    try {
      LocalDate ld = n.getValue();
      // A DATE is widened to midnight UTC and written out with its offset. It therefore shares
      // TIMESTAMP_TZ_FAM with zoned timestamps. Any formatting error is rethrown as
      // PgqlToSqlException.
      String datetimeStr = ld.atStartOfDay(ZoneOffset.UTC).format(dtzf);
      sql[0] = getToTimestampTz(datetimeStr);
    } catch (Exception ex) {
      throw new PgqlToSqlException(ex);
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstTime into SQL Expression
   */
  public ExprTranslation visit(ConstTime n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // TIME literals, with or without a zone, are rejected; no family represents a time of day.
    throw new PgqlToSqlException("TIME values are unsupported");
  }

  /**
   * Translates ConstTimestamp into SQL Expression
   */
  public ExprTranslation visit(ConstTimestamp n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    try {
      LocalDateTime ldt = n.getValue();
      // A zone-less timestamp is formatted with dtf and parsed by TO_TIMESTAMP, giving
      // TIMESTAMP_FAM. It gains a zone only when getDate or a cast appends Z.
      String dtStr = ldt.format(dtf);
      sql[0] = getToTimestamp(dtStr);
    } catch (Exception ex) {
      throw new PgqlToSqlException(ex);
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates ConstTimeWithTz into SQL Expression
   */
  public ExprTranslation visit(ConstTimeWithTimezone n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    throw new PgqlToSqlException("TIME values are unsupported");
  }

  /**
   * Translates ConstTimestampWithTz into SQL Expression
   */
  public ExprTranslation visit(ConstTimestampWithTimezone n, int[] childTypeFams,
      String[][] childSQL, boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    try {
      OffsetDateTime odt = n.getValue();
      // The literal keeps its own offset in the text, and TO_TIMESTAMP_TZ reads that offset back.
      String dtzStr = odt.format(dtzf);
      sql[0] = getToTimestampTz(dtzStr);
    } catch (Exception ex) {
      throw new PgqlToSqlException(ex);
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates BindVariable into SQL Expression
   *
   * If translated as the root in filter mode, boolean values are compared with 'Y'.
   */
  public ExprTranslation visit(BindVariable n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // The placeholder text comes from BindValueInfo. The family comes from the type recorded for
    // this variable in eCtx.bvInfo, so a boolean bind value is BOOL_CONST_FAM, just like a
    // literal.
    String[] sql = new String[] {BindValueInfo.getBvEncoding(n)};
    ExpressionType bvType = eCtx.bvInfo.getBindVarType(n);
    int typeFam = getTypeFamily(n, bvType, null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
      // Only a boolean bind value needs the = n'Y' comparison to serve as a filter condition. Bind
      // values of other families are left unchanged.
      if (typeFam == BOOL_CONST_FAM && eCtx.transMode == FILTER_MODE) {
        sql[0] = sql[0] + " = n'Y'";
      }
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates Arithmetic expression (subtraction) into SQL 
   */
  public ExprTranslation visit(Sub n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // The five arithmetic visitors all delegate to getSQLForArthExpr and differ only in the
    // operator text. getTypeFamily gives DOUBLE_FAM for the result, or LONG_FAM for modulo.
    return getSQLForArthExpr(n, "-", childTypeFams, childSQL, isRoot);
  }

  /**
   * Translates Arithmetic expression (additions) into SQL 
   */
  public ExprTranslation visit(Add n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForArthExpr(n, "+", childTypeFams, childSQL, isRoot);
  }

  /**
   * Translates Arithmetic expression (multiplication) into SQL 
   */
  public ExprTranslation visit(Mul n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForArthExpr(n, "*", childTypeFams, childSQL, isRoot);
  }

  /**
   * Translates Arithmetic expression (division) into SQL 
   */
  public ExprTranslation visit(Div n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForArthExpr(n, "/", childTypeFams, childSQL, isRoot);
  }

  /**
   * Translates Arithmetic expression (modulo) into SQL 
   */
  public ExprTranslation visit(Mod n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // Passing % selects the MOD(a , b) form in getSQLForArthExpr instead of an infix operator.
    return getSQLForArthExpr(n, "%", childTypeFams, childSQL, isRoot);
  }


  /**
   * Translates UMin Expression into SQL Expression
   */
  public ExprTranslation visit(UMin n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // getNumber takes slot 0 of a numeric child or the VN column of a property. So -a.x becomes
    // -(alias.VN), and a child of any other family gives -(NULL).
    String[] sql = new String[] {"-(" + getNumber(childTypeFams[0], childSQL[0]) + ")"};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate Logical expression (AND) into SQL Expression
   */
  public ExprTranslation visit(And n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // AND and OR share getSQLForBoolExpr, which first turns each operand into a condition.
    return getSQLForBoolExpr(n, "AND", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translates Logical expression (OR) into SQL Expression
   */
  public ExprTranslation visit(Or n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForBoolExpr(n, "OR", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translates Logical expression (NOT) into SQL Expression
   */
  public ExprTranslation visit(Not n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    String[] sql = new String[1];
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    // An EXISTS child already reads EXISTS (...), so it yields NOT EXISTS (...). Any other child
    // is wrapped as NOT(...).
    if (n.getExp().getExpType() == ExpressionType.EXISTS) {
      sql[0] = "NOT " + getBooleanExpr(childTypeFams[0], childSQL[0], negated);
    } else {
      sql[0] = "NOT" + "(" + getBooleanExpr(childTypeFams[0], childSQL[0], negated) + ")";
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates Equal expression into SQL Expression
   */
  public ExprTranslation visit(Equal n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // The six comparison visitors share getSQLForRelExpr and differ only in the operator text.
    return getSQLForRelExpr(n, "=", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translates Not Equal expression into SQL Expression
   */
  public ExprTranslation visit(NotEqual n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForRelExpr(n, "<>", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translate Greater Than Expression into SQL Expression
   */
  public ExprTranslation visit(Greater n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForRelExpr(n, ">", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translate Greater Than EqualsExpression into SQL Expression
   */
  public ExprTranslation visit(GreaterEqual n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    return getSQLForRelExpr(n, ">=", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translate Less Than Expression into SQL Expression
   */
  public ExprTranslation visit(Less n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForRelExpr(n, "<", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translate Less Than or Equals Expression into SQL Expression
   */
  public ExprTranslation visit(LessEqual n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    return getSQLForRelExpr(n, "<=", childTypeFams, childSQL, isRoot, negated);
  }

  /**
   * Translate Aggregation Count Expression into SQL Expression
   */
  public ExprTranslation visit(AggrCount n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String mod = "";
    if (n.isDistinct()) {
      mod = "DISTINCT ";
    }
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    // COUNT(*) counts rows, and it is the only form that refuses DISTINCT. Every other branch
    // places the DISTINCT modifier, when one was asked for, inside the parentheses.
    if (childTypeFams[0] == STAR_FAM) {
      if (n.isDistinct()) {
        throw new PgqlToSqlException("COUNT(DISTINCT *) is not supported");
      }
      sql[0] = "COUNT(*)";
    } else {
      switch (childTypeFams[0]) {
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        // A variable is counted through its id column in slot 1.
        sql[0] = "COUNT(" + mod + childSQL[0][1] + ")";
        break;
      case PROP_FAM:
        // With DISTINCT, each property value is counted as its type code, a ':' and its string
        // text. Equal text stored under two different type codes therefore counts twice; for
        // example code t with text abc is counted as t:abc.
        if (n.isDistinct()) {
          sql[0] =
              "COUNT(" + mod + "to_nchar(" + childSQL[0][0] + "," + DEFAULT_NUM_FMT + ","
                  + NLS_NUM_CHAR_ARG + ")||to_nchar(':')||" + childSQL[0][1] + ")";
        } else {
          // Without DISTINCT, counting the string column is enough. COUNT skips rows whose V is
          // NULL.
          sql[0] = "COUNT(" + childSQL[0][1] + ")";
        }
        break;
      case BOOLEAN_FAM:
        // A condition cannot be a COUNT argument, so it is first turned into n'Y' or n'N'. Rows
        // where the condition is unknown give NULL and are not counted.
        sql[0] = "COUNT(" + mod + projectBoolConstant(childTypeFams[0], childSQL[0]) + ")";
        break;
      default:
        sql[0] = "COUNT(" + mod + childSQL[0][0] + ")";
      }
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);

  }

  /**
   * Translate Aggregation Min Expression into SQL Expression
   */
  public ExprTranslation visit(AggrMin n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // Only the first child's fragments are passed, since MIN and MAX take a single argument.
    return getSQLForMinMax(n, "MIN", childTypeFams, childSQL[0], isRoot, negated);
  }

  /**
   * Translate Aggregation Max Expression into SQL Expression
   */
  public ExprTranslation visit(AggrMax n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForMinMax(n, "MAX", childTypeFams, childSQL[0], isRoot, negated);
  }

  /**
   * Translate Aggregation Sum Expression into SQL Expression
   */
  public ExprTranslation visit(AggrSum n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // SUM and AVG pass the aggregate's own DISTINCT flag. The result family is DOUBLE_FAM, from
    // getTypeFamily.
    return getSQLForAvgSum(n, "SUM", childTypeFams, childSQL[0], isRoot, n.isDistinct());
  }

  /**
   * Translate Aggregation AVG Expression into SQL Expression
   */
  public ExprTranslation visit(AggrAvg n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    return getSQLForAvgSum(n, "AVG", childTypeFams, childSQL[0], isRoot, n.isDistinct());
  }

  /**
   * Translate Star Expression into SQL Expression
   */
  public ExprTranslation visit(Star n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) {
    // * has no child SQL. COUNT recognises it by STAR_FAM, and getRootTrans never reshapes it.
    return new ExprTranslation(new String[] {"*"}, STAR_FAM);
  }

  /**
   * Translate Variable Reference Expression into SQL Expression: the element type and the
   * aliased id column of the variable
   */
  public ExprTranslation visit(VarRef n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    String[] sql = new String[2];
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    VariableType vt = n.getVariable().getVariableType();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Variable Type [" + vt + "]");
    }
    // Only vertex and edge variables can be referenced. Any other kind stops translation with an
    // exception.
    switch (vt) {
    case VERTEX:
      sql[0] = VERTEX_TYPE;
      break;

    case EDGE:
      sql[0] = EDGE_TYPE;
      break;
    default:
      throw new PgqlToSqlException("unsupported variable type");
    }
    // getInfoForVar returns the table alias and the id column name of the variable, searching this
    // query first and then the enclosing one. Slot 1 becomes alias.column.
    String[] varInfo = getInfoForVar(getVariableName(n));
    sql[1] = varInfo[0] + "." + varInfo[1];
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate PropertyAccess Expression into SQL Expression
   */
  public ExprTranslation visit(PropertyAccess n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // The property is read from four columns of the table aliased for this <variable, property>
    // pair. Later code picks the slot that fits the family it needs: slot 0 for the type code, 1
    // for text, 2 for number, 3 for datetime.
    String[] sql = new String[4];
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    String alias = getTabAliasForProperty(getVariableName(n), n.getPropertyName());
    sql[0] = alias + "." + "T";
    sql[1] = alias + "." + "V";
    sql[2] = alias + "." + "VN";
    sql[3] = alias + "." + "VT";
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
      // Used alone as a filter, a property is true only when its type code is the boolean one and
      // its text is Y in either case. Any other type yields NULL, which filters the row out.
      if (eCtx.transMode == FILTER_MODE) {
        sql[0] =
            "((CASE WHEN " + sql[0] + " = " + PgDatatypeConstants.TYPE_DT_BOOL + "  THEN UPPER(" + sql[1]
                + ") ELSE NULL END) = n'" + UPPER_Y_CONST + "')";
      }
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate Function calls into the relevant SQL Translation
   */
  public ExprTranslation visit(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Functions qualified with a package name are never translated.
    if (n.getPackageName() != null) {
      throw new PgqlToSqlException(
          "Unsupported function: " + n.getPackageName() + "." + n.getFunctionName());
    }
    // Function names are matched without regard to case. Each supported name goes to its own
    // helper, and an unknown name ends in an exception.
    String fName = n.getFunctionName().toUpperCase();
    if ("ID".equals(fName)) {
      return visitId(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("LABEL".equals(fName)) {
      return visitLabel(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("LABELS".equals(fName)) {
      return visitLabels(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("HAS_LABEL".equals(fName)) {
      return visitHasLabel(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("IN_DEGREE".equals(fName)) {
      return visitInDegree(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("OUT_DEGREE".equals(fName)) {
      return visitOutDegree(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("JAVA_REGEXP_LIKE".equals(fName)) {
      return visitRegex(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("HAS_PROP".equals(fName)) {
      return visitHasProp(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("ALL_DIFFERENT".equals(fName)) {
      return visitAllDifferent(n, childTypeFams, childSQL, isRoot, negated);
    }
    if ("CONTAINS".equals(fName)) {
      return visitContains(n, childTypeFams, childSQL, isRoot, negated);
    }
    // CEILING is accepted as a second name for CEIL; visitNumeric rewrites it.
    if ("ABS".equals(fName) || "CEIL".equals(fName) || "CEILING".equals(fName)
        || "FLOOR".equals(fName) || "ROUND".equals(fName)) {
      return visitNumeric(n, childTypeFams, childSQL, isRoot, negated);
    }
    throw new PgqlToSqlException(
        "Unsupported function: " + n.getPackageName() + "." + n.getFunctionName());
  }

  /**
   * Translate CAST function into relevant SQL translation 
   */
  public ExprTranslation visit(Cast n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    // The cast helpers build the conversion from whatever family the child has, and the target
    // type fixes the result family. For example, INT gives INTEGER_FAM, DATE gives
    // TIMESTAMP_TZ_FAM and BOOLEAN gives BOOL_CONST_FAM.
    String targetType = n.getTargetTypeName().toUpperCase();
    int returnType = 0;
    if (targetType.equals("INT") || targetType.equals("INTEGER")) {
      sql[0] = castToInteger(childTypeFams[0], childSQL[0]);
      returnType = INTEGER_FAM;
    } else if (targetType.equals("LONG")) {
      sql[0] = castToLong(childTypeFams[0], childSQL[0]);
      returnType = LONG_FAM;
    } else if (targetType.equals("FLOAT")) {
      sql[0] = castToFloat(childTypeFams[0], childSQL[0]);
      returnType = FLOAT_FAM;
    } else if (targetType.equals("DOUBLE")) {
      sql[0] = castToDouble(childTypeFams[0], childSQL[0]);
      returnType = DOUBLE_FAM;
    } else if (targetType.equals("STRING")) {
      sql[0] = castToString(childTypeFams[0], childSQL[0]);
      returnType = STRING_FAM;
    } else if (targetType.equals("BOOLEAN")) {
      sql[0] = castToBoolean(childTypeFams[0], childSQL[0]);
      returnType = BOOL_CONST_FAM;
    } else if (targetType.equals("DATE")) {
      sql[0] = castToDate(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_TZ_FAM;
    } else if (targetType.equals("TIMESTAMP")) {
      sql[0] = castToTs(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_FAM;
    } else if (targetType.equals("TIMESTAMP WITH TIMEZONE")) {
      sql[0] = castToTsWithTz(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_TZ_FAM;
    } else {
      throw new PgqlToSqlException("Unexpected target type for CAST function");
    }
    if (isRoot) {
      sql = getRootTrans(returnType, sql);
    }
    return new ExprTranslation(sql, returnType);
  }

  /**
   * Translate IF ELSE function into relevant SQL translation 
   */
  public ExprTranslation visit(IfElse n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // The first child is the condition; the second and third children are the THEN and ELSE
    // branches.
    String booleanExpression = getBooleanExpr(childTypeFams[0], childSQL[0], negated);
    String[] sql;
    String thenSQL = "";
    String elseSQL = "";
    int returnType;
    int thenFamily = childTypeFams[1];
    int elseFamily = childTypeFams[2];
    // The result family comes from the THEN branch, or from the ELSE branch when THEN is a
    // property. Constant families are mapped to their non-constant forms, because a CASE is no
    // longer a literal. Example: IF(c, 1, a.x) has the families LONG_CONST_FAM and PROP_FAM and
    // yields LONG_FAM.
    if (thenFamily != PROP_FAM) {
      returnType = thenFamily;
    } else {
      returnType = elseFamily;
    }
    if (returnType == DOUBLE_CONST_FAM) {
      returnType = DOUBLE_FAM;
    } else if (returnType == LONG_CONST_FAM) {
      returnType = LONG_FAM;
    }
    if (returnType != PROP_FAM) {
      // Both branches are converted to the result family, so a property branch contributes only
      // its matching column. For example, IF(c, 1, a.x) gives CASE WHEN c THEN 1 ELSE alias.VN
      // END.
      if (isNumeric(returnType)) {
        thenSQL = getNumber(thenFamily, childSQL[1]);
        elseSQL = getNumber(elseFamily, childSQL[2]);
      } else {
        if (isString(returnType)) {
          thenSQL = projectString(thenFamily, childSQL[1]);
          elseSQL = projectString(elseFamily, childSQL[2]);
        } else {
          if (isBoolean(returnType)) {
            thenSQL = projectBoolConstant(thenFamily, childSQL[1]);
            elseSQL = projectBoolConstant(elseFamily, childSQL[2]);
          } else {
            if (isDate(returnType)) {
              thenSQL = getDate(thenFamily, childSQL[1]);
              elseSQL = getDate(elseFamily, childSQL[2]);
            } else {
              if ((returnType == VERTEX_VAR_FAM) || (returnType == EDGE_VAR_FAM)) {
                thenSQL = childSQL[1][1];
                elseSQL = childSQL[2][1];
              } else {
                // Families with no conversion here, such as NULL_FAM, make both branches NULL.
                thenSQL = NULL_CONST;
                elseSQL = NULL_CONST;
              }
            }
          }
        }
      }
      sql = new String[] {"CASE WHEN " + booleanExpression + " THEN " + thenSQL + " ELSE "
          + elseSQL + " END",};
    } else {
      // This branch is reached only when both branches are properties. Each of the four columns
      // then gets its own CASE with the same condition, so T, V, VN and VT always come from the
      // same branch.
      sql = new String[] {
          "CASE WHEN " + booleanExpression + " THEN " + childSQL[1][0] + " ELSE " + childSQL[2][0]
              + " END",
          "CASE WHEN " + booleanExpression + " THEN " + childSQL[1][1] + " ELSE " + childSQL[2][1]
              + " END",
          "CASE WHEN " + booleanExpression + " THEN " + childSQL[1][2] + " ELSE " + childSQL[2][2]
              + " END",
          "CASE WHEN " + booleanExpression + " THEN " + childSQL[1][3] + " ELSE " + childSQL[2][3]
              + " END",};
    }
    if (isRoot) {
      sql = getRootTrans(returnType, sql);
    }
    return new ExprTranslation(sql, returnType);
  }

  /**
   * Translate EXISTS function into relevant SQL translation 
   */
  public ExprTranslation visit(Exists n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    // A subquery inside a subquery is refused, because variable and property lookups fall back to
    // one enclosing table structure only.
    if (eCtx.parentTStruct != null) {
      throw new PgqlToSqlException("Nested EXISTS clauses are not supported");
    }
    String[] sql = new String[] {""};
    GraphQuery gq = n.getQuery();
    // A fresh translator receives the current table structure and alias map. The subquery's SQL is
    // nested inside EXISTS and shares this query's bind-variable info.
    PgqlTranslator pt =
        PgqlTranslator.getPgqlTranslator(eCtx.ctx, eCtx.tStruct, eCtx.exprAliasMap);
    try {
      int[] returnTypeFam = new int[1];
      sql[0] =
          "EXISTS (\n" + pt.translateQuery(gq, eCtx.bvInfo, returnTypeFam).getSqlTranslation()
              + "\n)";
    } catch (PgqlException ex) {
      throw new PgqlToSqlException(ex);
    }
    if (isRoot) {
      sql = getRootTrans(BOOLEAN_FAM, sql);
    }
    return new ExprTranslation(sql, BOOLEAN_FAM);
  }

  /**
   * Translate EXTRACT into relevant SQL translation 
   */
  public ExprTranslation visit(ExtractExpression n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    ExtractExpression.ExtractField field = n.getField();
    int returnType;
    // Every field except SECOND yields a whole number. SECOND can carry fractional seconds, so it
    // is DOUBLE_FAM.
    switch (field) {
    case YEAR:
    case MONTH:
    case DAY:
    case HOUR:
    case MINUTE:
    case TIMEZONE_HOUR:
    case TIMEZONE_MINUTE:
      returnType = INTEGER_FAM;
      break;
    case SECOND:
      returnType = DOUBLE_FAM;
      break;
    default:
      throw new PgqlToSqlException("Unsupported extract field:" + field);
    }
    String expr;
    // A property is read from its datetime column VT. Other families are taken from slot 0
    // unchanged.
    switch (childTypeFams[0]) {
    case PROP_FAM:
      expr = childSQL[0][3];
      break;
    default:
      expr = childSQL[0][0];
      break;
    }
    String[] sql = new String[] {"EXTRACT (" + field + " FROM " + expr + ")"};
    if (isRoot) {
      sql = getRootTrans(returnType, sql);
    }
    return new ExprTranslation(sql, returnType);
  }

  /**
   * Translate IS NULL expression into relevant SQL translation 
   */
  public ExprTranslation visit(IsNull n, int[] childTypeFams, String[][] childSQL, boolean isRoot,
      boolean negated) throws PgqlToSqlException {
    int returnType = BOOLEAN_FAM;
    String expr;
    // For a property, the null test applies to the value column chosen by its type code. Codes 1
    // and 6 test V; codes 2, 3, 4 and 7 test VN; code 5 tests VT. Any other code makes the DECODE
    // NULL, so the test is true.
    switch (childTypeFams[0]) {
    case PROP_FAM:
      // picks the value column that matches the stored value type
      expr =
          "(DECODE(" + childSQL[0][0] + ",1," + childSQL[0][1] + ",2," + childSQL[0][2]
              + ",7," + childSQL[0][2] + ",3," + childSQL[0][2] + ",4," + childSQL[0][2]
              + ",5," + childSQL[0][3] + ",6," + childSQL[0][1] + ")" + ")";
      break;
    default:
      expr = childSQL[0][0];
      break;
    }
    String[] sql = new String[] {expr + " IS NULL"};
    if (isRoot) {
      sql = getRootTrans(returnType, sql);
    }
    return new ExprTranslation(sql, returnType);
  }

  /**
   * Translate Scalar Subquery into relevant SQL translation 
   */
  public ExprTranslation visit(ScalarSubquery n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Refused for the same reason as nested EXISTS: lookups reach only one enclosing table
    // structure.
    if (eCtx.parentTStruct != null) {
      throw new PgqlToSqlException("Nested scalar subqueries are not supported");
    }
    String[] sql = null;
    int[] returnTypeFam = new int[1];
    GraphQuery gq = n.getQuery();
    PgqlTranslator pt =
        PgqlTranslator.getPgqlTranslator(eCtx.ctx, eCtx.tStruct, eCtx.exprAliasMap);
    PgqlSqlQueryTrans opst;

    String colName = "";
    String sqSql = "";

    try {
      // translateQuery fills returnTypeFam[0] with the family of the subquery's result. The first
      // projected column's name is the base for the $-suffixed value columns selected below.
      opst = pt.translateQuery(gq, eCtx.bvInfo, returnTypeFam);
      PgqlColumnDescriptor[] opcd = opst.getReturnTypes();
      colName = opcd[0].getColName();
      sqSql = opst.getSqlTranslation();
    } catch (PgqlException ex) {
      throw new PgqlToSqlException(ex);
    }
    int rootTypeFam = returnTypeFam[0];
    // The subquery's columns are named by the base name plus a suffix: $T, $V, $VN and $VT for
    // values, $IT and $ID for variables. Only the column matching the family is selected. Example:
    // a numeric result named c is read as (SELECT "c$VN" FROM (...)).
    switch (returnTypeFam[0]) {
    case DOUBLE_FAM:
    case FLOAT_FAM:
    case LONG_FAM:
    case DOUBLE_CONST_FAM:
    case INTEGER_FAM:
    case LONG_CONST_FAM:
      sql = new String[] {"(SELECT \"" + colName + "$VN\" FROM (\n"
          + sqSql + "\n))"};
      break;
    case STRING_FAM:
    case STRING_CONST_FAM:
      sql = new String[] {
          "(SELECT \"" + colName + "$V\" FROM (\n" + sqSql + "\n))"};
      break;
    case TIMESTAMP_FAM:
    case TIMESTAMP_TZ_FAM:
      sql = new String[] {
          "(SELECT \"" + colName + "$VT\" FROM (\n" + sqSql + "\n))"};
      break;
    case BOOLEAN_FAM:
    case BOOL_CONST_FAM:
      // Booleans come back as n'Y'/n'N' text in $V. The result is therefore a BOOL_CONST_FAM
      // value, not a condition.
      rootTypeFam = BOOL_CONST_FAM;
      sql = new String[] {
          "(SELECT \"" + colName + "$V\" FROM (\n" + sqSql + "\n))"};
      break;
    case PROP_FAM:
      sql = new String[4];
      sql[0] =
          "(SELECT \"" + colName + "$T\" FROM (\n" + sqSql + "\n))";
      sql[1] =
          "(SELECT \"" + colName + "$V\" FROM (\n" + sqSql + "\n))";
      sql[2] =
          "(SELECT \"" + colName + "$VN\" FROM (\n" + sqSql + "\n))";
      sql[3] =
          "(SELECT \"" + colName + "$VT\" FROM (\n" + sqSql + "\n))";
      break;
    case VERTEX_VAR_FAM:
    case EDGE_VAR_FAM:
      sql = new String[2];
      sql[0] = "(SELECT \"" + colName + "$IT\" FROM (\n" + sqSql
          + "\n))";
      sql[1] = "(SELECT \"" + colName + "$ID\" FROM (\n" + sqSql
          + "\n))";
      break;
    // A NULL result needs no subquery. Typed NULLs fill the four columns so each keeps a fixed
    // data type.
    case NULL_FAM:
      sql = new String[4];
      sql[0] = "to_number(null)";
      sql[1] = "to_nchar(null)";
      sql[2] = "to_number(null)";
      sql[3] = "to_timestamp_tz(null)";
      break;
    default:
      throw new PgqlToSqlException(
          "Unexpected type family for scalar subquery" + returnTypeFam[0]);
    }
    if (isRoot) {
      sql = getRootTrans(rootTypeFam, sql);
    }
    return new ExprTranslation(sql, rootTypeFam);
  }

  /**
   * Translate REGEX functions
   */
  private ExprTranslation visitRegex(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), "JAVA_REGEXP_LIKE", null);
    // Any string-family expression is accepted as the pattern, and its SQL text is used as given.
    if (childTypeFams[1] != STRING_CONST_FAM && childTypeFams[1] != STRING_FAM) {
      throw new PgqlToSqlException("Regular expression pattern must be a constant string");
    }
    String pattern = childSQL[1][0];
    String source = "";
    int sourceType = childTypeFams[0];
    // A property is matched against its string column V.
    switch (sourceType) {
      case PROP_FAM:
        source = childSQL[0][1];
        break;
      case STRING_CONST_FAM:
      case STRING_FAM:
        source = childSQL[0][0];
        break;
      default:
        throw new PgqlToSqlException("Unsupported source argument for regular expression");
    }
    // REGEXP_INSTR returns the 1-based position of the first match, or 0 when there is none. So >
    // 0 means the pattern occurs somewhere in the source.
    sql[0] = "REGEXP_INSTR(" + source + "," + pattern + ") > 0";
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate Has Label function into relevant SQL translation 
   */
  public ExprTranslation visitHasLabel(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), "HAS_LABEL", null);
    // Vertex labels require eCtx.ctx.useVLCol. They are read from the VL column of the table
    // aliased for the variable's label property, while edge labels come from the EL column of the
    // edge's own alias.
    if (childTypeFams[0] == VERTEX_VAR_FAM && childTypeFams[1] == STRING_CONST_FAM) {
      if (!eCtx.ctx.useVLCol) {
        throw new PgqlToSqlException("has_label() built-in function is not supported for vertices");
      }
      String alias = getTabAliasForProperty(getVariableName(n.getArgs().get(0)), "label");
      // When VL is NULL the equality is unknown, but the AND with IS NOT NULL makes the whole test
      // false. NOT has_label(...) is therefore true for a vertex without a label.
      sql[0] = "(" + alias + "." + "VL" + " = " + childSQL[1][0] + " AND " + alias
          + "." + "VL" + " IS NOT NULL)";
    } else {
      if (childTypeFams[0] == EDGE_VAR_FAM && childTypeFams[1] == STRING_CONST_FAM) {
        String[] varInfo = getInfoForVar(getVariableName(n.getArgs().get(0)));
        sql[0] = "(" + varInfo[0] + "." + "EL" + " = " + childSQL[1][0] + " AND "
            + varInfo[0] + "." + "EL" + " IS NOT NULL)";
      } else {
        throw new PgqlToSqlException("Unexpected child under hasLabel");
      }
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate ID function into relevant SQL translation 
   */
  public ExprTranslation visitId(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {

    // ID returns the id column held in slot 1 of the variable's translation, with family LONG_FAM.
    String[] sql = new String[] {childSQL[0][1]};
    int typeFam = getTypeFamily(n, n.getExpType(), "ID", null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate hasProperty function into relevant SQL translation 
   */
  public ExprTranslation visitHasProp(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), "HAS_PROP", null);
    // Only a vertex or edge variable, followed by a string-literal property name, is accepted.
    if (((childTypeFams[0] != VERTEX_VAR_FAM) && (childTypeFams[0] != EDGE_VAR_FAM))
        || ((childTypeFams[1] != STRING_CONST_FAM))) {
      throw new PgqlToSqlException("Unexpected child under HAS function");
    }
    String[] varInfo = getInfoForVar(getVariableName(n.getArgs().get(0)));
    String prop = childSQL[1][0];
    String tabName = "";
    String colName = "";
    // The id column name in varInfo[1] chooses the table to probe. COLS[0] selects eCtx.ctx.geTab,
    // joined on COLS[0]. COLS[1], COLS[2] or COLS[3] select eCtx.ctx.vtTab, joined on COLS[3].
    if (varInfo[1].equals(PgqlTranslator.COLS[0])) {
      tabName = eCtx.ctx.geTab;
      colName = PgqlTranslator.COLS[0];
    } else {
      if (varInfo[1].equals(PgqlTranslator.COLS[1])
          || varInfo[1].equals(PgqlTranslator.COLS[2])
          || varInfo[1].equals(PgqlTranslator.COLS[3])) {
        tabName = eCtx.ctx.vtTab;
        colName = PgqlTranslator.COLS[3];
      } else {
        throw new PgqlToSqlException("Unexpected variable under HAS function");
      }
    }
    // The property exists when at least one row of that table has this element's id and a key K
    // equal to the name. prop is already quoted text, produced by the string-constant visitor.
    sql[0] =
        "EXISTS ( " + "SELECT 1 FROM " + tabName + " T WHERE T." + colName + " = " + varInfo[0]
            + "." + varInfo[1] + " AND T." + "K" + " = " + prop + ")";
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);

    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Explicitly Unsupported Labels Function (only single labels supported)
   */
  public ExprTranslation visitLabels(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // LABELS always fails, so a query that uses it is rejected at translation time.
    throw new PgqlToSqlException("labels() built-in function is not supported");
  }

  /**
   * Translate IN_DEGREE function into relevant SQL translation
   */
  public ExprTranslation visitInDegree(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // IN_DEGREE and OUT_DEGREE both read a stored column, INDG or OUTDG respectively, through
    // getSQLForInOutDegree.
    return getSQLForInOutDegree(n, "INDG", childTypeFams, childSQL[0], isRoot);
  }

  /**
   * Translate OUT_DEGREE function into relevant SQL translation
   */
  public ExprTranslation visitOutDegree(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    return getSQLForInOutDegree(n, "OUTDG", childTypeFams, childSQL[0], isRoot);
  }

  /**
   * Translate LABEL function into relevant SQL translation
   */
  public ExprTranslation visitLabel(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), "LABEL", null);
    if (childTypeFams[0] == VERTEX_VAR_FAM) {
      if (!eCtx.ctx.useVLCol) {
        throw new PgqlToSqlException("label() built-in function is not supported for vertices");
      }
      String alias = getTabAliasForProperty(getVariableName(n.getArgs().get(0)), "label");
      // The label column itself is returned, with family STRING_FAM.
      sql[0] = alias + "." + "VL";
    } else {
      if (childTypeFams[0] == EDGE_VAR_FAM) {
        String[] varInfo = getInfoForVar(getVariableName(n.getArgs().get(0)));
        sql[0] = varInfo[0] + "." + "EL";
      } else {
        throw new PgqlToSqlException("Unexpected child under label");
      }
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate ALL_DIFFERENT function into relevant SQL translation 
   */
  public ExprTranslation visitAllDifferent(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Builds a conjunction of <> tests over every unordered pair of arguments, reusing
    // getSQLForRelExpr so each pair is compared according to its families. Example with a, b, c:
    // (a <> b) AND (a <> c) AND (b <> c).
    StringBuffer buff = new StringBuffer("");
    int numExps = n.getArgs().size();
    if (numExps < 2) {
      throw new PgqlToSqlException("Not enough expressions inside ALL_DIFFERENT");
    }
    int[] pairTypeFams = new int[2];
    String[][] pairSQL = new String[2][];
    for (int i = 0; i < numExps - 1; i++) {
      for (int j = i + 1; j < numExps; j++) {
        pairTypeFams[0] = childTypeFams[i];
        pairTypeFams[1] = childTypeFams[j];
        pairSQL[0] = childSQL[i];
        pairSQL[1] = childSQL[j];
        // Only the first pair, (0,1), has j = 1, so every later pair is preceded by AND.
        if (j > 1) {
          buff.append(" AND ");
        }
        // isRoot is false here, so each pair stays a plain condition; the root reshaping is
        // applied once, to the whole conjunction.
        buff.append("(" + getSQLForRelExpr(n, "<>", pairTypeFams, pairSQL, false, negated)
            .getSQL()[0] + ")");
      }
    }
    String[] sql = new String[] {buff.toString()};
    int typeFam = getTypeFamily(n, n.getExpType(), "ALL_DIFFERENT", null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate CONTAINS function into relevant SQL translation 
   */
  public ExprTranslation visitContains(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    List<QueryExpression> args = n.getArgs();
    if (args.size() != 2) {
      throw new PgqlToSqlException("Wrong number of arguments to CONTAINS");
    }
    // Only a property searched with a string is supported. The pattern goes through to_char and is
    // tested against the property's string column with the SQL CONTAINS operator; a result above 0
    // counts as a match.
    if (childTypeFams[0] == PROP_FAM
        && (childTypeFams[1] == STRING_CONST_FAM || childTypeFams[1] == STRING_FAM)) {
      String pattern = "to_char(" + childSQL[1][0] + ")";
      String[] sql = new String[] {"CONTAINS(" + childSQL[0][1] + "," + pattern + ") > 0"};
      int typeFam = getTypeFamily(n, n.getExpType(), "CONTAINS", null);
      if (isRoot) {
        sql = getRootTrans(typeFam, sql);
      }
      return new ExprTranslation(sql, typeFam);
    }
    throw new PgqlToSqlException(
        "Wrong types of arguments to CONTAINS - " + "expecting (PROP_ACCESS, STRING)");
  }

  /**
   * Translate Math functions into relevant SQL 
   */
  private ExprTranslation visitNumeric(FunctionCall n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {
    // The result keeps the argument's family. A property stays PROP_FAM, with the function applied
    // to its numeric column.
    int typeFam = childTypeFams[0];
    // Lower-casing and the ceiling-to-ceil rewrite give the SQL function names used below;
    // CEILING, for example, becomes ceil.
    String functionName = n.getFunctionName().toLowerCase().replace("ceiling", "ceil");
    switch (functionName) {
      case "abs":
      case "ceil":
      case "floor":
      case "round":
        String[] sql;
        // For a property, the type column is kept, VN gets the function, V is rebuilt as text from
        // the new VN, and VT is a typed NULL. Example: abs(a.x) gives VN abs(alias.VN) and V
        // to_nchar(abs(alias.VN),'TM9',...).
        if (typeFam == PROP_FAM) {
          sql = new String[4];
          sql[0] = childSQL[0][0];
          String vn = functionName + "(" + childSQL[0][2] + ")";
          sql[1] = "to_nchar(" + vn + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + ")";
          sql[2] = vn;
          sql[3] = "to_timestamp_tz(null)";
        } else {
          sql = new String[] {functionName + "(" + childSQL[0][0] + ")"};
        }
        if (isRoot) {
          sql = getRootTrans(typeFam, sql);
        }
        return new ExprTranslation(sql, typeFam);
      default:
        throw new PgqlToSqlException("Unsupported numeric function:" + functionName);
    }
  }

  /**
   * Translate IN Predicate expression into SQL Expression
   */
  public ExprTranslation visit(InPredicate n, int[] childTypeFams, String[][] childSQL,
      boolean isRoot, boolean negated) throws PgqlToSqlException {

    String[] sql = new String[1];
    String str_ivl = "";
    int typeFam = BOOLEAN_FAM;

    // Only a literal value list is supported. Any other kind raises UnsupportedOperationException,
    // not PgqlToSqlException.
    ExpressionType exprType = n.getInValueList().getExpType();
    if (exprType != ExpressionType.IN_VALUE_LIST) {
      throw new UnsupportedOperationException(
          exprType + " is not supported as InValueList");
    }

    InValueList ivl = (InValueList) n.getInValueList();
    ExpressionType arrayType = ivl.getArrayElementType();
    // The list is written according to the array element type, and the tested value is converted
    // to the same kind. Example: integers 1, 2, 3 give ( 1, 2, 3 ), so a.x IN [1,2,3] becomes
    // alias.VN IN ( 1, 2, 3 ).
    switch (arrayType) {
    case INTEGER:
      str_ivl = Arrays
          .stream(ivl.getIntegerValues())
          .mapToObj(val -> String.valueOf(val))
          .collect(Collectors.joining(", ", "( ", " )"));
      sql[0] = getNumber(childTypeFams[0], childSQL[0]) + " IN " + str_ivl;
      break;
    case DECIMAL:
      str_ivl = Arrays
          .stream(ivl.getDecimalValues())
          .mapToObj(val -> String.valueOf(val))
          .collect(Collectors.joining(", ", "( ", " )"));
      sql[0] = getNumber(childTypeFams[0], childSQL[0]) + " IN " + str_ivl;
      break;
    case BOOLEAN:
      // The boolean list is built by hand. i counts the elements so that no separator follows the
      // last one. Example: [true, false] gives (n'Y', n'N').
      String val = "(";
      int i = 0, len = ivl.getBooleanValues().length;
      for (boolean elt : ivl.getBooleanValues()) {
        val += elt ? "n'Y'" : "n'N'";
        val += (++i != len) ? ", " : "";
      }
      val += ')';
      str_ivl = val;
      // forRelExpression is false here, so a property takes the CASE form. That form is NULL
      // unless the type code is the boolean one, and a NULL never matches the list.
      sql[0] = "(" +
        getBoolConstant(childTypeFams[0], childSQL[0], true, negated, false) +
        " IN " +
        str_ivl +
        ")";
      break;
    case DATE:
      // Each date is widened to midnight UTC, like a date literal, and compared with getDate of
      // the tested value.
      str_ivl = Arrays
          .stream(ivl.getDateValues())
          .map(ld -> {
              String dtStr = ld.atStartOfDay(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT));
              return getToTimestampTz(dtStr);
            })
          .collect(Collectors.joining(", ", "( ", " )"));
      sql[0] = getDate(childTypeFams[0], childSQL[0]) + " IN " + str_ivl;
      break;
    case TIMESTAMP:
      // Each timestamp is formatted without an offset and parsed with TO_TIMESTAMP, like a
      // timestamp literal. The tested value goes through getDate.
      str_ivl = Arrays
          .stream(ivl.getTimestampValues())
          .map(ldt -> {
              ZoneId zone = ZoneId.systemDefault();
              OffsetDateTime odt = ldt.atOffset(zone.getRules().getOffset(ldt));
              String dtStr = odt.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT));
              return getToTimestamp(dtStr);
            })
          .collect(Collectors.joining(", ", "( ", " )"));
      sql[0] = getDate(childTypeFams[0], childSQL[0]) + " IN " + str_ivl;
      break;
    case STRING:
      str_ivl = Arrays
          .stream(ivl.getStringValues())
          .map(elt -> DbmsUtils.escapeAndEnquoteLiteral(elt))
          .collect(Collectors.joining(", ", "( ", " )"));
      // Strings are quoted like string literals. getString with forRelExpression false gives a
      // property's V only when its type code is the string one, and NULL otherwise.
      sql[0] = "(" +
        getString(childTypeFams[0], childSQL[0], true, negated, false) +
        " IN " + str_ivl +
        ")";
      break;
    default:
      // Any other element type gives null=null, which is never true, so no row matches.
      sql[0] = "null=null";
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Check for families for Arithmetic Expressions and translate into SQL Expression
   */
  private ExprTranslation getSQLForArthExpr(QueryExpression expr, String op, int[] childTypeFams,
      String[][] childSQL, boolean isRoot) throws PgqlToSqlException {
    int lhsFamily = childTypeFams[0];
    int rhsFamily = childTypeFams[1];
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(expr, expr.getExpType(), null, null);
    // Properties contribute VN, and numeric operands are used as they are. For example, a.x * 2
    // gives (alias.VN * 2) and a.x % 3 gives MOD(alias.VN , 3). A non-numeric operand becomes
    // NULL, and so does the result.
    if (op != "%") {
      sql[0] = "(" + getNumber(lhsFamily, childSQL[0]) + " " + op + " "
          + getNumber(rhsFamily, childSQL[1]) + ")";
    } else {
      sql[0] = "MOD(" + getNumber(lhsFamily, childSQL[0]) + " , "
          + getNumber(rhsFamily, childSQL[1]) + ")";
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Check for families for Logical Expression (AND, OR) and translate into SQL Expression
   */
  private ExprTranslation getSQLForBoolExpr(QueryExpression expr, String op, int[] childTypeFams,
      String[][] childSQL, boolean isRoot, boolean negated) throws PgqlToSqlException {
    // Each operand becomes a condition through getBooleanExpr. In filter mode without negation, a
    // boolean property a.f gives (alias.T = code AND UPPER(alias.V) = n'Y'), which is then joined
    // with the other operand by AND or OR.
    String[] sql = new String[] {"(" + getBooleanExpr(childTypeFams[0], childSQL[0], negated) + " "
        + op + " " + getBooleanExpr(childTypeFams[1], childSQL[1], negated) + ")"};
    int typeFam = getTypeFamily(expr, expr.getExpType(), null, null);
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate Relational Expressions into equivalent SQL Expression
   */
  private ExprTranslation getSQLForRelExpr(QueryExpression expr, String op, int[] childTypeFams,
      String[][] childSQL, boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int typeFam = BOOLEAN_FAM;
    int lhsFamily = childTypeFams[0];
    int rhsFamily = childTypeFams[1];
    int compFamily = -1;
    // Mismatched families, such as a string against a number, give (NULL=NULL), which is never
    // true. A property matches any family, because its type is known only row by row.
    if (!familiesMatch(lhsFamily, rhsFamily)) {
      sql[0] = "(NULL=NULL)";
    } else {
      // The kind of comparison comes from the side that is not a property. If both sides are
      // properties, the kind stays PROP_FAM and getPropRelExpr tries every kind.
      if (lhsFamily != PROP_FAM) {
        compFamily = lhsFamily;
      } else {
        compFamily = rhsFamily;
      }
      if (isNumeric(compFamily)) {
        // A property contributes its VN column, so a.x > 5 becomes alias.VN > 5. The comparison is
        // unknown wherever VN is NULL.
        sql[0] =
            getNumber(lhsFamily, childSQL[0]) + " " + op + " "
                + getNumber(rhsFamily, childSQL[1]);
      } else {
        if (isString(compFamily)) {
          // In filter mode without negation, a property uses the split form: a.n = 'x' becomes
          // (alias.T = code AND alias.V = 'x'), so the type test and the value test are separate
          // conditions.
          sql[0] =
              "(" + getStringForRelExpr(lhsFamily, childSQL[0], true, negated) + " " + op + " "
                  + getStringForRelExpr(rhsFamily, childSQL[1], false, negated) + ")";
        } else {
          if (isBoolean(compFamily)) {
            // Booleans follow the same pattern, with UPPER(V) as the value text, so stored y and Y
            // compare alike.
            sql[0] =
                "(" + getBoolConstantForRelExpr(lhsFamily, childSQL[0], true, negated) + " " + op
                    + " " + getBoolConstantForRelExpr(rhsFamily, childSQL[1], false, negated) + ")";
          } else {
            // Datetimes are compared with zones on both sides. getDate appends Z to a
            // TIMESTAMP_FAM side and takes VT from a property.
            if (isDate(compFamily)) {
              sql[0] = getDate(lhsFamily, childSQL[0]) + " " + op + " "
                  + getDate(rhsFamily, childSQL[1]);
            } else {
              if (compFamily == PROP_FAM) {
                sql[0] =
                    getPropRelExpr(lhsFamily, childSQL[0], rhsFamily, childSQL[1], op, negated);
              } else {
                // Variables are compared by their id columns; the type markers in slot 0 are not
                // compared.
                if ((compFamily == VERTEX_VAR_FAM) || (compFamily == EDGE_VAR_FAM)) {
                  sql[0] = childSQL[0][1] + " " + op + " " + childSQL[1][1];
                } else {
                  // The remaining families, such as NULL_FAM, give a condition that is never true.
                  sql[0] = "(NULL=NULL)";
                }
              }
            }
          }
        }
      }
    }
    if (isRoot) {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translate Aggregate functions (MIN, MAX) into equivalent SQL Expression
   *
   * If property access, the strings aggregated are prefixed with "9" for MAX and "1" for MIN
   * when they have the wanted type, so that values of that type win.
   */
  private ExprTranslation getSQLForMinMax(QueryExpression expr, String op, int[] childTypeFams,
      String[] childSQL, boolean isRoot, boolean negated) throws PgqlToSqlException {
    String[] sql = new String[1];
    int family = childTypeFams[0];
    // For a property, the aggregate must first choose one type among the group's mixed values: the
    // type whose order position wins MIN or MAX. It then takes the MIN or MAX of that type's
    // values.
    if (family == PROP_FAM) {
      sql = new String[4];
      String pfx1;
      String pfx2;
      // MAX marks the chosen type's text with '9' and all other text with '1'; MIN does the
      // reverse. The chosen type thus always wins the text aggregate. Example: MAX over '9abc' and
      // '1zzz' is '9abc', and SUBSTRC(...,2) returns abc.
      if (op == "MAX") {
        pfx1 = "n'9'";
        pfx2 = "n'1'";
      } else {
        pfx1 = "n'1'";
        pfx2 = "n'9'";
      }
      // maps the value type to its order position and aggregates over it
      String orderAggDecode =
          op + "(DECODE(" + childSQL[0] + ",1,3,2,2,7,2,3,2,4,2,5,1,6,4)" + ")";
      // sql[0] maps the winning order position back to a type code for T. By the *_ORD_POS
      // constants, positions 1 to 4 stand for datetime, number, string and boolean.
      sql[0] =
          "DECODE(" + orderAggDecode + ",1,5,2,4,3,1,4,6)";
      // sql[1] is the winner as text. Position 1 gives a formatted datetime and position 2 a
      // formatted number. Positions 3 and 4 give the prefixed string aggregate with its prefix cut
      // off. Any other position yields NULL.
      sql[1] =
          "DECODE(" + orderAggDecode + ",1,to_nchar(" + op + "("
              + childSQL[3] + ")," + DATETIME_TZ_FMT
              + "," + NLS_NUM_CHAR_ARG + "),2,to_nchar(" + op + "("
              + childSQL[2] + ")," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + "),"
              + "3,SUBSTRC(" + op + "(DECODE(" + childSQL[0] + ",1," + pfx1 + "," + pfx2 + ")||"
              + childSQL[1] + "),2),4,SUBSTRC(" + op + "(DECODE("
              + childSQL[0] + ",6," + pfx1 + "," + pfx2 + ")||" + childSQL[1]
              + "),2)," + "NULL" + ")";
      // VN and VT are filled only when the winning type is a number or a datetime, respectively,
      // so the four columns stay consistent with T.
      sql[2] =
          "DECODE(" + orderAggDecode + ",2," + op + "("
              + childSQL[2] + ")," + "NULL" + ")";
      sql[3] =
          "DECODE(" + orderAggDecode + ",1," + op + "(" + childSQL[3]
              + ")," + "NULL" + ")";
    } else {
      if (family == BOOLEAN_FAM) {
        // A condition is aggregated as its n'Y'/n'N' text, so MAX prefers Y and MIN prefers N.
        sql[0] = op + "(" + projectBoolConstant(family, childSQL) + ")";
      } else {
        if ((family == VERTEX_VAR_FAM) || (family == EDGE_VAR_FAM)) {
          // For a variable, the type marker is kept and the id column is aggregated.
          sql = new String[2];
          sql[0] = childSQL[0];
          sql[1] = op + "(" + childSQL[1] + ")";
        } else {
          sql[0] = op + "(" + childSQL[0] + ")";
        }
      }
    }
    if (isRoot) {
      // A boolean result here is already n'Y'/n'N' text, so at the root it is reshaped as
      // BOOL_CONST_FAM.
      if (family == BOOLEAN_FAM) {
        sql = getRootTrans(BOOL_CONST_FAM, sql);
      } else {
        sql = getRootTrans(family, sql);
      }
    }
    return new ExprTranslation(sql, family);
  }

  /**
   * Translate Aggregate functions (AVG, SUM) into equivalent SQL Expression
   *
   * For property access the numeric value column is aggregated.
   */
  private ExprTranslation getSQLForAvgSum(QueryExpression expr, String op, int[] childTypeFams,
      String[] childSQL, boolean isRoot, boolean isDistinct) throws PgqlToSqlException {
    String[] sql = new String[] {""};
    int family = childTypeFams[0];
    int returnTypeFam = getTypeFamily(expr, expr.getExpType(), null, null);
    String mod = "";
    if (isDistinct) {
      mod = "DISTINCT ";
    }
    // A property is summed or averaged over its VN column, and a variable over its id column.
    if (family == PROP_FAM) {
      sql[0] = op + "(" + mod + childSQL[2] + ")";
    } else {
      if ((family == VERTEX_VAR_FAM) || (family == EDGE_VAR_FAM)) {
        sql[0] = op + "(" + mod + childSQL[1] + ")";
      } else {
        sql[0] = op + "(" + mod + childSQL[0] + ")";
      }
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("SQL for AVG/SUM [" + sql[0] + "]");
    }
    if (isRoot) {
      sql = getRootTrans(returnTypeFam, sql);
    }
    return new ExprTranslation(sql, returnTypeFam);
  }

  /**
   * Reads the stored degree column named by propName, from the table aliased for the <vertex,
   * propName> pair. COALESCE turns a missing count into 0. Only a vertex argument is allowed, and
   * both degree functions report LONG_FAM.
   */
  private ExprTranslation getSQLForInOutDegree(QueryExpression expr, String propName, int[] childTypeFams,
      String[] childSQL, boolean isRoot) throws PgqlToSqlException {
    List<QueryExpression> args = ((FunctionCall) expr).getArgs();
    String[] sql = new String[] {""};
    int typeFam = getTypeFamily(expr, expr.getExpType(), "IN_DEGREE", null);
    if (childTypeFams[0] == VERTEX_VAR_FAM) {
      String var = getVariableName(args.get(0));
      sql[0] = getTabAliasForProperty(var, propName) + "." + propName;
      sql[0] = "COALESCE(" + sql[0] + ",0)";
      if (isRoot) {
        sql = getRootTrans(typeFam, sql);
      }
      return new ExprTranslation(sql, typeFam);
    }
    throw new PgqlToSqlException("Unexpected child under inDegree/outDegree function");
  }

  /**
   * Compatible Type families for Binary operators
   */
  private boolean familiesMatch(int family1, int family2) {
    // Examples: LONG_CONST_FAM with DOUBLE_FAM matches, since both are numeric. STRING_FAM with
    // BOOL_CONST_FAM does not match. PROP_FAM matches any family, including another PROP_FAM.
    return (family1 == family2) || (isString(family1) && (isString(family2)))
        || (isNumeric(family1) && isNumeric(family2))
        || (isBoolean(family1) && isBoolean(family2))
        || (isDate(family1) && isDate(family2)) || (family1 == PROP_FAM) || (family2 == PROP_FAM);
  }

  /**
   * Cluster String type families
   */
  private boolean isString(int family) {
    return ((family == STRING_FAM) || (family == STRING_CONST_FAM));
  }

  /**
   * Cluster Numeric type families
   */
  private boolean isNumeric(int family) {
    return ((family == DOUBLE_FAM) || (family == DOUBLE_CONST_FAM) || (family == FLOAT_FAM)
        || (family == INTEGER_FAM) || (family == LONG_FAM) || (family == LONG_CONST_FAM));
  }

  /**
   * Cluster Boolean type families
   */
  private boolean isBoolean(int family) {
    return ((family == BOOLEAN_FAM) || (family == BOOL_CONST_FAM));
  }

  /**
   * Cluster Datetime type families
   */
  private boolean isDate(int family) {
    return ((family == TIMESTAMP_FAM) || (family == TIMESTAMP_TZ_FAM));
  }

  /**
   * Get the direction Keyword to specify in order by
   */
  private String getDirKeyword() {
    // NULLS LAST when ascending and NULLS FIRST when descending both sort NULL as if it were the
    // largest value.
    if (eCtx.direction == ASC_DIR) {
      return "ASC NULLS LAST";
    } else {
      return "DESC NULLS FIRST";
    }
  }

  /**
   * Translate Relational expressions with at least one property
   */
  private String getPropRelExpr(int typeFamily1, String[] exprSQL1, int typeFamily2,
      String[] exprSQL2, String op, boolean negated) throws PgqlToSqlException {
    // At least one side is a property of unknown type, so the comparison is tried as string,
    // number, datetime and boolean in turn, and the first branch that holds gives 1. A branch
    // where a side has the wrong type is unknown and falls through. If no branch holds, ELSE 0
    // makes the test false.
    return
        "(" + "CASE WHEN " + getStringForRelExpr(typeFamily1, exprSQL1, true, negated) + " " + op
            + " " + getStringForRelExpr(typeFamily2, exprSQL2, false, negated) + " THEN 1 "

            + "WHEN " + getNumber(typeFamily1, exprSQL1) + " " + op + " "
            + getNumber(typeFamily2, exprSQL2) + " THEN 1 "

            + "WHEN " + getDate(typeFamily1, exprSQL1) + " " + op + " "
            + getDate(typeFamily2, exprSQL2) + " THEN 1 "

            + "WHEN " + getBoolConstantForRelExpr(typeFamily1, exprSQL1, true, negated) + " " + op
            + " " + getBoolConstantForRelExpr(typeFamily2, exprSQL2, false, negated) + " THEN 1 "
            + "ELSE 0 END) = 1";
  }

  /**
   * Get the string value of an expression used in a relational expression
   */
  private String getStringForRelExpr(int typeFamily, String[] exprSQL, boolean isLHS,
      boolean negated)
      throws PgqlToSqlException {
    return getString(typeFamily, exprSQL, isLHS, negated, true);
  }

  /**
   * Projection always uses the CASE form, because the text serves as a value and not inside a
   * comparison.
   */
  private String projectString(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    return getString(typeFamily, exprSQL, false, false, false);
  }

  /**
   * Returns the string view of an expression. Families that are neither strings nor properties
   * yield NULL.
   */
  private String getString(int typeFamily, String[] exprSQL, boolean isLHS,
      boolean negated, boolean forRelExpression) throws PgqlToSqlException {
    String sql = "";
    if (typeFamily == STRING_FAM || typeFamily == STRING_CONST_FAM) {
      return exprSQL[0];
    } else if (typeFamily == PROP_FAM) {
      // The split form works only as a condition, so it is used inside a comparison in filter mode
      // without negation. Under NOT, a type mismatch makes the split condition false and the NOT
      // true, whereas the CASE form yields NULL, which NOT leaves NULL.
      if (!forRelExpression || negated || eCtx.transMode != FILTER_MODE) {
        sql = "(" + "CASE WHEN " + exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_STRING + " THEN " +
          exprSQL[1] + " ELSE NULL END)";
      } else {
        // The type test goes on the outer side so the operator sits between the two value columns.
        // The LHS gives T = code AND V, the RHS gives V2 AND T2 = code, and together they read T =
        // code AND V op V2 AND T2 = code.
        if (isLHS) {
          sql = exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_STRING + " AND " + exprSQL[1];
        } else {
          sql = exprSQL[1] + " AND " + exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_STRING;
        }
      }
    } else {
      sql = "NULL";
    }
    return sql;
  }

  private String castToInteger(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    // castToDecimal first makes a number from the source, which is then cast to NUMBER(10). With
    // addDefaultNull set, the added clause makes a failed conversion return NULL instead of
    // raising an error.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS NUMBER(" + 10 + ") "
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ")";
  }

  private String castToLong(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    // LONG is cast to NUMBER(19), on top of the same castToDecimal step.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS NUMBER(" + 19
        + ") " + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ")";
  }

  private String castToFloat(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    // FLOAT and DOUBLE become BINARY_FLOAT and BINARY_DOUBLE respectively.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS BINARY_FLOAT "
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ")";
  }

  private String castToDouble(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS BINARY_DOUBLE "
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ")";
  }

  /**
   * Produces a numeric expression from any family. It is the shared first step of every numeric
   * cast.
   */
  private String castToDecimal(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case INTEGER_FAM:
    case LONG_FAM:
    case DOUBLE_FAM:
    case FLOAT_FAM:
    case DOUBLE_CONST_FAM:
    case LONG_CONST_FAM:
      str = exprSQL[0];
      break;
    case STRING_FAM:
    case STRING_CONST_FAM:
      // Strings accept boolean words. After TRIM(UPPER(...)), TRUE or Y gives 1, FALSE or N gives
      // 0, and anything else goes through to_number. Example: ' y ' becomes 1, and '12.5' becomes
      // 12.5.
      str =
          "(CASE WHEN (TRIM(UPPER(" + exprSQL[0] + ")) IN (" + "n'TRUE',n'Y')) THEN 1\n"
              + "WHEN (TRIM(UPPER(" + exprSQL[0] + ")) IN (" + "n'FALSE',n'N')) THEN 0\n"
              + "ELSE to_number(" + exprSQL[0]
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ") END)";
      break;
    case TIMESTAMP_TZ_FAM:
    case TIMESTAMP_FAM:
    case NULL_FAM:
      // Datetimes and NULL have no numeric value, so they become NULL.
      str = "NULL";
      break;
    case BOOLEAN_FAM:
      // A condition becomes 1 or 0, or NULL when it is unknown.
      str = "(CASE WHEN " + exprSQL[0] + " THEN 1 WHEN NOT (" + exprSQL[0] + ") THEN 0 ELSE NULL "
          + "END)";
      break;
    case BOOL_CONST_FAM:
      // Boolean text gives 1 only for n'Y'. Anything else, including NULL, gives 0.
      str =
          "(CASE (" + exprSQL[0] + ") WHEN n'" + UPPER_Y_CONST + "' THEN 1 ELSE 0" + " END)";
      break;
    case PROP_FAM:
      // A property is converted from its string column V by the same rules as a string.
      str =
          "(CASE WHEN (TRIM(UPPER(" + exprSQL[1] + ")) IN (" + "n'TRUE',n'Y')) THEN 1\n"
              + "WHEN (TRIM(UPPER(" + exprSQL[1] + ")) IN (" + "n'FALSE',n'N')) THEN 0\n"
              + "ELSE to_number(" + exprSQL[1]
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ") END)";
      break;
    case VERTEX_VAR_FAM:
    case EDGE_VAR_FAM:
      // A variable casts to its id.
      str = exprSQL[1];
      break;
    default:
      throw new PgqlToSqlException("Attempt to cast unexpected type");
    }
    return str;
  }

  private String castToString(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case INTEGER_FAM:
    case LONG_FAM:
    case DOUBLE_FAM:
    case FLOAT_FAM:
    case DOUBLE_CONST_FAM:
    case LONG_CONST_FAM:
      // Numbers are written with 'TM9' and a '.' decimal mark, so 2.50 becomes 2.5.
      str =
          "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + ")";
      break;
    case STRING_FAM:
    case STRING_CONST_FAM:
    case BOOL_CONST_FAM:
      str = exprSQL[0];
      break;
    case TIMESTAMP_TZ_FAM:
      // A zoned timestamp is converted to GMT before formatting. A zone-less timestamp is
      // formatted and then given Z.
      str = getStrFromTimestampTz(exprSQL[0]);
      break;
    case TIMESTAMP_FAM:
      str = getStrFromTimestamp(exprSQL[0]);
      break;
    case NULL_FAM:
      str = "NULL";
      break;
    case BOOLEAN_FAM:
      str =
          "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'" + " WHEN NOT ("
              + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    case PROP_FAM:
      // A property's V column already holds its value as text.
      str = exprSQL[1];
      break;
    case VERTEX_VAR_FAM:
    case EDGE_VAR_FAM:
      // A variable becomes the text of its id.
      str =
          "to_nchar(" + exprSQL[1] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + ")";
      break;
    default:
      throw new PgqlToSqlException("Attempt to cast unexpected type");
    }
    return str;
  }

  private String castToBoolean(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case DOUBLE_FAM:
    case DOUBLE_CONST_FAM:
    case FLOAT_FAM:
    case INTEGER_FAM:
    case LONG_FAM:
    case LONG_CONST_FAM:
      // A number maps 1 to Y and 0 to N. Any other number becomes NULL.
      str =
          "(CASE WHEN " + exprSQL[0] + " = 1 THEN n'" + UPPER_Y_CONST + "'" + " WHEN "
              + exprSQL[0] + " = 0 THEN n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    case TIMESTAMP_FAM:
    case TIMESTAMP_TZ_FAM:
    case NULL_FAM:
      str = "NULL";
      break;
    case STRING_FAM:
    case STRING_CONST_FAM:
      // After trimming and upper-casing, a string accepts 1, Y or TRUE as Y and 0, N or FALSE as
      // N. Anything else becomes NULL.
      str =
          "(CASE WHEN TRIM(UPPER(" + exprSQL[0] + ")) IN (" + "n'1',n'Y',n'TRUE') THEN " + "n'"
              + UPPER_Y_CONST + "'" + " WHEN TRIM(UPPER(" + exprSQL[0] + ")) IN (" + "n'0',n'N',"
              + "n'FALSE') THEN " + "n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    case BOOLEAN_FAM:
      str =
          "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'" + " WHEN NOT ("
              + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    case BOOL_CONST_FAM:
      str = exprSQL[0];
      break;
    case PROP_FAM:
      str =
          "(CASE WHEN TRIM(UPPER(" + exprSQL[1] + ")) IN (" + "n'1',n'Y',n'TRUE') THEN " + "n'"
              + UPPER_Y_CONST + "'" + " WHEN TRIM(UPPER(" + exprSQL[1] + ")) IN (" + "n'0',n'N',"
              + "n'FALSE') THEN " + "n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    case VERTEX_VAR_FAM:
    case EDGE_VAR_FAM:
      // A variable's id is tested like a number, so only ids 1 and 0 give a boolean.
      str =
          "(CASE WHEN " + exprSQL[1] + " = 1 THEN n'" + UPPER_Y_CONST + "'" + " WHEN "
              + exprSQL[1] + " = 0 THEN n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      break;
    default:
      throw new PgqlToSqlException("Attempt to cast unexpected type");
    }
    return str;
  }

  private String castToDate(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case STRING_FAM:
    case STRING_CONST_FAM:
      // The string is parsed by strToTsWithTz, printed as its date part, given midnight in zone Z
      // and parsed back, which truncates it to a day. Example: a value at 13:45 +02:00 becomes
      // that same local day at 00:00Z.
      str =
          "TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[0]) + ","
              + DATE_FMT
              + ")"
              + "||"
              + DEFAULT_TIME_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + ","
              + DATETIME_TZ_FMT + ")";
      break;
    case TIMESTAMP_FAM:
    case TIMESTAMP_TZ_FAM:
      str =
          "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," + DATE_FMT + ")" + "||"
              + DEFAULT_TIME_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")";
      break;

    case PROP_FAM:
      // NVL2 uses VT when the property holds a datetime, and otherwise parses its string column V.
      str =
          "NVL2(" + exprSQL[3] + "," + "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[3] + ","
              + DATE_FMT + ")" + "||" + DEFAULT_TIME_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")," + "TO_TIMESTAMP_TZ(TO_NCHAR("
              + strToTsWithTz(exprSQL[1]) + "," + DATE_FMT + ")" + "||" + DEFAULT_TIME_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + "))";

      break;
    default:
      // Other families, numbers included, give NULL.
      str = "NULL";
      break;
    }
    return str;
  }

  private String castToTs(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case STRING_FAM:
    case STRING_CONST_FAM:
      // The text is printed without a zone and given Z, so a timestamp with an offset keeps its
      // wall-clock time but is labelled UTC.
      str =
          "TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[0]) + ","
              + DATETIME_FMT + ")" + "||" + DEFAULT_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")";
      break;
    case TIMESTAMP_FAM:
    case TIMESTAMP_TZ_FAM:
      str =
          "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," + DATETIME_FMT + ")" + "||"
              + DEFAULT_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")";
      break;
    case PROP_FAM:
      // As for DATE: VT when present, otherwise the parsed string column.
      str =
          "NVL2(" + exprSQL[3] + "," + "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[3] + ","
              + DATETIME_FMT + ")" + "||" + DEFAULT_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")," + "TO_TIMESTAMP_TZ(TO_NCHAR("
              + strToTsWithTz(exprSQL[1]) + "," + DATETIME_FMT + ")" + "||" + DEFAULT_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + "))";
      break;
    default:
      str = "NULL";
      break;
    }
    return str;
  }

  private String castToTsWithTz(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String str = "";
    switch (typeFamily) {
    case STRING_FAM:
    case STRING_CONST_FAM:
      str = strToTsWithTz(exprSQL[0]);
      break;
    case TIMESTAMP_FAM:
      // A zone-less timestamp is taken as UTC by appending Z.
      str =
          "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," + DATETIME_FMT + ")" + "||"
              + DEFAULT_TZ
              + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "")
              + "," + DATETIME_TZ_FMT + ")";
      break;
    case TIMESTAMP_TZ_FAM:
      str = exprSQL[0];
      break;
    case PROP_FAM:
      // A property prefers VT and falls back to parsing V.
      str = "COALESCE(" + exprSQL[3] + "," + strToTsWithTz(exprSQL[1]) + ")";
      break;
    default:
      str = "NULL";
      break;
    }
    return str;
  }

  /**
   * Converts a string expression to a timestamp with time zone, trying several datetime formats
   * in turn.
   */
  private String strToTsWithTz(String str) {
    // The attempts, in order, are: the text plus midnight Z with the T format (a bare date); the
    // text plus Z with the T format (no zone); the text alone with the T format; then the text
    // plus Z, and the text alone, with the space-separated format. COALESCE keeps the first
    // non-NULL result; moving past an attempt relies on a failed conversion yielding NULL through
    // the default-null clause.
    return "COALESCE(TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TIME_TZ
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ","
        + DATETIME_TZ_FMT + ")," + "TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TZ
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ","
        + DATETIME_TZ_FMT + ")," + "TO_TIMESTAMP_TZ(" + str
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ","
        + DATETIME_TZ_FMT + ")," + "TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TZ
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ","
        + DATETIME_TZ_ALT_FMT + ")," + "TO_TIMESTAMP_TZ(" + str
        + (eCtx.ctx.addDefaultNull ? DEFAULT_NULL_ON_CONVERSION_ERROR : "") + ","
        + DATETIME_TZ_ALT_FMT + "))";
  }

  /**
   * Numeric families give their own fragment, a property gives its VN column, and any other family
   * gives NULL. Mixing a string into arithmetic therefore gives NULL rather than an error.
   */
  private String getNumber(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    String sql = "";
    if (typeFamily == LONG_FAM || typeFamily == LONG_CONST_FAM || typeFamily == INTEGER_FAM
        || typeFamily == FLOAT_FAM || typeFamily == DOUBLE_FAM || typeFamily == DOUBLE_CONST_FAM) {
      return exprSQL[0];
    } else if (typeFamily == PROP_FAM) {
      sql = exprSQL[2];
    } else {
      sql = "NULL";
    }
    return sql;
  }

  /**
   * Get the datetime expression of an aliased expression
   */
  private String getDate(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    // A zone-less timestamp is made UTC through castToTsWithTz, so both sides of a comparison
    // carry zones.
    String sql = "";
    if (typeFamily == TIMESTAMP_TZ_FAM) {
      return exprSQL[0];
    }
    if (typeFamily == TIMESTAMP_FAM) {
      return castToTsWithTz(typeFamily, exprSQL);
    }
    if (typeFamily == PROP_FAM) {
      sql = exprSQL[3];
    } else {
      sql = NULL_CONST;
    }
    return sql;
  }

  /**
   * Turns any family into a condition. A BOOLEAN_FAM fragment already is one; every other family
   * is compared with n'Y'. Example: the literal n'N' becomes (n'N' = n'Y'), which is false.
   */
  private String getBooleanExpr(int typeFamily, String[] exprSQL, boolean negated)
      throws PgqlToSqlException {
    String sql = "";
    if (typeFamily == BOOLEAN_FAM) {
      sql = exprSQL[0];
    } else {
      sql =
          "(" + getBoolConstantForRelExpr(typeFamily, exprSQL, true, negated) + " = " + "n'"
              + UPPER_Y_CONST + "')";
    }
    return sql;
  }

  private String getBoolConstantForRelExpr(int typeFamily, String[] exprSQL, boolean isLHS, boolean negated)
      throws PgqlToSqlException {
    return getBoolConstant(typeFamily, exprSQL, isLHS, negated, true);
  }

  private String projectBoolConstant(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    return getBoolConstant(typeFamily, exprSQL, false, false, false);
  }

  /**
   * Returns the n'Y'/n'N' text of an expression, or NULL for families that are not boolean.
   */
  private String getBoolConstant(int typeFamily, String[] exprSQL, boolean isLHS, boolean negated,
      boolean forRelExpression) throws PgqlToSqlException {
    String sql = "";
    if (typeFamily == BOOLEAN_FAM) {
      // A condition becomes Y or N, or NULL when it is unknown.
      sql =
          "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST
              + "' " + " WHEN NOT(" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST
              + "' ELSE NULL END)";
    } else if (typeFamily == BOOL_CONST_FAM) {
      sql = exprSQL[0];
    } else if (typeFamily == PROP_FAM) {
      // The split forms mirror getString: inside a filter comparison, the type test and UPPER(V)
      // are placed so that the operator sits between the two value texts. Elsewhere, a CASE yields
      // UPPER(V) only for the boolean type code.
      if (!forRelExpression || negated || eCtx.transMode != FILTER_MODE) {
        sql = "(" + "CASE WHEN " + exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_BOOL
          + " THEN UPPER(" + exprSQL[1] + ") ELSE NULL END)";
      } else {
        if (isLHS) {
          sql = exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_BOOL + " AND UPPER(" + exprSQL[1] + ")";
        } else {
          sql = "UPPER(" + exprSQL[1] + ") AND " + exprSQL[0] + " = " + PgDatatypeConstants.TYPE_DT_BOOL;
        }
      }
    } else {
      sql = "NULL";
    }
    return sql;
  }

  /**
   * Get individual value columns (type, string, number, datetime) of an expression
   */
  private String[] getValueColsForExpr(int typeFamily, String[] exprSQL) throws PgqlToSqlException {
    // Expands a result into the four value columns used in projections (type code, text, number,
    // datetime), so every family shares a property's layout; variables keep their two fragments.
    // Example: a DOUBLE_FAM x gives the DOUBLE type code, to_nchar(x,'TM9',...), x and a typed
    // NULL timestamp.
    String[] sql = new String[4];
    switch (typeFamily) {
    case FLOAT_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_FLOAT);
      sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG
          + ")";
      sql[2] = exprSQL[0];
      sql[3] = "to_timestamp_tz(null)";
      break;
    case DOUBLE_FAM:
    case DOUBLE_CONST_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_DOUBLE);
      sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG
          + ")";
      sql[2] = exprSQL[0];
      sql[3] = "to_timestamp_tz(null)";
      break;
    case INTEGER_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_INTEGER);
      sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG
          + ")";
      sql[2] = exprSQL[0];
      sql[3] = "to_timestamp_tz(null)";
      break;
    case LONG_FAM:
    case LONG_CONST_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_LONG);
      sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG
          + ")";
      sql[2] = exprSQL[0];
      sql[3] = "to_timestamp_tz(null)";
      break;
    case STRING_FAM:
    case STRING_CONST_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_STRING);
      sql[1] = "to_nchar(" + exprSQL[0] + ")";
      // Typed NULLs (to_number, to_nchar, to_timestamp_tz) keep each column's data type fixed even
      // when no value applies.
      sql[2] = "to_number(null)";
      sql[3] = "to_timestamp_tz(null)";
      break;
    case TIMESTAMP_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_DATE);
      // A zone-less timestamp is shown as text with Z, and stored in VT as a UTC timestamp with a
      // zone.
      sql[1] = getStrFromTimestamp(exprSQL[0]);
      sql[2] = "to_number(null)";
      sql[3] = castToTsWithTz(typeFamily, exprSQL);
      break;
    case TIMESTAMP_TZ_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_DATE);
      // The text is produced at GMT, so equal instants give equal text.
      sql[1] = getStrFromTimestampTz(exprSQL[0]);
      sql[2] = "to_number(null)";
      sql[3] = exprSQL[0];
      break;
    case BOOL_CONST_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_BOOL);
      sql[1] = exprSQL[0];
      sql[2] = "to_number(null)";
      sql[3] = "to_timestamp_tz(null)";
      break;
    case BOOLEAN_FAM:
      sql[0] = Integer.toString(PgDatatypeConstants.TYPE_DT_BOOL);
      sql[1] =
          "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'"
              + " WHEN NOT (" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "'" + " ELSE NULL END)";
      sql[2] = "to_number(null)";
      sql[3] = "to_timestamp_tz(null)";
      break;
    case PROP_FAM:
      sql[0] = exprSQL[0];
      sql[1] = exprSQL[1];
      sql[2] = exprSQL[2];
      sql[3] = exprSQL[3];
      break;
    case NULL_FAM:
      sql[0] = "to_number(null)";
      sql[1] = "to_nchar(null)";
      sql[2] = "to_number(null)";
      sql[3] = "to_timestamp_tz(null)";
      break;
    case VERTEX_VAR_FAM:
    case EDGE_VAR_FAM:
      sql = new String[2];
      sql[0] = exprSQL[0];
      sql[1] = exprSQL[1];
      break;
    default:
      throw new PgqlToSqlException("Unknown type family" + typeFamily);

    }
    return sql;
  }

  /**
   * Get the table Alias corresponding to the PGQL variable
   */
  private String[] getInfoForVar(String varName) {
    // Looks the variable up in this query's table structure, then in the enclosing query's if
    // there is one, and returns null when neither knows it. Slot 0 of the result is the table
    // alias, and slot 1 the id column name.
    String[] vAlias = eCtx.tStruct.getVarAlias(varName);
    if (vAlias == null) {
      if (eCtx.parentTStruct != null) {
        vAlias = eCtx.parentTStruct.getVarAlias(varName);
      }
    }
    return vAlias;
  }

  /**
   * Get the table Alias corresponding to the <PGQL variable, property> combination
   */
  private String getTabAliasForProperty(String var, String prop) {
    // The same two-level lookup as getInfoForVar, keyed by the <variable, property> pair; the
    // result is null when neither level has an alias for it.
    ValuePair vp = new ValuePair(var, prop);
    String propAlias = eCtx.tStruct.getPropAlias(vp);
    if (propAlias == null) {
      if (eCtx.parentTStruct != null) {
        propAlias = eCtx.parentTStruct.getPropAlias(vp);
      }
    }
    return propAlias;
  }

  /**
   * Adapts the translation of a root expression to the translation mode: value columns in
   * project mode, grouping columns in group by mode and DECODE() encodings with the direction
   * keyword in order by mode
   */
  private String[] getRootTrans(int typeFamily, String[] sql) throws PgqlToSqlException {
    // Filter mode keeps the fragments unchanged. Project mode expands them to the four value
    // columns. Group-by mode keeps one grouping key per fragment. Order-by mode builds sort keys
    // ending in the direction keyword.
    String[] rootSQL = new String[1];
    if (eCtx.transMode == FILTER_MODE) {
      rootSQL = sql;
    } else {
      if (eCtx.transMode == PROJECT_MODE) {
        rootSQL = getValueColsForExpr(typeFamily, sql);
      } else {
        // A condition cannot be a grouping key, so a boolean is grouped by its Y/N text. A
        // property is grouped by all four columns, and a variable by its id only.
        if (eCtx.transMode == GROUP_BY_MODE) {
          switch (typeFamily) {
          case BOOLEAN_FAM:
            String valueCols[] = getValueColsForExpr(typeFamily, sql);
            rootSQL[0] = valueCols[1];
            break;
          case PROP_FAM:
            rootSQL = getValueColsForExpr(typeFamily, sql);
            break;
          case VERTEX_VAR_FAM:
          case EDGE_VAR_FAM:
            rootSQL[0] = sql[1];
            break;
          default:
            rootSQL = sql;
          }
        } else {
          if (eCtx.transMode == ORDER_BY_MODE) {
            String dirKey = getDirKeyword();
            // A property sorts by four keys: the order position of its type code, then VN, then
            // VT, then its text with Y/N in either case mapped to '1'/'0'. Rows thus group by type
            // first, and each type group is then ordered by the key that type fills.
            if (typeFamily == PROP_FAM) {
              rootSQL = new String[4];
              rootSQL[0] =
                  "(DECODE(" + sql[0] + ",1,3,2,2,7,2,3,2,4,2,5,1,6,4)" + ") " + dirKey;
              rootSQL[1] = sql[2] + " " + dirKey;
              rootSQL[2] = sql[3] + " " + dirKey;
              rootSQL[3] =
                  "DECODE(" + sql[0] + "," + PgDatatypeConstants.TYPE_DT_BOOL + "," + "DECODE(" + sql[1]
                      + "," + "n'" + UPPER_Y_CONST + "'," + "n'1',n'" + LOWER_Y_CONST + "',n'1',"
                      + "n'" + UPPER_N_CONST + "'," + "n'0',n'" + LOWER_N_CONST + "',"
                      + "n'0'),"
                      + sql[1] + ") " + dirKey;
            } else {
              if (typeFamily == BOOLEAN_FAM) {
                // A condition sorts by its Y/N text mapped to '1'/'0', so false sorts before true
                // in ascending order.
                rootSQL[0] = "DECODE("
                  + getBoolConstantForRelExpr(typeFamily, sql, false, false)
                  + ",n'"
                  + UPPER_Y_CONST + "'," + "n'1',n'"
                  + LOWER_Y_CONST + "',"
                  + "n'1',n'"
                  + UPPER_N_CONST + "',"
                  + "n'0',n'"
                  + LOWER_N_CONST + "',"
                  + "n'0'"
                  + ") "
                  + dirKey;
              } else {
                if ((typeFamily == VERTEX_VAR_FAM) || (typeFamily == EDGE_VAR_FAM)) {
                  rootSQL[0] = sql[1] + " " + dirKey;
                } else {
                  rootSQL[0] = sql[0];
                  // A bare integer in ORDER BY is read by SQL as a select-list position, so
                  // numeric literals are quoted as text. For example, 2 becomes n'2' ASC NULLS
                  // LAST.
                  if ((typeFamily == LONG_CONST_FAM) || (typeFamily == DOUBLE_CONST_FAM)) {
                    rootSQL[0] = "n'" + sql[0] + "'";
                  }
                  rootSQL[0] = rootSQL[0] + " " + dirKey;
                }
              }
            }
          }
        }
      }
    }
    return rootSQL;
  }

  /**
   * Get value columns for a property expression
   */
  private String[] getValueColumns(int typeFamily, String[] sql) throws PgqlToSqlException {
    String colSQL = "";
    switch (typeFamily) {
    case PROP_FAM:
      colSQL = sql + "." + "T" + "," + sql + "." + "V" + ","
          + sql + "." + "VN" + "," + sql + "." + "VT";
      return new String[] {colSQL};
    default:
      throw new PgqlToSqlException("Unexpected type in getValueColumns: " + typeFamily);
    }
  }

  /**
   * Gets the Variable corresponding to a property or a variable
   */
  private String getVariableName(QueryExpression exp) throws PgqlToSqlException {
    // Only variable references and property accesses name a variable; any other expression makes
    // the lookup fail.
    if (exp.getExpType() == ExpressionType.VARREF) {
      return ((VarRef) exp).getVariable().getName();
    } else {
      if (exp.getExpType() == ExpressionType.PROP_ACCESS) {
        return ((PropertyAccess) exp).getVariable().getName();
      } else {
        throw new PgqlToSqlException(
            "Expecting Variable or Property Access but encountered " + exp.getClass().toString());
      }
    }
  }

  /**
   * Get a TO_TIMESTAMP() function
   *
   * @param dtString the datetime string
   */
  private String getToTimestamp(String dtString) {
    // The datetime text is quoted by DbmsUtils and parsed with DATETIME_FMT, which matches dtf's
    // output.
    String str = DbmsUtils.escapeAndEnquoteLiteral(dtString);
    return "TO_TIMESTAMP(" + str
      + ", " + DATETIME_FMT + ")";
  }

  /**
   * Get a TO_TIMESTAMP_TZ() function
   *
   * @param dtString the datetime string
   */
  private String getToTimestampTz(String dtString) {
    // DATETIME_TZ_FMT matches dtzf's output, offset included.
    String str = DbmsUtils.escapeAndEnquoteLiteral(dtString);
    return "TO_TIMESTAMP_TZ(" + str
      + ", " + DATETIME_TZ_FMT + ")";
  }

  /**
   * Get a string from a timestampTz expression converted to GMT
   * 
   * @param timestampExpr the time stamp expression either literal or expression
   */
  private String getStrFromTimestampTz(String timestampExpr) {
    // Converting to GMT first makes the text independent of the stored offset.
    return "TO_NCHAR(" + timestampExpr
      + " at time zone " + DEFAULT_TO_CHAR_TZ + ","
      + DATETIME_TZ_FMT + ")";
  }

  /**
   * Get a string from a timestamp expression 
   * 
   * @param timestampExpr the time stamp expression either literal or expression
   */
  private String getStrFromTimestamp(String timestampExpr) {
    // The text carries no offset, so Z is appended to match the zoned text format.
    return "TO_NCHAR(" + timestampExpr
      + "," + DATETIME_FMT
      + ")" + " || " + DEFAULT_TZ;
  }

  /**
   * Gets the type family for an expression
   *
   * @return type family of expression
   */
  static int getTypeFamily(QueryExpression exp, ExpressionType eType, String functionName,
      String castType)
      throws PgqlToSqlException {

    // Maps an expression type to its family without looking at its children. Literals get the
    // _CONST_ families; arithmetic, AVG and SUM are DOUBLE_FAM; MIN, MAX and property access are
    // PROP_FAM. functionName and castType decide the FUNCTION_CALL and CAST cases.
    switch (eType) {
      case INTEGER:
        // Example: the literal 7 is LONG_CONST_FAM, and 7.0 is DOUBLE_CONST_FAM.
        return LONG_CONST_FAM;
      case DECIMAL:
        return DOUBLE_CONST_FAM;
      case BOOLEAN:
        return BOOL_CONST_FAM;
      case TIMESTAMP:
        return TIMESTAMP_FAM;
      case TIMESTAMP_WITH_TIMEZONE:
      // DATE shares the zoned family, because date values are built as midnight UTC.
      case DATE:
        return TIMESTAMP_TZ_FAM;
      case STRING:
        return STRING_CONST_FAM;
      case AGGR_COUNT:
      case MOD:
        return LONG_FAM;
      case SUB:
      case ADD:
      case MUL:
      case DIV:
      case UMIN:
      case AGGR_AVG:
      case AGGR_SUM:
        return DOUBLE_FAM;
      case PROP_ACCESS:
      case AGGR_MAX:
      case AGGR_MIN:
        return PROP_FAM;
      case OR:
      case AND:
      case NOT:
      case EQUAL:
      case NOT_EQUAL:
      case LESS:
      case GREATER:
      case LESS_EQUAL:
      case GREATER_EQUAL:
      case EXISTS:
        return BOOLEAN_FAM;
      case VARREF:
        // A variable reference takes its family from the variable's kind; kinds other than vertex
        // and edge are rejected.
        QueryVariable qv = ((VarRef) exp).getVariable();
        if (qv.getVariableType() == VariableType.EDGE) {
          return EDGE_VAR_FAM;
        } else {
          if (qv.getVariableType() == VariableType.VERTEX) {
            return VERTEX_VAR_FAM;
          } else {
            throw new PgqlToSqlException(
                "Unexpected type of variable reference: " + qv.getVariableType());
          }
        }
      case STAR:
        return STAR_FAM;
      case CAST:
        // Both integer targets map to LONG_FAM, and both floating-point targets to DOUBLE_FAM.
        if ("INT".equals(castType)) {
          return LONG_FAM;
        } else if ("LONG".equals(castType)) {
          return LONG_FAM;
        } else if ("FLOAT".equals(castType)) {
          return DOUBLE_FAM;
        } else if ("DOUBLE".equals(castType)) {
          return DOUBLE_FAM;
        } else if ("STRING".equals(castType)) {
          return STRING_FAM;
        } else if ("BOOLEAN".equals(castType)) {
          return BOOL_CONST_FAM;
        } else if ("DATE".equals(castType)) {
          return TIMESTAMP_TZ_FAM;
        } else if ("TIMESTAMP".equals(castType)) {
          return TIMESTAMP_FAM;
        } else if ("TIMESTAMP WITH TIMEZONE".equals(castType)) {
          return TIMESTAMP_TZ_FAM;
        } else {
          throw new PgqlToSqlException("Unexpected target type for CAST function");
        }
      case FUNCTION_CALL:
        // Function names must already be upper-case. ID and the degree functions are LONG_FAM,
        // LABEL and LABELS are STRING_FAM, and the tests are BOOLEAN_FAM.
        if ("ID".equals(functionName)) {
          return LONG_FAM;
        }
        if ("LABEL".equals(functionName)) {
          return STRING_FAM;
        }
        if ("LABELS".equals(functionName)) {
          return STRING_FAM;
        }
        if ("HAS_LABEL".equals(functionName)) {
          return BOOLEAN_FAM;
        }
        if ("IN_DEGREE".equals(functionName)) {
          return LONG_FAM;
        }
        if ("OUT_DEGREE".equals(functionName)) {
          return LONG_FAM;
        }
        if ("JAVA_REGEXP_LIKE".equals(functionName)) {
          return BOOLEAN_FAM;
        }
        if ("HAS_PROP".equals(functionName)) {
          return BOOLEAN_FAM;
        }
        if ("ALL_DIFFERENT".equals(functionName)) {
          return BOOLEAN_FAM;
        }
        if ("CONTAINS".equals(functionName)) {
          return BOOLEAN_FAM;
        }
        throw new PgqlToSqlException("Unsupported function: " + functionName);
      default:
        throw new PgqlToSqlException("Unknown type encountered when determining type family");
    }
  }
}
