/*
 * Routes each visited expression node to one of ten abstract hooks, so a subclass handles only the
 * nodes a subquery translation cares about: variable references, property accesses, a fixed set of
 * named function calls, source/destination predicates and aggregations. Function names are matched
 * ignoring case. A call whose name matches none of them goes to no hook; the visitor descends into
 * its arguments instead.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrJsonArrayagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Subclasses supply the hooks and the visit overrides below choose which one runs. For a node sent
 * to a hook, this class does not visit its children, so a hook that needs the operands must walk
 * them itself.
 */
public abstract class SubqueryVisitor extends AbstractQueryExpressionVisitor
{
  abstract public void visitVarRef(VarRef varRef);

  abstract public void visitPropertyAccess(PropertyAccess propAccess);

  abstract public void visitIdOrLabelFunction(FunctionCall idOrLabelFunctionCall);

  abstract public void visitKeyColumnsFunction(FunctionCall keyColumnsFunctionCall);

  abstract public void visitVarRefSubqueryFunction(FunctionCall varRefSubqueryFunctionCall);

  abstract public void visitIsSourceOrIsDestOfFunction(FunctionCall isSourceOrIsDestinationFunctionCall);

  abstract public void visitSrcDstPredicate(SourceDestinationPredicate srcDstPredicate);

  abstract public void visitHasLabelFunction(FunctionCall hasLabelFunctionCall);

  abstract public void visitMatchnumOrElementNumber(FunctionCall matchNumOrElementNumberFunctionCall);

  abstract public void visitAggregation(AbstractAggregation aggregation);

  @Override
  public void visit(VarRef varRef)
  {
    visitVarRef(varRef);
  }

  @Override
  public void visit(PropertyAccess propAccess)
  {
    visitPropertyAccess(propAccess);
  }

  @Override
  public void visit(FunctionCall functionCall)
  {
    // Branches are tested in order with case-insensitive comparison, so "ID" or "Label" reach the
    // same hook as "id" and "label", and only the first matching branch runs.
    if (functionCall.getFunctionName().equalsIgnoreCase("id") || functionCall.getFunctionName().equalsIgnoreCase("label"))
    {
      visitIdOrLabelFunction(functionCall);
    }
    else if (functionCall.getFunctionName().equalsIgnoreCase("_ora_comp_key_f_") || functionCall.getFunctionName().equalsIgnoreCase("_ora_comp_key_xml_f_"))
    {
      visitKeyColumnsFunction(functionCall);
    }
    else if (functionCall.getFunctionName().equalsIgnoreCase("_ora_varref_function_"))
    {
      visitVarRefSubqueryFunction(functionCall);
    }
    else if (functionCall.getFunctionName().equalsIgnoreCase("is_source_of") || functionCall.getFunctionName().equalsIgnoreCase("is_destination_of"))
    {
      visitIsSourceOrIsDestOfFunction(functionCall);
    }
    else if (functionCall.getFunctionName().equalsIgnoreCase("has_label"))
    {
      visitHasLabelFunction(functionCall);
    }
    else if (functionCall.getFunctionName().equalsIgnoreCase("element_number") || functionCall.getFunctionName().equalsIgnoreCase("match_number"))
    {
      visitMatchnumOrElementNumber(functionCall);
    }
    else
    {
      // Other functions are transparent: each argument is visited with this same visitor, so a
      // VarRef nested in an unrecognised call still reaches visitVarRef.
      functionCall.getArgs().forEach(arg -> arg.accept(this));
    }
  }

  @Override
  public void visit(SourceDestinationPredicate srcDestPred)
  {
    visitSrcDstPredicate(srcDestPred);
  }

  /**
   * Every aggregation kind goes to the single visitAggregation hook, which gets the whole
   * aggregation node.
   */
  @Override
  public void visit(AggrCount aggrCount)
  {
    visitAggregation(aggrCount);
  }

  @Override
  public void visit(AggrListagg aggrListagg)
  {
    visitAggregation(aggrListagg);
  }

  @Override
  public void visit(AggrJsonArrayagg aggrJsonArrayagg)
  {
    // Only for this aggregation kind are the ORDER BY expressions also visited here, after the
    // hook, so references inside them reach the hooks even if visitAggregation ignores them.
    visitAggregation(aggrJsonArrayagg);
    for (OrderByElem orderByElem : aggrJsonArrayagg.getOrderBy().getElements())
    {
      orderByElem.getExp().accept(this);
    }
  }

  @Override
  public void visit(AggrMin aggrMin)
  {
    visitAggregation(aggrMin);
  }

  @Override
  public void visit(AggrMax aggrMax)
  {
    visitAggregation(aggrMax);
  }

  @Override
  public void visit(AggrSum aggrSum)
  {
    visitAggregation(aggrSum);
  }

  @Override
  public void visit(AggrAvg aggrAvg)
  {
    visitAggregation(aggrAvg);
  }

  @Override
  public void visit(AggrArrayAgg aggrArrayagg)
  {
    visitAggregation(aggrArrayagg);
  }
}
