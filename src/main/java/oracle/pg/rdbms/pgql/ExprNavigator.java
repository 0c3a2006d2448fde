/*
 * Walks a PGQL expression tree depth-first and turns it into SQL through an ExprTransVisitor. For
 * each node it first translates the children recursively, collecting each child's SQL fragments
 * and type family into parallel arrays. It then calls the visitor overload for the node's concrete
 * type with those arrays. A variable bound to an aliased expression (EXP_AS_VAR) is replaced by
 * the expression held in the alias map before translation. Two flags travel down the recursion:
 * isRoot is true only for the entry node and for nodes that replace it through alias or CASE
 * rewriting, and negated becomes true under a NOT and stays true for all its descendants.
 */
package oracle.pg.rdbms.pgql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprNavigator {
    /**
     * Each debug message is guarded by isDebugEnabled, so the string concatenation is skipped when
     * debug logging is off.
     */
    private static Logger ms_log = LoggerFactory.getLogger(ExprNavigator.class);
    /**
     * Maps an alias name to the expression it stands for. It is never null after construction, so
     * lookups need no null check.
     */
    private final Map<String, QueryExpression> exprAliasMap;
    private final BindValueInfo bvInfo;
    private ExprNavigator(Map<String, QueryExpression> exprAliasMap, BindValueInfo bvInfo) {
        // A null map becomes an empty map, so every VARREF or PROP_ACCESS then falls through to a
        // direct visit.
        if (exprAliasMap != null) {
            this.exprAliasMap = exprAliasMap;
        } else {
            this.exprAliasMap = new HashMap<>();
        }
        this.bvInfo = bvInfo;
    }

    /**
     * Each call builds a new navigator. The given map is kept by reference, so later changes to it
     * are seen during translation.
     */
    public static ExprNavigator getExprNavigator(Map<String, QueryExpression> exprAliasMap, BindValueInfo bvInfo) {
        return new ExprNavigator(exprAliasMap, bvInfo);
    }

    /**
     * Entry point for a whole expression: the top node is treated as the root and starts out not
     * negated.
     */
    protected ExprTranslation accept(QueryExpression qe, ExprTransVisitor v) throws PgqlToSqlException {
        return accept(qe, v, true, false);
    }

    // This method will navigate the sub expressions and generate the translation
    protected ExprTranslation accept(QueryExpression qe, ExprTransVisitor v, boolean isRoot, boolean negated)
            throws PgqlToSqlException {
        if (ms_log.isDebugEnabled()) {
            ms_log.debug("Accepting: " + qe + " [" + qe.getClass().getName() + "] isRoot=[" + isRoot + "] negated=["
                     + negated + "]");
        }
        // The expression type, not the Java class, picks the branch, and each branch casts qe to
        // the class that type implies.
        ExpressionType exprType = qe.getExpType();
        // Leaf node cases:
        switch (exprType) {
            // Just the content matters, use visit() for value types
            case INTEGER:
                // Constants, bind variables and STAR have no sub-expressions, so the visitor gets
                // null for both child arrays.
                return v.visit((QueryExpression.Constant.ConstInteger) qe, null, null, isRoot, negated);
            case DECIMAL:
                return v.visit((QueryExpression.Constant.ConstDecimal) qe, null, null, isRoot, negated);
            case STRING:
                return v.visit((QueryExpression.Constant.ConstString) qe, null, null, isRoot, negated);
            case BOOLEAN:
                return v.visit((QueryExpression.Constant.ConstBoolean) qe, null, null, isRoot, negated);
            case DATE:
                return v.visit((QueryExpression.Constant.ConstDate) qe, null, null, isRoot, negated);
            case TIME:
                return v.visit((QueryExpression.Constant.ConstTime) qe, null, null, isRoot, negated);
            case TIMESTAMP:
                return v.visit((QueryExpression.Constant.ConstTimestamp) qe, null, null, isRoot, negated);
            case TIME_WITH_TIMEZONE:
                return v.visit((QueryExpression.Constant.ConstTimeWithTimezone) qe, null, null, isRoot, negated);
            case TIMESTAMP_WITH_TIMEZONE:
                return v.visit((QueryExpression.Constant.ConstTimestampWithTimezone) qe, null, null, isRoot, negated);
            case BIND_VARIABLE:
                return v.visit((QueryExpression.BindVariable) qe, null, null, isRoot, negated);

            case VARREF:
                QueryVariable qv = ((VarRef) qe).getVariable();
                String varName = qv.getName();
                if (ms_log.isDebugEnabled()) {
                    ms_log.debug("\nChecking VarRef:" + varName);
                }
                // Substitution needs both a map entry and the EXP_AS_VAR type; a graph variable
                // whose name matches an alias is visited as itself.
                if (exprAliasMap.containsKey(varName)
                        && qv.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR) {
                    QueryExpression mappedExpr = exprAliasMap.get(varName);
                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug("\nFound Mapped Expression:" + mappedExpr);
                    }
                    // The mapped expression is translated in place of the reference with the same
                    // isRoot and negated flags. An alias whose expression is itself such a
                    // reference resolves again in the same way.
                    return accept(mappedExpr, v, isRoot, negated);
                } else {
                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug("\nNo Mapped Expression: visiting var");
                    }
                    return v.visit((QueryExpression.VarRef) qe, null, null, isRoot, negated);
                }

            case PROP_ACCESS:
                PropertyAccess pa = (PropertyAccess) qe;
                qv = pa.getVariable();
                varName = qv.getName();
                // For alias.prop, the alias must map to a plain variable reference, and the
                // property is then read from that variable. For example, if x is an alias of
                // vertex n, x.name is rebuilt as n.name and translated again.
                if (exprAliasMap.containsKey(varName)
                        && qv.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR) {
                    QueryExpression mappedExpr = exprAliasMap.get(varName);
                    if (mappedExpr.getExpType() == ExpressionType.VARREF) {
                        PropertyAccess rawPropAccess = new QueryExpression.PropertyAccess(
                                ((QueryExpression.VarRef) mappedExpr).getVariable(), pa.getPropertyName());

                        return accept(rawPropAccess, v, isRoot, negated);
                    } else {
                        // An alias bound to a computed expression cannot carry a property, so
                        // translation stops with an error.
                        throw new PgqlToSqlException("Unexpected element under QueryExpression.PropertyAccess");
                    }
                } else {
                    return v.visit((QueryExpression.PropertyAccess) qe, null, null, isRoot, negated);
                }

            case STAR:
                return v.visit((QueryExpression.Star) qe, null, null, isRoot, negated);
                // Binary expression type - 2 children
            case SUB:
            case ADD:
            case MUL:
            case DIV:
            case MOD:
            case AND:
            case OR:
            case EQUAL:
            case NOT_EQUAL:
            case GREATER:
            case GREATER_EQUAL:
            case LESS:
            case LESS_EQUAL:
                QueryExpression.BinaryExpression be = (QueryExpression.BinaryExpression) qe;
                // Each child translation yields a String array of SQL fragments, so parents
                // collect them in a jagged array alongside one int type family per child.
                String[][] childSql = new String[2][];
                int[] childTypeFams = new int[2];
                // Both operands are translated left then right, each as a non-root node that
                // inherits the current negated flag. Slot 0 holds the left operand and slot 1 the
                // right.
                ExprTranslation t1 = accept(be.getExp1(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                ExprTranslation t2 = accept(be.getExp2(), v, false, negated);
                childSql[1] = t2.getSQL();
                childTypeFams[1] = t2.getTypeFam();
                // The concrete visitor overload is chosen by expression type, because the shared
                // case above only has the BinaryExpression view of qe.
                if (exprType == ExpressionType.SUB) {
                    return v.visit((QueryExpression.ArithmeticExpression.Sub) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.ADD) {
                    return v.visit((QueryExpression.ArithmeticExpression.Add) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.MUL) {
                    return v.visit((QueryExpression.ArithmeticExpression.Mul) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.DIV) {
                    return v.visit((QueryExpression.ArithmeticExpression.Div) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.MOD) {
                    return v.visit((QueryExpression.ArithmeticExpression.Mod) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.AND) {
                    return v.visit((QueryExpression.LogicalExpression.And) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.OR) {
                    return v.visit((QueryExpression.LogicalExpression.Or) qe, childTypeFams, childSql, isRoot, negated);
                } else if (exprType == ExpressionType.EQUAL) {
                    return v.visit((QueryExpression.RelationalExpression.Equal) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.NOT_EQUAL) {
                    return v.visit((QueryExpression.RelationalExpression.NotEqual) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.GREATER) {
                    return v.visit((QueryExpression.RelationalExpression.Greater) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.GREATER_EQUAL) {
                    return v.visit((QueryExpression.RelationalExpression.GreaterEqual) qe, childTypeFams, childSql,
                            isRoot, negated);
                } else if (exprType == ExpressionType.LESS) {
                    return v.visit((QueryExpression.RelationalExpression.Less) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.LESS_EQUAL) {
                    return v.visit((QueryExpression.RelationalExpression.LessEqual) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else {
                    throw new PgqlToSqlException("Unexpected type:" + exprType);
                }

            case SIMPLE_CASE:
                QueryExpression.SimpleCase sc = (QueryExpression.SimpleCase) qe;
                // A simple CASE is not translated directly. Its equivalent if-else form is
                // translated with the same flags, so it reaches the visitor as IF_ELSE.
                return accept(sc.getIfElseRepresentation(), v, isRoot, negated);

                // Ternary expression type - 3 children
            case IF_ELSE:
                // Slots 0, 1 and 2 hold the translations of the first, second and third
                // sub-expressions, in that order.
                childSql = new String[3][];
                childTypeFams = new int[3];
                QueryExpression.IfElse ie = (QueryExpression.IfElse) qe;
                t1 = accept(ie.getExp1(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                t2 = accept(ie.getExp2(), v, false, negated);
                childSql[1] = t2.getSQL();
                childTypeFams[1] = t2.getTypeFam();
                ExprTranslation t3 = accept(ie.getExp3(), v, false, negated);
                childSql[2] = t3.getSQL();
                childTypeFams[2] = t3.getTypeFam();
                return v.visit(ie, childTypeFams, childSql, isRoot, negated);

                // Function expression type - CAST with 1 child only
            case CAST:
                // One-child form: the operand is translated as a non-root node, and the visitor
                // builds the cast around its SQL.
                childSql = new String[1][];
                childTypeFams = new int[1];
                QueryExpression.Function.Cast c = (QueryExpression.Function.Cast) qe;
                t1 = accept(c.getExp(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                return v.visit(c, childTypeFams, childSql, isRoot, negated);

            case EXISTS:
                // The navigator does not descend into EXISTS or scalar subqueries. The visitor
                // receives them with null child arrays and handles the nested query itself.
                return v.visit((QueryExpression.Function.Exists) qe, null, null, isRoot, negated);

            case EXTRACT_EXPRESSION:
                childSql = new String[1][];
                childTypeFams = new int[1];
                QueryExpression.ExtractExpression e = (QueryExpression.ExtractExpression) qe;
                t1 = accept(e.getExp(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                return v.visit(e, childTypeFams, childSql, isRoot, negated);

            case IS_NULL:
                childSql = new String[1][];
                childTypeFams = new int[1];
                QueryExpression.IsNull is = (QueryExpression.IsNull) qe;
                t1 = accept(is.getExp(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                return v.visit(is, childTypeFams, childSql, isRoot, negated);

            case SCALAR_SUBQUERY:
                return v.visit((QueryExpression.ScalarSubquery) qe, null, null, isRoot, negated);
            case FUNCTION_CALL:
                QueryExpression.FunctionCall fc = (QueryExpression.FunctionCall) qe;
                List<QueryExpression> exps = fc.getArgs();
                // Arguments are translated in list order into arrays sized by the argument count.
                // A call with no arguments passes empty arrays, not null.
                int numExps = exps.size();
                ExprTranslation[] tArray = new ExprTranslation[numExps];
                childSql = new String[numExps][];
                childTypeFams = new int[numExps];
                for (int i = 0; i < numExps; i++) {
                    tArray[i] = accept(exps.get(i), v, false, negated);
                    childSql[i] = tArray[i].getSQL();
                    childTypeFams[i] = tArray[i].getTypeFam();
                }
                return v.visit(fc, childTypeFams, childSql, isRoot, negated);
            case NOT:
            case UMIN:
            case AGGR_COUNT:
            case AGGR_MIN:
            case AGGR_MAX:
            case AGGR_SUM:
            case AGGR_AVG:
                // Unary Expression type(s)
                QueryExpression.UnaryExpression ue = (QueryExpression.UnaryExpression) qe;
                childSql = new String[1][];
                childTypeFams = new int[1];
                // Negation is sticky: a NOT sets it for its whole subtree, and an outer negation
                // is never cleared. For example, in NOT (a AND NOT b) the AND, a and b all receive
                // negated true, and so does b under the inner NOT.
                boolean childNegated = (exprType == ExpressionType.NOT) || (negated);
                t1 = accept(ue.getExp(), v, false, childNegated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                // UMIN and the aggregates pass the incoming negated flag unchanged to their own
                // visit.
                if (exprType == ExpressionType.UMIN) {
                    return v.visit((QueryExpression.ArithmeticExpression.UMin) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.NOT) {
                    // For NOT case NEGATED should be set to true
                    return v.visit((QueryExpression.LogicalExpression.Not) qe, childTypeFams, childSql, isRoot, true);
                } else if (exprType == ExpressionType.AGGR_COUNT) {
                    return v.visit((QueryExpression.Aggregation.AggrCount) qe, childTypeFams, childSql, isRoot,
                            negated);
                } else if (exprType == ExpressionType.AGGR_MIN) {
                    return v.visit((QueryExpression.Aggregation.AggrMin) qe, childTypeFams, childSql, isRoot, negated);
                } else if (exprType == ExpressionType.AGGR_MAX) {
                    return v.visit((QueryExpression.Aggregation.AggrMax) qe, childTypeFams, childSql, isRoot, negated);
                } else if (exprType == ExpressionType.AGGR_SUM) {
                    return v.visit((QueryExpression.Aggregation.AggrSum) qe, childTypeFams, childSql, isRoot, negated);
                } else if (exprType == ExpressionType.AGGR_AVG) {
                    return v.visit((QueryExpression.Aggregation.AggrAvg) qe, childTypeFams, childSql, isRoot, negated);
                } else {
                    throw new PgqlToSqlException("Unexpected type:" + exprType);
                }

            case IN_EXPRESSION:
                childSql = new String[1][];
                childTypeFams = new int[1];
                // Only the tested expression is translated here; anything else in the predicate is
                // left on the node for the visitor to read.
                QueryExpression.InPredicate in = (QueryExpression.InPredicate) qe;
                t1 = accept(in.getExp(), v, false, negated);
                childSql[0] = t1.getSQL();
                childTypeFams[0] = t1.getTypeFam();
                return v.visit(in, childTypeFams, childSql, isRoot, negated);
            case AGGR_ARRAY_AGG:
            case AGGR_LISTAGG:
            case CONCAT:
            case SUBSTRING:
                // These types fail at once, with the type named in the message, rather than
                // producing partial SQL.
                throw new PgqlToSqlException("Unsupported feature:" + exprType);
            case ALL_PROPERTIES:
                throw new PgqlToSqlException(
                        "Selecting all properties through " + qe + " is not supported for PG schema");
            default:
                // Any type not listed yields a single empty SQL fragment tagged with the PROP_FAM
                // type family instead of an error.
                return new ExprTranslation(new String[] { "" }, ExprTransVisitor.PROP_FAM);
        }
    }

}
