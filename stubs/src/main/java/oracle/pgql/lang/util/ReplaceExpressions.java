// Replaces part of Oracle's PGQL library: a visitor that replaces expressions in place. Written from how this
// project calls it. Child expressions that match(..) are replaced by replace(..), which is not walked further.
package oracle.pgql.lang.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrJsonArrayagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Add;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Div;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mod;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Mul;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.Sub;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression.UMin;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.ExtractExpression;
import oracle.pgql.lang.ir.QueryExpression.Function.Cast;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IfElse;
import oracle.pgql.lang.ir.QueryExpression.InPredicate;
import oracle.pgql.lang.ir.QueryExpression.InPredicate.InValueList;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Not;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Or;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Greater;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.GreaterEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Less;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.LessEqual;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.NotEqual;
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.WhenThenExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.VertexInsertion;

public abstract class ReplaceExpressions extends AbstractQueryExpressionVisitor {

  protected abstract boolean matches(QueryExpression exp);

  protected abstract QueryExpression replace(QueryExpression exp);

  private QueryExpression rep(QueryExpression e) {
    if (e == null) {
      return null;
    }
    if (matches(e)) {
      return replace(e);
    }
    e.accept(this);
    return e;
  }

  private void repAll(Collection<QueryExpression> c) {
    List<QueryExpression> l = new ArrayList<>(c);
    l.replaceAll(this::rep);
    c.clear();
    c.addAll(l);
  }

  private void bin(BinaryExpression e) {
    e.setExp1(rep(e.getExp1()));
    e.setExp2(rep(e.getExp2()));
  }

  private void un(UnaryExpression e) {
    e.setExp(rep(e.getExp()));
  }

  private void query(GraphQuery q) {
    q.getTableExpressions().forEach(t -> t.accept(this));
    repAll(q.getConstraints());
    if (q.getGroupBy() != null) {
      q.getGroupBy().accept(this);
    }
    q.setHaving(rep(q.getHaving()));
    q.getOrderBy().accept(this);
    q.setLimit(rep(q.getLimit()));
    q.setOffset(rep(q.getOffset()));
  }

  private void insertion(AbstractInsertion i) {
    repAll(i.getLabels());
    i.getProperties().forEach(p -> p.accept(this));
  }

  @Override public void visit(Add add) { bin(add); }
  @Override public void visit(Sub sub) { bin(sub); }
  @Override public void visit(Mul mul) { bin(mul); }
  @Override public void visit(Div div) { bin(div); }
  @Override public void visit(Mod mod) { bin(mod); }
  @Override public void visit(UMin uMin) { un(uMin); }
  @Override public void visit(And and) { bin(and); }
  @Override public void visit(Or or) { bin(or); }
  @Override public void visit(Not not) { un(not); }
  @Override public void visit(Equal equal) { bin(equal); }
  @Override public void visit(NotEqual notEqual) { bin(notEqual); }
  @Override public void visit(Greater greater) { bin(greater); }
  @Override public void visit(GreaterEqual greaterEqual) { bin(greaterEqual); }
  @Override public void visit(Less less) { bin(less); }
  @Override public void visit(LessEqual lessEqual) { bin(lessEqual); }
  @Override public void visit(ConcatExpression concat) { bin(concat); }
  @Override public void visit(AggrCount aggrCount) { un(aggrCount); }
  @Override public void visit(AggrMin aggrMin) { un(aggrMin); }
  @Override public void visit(AggrMax aggrMax) { un(aggrMax); }
  @Override public void visit(AggrSum aggrSum) { un(aggrSum); }
  @Override public void visit(AggrAvg aggrAvg) { un(aggrAvg); }
  @Override public void visit(AggrArrayAgg aggrArrayAgg) { un(aggrArrayAgg); }
  @Override public void visit(AggrListagg aggrListagg) { un(aggrListagg); }

  @Override
  public void visit(AggrJsonArrayagg aggrJsonArrayagg) {
    un(aggrJsonArrayagg);
    aggrJsonArrayagg.getOrderBy().accept(this);
  }

  @Override public void visit(Cast cast) { cast.setExp(rep(cast.getExp())); }
  @Override public void visit(FunctionCall functionCall) { functionCall.getArgs().replaceAll(this::rep); }
  @Override public void visit(ExtractExpression extractExpression) { extractExpression.setExp(rep(extractExpression.getExp())); }

  @Override
  public void visit(InPredicate inPredicate) {
    inPredicate.setExp(rep(inPredicate.getExp()));
    inPredicate.setInValueList(rep(inPredicate.getInValueList()));
  }

  @Override public void visit(InValueList inValueList) { inValueList.getValues().replaceAll(this::rep); }
  @Override public void visit(IsNull isNull) { isNull.setExp(rep(isNull.getExp())); }

  @Override
  public void visit(IfElse ifElse) {
    ifElse.setExp1(rep(ifElse.getExp1()));
    ifElse.setExp2(rep(ifElse.getExp2()));
    ifElse.setExp3(rep(ifElse.getExp3()));
  }

  @Override
  public void visit(SimpleCase simpleCase) {
    simpleCase.setCaseOperand(rep(simpleCase.getCaseOperand()));
    for (WhenThenExpression wt : simpleCase.getWhenThenExps()) {
      wt.setWhen(rep(wt.getWhen()));
      wt.setThen(rep(wt.getThen()));
    }
    simpleCase.setElseExp(rep(simpleCase.getElseExp()));
  }

  @Override
  public void visit(SubstringExpression substringExpression) {
    substringExpression.setExp(rep(substringExpression.getExp()));
    substringExpression.setStartPosition(rep(substringExpression.getStartPosition()));
    substringExpression.setStringLength(rep(substringExpression.getStringLength()));
  }

  @Override
  public void visit(SelectQuery selectQuery) {
    selectQuery.getProjection().accept(this);
    query(selectQuery);
  }

  @Override
  public void visit(ModifyQuery modifyQuery) {
    modifyQuery.getModifications().forEach(m -> m.accept(this));
    query(modifyQuery);
  }

  @Override public void visit(ExpAsVar expAsVar) { expAsVar.setExp(rep(expAsVar.getExp())); }
  @Override public void visit(OrderByElem orderByElem) { orderByElem.setExp(rep(orderByElem.getExp())); }

  @Override
  public void visit(GraphPattern graphPattern) {
    graphPattern.getConnections().forEach(c -> c.accept(this));
    repAll(graphPattern.getConstraints());
  }

  @Override
  public void visit(QueryPath path) {
    path.getConnections().forEach(c -> c.accept(this));
    repAll(path.getConstraints());
  }

  @Override public void visit(VertexInsertion vertexInsertion) { insertion(vertexInsertion); }
  @Override public void visit(EdgeInsertion edgeInsertion) { insertion(edgeInsertion); }

  @Override
  public void visit(SetPropertyExpression setPropertyExpression) {
    setPropertyExpression.setValueExpression(rep(setPropertyExpression.getValueExpression()));
  }
}
