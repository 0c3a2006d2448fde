/*
 * Turns PGQL IR expressions into Oracle SQL in two settings. Inside a solution block, a vertex or
 * edge variable is bound to one table and becomes that table's key columns, or an id string built
 * from them. Around the blocks, variables, properties and computed functions become quoted names
 * of the columns the blocks project. translateQueryExpression and translateForSubSelect each build
 * a Translator holding one of the two option objects; its recursive sql method dispatches on the
 * expression type and turns conditions into 0/1 values, or the reverse, as the caller asks.
 * Labels, keys, columns and edge ends come from MetadataConnector, and EXISTS and scalar
 * subqueries are handed to GraphPatternTranslator or QueryTranslator.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.ElementTable;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathExpressionInfo;
import oracle.pg.rdbms.pgql.pgview.translation.SubqueryInfo.Constraints;
import oracle.pg.rdbms.pgql.pgview.translation.TranslationInfo.Position;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.translation.expression.XmlTable;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrJsonArrayagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstBoolean;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestamp;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestampWithTimezone;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.InPredicate.InValueList;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.Subquery;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.TableExpressionType;

/**
 * Translates PGQL expressions to Oracle SQL, in a solution block (vertices and edges become their tables' columns) and
 * in the query around the solution blocks (by the column names the blocks project).
 */
public class ExpressionTranslator {

  /**
   * A SQL string literal holding a regular expression that matches a comma, a parenthesis or a
   * double quote. id() quotes a string key value only when REGEXP_INSTR finds one of these
   * characters in it.
   */
  private static final String KEY_ESCAPE_PATTERN = "'(\\,|\\(|\\)|\")'";

  /**
   * The SQL of these functions is already a condition. sql() therefore does not compare them with
   * 1 when a condition is wanted, and wraps them in CASE when a value is wanted.
   */
  private static final Set<String> CONDITION_FUNCTIONS = new HashSet<>(Arrays.asList("has_label", "has_prop", "java_regexp_like",
      "all_different", "_ora_join_key_to_var_"));

  /**
   * Nine fraction digits keep the full nanosecond part of the value; xxx in the timezone format
   * appends the offset as +hh:mm.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS");

  private static final DateTimeFormatter TIMESTAMP_TZ_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxx");

  /** Options for the translation in the WHERE of a solution block or around the solution blocks. */
  public static class QueryExpTransOptions {
    final boolean aggregate;
    final boolean useAlias;
    final boolean solutionBlockWhere;
    final boolean isSelect;
    final Map<QueryExpression, PathExpressionInfo> pathExpressions;
    final MetadataConnector metadataConnector;
    final QueryContext ctx;
    final SubqueryInfo subqueryInfo;

    /**
     * @param aggregate the query has a GROUP BY
     * @param useAlias references to named expressions use the name instead of the expression
     * @param solutionBlockWhere the expression is the WHERE of a solution block
     * @param isSelect the expression is a select element (a condition becomes a value)
     */
    public QueryExpTransOptions(boolean aggregate, boolean useAlias, boolean solutionBlockWhere, boolean isSelect,
        Map<QueryExpression, PathExpressionInfo> pathExpressions, MetadataConnector metadataConnector, QueryContext ctx,
        SubqueryInfo subqueryInfo) {
      this.aggregate = aggregate;
      this.useAlias = useAlias;
      this.solutionBlockWhere = solutionBlockWhere;
      this.isSelect = isSelect;
      this.pathExpressions = pathExpressions;
      this.metadataConnector = metadataConnector;
      this.ctx = ctx;
      this.subqueryInfo = subqueryInfo;
    }

    /** Subqueries are correlated through the subquery info, so extraConstraints and parentConf are not needed here. */
    public QueryExpTransOptions(boolean aggregate, boolean useAlias, boolean solutionBlockWhere, boolean isSelect,
        Map<QueryExpression, PathExpressionInfo> pathExpressions, MetadataConnector metadataConnector, QueryContext ctx,
        List<Constraints> extraConstraints, Map<QueryVariable, String> parentConf, SubqueryInfo subqueryInfo) {
      this(aggregate, useAlias, solutionBlockWhere, isSelect, pathExpressions, metadataConnector, ctx, subqueryInfo);
    }
  }

  /** Options for the translation in a solution block: the instantiation (variable -> table). */
  public static class SubSelectTransOptions {
    /**
     * Maps a variable to the name of the table it is bound to in this block. A variable missing
     * from the map is read by its projected column name, not through table columns.
     */
    final Map<QueryVariable, String> conf;
    final MetadataConnector metadataConnector;
    final boolean isWhere;
    final TranslationInfo translationInfo;

    public SubSelectTransOptions(Map<QueryVariable, String> conf, MetadataConnector metadataConnector, boolean isWhere,
        TranslationInfo translationInfo) {
      this.conf = conf;
      this.metadataConnector = metadataConnector;
      this.isWhere = isWhere;
      this.translationInfo = translationInfo;
    }
  }

  /** A piece of SQL in an IR tree; it prints as it is. */
  static class Sql extends ConstString {
    Sql(String sql) {
      super(sql);
    }

    /**
     * Printing the raw text lets a Sql node nest inside FunctionCall or ConcatExpression trees and
     * come out unquoted. sql() also returns it unchanged.
     */
    @Override
    public String toString() {
      return getValue();
    }
  }

  public static String translateQueryExpression(QueryExpression exp, QueryExpTransOptions options) {
    // A select element around the blocks must be a value, so conditions become 0/1 there.
    // Everywhere else, null leaves each expression in its natural form.
    return new Translator(options, null).sql(exp, options.isSelect ? Boolean.FALSE : null);
  }

  public static QueryExpression translateForSubSelect(QueryExpression exp, SubSelectTransOptions options) {
    // The result is IR, not text: ids and composite keys stay as FunctionCall and ConcatExpression
    // trees built from Sql pieces, which the block keeps.
    return new Translator(null, options).structural(exp);
  }

  /** Key columns split from a composite key keep one value per group when the query groups. */
  public static String aggregateIfRequired(String sql, boolean aggregate) {
    // Example: a key column A of n becomes MIN(n.A) when the query has a GROUP BY, and stays n.A
    // otherwise.
    return aggregate ? "MIN(" + sql + ")" : sql;
  }

  /** The vertex, edge or path a variable stands for, following aliases ({@code n AS m}). */
  public static QueryVariable getQueryVariable(QueryVariable variable) {
    // Example: for m defined as n AS m, with n a vertex, the loop returns n. Chains of aliases are
    // followed until the aliased expression is no longer a plain variable reference.
    while (variable.getVariableType() == VariableType.EXP_AS_VAR
        && ((ExpAsVar) variable).getExp().getExpType() == ExpressionType.VARREF) {
      variable = ((VarRef) ((ExpAsVar) variable).getExp()).getVariable();
    }
    return variable;
  }

  public static QueryVariable getQueryVariable(VarRef varRef) {
    return getQueryVariable(varRef.getVariable());
  }

  /** A column of a table of a solution block; the property name is the column name. */
  public static String escapePropertyAccess(PropertyAccess propertyAccess) {
    return q(getQueryVariable(propertyAccess.getVariable()).getName()) + "." + q(propertyAccess.getPropertyName());
  }

  /** Escapes the backslash and the comma of a key value that is part of a comma-separated path key. */
  public static QueryExpression escapeCommas(QueryExpression keyExp) {
    // A property access first becomes its quoted table.column form; any other expression is used
    // as its toString().
    String key = keyExp.getExpType() == ExpressionType.PROP_ACCESS ? escapePropertyAccess((PropertyAccess) keyExp) : keyExp.toString();
    // The backslash is doubled before each comma gets one. So the value a,b\ becomes a\,b\\, and
    // an unescaped comma is left only as the separator between keys.
    return new Sql("REPLACE(REPLACE(" + key + ", '\\', '\\\\'), ',', '\\,')");
  }

  /** A key column in a comma-separated path key; string columns are escaped as by {@link #escapeCommas}. */
  public static QueryExpression escapeKeyColumnForPath(QueryVariable variable, String keyColumn, String table,
      MetadataConnector metadataConnector) {
    // Only string key columns are escaped; key columns of other types are used as plain column
    // references.
    boolean notString = variable.getVariableType() == VariableType.EDGE ? metadataConnector.isNotEdgeStringKeyColumn(table, keyColumn)
        : metadataConnector.isNotVertexStringKeyColumn(table, keyColumn);
    PropertyAccess column = new PropertyAccess(variable, keyColumn);
    return notString ? column : escapeCommas(column);
  }

  /** The table name as it appears in ids: quoted (inner quotes doubled) if it contains {@code , ( ) "}. */
  public static String escapeTableName(String table) {
    // Example: MY,TAB becomes "MY,TAB" and A"B( becomes "A""B("; a name without these characters
    // is kept as it is.
    return table.matches(".*[,()\"].*") ? "\"" + table.replace("\"", "\"\"") + "\"" : table;
  }

  private static String q(String identifier) {
    return PgqlUtils.escapeAndEnquoteIdentifier(identifier);
  }

  private static String lit(String value) {
    return DbmsUtils.escapeAndEnquoteLiteral(value, false);
  }

  private static boolean isFunction(QueryExpression exp, String name) {
    return exp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) exp).getFunctionName().equalsIgnoreCase(name);
  }

  private static QueryVariable argVariable(QueryExpression exp, int i) {
    // Argument i must be a variable reference; the casts fail for any other argument.
    return ((VarRef) ((FunctionCall) exp).getArgs().get(i)).getVariable();
  }

  private static boolean isVertexOrEdge(QueryVariable var) {
    return var.getVariableType() == VariableType.VERTEX || var.getVariableType() == VariableType.EDGE;
  }

  private static boolean containsAggregate(QueryExpression exp) {
    // A one-element array lets the anonymous visitor set the flag. Every override except
    // visitAggregation does nothing, so only reaching an aggregation sets it.
    boolean[] found = { false };
    exp.accept(new SubqueryVisitor() {
      @Override public void visitVarRef(VarRef varRef) { }
      @Override public void visitPropertyAccess(PropertyAccess propAccess) { }
      @Override public void visitIdOrLabelFunction(FunctionCall functionCall) { }
      @Override public void visitKeyColumnsFunction(FunctionCall functionCall) { }
      @Override public void visitVarRefSubqueryFunction(FunctionCall functionCall) { }
      @Override public void visitIsSourceOrIsDestOfFunction(FunctionCall functionCall) { }
      @Override public void visitSrcDstPredicate(SourceDestinationPredicate predicate) { }
      @Override public void visitHasLabelFunction(FunctionCall functionCall) { }
      @Override public void visitMatchnumOrElementNumber(FunctionCall functionCall) { }
      @Override public void visitAggregation(AbstractAggregation aggregation) { found[0] = true; }
      @Override public void visit(QueryExpression.Function.Exists exists) { }
      @Override public void visit(QueryExpression.ScalarSubquery scalarSubquery) { }
    });
    return found[0];
  }

  /**
   * One translation. Exactly one of the option objects is set: {@code o} around the solution blocks and in their WHERE
   * ({@code o.solutionBlockWhere}), {@code s} in a solution block.
   */
  private static class Translator {
    private final QueryExpTransOptions o;
    private final SubSelectTransOptions s;
    private final MetadataConnector mc;
    private final Map<QueryVariable, String> conf;
    private final TranslationInfo info;

    Translator(QueryExpTransOptions o, SubSelectTransOptions s) {
      this.o = o;
      this.s = s;
      // The metadata comes from whichever option object is set; conf and info exist only inside a
      // block.
      this.mc = o != null ? o.metadataConnector : s.metadataConnector;
      this.conf = s == null ? null : s.conf;
      this.info = s == null ? null : s.translationInfo;
    }

    private boolean inBlock() {
      return s != null;
    }

    private boolean isRaw() {
      // True in the WHERE of a solution block: there, property accesses are written as
      // table.column and aliases are referred to by name.
      return o != null && o.solutionBlockWhere;
    }

    /** In a solution block: a variable of the parent query that is only known by the columns the parent projects. */
    private boolean isOuterParentVariable(QueryVariable var) {
      // A parent variable is read through the parent's projected columns, except while this block
      // translates the parent's WHERE.
      return info.isParentVariable(var.getName()) && !info.isForParentWhere();
    }

    private PathExpressionInfo unnested(QueryExpression exp) {
      PathExpressionInfo pathInfo = inBlock() ? info.getPathExpressions().get(exp) : null;
      // Only path expressions marked as unnested take the unnested route; other path info is
      // handled by aggregation().
      return pathInfo != null && pathInfo.isUnnestedExpression ? pathInfo : null;
    }

    /** Solution block: the result of translateForSubSelect. */
    QueryExpression structural(QueryExpression exp) {
      PathExpressionInfo pathInfo = unnested(exp);
      if (pathInfo != null) {
        // An unnested path expression is wrapped in _ora_unnested_function_ for later steps. For a
        // composite key, the number of key columns of the path's source vertex table is recorded
        // first.
        if (isFunction(exp, "_ora_comp_key_f_")) {
          pathInfo.numKeyColumns = mc.getVertexTableKey(conf.get(pathInfo.queryPath.getSrc())).size();
        }
        return new FunctionCall("_ora_unnested_function_", PgqlUtils.buildList(exp));
      }
      if (exp.getExpType() == ExpressionType.STAR) {
        return exp;
      }
      if (isFunction(exp, "_ora_comp_key_f_")) {
        QueryVariable var = getQueryVariable(argVariable(exp, 0));
        List<QueryExpression> args = new ArrayList<>();
        // The table name becomes a string literal and each key column a Sql argument, e.g.
        // _ora_comp_key_f_('T', n.A, n.B) for a two-column key.
        args.add(new Sql(lit(conf.get(var))));
        keyColumns(var).forEach(column -> args.add(new Sql(column)));
        return new FunctionCall("_ora_comp_key_f_", args);
      }
      // A bare variable, or id(v), of a vertex or edge bound in this block becomes its id
      // expression; anything else falls through to SQL text.
      QueryVariable var = exp.getExpType() == ExpressionType.VARREF ? getQueryVariable((VarRef) exp)
          : isFunction(exp, "id") ? getQueryVariable(argVariable(exp, 0)) : null;
      if (var != null && isVertexOrEdge(var) && conf.containsKey(var) && !isOuterParentVariable(var)) {
        return id(var);
      }
      // s.isWhere is boxed to true or false. So in a block every expression is forced to a
      // condition in the WHERE, and to a value everywhere else.
      return new Sql(sql(exp, s.isWhere));
    }

    /**
     * The SQL of an expression: a condition if {@code condition} is true, a value if false, whatever the expression
     * naturally is if null.
     */
    String sql(QueryExpression exp, Boolean condition) {
      // Already SQL, so it is returned as it is, with no condition or value conversion.
      if (exp instanceof Sql) {
        return exp.toString();
      }
      String sql;
      // Each case that yields a condition sets this flag; the end of the method compares it with
      // what the caller asked for.
      boolean isCondition = false;
      switch (exp.getExpType()) {
        case AND:
        case OR: {
          BinaryExpression b = (BinaryExpression) exp;
          // Both sides are forced to conditions, so a boolean value b on either side becomes (b =
          // 1).
          sql = "(" + sql(b.getExp1(), true) + " " + exp.getExpType() + " " + sql(b.getExp2(), true) + ")";
          isCondition = true;
          break;
        }
        case NOT:
          sql = "NOT (" + sql(((UnaryExpression) exp).getExp(), true) + ")";
          isCondition = true;
          break;
        case EQUAL:
        case NOT_EQUAL:
        case GREATER:
        case GREATER_EQUAL:
        case LESS:
        case LESS_EQUAL: {
          BinaryExpression b = (BinaryExpression) exp;
          // The operands are forced to values, so comparing two conditions compares their 0/1 CASE
          // forms.
          sql = sql(b.getExp1(), false) + " " + relationalOperator(exp.getExpType()) + " " + sql(b.getExp2(), false);
          isCondition = true;
          break;
        }
        case IS_NULL:
          sql = sql(((IsNull) exp).getExp(), false) + " IS NULL";
          isCondition = true;
          break;
        case IN_EXPRESSION: {
          InPredicate in = (InPredicate) exp;
          QueryExpression list = in.getInValueList();
          // A literal value list is joined with commas; any other list form is translated as one
          // value inside the parentheses.
          sql = sql(in.getExp(), false) + " IN (" + (list.getExpType() == ExpressionType.IN_VALUE_LIST
              ? ((InValueList) list).getValues().stream().map(v -> sql(v, false)).collect(Collectors.joining(", "))
              : sql(list, false)) + ")";
          isCondition = true;
          break;
        }
        case BOOLEAN: {
          boolean value = ((ConstBoolean) exp).getValue();
          // A literal becomes 1 or 0 only when a value is asked for, and the condition 1 = 1 or 1
          // = 0 otherwise. It returns early, so the generic conversion at the end does not apply.
          return Boolean.FALSE.equals(condition) ? (value ? "1" : "0") : (value ? "1 = 1" : "1 = 0");
        }
        case INTEGER:
        case DECIMAL:
        case STRING:
        case DATE:
        case TIME:
        case TIME_WITH_TIMEZONE:
          sql = exp.toString();
          break;
        case TIMESTAMP:
          // The nine fraction digits keep the whole sub-second part.
          sql = "TIMESTAMP '" + TIMESTAMP_FORMAT.format(((ConstTimestamp) exp).getValue()) + "'";
          break;
        case TIMESTAMP_WITH_TIMEZONE:
          sql = "TIMESTAMP '" + TIMESTAMP_TZ_FORMAT.format(((ConstTimestampWithTimezone) exp).getValue()) + "'";
          break;
        case BIND_VARIABLE:
          sql = BindValueInfo.getBvEncoding((BindVariable) exp);
          break;
        case ADD:
        case SUB:
        case MUL:
        case DIV:
        case CONCAT: {
          BinaryExpression b = (BinaryExpression) exp;
          // CONCAT reaches arithmeticOperator's default branch and becomes ||. The parentheses
          // keep the nesting of the IR tree in the SQL text.
          sql = "(" + sql(b.getExp1(), false) + " " + arithmeticOperator(exp.getExpType()) + " " + sql(b.getExp2(), false) + ")";
          break;
        }
        case MOD: {
          BinaryExpression b = (BinaryExpression) exp;
          sql = "MOD(" + sql(b.getExp1(), false) + ", " + sql(b.getExp2(), false) + ")";
          break;
        }
        case UMIN:
          sql = "-(" + sql(((UnaryExpression) exp).getExp(), false) + ")";
          break;
        case IF_ELSE: {
          IfElse ifElse = (IfElse) exp;
          // Without an ELSE, the CASE yields NULL when the condition is not true.
          sql = "CASE WHEN " + sql(ifElse.getExp1(), true) + " THEN " + sql(ifElse.getExp2(), false)
              + (ifElse.getExp3() == null ? "" : " ELSE " + sql(ifElse.getExp3(), false)) + " END";
          break;
        }
        case SIMPLE_CASE: {
          SimpleCase simpleCase = (SimpleCase) exp;
          sql = "CASE " + sql(simpleCase.getCaseOperand(), false) + simpleCase.getWhenThenExps().stream()
              .map(wt -> " WHEN " + sql(wt.getWhen(), false) + " THEN " + sql(wt.getThen(), false)).collect(Collectors.joining())
              + (simpleCase.getElseExp() == null ? "" : " ELSE " + sql(simpleCase.getElseExp(), false)) + " END";
          break;
        }
        case CAST:
          sql = cast((Cast) exp);
          break;
        case EXTRACT_EXPRESSION: {
          ExtractExpression extract = (ExtractExpression) exp;
          sql = "EXTRACT(" + extract.getField() + " FROM " + sql(extract.getExp(), false) + ")";
          break;
        }
        case SUBSTRING: {
          SubstringExpression substring = (SubstringExpression) exp;
          sql = "SUBSTR(" + sql(substring.getExp(), false) + ", " + sql(substring.getStartPosition(), false)
              + (substring.getStringLength() == null ? "" : ", " + sql(substring.getStringLength(), false)) + ")";
          break;
        }
        case STAR:
          sql = "*";
          break;
        case ALL_PROPERTIES:
          throw new PgqlToSqlException("Selecting all properties (" + exp + ") is not supported");
        case EXISTS:
        case SCALAR_SUBQUERY:
          sql = subquery((Subquery) exp);
          // Only EXISTS is a condition; a scalar subquery is a value.
          isCondition = exp.getExpType() == ExpressionType.EXISTS;
          break;
        case AGGR_COUNT:
        case AGGR_MIN:
        case AGGR_MAX:
        case AGGR_SUM:
        case AGGR_AVG:
        case AGGR_ARRAY_AGG:
        case AGGR_LISTAGG:
        case AGGR_JSON_ARRAYAGG:
          sql = aggregation((AbstractAggregation) exp);
          break;
        case VARREF:
          // The requested form is passed through, because an alias may expand to the expression it
          // stands for.
          sql = varRef((VarRef) exp, condition);
          break;
        case PROP_ACCESS:
          sql = propertyAccess((PropertyAccess) exp);
          break;
        case SOURCE_DESTINATION_PREDICATE: {
          SourceDestinationPredicate p = (SourceDestinationPredicate) exp;
          // Inside a block the predicate becomes a key comparison. Around the blocks it is the
          // column the block projected, named by its printed form.
          if (inBlock()) {
            sql = isSourceOrDestination(p.getVertexReference().getVariable(), p.getEdgeReference().getVariable(), p.isSource());
            isCondition = true;
          } else {
            sql = q(exp.toString());
          }
          break;
        }
        case FUNCTION_CALL: {
          FunctionCall fc = (FunctionCall) exp;
          String name = fc.getFunctionName().toLowerCase();
          // is_source_of and is_destination_of are conditions only inside a block; around the
          // blocks they are projected columns.
          isCondition = CONDITION_FUNCTIONS.contains(name)
              || (inBlock() && (name.equals("is_source_of") || name.equals("is_destination_of")));
          sql = functionCall(fc, name);
          break;
        }
        default:
          throw new PgqlToSqlException("Expression not supported: " + exp);
      }
      // Example: a value asked for as a condition, such as a boolean property p, becomes (p = 1).
      if (Boolean.TRUE.equals(condition) && !isCondition) {
        return "(" + sql + " = 1)";
      }
      if (Boolean.FALSE.equals(condition) && isCondition) {
        // A condition asked for as a value yields 1 or 0, and NULL when it is unknown, since
        // neither WHEN then matches.
        return "CASE WHEN " + sql + " THEN 1 WHEN NOT (" + sql + ") THEN 0 END";
      }
      return sql;
    }

    private String relationalOperator(ExpressionType type) {
      switch (type) {
        case EQUAL: return "=";
        case NOT_EQUAL: return "<>";
        case GREATER: return ">";
        case GREATER_EQUAL: return ">=";
        case LESS: return "<";
        default: return "<=";
      }
    }

    private String arithmeticOperator(ExpressionType type) {
      switch (type) {
        case ADD: return "+";
        case SUB: return "-";
        case MUL: return "*";
        case DIV: return "/";
        default: return "||";
      }
    }

    private String cast(Cast cast) {
      String exp = sql(cast.getExp(), false);
      // Type names are matched ignoring case; unknown names are passed to CAST as written.
      switch (cast.getTargetTypeName().toUpperCase()) {
        case "STRING":
          return "CAST(" + exp + " AS VARCHAR2(4000))";
        case "INT":
        case "INTEGER":
        case "LONG":
          return "CAST(" + exp + " AS NUMBER(19))";
        case "FLOAT":
          return "CAST(" + exp + " AS BINARY_FLOAT)";
        case "DOUBLE":
          return "CAST(" + exp + " AS BINARY_DOUBLE)";
        case "BOOLEAN":
          // Booleans are 1/0 here: 'TRUE' lowers to 'true' and gives 1, 'False' gives 0, and any
          // other string gives NULL.
          return "CASE LOWER(" + exp + ") WHEN 'true' THEN 1 WHEN 'false' THEN 0 END";
        case "TIMESTAMP WITH TIMEZONE":
          return "CAST(" + exp + " AS TIMESTAMP WITH TIME ZONE)";
        default:
          return "CAST(" + exp + " AS " + cast.getTargetTypeName() + ")";
      }
    }

    private String aggregation(AbstractAggregation agg) {
      // Aggregations over the steps of a path are found in the path info of the block, or of the
      // options around the blocks.
      PathExpressionInfo pathInfo = inBlock() ? info.getPathExpressions().get(agg) : o.pathExpressions.get(agg);
      if (pathInfo != null && !pathInfo.isUnnestedExpression) {
        // Around the blocks, a path aggregation was already computed in the block and is read by
        // the column named by its printed form.
        return inBlock() ? pathAggregation(agg, pathInfo) : q(agg.toString());
      }
      String distinct = agg.isDistinct() ? "DISTINCT " : "";
      String exp = sql(agg.getExp(), false);
      switch (agg.getExpType()) {
        case AGGR_LISTAGG: {
          String separator = ((AggrListagg) agg).getSeparator();
          // Values are ordered by the aggregated expression itself, and no separator is passed
          // when none is given.
          return "LISTAGG(" + distinct + exp + (separator == null ? "" : ", " + lit(separator)) + ") WITHIN GROUP (ORDER BY " + exp + ")";
        }
        case AGGR_ARRAY_AGG:
        case AGGR_JSON_ARRAYAGG: {
          // ARRAY_AGG is also written as JSON_ARRAYAGG, without ORDER BY. Only JSON_ARRAYAGG
          // carries the PGQL ORDER BY, with descending elements marked DESC.
          List<String> orderBy = agg.getExpType() == ExpressionType.AGGR_ARRAY_AGG ? new ArrayList<>()
              : ((AggrJsonArrayagg) agg).getOrderBy().getElements().stream()
              .map(e -> sql(e.getExp(), false) + (e.isAscending() ? "" : " DESC")).collect(Collectors.toList());
          return "JSON_ARRAYAGG(" + distinct + exp + (orderBy.isEmpty() ? "" : " ORDER BY " + String.join(", ", orderBy)) + ")";
        }
        default:
          // COUNT, MIN, MAX, SUM and AVG use the enum name without its AGGR_ prefix, e.g. AGGR_SUM
          // gives SUM(x) or SUM(DISTINCT x).
          return agg.getExpType().name().substring("AGGR_".length()) + "(" + distinct + exp + ")";
      }
    }

    /** An aggregation over the steps of a path: an XQuery over the path item's step XML. */
    private String pathAggregation(AbstractAggregation agg, PathExpressionInfo pathInfo) {
      // Each step holds this expression's value as an EXPn element, e.g. expNumber 2 selects
      // /ROWS/EXPRESSIONS/EXP2.
      String steps = "/ROWS/EXPRESSIONS/EXP" + pathInfo.expNumber;
      steps = pathInfo.isReversed ? "fn:reverse(" + steps + ")" : steps; // the path was matched from its end, as in XmlTable
      // A NUMBER, BINARY*, FLOAT* or INTEGER* type (any case) counts as numeric; a null type
      // counts as a string here.
      boolean isString = pathInfo.dataType == null || !pathInfo.dataType.matches("(?i)NUMBER.*|BINARY.*|FLOAT.*|INTEGER.*");
      String query;
      String type = "NUMBER";
      switch (agg.getExpType()) {
        case AGGR_COUNT: query = "count(" + steps + ")"; break;
        case AGGR_SUM: query = "sum(" + steps + ")"; break;
        case AGGR_AVG: query = "avg(" + steps + ")"; break;
        case AGGR_MIN:
        case AGGR_MAX:
          // MIN and MAX of strings compare the /string() values and return VARCHAR2; numeric
          // values stay NUMBER.
          query = agg.getExpType().name().substring("AGGR_".length()).toLowerCase() + "(" + steps + (isString ? "/string()" : "") + ")";
          type = isString ? "VARCHAR2(4000)" : "NUMBER";
          break;
        case AGGR_LISTAGG: {
          String separator = ((AggrListagg) agg).getSeparator();
          // The separator goes into an XQuery string literal, so each double quote in it is
          // doubled, e.g. a"b becomes a""b.
          query = "string-join(" + steps + "/string(), \"" + (separator == null ? "" : separator.replace("\"", "\"\"")) + "\")";
          type = "VARCHAR2(4000)";
          break;
        }
        default:
          // ARRAY_AGG and JSON_ARRAYAGG build JSON array text. Values of a known string type are
          // quoted, as in ["a","b"]; numbers and values of unknown type are not, as in [1,2].
          query = "concat(\"[\", string-join(" + steps + (pathInfo.dataType != null && isString ? "/concat('\"', string(), '\"')" : "/string()")
              + ", \",\"), \"]\")";
          type = "VARCHAR2(4000)";
      }
      // The step XML column is wrapped in a ROWS element to give it a single root that matches the
      // /ROWS/ start of the query. The result is then cast to the chosen SQL type.
      return "XMLCAST(XMLQUERY(" + lit(query) + " PASSING XMLTYPE('<ROWS>' || " + q(pathInfo.queryPath.getName()) + "."
          + XmlTable.PATH_XML_COLUMN + " || '</ROWS>') RETURNING CONTENT) AS " + type + ")";
    }

    private String varRef(VarRef varRef, Boolean condition) {
      QueryVariable var = varRef.getVariable();
      if (inBlock()) {
        // The order of these checks matters inside a block: unnested path values first, then bound
        // vertices and edges as ids, then aliases of values expanded, and the rest as quoted
        // names.
        if (unnested(varRef) != null) {
          return unnestedReference(varRef);
        }
        QueryVariable target = getQueryVariable(var);
        if (isVertexOrEdge(target) && conf.containsKey(target) && !isOuterParentVariable(target)) {
          return id(target).toString();
        }
        if (var.getVariableType() == VariableType.EXP_AS_VAR && !isVertexOrEdge(target)) {
          return sql(((ExpAsVar) var).getExp(), condition);
        }
        return q(var.getName());
      }
      // Around the blocks an alias is expanded unless names are used and there is no GROUP BY; in
      // a solution block's WHERE the name is always used.
      if (var.getVariableType() == VariableType.EXP_AS_VAR && !isRaw() && (!o.useAlias || o.aggregate)) {
        return sql(((ExpAsVar) var).getExp(), condition);
      }
      return q(var.getName());
    }

    private String propertyAccess(PropertyAccess pa) {
      if (!inBlock()) {
        // In a block's WHERE a property is table.column; around the blocks it is the projected
        // column named by the printed property access.
        return isRaw() ? escapePropertyAccess(pa) : q(pa.toString());
      }
      if (unnested(pa) != null) {
        return unnestedReference(pa);
      }
      QueryVariable var = getQueryVariable(pa.getVariable());
      // Variables that are unbound in this block, known only through the parent, or not vertices
      // or edges are read by their projected column name.
      if (isOuterParentVariable(var) || !conf.containsKey(var) || !isVertexOrEdge(var)) {
        return q(pa.toString());
      }
      String column = columnName(var, conf.get(var), pa.getPropertyName());
      // If no label of the bound table has the property, it becomes NULL instead of an error.
      return column == null ? "NULL" : q(var.getName()) + "." + q(column);
    }

    private String unnestedReference(QueryExpression exp) {
      return GraphPatternTranslator.getUnnestedExpressionReference(
          new FunctionCall("_ora_unnested_function_", PgqlUtils.buildList(exp)), info.getPathExpressions());
    }

    private String functionCall(FunctionCall fc, String name) {
      List<QueryExpression> args = fc.getArgs();
      if (name.equals("_ora_varref_function_")) {
        return q(((VarRef) args.get(0)).getVariable().getName());
      }
      if (inBlock() && unnested(fc) != null) {
        return unnestedReference(fc);
      }
      // These functions are computed inside the blocks. Around the blocks they are read by the
      // column named by their printed call; inside a block this happens only for an outer parent
      // variable. In a block's WHERE, only label is read this way.
      boolean isColumnReference = name.equals("id") || name.equals("vertex_id") || name.equals("edge_id") || name.equals("label")
          || name.equals("element_number") || name.equals("match_number") || name.equals("is_source_of")
          || name.equals("is_destination_of") || name.equals("_ora_comp_key_f_");
      if (inBlock() ? isColumnReference && isOuterParentVariable(getQueryVariable(argVariable(fc, 0)))
          : isColumnReference && (!isRaw() || name.equals("label"))) {
        return q(fc.toString());
      }
      switch (name) {
        case "id":
        case "vertex_id":
        case "edge_id":
          return sql(args.get(0), false);
        case "label": {
          QueryVariable var = getQueryVariable(argVariable(fc, 0));
          String table = conf.get(var);
          // label() of a bound variable is a constant: the label MetadataConnector gives for its
          // table.
          return lit(var.getVariableType() == VariableType.VERTEX ? mc.getLabelForVertexTable(table) : mc.getLabelForEdgeTable(table));
        }
        case "has_label":
          return hasLabel(fc);
        case "has_prop": {
          QueryVariable var = getQueryVariable(argVariable(fc, 0));
          // Whether the property exists is known from the bound table's metadata, so the result is
          // a constant condition.
          return columnName(var, conf.get(var), ((ConstString) args.get(1)).getValue()) != null ? "1 = 1" : "1 = 0";
        }
        case "is_source_of":
        case "is_destination_of": {
          QueryVariable var0 = argVariable(fc, 0);
          // The arguments may come in either order; when the first one is an edge, the second is
          // taken as the vertex.
          boolean edgeFirst = getQueryVariable(var0).getVariableType() == VariableType.EDGE;
          return isSourceOrDestination(edgeFirst ? argVariable(fc, 1) : var0, edgeFirst ? var0 : argVariable(fc, 1),
              name.equals("is_source_of"));
        }
        case "in_degree":
        case "out_degree":
          return degree(getQueryVariable(argVariable(fc, 0)), name.equals("in_degree"));
        case "all_different": {
          List<String> conditions = new ArrayList<>();
          for (int i = 0; i < args.size(); i++) {
            for (int j = i + 1; j < args.size(); j++) {
              // Pairwise <>: n arguments give n(n-1)/2 comparisons, e.g. 3 arguments give 3. Fewer
              // than two arguments give 1 = 1.
              conditions.add(sql(args.get(i), false) + " <> " + sql(args.get(j), false));
            }
          }
          return conditions.isEmpty() ? "1 = 1" : "(" + String.join(" AND ", conditions) + ")";
        }
        case "_ora_join_key_to_var_": {
          QueryVariable var = getQueryVariable(argVariable(fc, 0));
          String varName = argVariable(fc, 0).getName();
          List<String> conditions = new ArrayList<>();
          // Column <name>_0 holds the table name and <name>_1 onwards the key values. For n with a
          // two-column key this gives n_0 = 'T' AND key1 = n_1 AND key2 = n_2.
          conditions.add(q(varName + "_0") + " = " + lit(conf.get(var)));
          List<String> keys = keyColumns(var);
          for (int i = 0; i < keys.size(); i++) {
            conditions.add(keys.get(i) + " = " + q(varName + "_" + (i + 1)));
          }
          return "(" + String.join(" AND ", conditions) + ")";
        }
        case "_ora_comp_key_xml_f_": {
          QueryVariable var = getQueryVariable(argVariable(fc, 0));
          List<String> parts = new ArrayList<>();
          // For a two-column key the result is '<K0>' || 'T' || '</K0>' || '<K1>' || a || '</K1>'
          // || '<K2>' || b || '</K2>'.
          parts.add("'<K0>' || " + lit(conf.get(var)) + " || '</K0>'");
          List<String> keys = keyColumns(var);
          for (int i = 0; i < keys.size(); i++) {
            parts.add("'<K" + (i + 1) + ">' || " + keys.get(i) + " || '</K" + (i + 1) + ">'");
          }
          return "(" + String.join(" || ", parts) + ")";
        }
        case "element_number":
        case "match_number":
          throw new PgqlToSqlException(fc.getFunctionName() + " is only supported for paths with ONE ROW PER STEP");
        case "java_regexp_like":
          return "REGEXP_LIKE(" + sql(args.get(0), false) + ", " + sql(args.get(1), false) + ")";
        // PGQL ceiling maps to Oracle CEIL, just as java_regexp_like maps to REGEXP_LIKE above.
        case "ceiling":
          return "CEIL(" + sql(args.get(0), false) + ")";
        default:
          // Other functions pass through by name, with their package prefix if any, and their
          // arguments as values.
          return (fc.getPackageName() == null ? "" : fc.getPackageName() + ".") + fc.getFunctionName() + "("
              + args.stream().map(a -> sql(a, false)).collect(Collectors.joining(", ")) + ")";
      }
    }

    private String hasLabel(FunctionCall fc) {
      QueryVariable var = getQueryVariable(argVariable(fc, 0));
      String name = ((ConstString) fc.getArgs().get(1)).getValue();
      boolean isVertex = var.getVariableType() == VariableType.VERTEX;
      Set<String> labels = isVertex ? mc.getAllVertexLabels() : mc.getAllEdgeLabels();
      // The name is matched against the graph's labels by LabelTranslator's rule; when nothing
      // matches, the name is used as written.
      String label = labels.stream().filter(l -> LabelTranslator.labelMatches(l, name, labels)).findFirst().orElse(name);
      if (!inBlock() || isOuterParentVariable(var)) {
        // Outside a block, or for an outer parent variable, the label was projected as a column
        // named by label(v), which is compared with the literal.
        return q(new FunctionCall("label", PgqlUtils.buildList(fc.getArgs().get(0))).toString()) + " = " + lit(label);
      }
      Set<String> tables = isVertex ? mc.getVertexTablesForLabel(label) : mc.getEdgeTablesForLabel(label);
      // In a block the bound table either carries the label or not, so the test is a constant
      // condition.
      return tables != null && tables.contains(conf.get(var)) ? "1 = 1" : "1 = 0";
    }

    /** Solution block: whether the vertex is the source (destination) of the edge. */
    private String isSourceOrDestination(QueryVariable vertexVar, QueryVariable edgeVar, boolean source) {
      QueryVariable vertex = getQueryVariable(vertexVar);
      QueryVariable edge = getQueryVariable(edgeVar);
      String edgeTable = conf.get(edge);
      // If the edge table's source (destination) table is not the vertex's table, no row can
      // match, so the condition is constant false.
      if (!(source ? mc.getSrcTable(edgeTable) : mc.getDstTable(edgeTable)).equals(conf.get(vertex))) {
        return "1 = 0";
      }
      List<Pair<String, String>> foreignKey = source ? mc.getEdgeTableSrcKey(edgeTable) : mc.getEdgeTableDstKey(edgeTable);
      List<String> keys = keyColumns(vertex);
      List<String> conditions = new ArrayList<>();
      for (int i = 0; i < keys.size(); i++) {
        // The i-th vertex key value is paired with the i-th foreign key column of the edge, so
        // both lists must be in the same key order.
        conditions.add(keys.get(i) + " = " + q(edge.getName()) + "." + q(foreignKey.get(i).first));
      }
      return "(" + String.join(" AND ", conditions) + ")";
    }

    /** The number of incoming (outgoing) edges of a vertex. */
    private String degree(QueryVariable vertex, boolean incoming) {
      List<String> counts = new ArrayList<>();
      // Inside a block the vertex table is known, and only edge tables ending at it are counted.
      // Around the blocks, every edge table is counted and matched by id.
      String vertexTable = inBlock() ? conf.get(vertex) : null;
      for (String edgeTable : mc.getEdgeTables().keySet()) {
        String table = incoming ? mc.getDstTable(edgeTable) : mc.getSrcTable(edgeTable);
        if (vertexTable != null && !table.equals(vertexTable)) {
          continue;
        }
        // Foreign key columns are qualified with X$, the alias of the edge table in the counting
        // subquery.
        List<String> foreignKey = (incoming ? mc.getEdgeTableDstKey(edgeTable) : mc.getEdgeTableSrcKey(edgeTable)).stream()
            .map(k -> "X$." + q(k.first)).collect(Collectors.toList());
        String condition;
        if (vertexTable != null) {
          List<String> keys = keyColumns(vertex);
          List<String> conditions = new ArrayList<>();
          for (int i = 0; i < keys.size(); i++) {
            conditions.add(foreignKey.get(i) + " = " + keys.get(i));
          }
          condition = String.join(" AND ", conditions);
        } else {
          // Around the blocks the vertex is a projected id column. So the edge's foreign key is
          // turned into the same id text for the vertex table and compared with it.
          condition = id(table, foreignKey, isStringKey(true, table, mc.getVertexTableKey(table))) + " = " + q(vertex.getName());
        }
        // Each edge table gets one correlated COUNT, and the counts are summed, e.g. (SELECT
        // COUNT(*) ...) + (SELECT COUNT(*) ...); with no edge table the degree is 0.
        counts.add("(SELECT COUNT(*) FROM " + new TableReference(mc.getSchemaQualifiedEdgeTableName(edgeTable), null).prettyPrint()
            + " X$ WHERE " + condition + ")");
      }
      return counts.isEmpty() ? "0" : "(" + String.join(" + ", counts) + ")";
    }

    private String subquery(Subquery subquery) {
      SelectQuery query = subquery.getQuery();
      QueryContext ctx = inBlock() ? info.ctx : o.ctx;
      // Inside a block the subquery is correlated with this block's instantiation; around the
      // blocks it gets none.
      SubqueryInfo subqueryInfo = inBlock() ? info.subqueryInfo.forSubquery(true, conf) : o.subqueryInfo.forSubquery(false, null);
      boolean isExists = subquery.getExpType() == ExpressionType.EXISTS;
      TableExpression translation;
      // The short form applies only to EXISTS over one graph pattern without GROUP BY, HAVING,
      // LIMIT, OFFSET, constraints or aggregates in the projection. Any of these needs the full
      // query translation.
      if (isExists && query.getTableExpressions().size() == 1
          && query.getTableExpressions().get(0).getTableExpressionType() == TableExpressionType.GRAPH_PATTERN
          && query.getGroupBy() == null && query.getHaving() == null && query.getLimit() == null && query.getOffset() == null
          && query.getConstraints().isEmpty()
          && query.getProjection().getElements().stream().noneMatch(e -> containsAggregate(e.getExp()))) {
        // only whether there is a match counts: the solution blocks alone, without a query around them
        translation = GraphPatternTranslator.translateGraphPattern(new ArrayList<>(query.getProjection().getElements()),
            (GraphPattern) query.getTableExpressions().get(0), new ArrayList<>(), new ArrayList<>(), null, new HashMap<>(), mc,
            ctx, subqueryInfo);
      } else {
        translation = QueryTranslator.translateQuery(query, mc, ctx, subqueryInfo);
      }
      // The translation is marked as nested before it is printed.
      translation.setIsSubquery(true);
      return (isExists ? "EXISTS (" : "(") + translation.prettyPrint() + ")";
    }

    /** The SQL of the key values of a vertex or edge in the solution block, in key order. */
    private List<String> keyColumns(QueryVariable var) {
      String table = conf.get(var);
      // A vertex reached through an edge and not joined on its own table takes its key values from
      // the edge's foreign key columns, qualified by the edge's name.
      if (var.getVariableType() == VariableType.VERTEX && !info.needVertexConnectionJoin(var)) {
        Pair<oracle.pgql.lang.ir.VertexPairConnection, Position> edge = info.getEdgeConnection(var);
        String edgeTable = conf.get(edge.first);
        return (edge.second == Position.SRC ? mc.getEdgeTableSrcKey(edgeTable) : mc.getEdgeTableDstKey(edgeTable)).stream()
            .map(k -> q(edge.first.getName()) + "." + q(k.first)).collect(Collectors.toList());
      }
      List<String> key = var.getVariableType() == VariableType.VERTEX ? mc.getVertexTableKey(table) : mc.getEdgeTableKey(table);
      // Otherwise each key column of the bound table is qualified by the variable name.
      return key.stream().map(k -> q(var.getName()) + "." + q(k)).collect(Collectors.toList());
    }

    private List<Boolean> isStringKey(boolean isVertex, String table, List<String> key) {
      return key.stream().map(k -> isVertex ? !mc.isNotVertexStringKeyColumn(table, k) : !mc.isNotEdgeStringKeyColumn(table, k))
          .collect(Collectors.toList());
    }

    /** The id of a vertex or edge of the solution block, as {@code 'TABLE' || '(' || key || ')'}. */
    private QueryExpression id(QueryVariable var) {
      String table = conf.get(var);
      boolean isVertex = var.getVariableType() == VariableType.VERTEX;
      // The key values come from keyColumns, possibly an edge's foreign key, while the string
      // flags come from the bound table's own key, matched by position.
      return id(table, keyColumns(var), isStringKey(isVertex, table, isVertex ? mc.getVertexTableKey(table) : mc.getEdgeTableKey(table)));
    }

    private QueryExpression id(String table, List<String> keys, List<Boolean> isString) {
      QueryExpression key = null;
      for (int i = 0; i < keys.size(); i++) {
        String column = keys.get(i);
        // A string key value is quoted, with inner quotes doubled, only when it contains a comma,
        // parenthesis or double quote. Example: key values 1 and a,b of table T give T(1,"a,b").
        QueryExpression value = isString.get(i) ? new FunctionCall("DECODE", PgqlUtils.buildList(
            new FunctionCall("REGEXP_INSTR", PgqlUtils.buildList(new Sql(column), new Sql(KEY_ESCAPE_PATTERN))),
            new Sql("'0'"), new Sql(column), new Sql("'\"' || REGEXP_REPLACE(" + column + ", '\"', '\"\"') || '\"'")))
            : new Sql(column);
        // Values are joined with ',' so that a multi-column key reads a,b inside the parentheses.
        key = key == null ? value : new ConcatExpression(new ConcatExpression(key, new Sql("','")), value);
      }
      return new ConcatExpression(new ConcatExpression(new ConcatExpression(new Sql(lit(escapeTableName(table))), new Sql("'('")),
          key), new Sql("')'"));
    }

    /** The column of a property in a table, or null; the property name is matched exactly, else ignoring case. */
    private String columnName(QueryVariable var, String table, String property) {
      boolean isVertex = var.getVariableType() == VariableType.VERTEX;
      ElementTable elementTable = isVertex ? mc.getVertexTables().get(table) : mc.getEdgeTables().get(table);
      // The properties of all labels of the table are searched together.
      List<String> properties = elementTable.getLabels().stream().flatMap(l -> l.getProperties().stream()).collect(Collectors.toList());
      // An exact match comes first, then the first case-insensitive one; e.g. property Name finds
      // NAME when no Name exists.
      String name = properties.contains(property) ? property
          : properties.stream().filter(p -> p.equalsIgnoreCase(property)).findFirst().orElse(null);
      return name == null ? null : isVertex ? mc.getColumnNameForVertexTable(table, name) : mc.getColumnNameForEdgeTable(table, name);
    }
  }
}
