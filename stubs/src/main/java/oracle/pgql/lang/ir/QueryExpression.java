// Replaces part of Oracle's PGQL library: the expression IR (QueryExpression and its nested node types).
// Written from how this project calls it. toString() prints PGQL-like text that the translators paste as SQL.
package oracle.pgql.lang.ir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public interface QueryExpression {

  ExpressionType getExpType();

  void accept(QueryExpressionVisitor v);

  enum ExpressionType {
    VARREF, BIND_VARIABLE, PROP_ACCESS, STAR, ALL_PROPERTIES, INTEGER, DECIMAL, STRING, BOOLEAN, DATE, TIME, TIMESTAMP,
    TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE, SUB, ADD, MUL, DIV, MOD, UMIN, AND, OR, NOT, EQUAL, NOT_EQUAL, GREATER,
    GREATER_EQUAL, LESS, LESS_EQUAL, CONCAT, AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_AVG, AGGR_SUM, AGGR_ARRAY_AGG, AGGR_LISTAGG,
    AGGR_JSON_ARRAYAGG, EXISTS, SCALAR_SUBQUERY, FUNCTION_CALL, CAST, EXTRACT_EXPRESSION, IN_EXPRESSION, IN_VALUE_LIST, IS_NULL,
    IF_ELSE, SIMPLE_CASE, SUBSTRING, SOURCE_DESTINATION_PREDICATE, DERIVED_TABLE
  }

  /** Binding strength used for parenthesising: OR 1, AND 2, NOT 3, comparisons 4, || 5, + - 6, * / % 7, unary - 8, atoms 9. */
  private static int prec(QueryExpression e) {
    switch (e.getExpType()) {
      case OR: return 1;
      case AND: return 2;
      case NOT: return 3;
      case EQUAL: case NOT_EQUAL: case GREATER: case GREATER_EQUAL: case LESS: case LESS_EQUAL: case IS_NULL:
      case IN_EXPRESSION: case SOURCE_DESTINATION_PREDICATE: return 4;
      case CONCAT: return 5;
      case ADD: case SUB: return 6;
      case MUL: case DIV: case MOD: return 7;
      case UMIN: return 8;
      default: return 9;
    }
  }

  private static String wrap(QueryExpression e, boolean paren) {
    return paren ? "(" + e + ")" : String.valueOf(e);
  }

  private static <T> List<T> copy(List<T> l) {
    return l == null ? new ArrayList<>() : new ArrayList<>(l);
  }

  /** Common base: structural equality over {@link #fields()}. */
  abstract class AbstractQueryExpression implements QueryExpression {
    protected abstract Object[] fields();

    @Override
    public boolean equals(Object o) {
      return o != null && o.getClass() == getClass() && Arrays.equals(fields(), ((AbstractQueryExpression) o).fields());
    }

    @Override
    public int hashCode() {
      return 31 * getClass().getName().hashCode() + Arrays.hashCode(fields());
    }
  }

  abstract class UnaryExpression extends AbstractQueryExpression {
    private QueryExpression exp;

    protected UnaryExpression(QueryExpression exp) { this.exp = exp; }
    public QueryExpression getExp() { return exp; }
    public void setExp(QueryExpression exp) { this.exp = exp; }
    @Override protected Object[] fields() { return new Object[] { exp }; }
  }

  abstract class BinaryExpression extends AbstractQueryExpression {
    private QueryExpression exp1;
    private QueryExpression exp2;

    protected BinaryExpression(QueryExpression exp1, QueryExpression exp2) {
      this.exp1 = exp1;
      this.exp2 = exp2;
    }

    public QueryExpression getExp1() { return exp1; }
    public void setExp1(QueryExpression exp1) { this.exp1 = exp1; }
    public QueryExpression getExp2() { return exp2; }
    public void setExp2(QueryExpression exp2) { this.exp2 = exp2; }
    @Override protected Object[] fields() { return new Object[] { exp1, exp2 }; }

    protected abstract String operator();

    @Override
    public String toString() {
      int p = prec(this);
      boolean comparison = p == 4;
      return wrap(exp1, prec(exp1) < p || (comparison && prec(exp1) == p)) + " " + operator() + " " + wrap(exp2, prec(exp2) <= p);
    }
  }

  interface ArithmeticExpression {
    class Add extends BinaryExpression {
      public Add(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.ADD; }
      protected String operator() { return "+"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Sub extends BinaryExpression {
      public Sub(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.SUB; }
      protected String operator() { return "-"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Mul extends BinaryExpression {
      public Mul(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.MUL; }
      protected String operator() { return "*"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Div extends BinaryExpression {
      public Div(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.DIV; }
      protected String operator() { return "/"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Mod extends BinaryExpression {
      public Mod(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.MOD; }
      protected String operator() { return "%"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class UMin extends UnaryExpression {
      public UMin(QueryExpression exp) { super(exp); }
      public ExpressionType getExpType() { return ExpressionType.UMIN; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "-" + wrap(getExp(), prec(getExp()) < 9 || String.valueOf(getExp()).startsWith("-"));
      }
    }
  }

  interface LogicalExpression {
    class And extends BinaryExpression {
      public And(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.AND; }
      protected String operator() { return "AND"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Or extends BinaryExpression {
      public Or(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.OR; }
      protected String operator() { return "OR"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Not extends UnaryExpression {
      public Not(QueryExpression exp) { super(exp); }
      public ExpressionType getExpType() { return ExpressionType.NOT; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return "NOT " + wrap(getExp(), prec(getExp()) < 9); }
    }
  }

  interface RelationalExpression {
    class Equal extends BinaryExpression {
      public Equal(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.EQUAL; }
      protected String operator() { return "="; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class NotEqual extends BinaryExpression {
      public NotEqual(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.NOT_EQUAL; }
      protected String operator() { return "<>"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Greater extends BinaryExpression {
      public Greater(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.GREATER; }
      protected String operator() { return ">"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class GreaterEqual extends BinaryExpression {
      public GreaterEqual(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.GREATER_EQUAL; }
      protected String operator() { return ">="; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class Less extends BinaryExpression {
      public Less(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.LESS; }
      protected String operator() { return "<"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class LessEqual extends BinaryExpression {
      public LessEqual(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
      public ExpressionType getExpType() { return ExpressionType.LESS_EQUAL; }
      protected String operator() { return "<="; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }
  }

  class ConcatExpression extends BinaryExpression {
    public ConcatExpression(QueryExpression exp1, QueryExpression exp2) { super(exp1, exp2); }
    public ExpressionType getExpType() { return ExpressionType.CONCAT; }
    protected String operator() { return "||"; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
  }

  /** Literals; each subclass has a typed getValue(). */
  abstract class Constant extends AbstractQueryExpression {
    protected abstract Object value();
    @Override protected Object[] fields() { return new Object[] { value() }; }
    @Override public String toString() { return String.valueOf(value()); }

    public static class ConstInteger extends Constant {
      private final long value;
      public ConstInteger(long value) { this.value = value; }
      public long getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.INTEGER; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstDecimal extends Constant {
      private final double value;
      public ConstDecimal(double value) { this.value = value; }
      public double getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.DECIMAL; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstString extends Constant {
      private final String value;
      public ConstString(String value) { this.value = value; }
      public String getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.STRING; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return PgqlUtils.printLiteral(value); }
    }

    public static class ConstBoolean extends Constant {
      private final boolean value;
      public ConstBoolean(boolean value) { this.value = value; }
      public boolean getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.BOOLEAN; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    public static class ConstDate extends Constant {
      private final LocalDate value;
      public ConstDate(LocalDate value) { this.value = value; }
      public LocalDate getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.DATE; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return "DATE '" + value + "'"; }
    }

    public static class ConstTime extends Constant {
      private final LocalTime value;
      public ConstTime(LocalTime value) { this.value = value; }
      public LocalTime getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.TIME; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return "TIME '" + DateTimeFormatter.ISO_LOCAL_TIME.format(value) + "'"; }
    }

    public static class ConstTimestamp extends Constant {
      private final LocalDateTime value;
      public ConstTimestamp(LocalDateTime value) { this.value = value; }
      public LocalDateTime getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.TIMESTAMP; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "TIMESTAMP '" + value.toLocalDate() + " " + DateTimeFormatter.ISO_LOCAL_TIME.format(value.toLocalTime()) + "'";
      }
    }

    public static class ConstTimeWithTimezone extends Constant {
      private final OffsetTime value;
      public ConstTimeWithTimezone(OffsetTime value) { this.value = value; }
      public OffsetTime getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.TIME_WITH_TIMEZONE; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return "TIME '" + DateTimeFormatter.ISO_OFFSET_TIME.format(value) + "'"; }
    }

    public static class ConstTimestampWithTimezone extends Constant {
      private final OffsetDateTime value;
      public ConstTimestampWithTimezone(OffsetDateTime value) { this.value = value; }
      public OffsetDateTime getValue() { return value; }
      protected Object value() { return value; }
      public ExpressionType getExpType() { return ExpressionType.TIMESTAMP_WITH_TIMEZONE; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }

      @Override
      public String toString() {
        return "TIMESTAMP '" + value.toLocalDate() + " " + DateTimeFormatter.ISO_OFFSET_TIME.format(value.toOffsetTime()) + "'";
      }
    }
  }

  /** A bind variable {@code ?}; parameterIndex is its 1-based position in the query text. */
  class BindVariable extends AbstractQueryExpression {
    private final int parameterIndex;

    public BindVariable(int parameterIndex) { this.parameterIndex = parameterIndex; }
    public int getParameterIndex() { return parameterIndex; }
    public ExpressionType getExpType() { return ExpressionType.BIND_VARIABLE; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { parameterIndex }; }
    @Override public String toString() { return "?"; }
  }

  class VarRef extends AbstractQueryExpression {
    private QueryVariable variable;

    public VarRef(QueryVariable variable) { this.variable = variable; }
    public QueryVariable getVariable() { return variable; }
    public void setVariable(QueryVariable variable) { this.variable = variable; }
    public ExpressionType getExpType() { return ExpressionType.VARREF; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { variable }; }
    @Override public String toString() { return variable.getName(); }
  }

  class PropertyAccess extends AbstractQueryExpression {
    private QueryVariable variable;
    private String propertyName;

    public PropertyAccess(QueryVariable variable, String propertyName) {
      this.variable = variable;
      this.propertyName = propertyName;
    }

    public QueryVariable getVariable() { return variable; }
    public void setVariable(QueryVariable variable) { this.variable = variable; }
    public String getPropertyName() { return propertyName; }
    public ExpressionType getExpType() { return ExpressionType.PROP_ACCESS; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { variable, propertyName }; }
    @Override public String toString() { return variable.getName() + "." + propertyName; }
  }

  /** {@code *}, e.g. the argument of COUNT(*). */
  class Star extends AbstractQueryExpression {
    public ExpressionType getExpType() { return ExpressionType.STAR; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[0]; }
    @Override public String toString() { return "*"; }
  }

  /** {@code n.*} in SELECT. */
  class AllProperties extends AbstractQueryExpression {
    private VarRef varRef;

    public AllProperties(VarRef varRef) { this.varRef = varRef; }

    public VarRef getVarRef() { return varRef; }
    public ExpressionType getExpType() { return ExpressionType.ALL_PROPERTIES; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { varRef }; }
    @Override public String toString() { return varRef + ".*"; }
  }

  interface Aggregation extends QueryExpression {

    abstract class AbstractAggregation extends UnaryExpression implements Aggregation {
      private boolean distinct;

      protected AbstractAggregation(boolean distinct, QueryExpression exp) {
        super(exp);
        this.distinct = distinct;
      }

      public boolean isDistinct() { return distinct; }
      protected abstract String name();
      protected String extra() { return ""; }
      @Override protected Object[] fields() { return new Object[] { getExp(), distinct }; }
      @Override public String toString() { return name() + "(" + (distinct ? "DISTINCT " : "") + getExp() + extra() + ")"; }
    }

    class AggrCount extends AbstractAggregation {
      public AggrCount(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_COUNT; }
      protected String name() { return "COUNT"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrMin extends AbstractAggregation {
      public AggrMin(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_MIN; }
      protected String name() { return "MIN"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrMax extends AbstractAggregation {
      public AggrMax(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_MAX; }
      protected String name() { return "MAX"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrSum extends AbstractAggregation {
      public AggrSum(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_SUM; }
      protected String name() { return "SUM"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrAvg extends AbstractAggregation {
      public AggrAvg(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_AVG; }
      protected String name() { return "AVG"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrArrayAgg extends AbstractAggregation {
      public AggrArrayAgg(boolean distinct, QueryExpression exp) { super(distinct, exp); }
      public ExpressionType getExpType() { return ExpressionType.AGGR_ARRAY_AGG; }
      protected String name() { return "ARRAY_AGG"; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
    }

    class AggrListagg extends AbstractAggregation {
      private String separator;

      public AggrListagg(boolean distinct, QueryExpression exp, String separator) {
        super(distinct, exp);
        this.separator = separator;
      }

      public String getSeparator() { return separator; }
      public ExpressionType getExpType() { return ExpressionType.AGGR_LISTAGG; }
      protected String name() { return "LISTAGG"; }
      protected String extra() { return separator == null ? "" : ", " + PgqlUtils.printLiteral(separator); }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override protected Object[] fields() { return new Object[] { getExp(), isDistinct(), separator }; }
    }

    class AggrJsonArrayagg extends AbstractAggregation {
      private OrderBy orderBy;

      public AggrJsonArrayagg(boolean distinct, QueryExpression exp, OrderBy orderBy) {
        super(distinct, exp);
        this.orderBy = orderBy == null ? new OrderBy(null) : orderBy;
      }

      public OrderBy getOrderBy() { return orderBy; }
      public ExpressionType getExpType() { return ExpressionType.AGGR_JSON_ARRAYAGG; }
      protected String name() { return "JSON_ARRAYAGG"; }
      protected String extra() { return orderBy.getElements().isEmpty() ? "" : " " + orderBy; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override protected Object[] fields() { return new Object[] { getExp(), isDistinct(), orderBy.getElements() }; }
    }
  }

  /** A nested SELECT: EXISTS, scalar subquery or derived table (LATERAL). */
  abstract class Subquery extends AbstractQueryExpression {
    private SelectQuery query;

    protected Subquery(SelectQuery query) { this.query = query; }
    public SelectQuery getQuery() { return query; }
    @Override protected Object[] fields() { return new Object[] { query }; }
  }

  class ScalarSubquery extends Subquery {
    public ScalarSubquery(SelectQuery query) { super(query); }
    public ExpressionType getExpType() { return ExpressionType.SCALAR_SUBQUERY; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override public String toString() { return "( " + getQuery() + " )"; }
  }

  interface Function {
    class Exists extends Subquery {
      public Exists(SelectQuery query) { super(query); }
      public ExpressionType getExpType() { return ExpressionType.EXISTS; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override public String toString() { return "EXISTS ( " + getQuery() + " )"; }
    }

    class Cast extends AbstractQueryExpression {
      private QueryExpression exp;
      private String targetTypeName;

      public Cast(QueryExpression exp, String targetTypeName) {
        this.exp = exp;
        this.targetTypeName = targetTypeName;
      }

      public QueryExpression getExp() { return exp; }
      public void setExp(QueryExpression exp) { this.exp = exp; }
      public String getTargetTypeName() { return targetTypeName; }
      public ExpressionType getExpType() { return ExpressionType.CAST; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override protected Object[] fields() { return new Object[] { exp, targetTypeName }; }
      @Override public String toString() { return "CAST(" + exp + " AS " + targetTypeName + ")"; }
    }
  }

  /** A (possibly package-qualified) function call; the name keeps its case. */
  class FunctionCall extends AbstractQueryExpression {
    private String packageName;
    private String functionName;
    private List<QueryExpression> args;

    public FunctionCall(String functionName, List<QueryExpression> args) {
      this(null, functionName, args);
    }

    public FunctionCall(String packageName, String functionName, List<QueryExpression> args) {
      this.packageName = packageName;
      this.functionName = functionName;
      this.args = copy(args);
    }

    public String getPackageName() { return packageName; }
    public String getFunctionName() { return functionName; }
    public List<QueryExpression> getArgs() { return args; }
    public ExpressionType getExpType() { return ExpressionType.FUNCTION_CALL; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { packageName, functionName, args }; }

    @Override
    public String toString() {
      return (packageName == null ? "" : packageName + ".") + functionName + "("
          + args.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
    }
  }

  class ExtractExpression extends AbstractQueryExpression {
    public enum ExtractField { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TIMEZONE_HOUR, TIMEZONE_MINUTE }

    private ExtractField field;
    private QueryExpression exp;

    public ExtractExpression(ExtractField field, QueryExpression exp) {
      this.field = field;
      this.exp = exp;
    }

    public ExtractField getField() { return field; }
    public QueryExpression getExp() { return exp; }
    public void setExp(QueryExpression exp) { this.exp = exp; }
    public ExpressionType getExpType() { return ExpressionType.EXTRACT_EXPRESSION; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { field, exp }; }
    @Override public String toString() { return "EXTRACT(" + field + " FROM " + exp + ")"; }
  }

  class IsNull extends AbstractQueryExpression {
    private QueryExpression exp;

    public IsNull(QueryExpression exp) { this.exp = exp; }
    public QueryExpression getExp() { return exp; }
    public void setExp(QueryExpression exp) { this.exp = exp; }
    public ExpressionType getExpType() { return ExpressionType.IS_NULL; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { exp }; }
    @Override public String toString() { return wrap(exp, prec(exp) <= 4) + " IS NULL"; }
  }

  /** Searched CASE: {@code CASE WHEN exp1 THEN exp2 ELSE exp3 END}; exp3 may be null. */
  class IfElse extends AbstractQueryExpression {
    private QueryExpression exp1;
    private QueryExpression exp2;
    private QueryExpression exp3;

    public IfElse(QueryExpression exp1, QueryExpression exp2, QueryExpression exp3) {
      this.exp1 = exp1;
      this.exp2 = exp2;
      this.exp3 = exp3;
    }

    public QueryExpression getExp1() { return exp1; }
    public void setExp1(QueryExpression exp1) { this.exp1 = exp1; }
    public QueryExpression getExp2() { return exp2; }
    public void setExp2(QueryExpression exp2) { this.exp2 = exp2; }
    public QueryExpression getExp3() { return exp3; }
    public void setExp3(QueryExpression exp3) { this.exp3 = exp3; }
    public ExpressionType getExpType() { return ExpressionType.IF_ELSE; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { exp1, exp2, exp3 }; }

    @Override
    public String toString() {
      return "CASE WHEN " + exp1 + " THEN " + exp2 + (exp3 == null ? "" : " ELSE " + exp3) + " END";
    }
  }

  /** One {@code WHEN when THEN then} of a simple CASE. */
  class WhenThenExpression {
    private QueryExpression when;
    private QueryExpression then;

    public WhenThenExpression(QueryExpression when, QueryExpression then) {
      this.when = when;
      this.then = then;
    }

    public QueryExpression getWhen() { return when; }
    public void setWhen(QueryExpression when) { this.when = when; }
    public QueryExpression getThen() { return then; }
    public void setThen(QueryExpression then) { this.then = then; }
    @Override public boolean equals(Object o) {
      return o instanceof WhenThenExpression && Objects.equals(when, ((WhenThenExpression) o).when)
          && Objects.equals(then, ((WhenThenExpression) o).then);
    }
    @Override public int hashCode() { return Objects.hash(when, then); }
    @Override public String toString() { return "WHEN " + when + " THEN " + then; }
  }

  /** Simple CASE: {@code CASE caseOperand WHEN .. THEN .. [ELSE elseExp] END}; elseExp may be null. */
  class SimpleCase extends AbstractQueryExpression {
    private QueryExpression caseOperand;
    private List<WhenThenExpression> whenThenExps;
    private QueryExpression elseExp;

    public SimpleCase(QueryExpression caseOperand, List<WhenThenExpression> whenThenExps, QueryExpression elseExp) {
      this.caseOperand = caseOperand;
      this.whenThenExps = copy(whenThenExps);
      this.elseExp = elseExp;
    }

    public QueryExpression getCaseOperand() { return caseOperand; }
    public void setCaseOperand(QueryExpression caseOperand) { this.caseOperand = caseOperand; }
    public List<WhenThenExpression> getWhenThenExps() { return whenThenExps; }
    public QueryExpression getElseExp() { return elseExp; }
    public void setElseExp(QueryExpression elseExp) { this.elseExp = elseExp; }

    public ExpressionType getExpType() { return ExpressionType.SIMPLE_CASE; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { caseOperand, whenThenExps, elseExp }; }

    @Override
    public String toString() {
      return "CASE " + caseOperand + " " + whenThenExps.stream().map(String::valueOf).collect(Collectors.joining(" "))
          + (elseExp == null ? "" : " ELSE " + elseExp) + " END";
    }
  }

  /** {@code SUBSTRING(exp FROM startPosition [FOR stringLength])}; stringLength may be null. */
  class SubstringExpression extends AbstractQueryExpression {
    private QueryExpression exp;
    private QueryExpression startPosition;
    private QueryExpression stringLength;

    public SubstringExpression(QueryExpression exp, QueryExpression startPosition, QueryExpression stringLength) {
      this.exp = exp;
      this.startPosition = startPosition;
      this.stringLength = stringLength;
    }

    public QueryExpression getExp() { return exp; }
    public void setExp(QueryExpression exp) { this.exp = exp; }
    public QueryExpression getStartPosition() { return startPosition; }
    public void setStartPosition(QueryExpression startPosition) { this.startPosition = startPosition; }
    public QueryExpression getStringLength() { return stringLength; }
    public void setStringLength(QueryExpression stringLength) { this.stringLength = stringLength; }
    public ExpressionType getExpType() { return ExpressionType.SUBSTRING; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { exp, startPosition, stringLength }; }

    @Override
    public String toString() {
      return "SUBSTRING(" + exp + " FROM " + startPosition + (stringLength == null ? "" : " FOR " + stringLength) + ")";
    }
  }

  /** {@code exp IN inValueList}; inValueList is an InValueList or a BindVariable. */
  class InPredicate extends AbstractQueryExpression {
    private QueryExpression exp;
    private QueryExpression inValueList;

    public InPredicate(QueryExpression exp, QueryExpression inValueList) {
      this.exp = exp;
      this.inValueList = inValueList;
    }

    public QueryExpression getExp() { return exp; }
    public void setExp(QueryExpression exp) { this.exp = exp; }
    public QueryExpression getInValueList() { return inValueList; }
    public void setInValueList(QueryExpression inValueList) { this.inValueList = inValueList; }
    public ExpressionType getExpType() { return ExpressionType.IN_EXPRESSION; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { exp, inValueList }; }
    @Override public String toString() { return wrap(exp, prec(exp) <= 4) + " IN " + inValueList; }

    /** A list of literals of one type (integers and decimals mix to DECIMAL). */
    public static class InValueList extends AbstractQueryExpression {
      private final List<QueryExpression> values;
      private final ExpressionType arrayElementType;

      public InValueList(List<QueryExpression> values) {
        this.values = copy(values);
        ExpressionType t = null;
        for (QueryExpression e : this.values) {
          ExpressionType et = e.getExpType();
          if (t == null || t == et) {
            t = et;
          } else if ((t == ExpressionType.INTEGER || t == ExpressionType.DECIMAL)
              && (et == ExpressionType.INTEGER || et == ExpressionType.DECIMAL)) {
            t = ExpressionType.DECIMAL;
          } else {
            throw new IllegalArgumentException("IN value list mixes " + t + " and " + et + " values");
          }
        }
        this.arrayElementType = t;
      }

      public List<QueryExpression> getValues() { return values; }
      public ExpressionType getArrayElementType() { return arrayElementType; }

      public long[] getIntegerValues() {
        return values.stream().mapToLong(e -> ((Constant.ConstInteger) e).getValue()).toArray();
      }

      public double[] getDecimalValues() {
        return values.stream().mapToDouble(e -> e instanceof Constant.ConstInteger ? ((Constant.ConstInteger) e).getValue()
            : ((Constant.ConstDecimal) e).getValue()).toArray();
      }

      public String[] getStringValues() {
        return values.stream().map(e -> ((Constant.ConstString) e).getValue()).toArray(String[]::new);
      }

      public LocalDate[] getDateValues() {
        return values.stream().map(e -> ((Constant.ConstDate) e).getValue()).toArray(LocalDate[]::new);
      }

      public LocalDateTime[] getTimestampValues() {
        return values.stream().map(e -> ((Constant.ConstTimestamp) e).getValue()).toArray(LocalDateTime[]::new);
      }

      public ExpressionType getExpType() { return ExpressionType.IN_VALUE_LIST; }
      public void accept(QueryExpressionVisitor v) { v.visit(this); }
      @Override protected Object[] fields() { return new Object[] { values }; }
      @Override public String toString() { return values.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")")); }
    }
  }

  /** {@code v IS SOURCE OF e} (source = true) or {@code v IS DESTINATION OF e}. */
  class SourceDestinationPredicate extends AbstractQueryExpression {
    private VarRef vertexReference;
    private VarRef edgeReference;
    private boolean source;

    public SourceDestinationPredicate(VarRef vertexReference, VarRef edgeReference, boolean source) {
      this.vertexReference = vertexReference;
      this.edgeReference = edgeReference;
      this.source = source;
    }

    public VarRef getVertexReference() { return vertexReference; }
    public VarRef getEdgeReference() { return edgeReference; }
    public boolean isSource() { return source; }
    public ExpressionType getExpType() { return ExpressionType.SOURCE_DESTINATION_PREDICATE; }
    public void accept(QueryExpressionVisitor v) { v.visit(this); }
    @Override protected Object[] fields() { return new Object[] { vertexReference, edgeReference, source }; }

    @Override
    public String toString() {
      return vertexReference + " IS " + (source ? "SOURCE" : "DESTINATION") + " OF " + edgeReference;
    }
  }
}
