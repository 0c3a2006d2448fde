// Replaces part of Oracle's PGQL library: the base visitor of the IR. Written from how this project calls it.
// Every visit is public and by default visits the node's children (expressions, clauses, patterns, subqueries).
package oracle.pgql.lang.util;

import java.util.ArrayList;
import java.util.Collection;
import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.WhenThenExpression;
import oracle.pgql.lang.ir.QueryExpressionVisitor;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.TableExpression;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.Insertion;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.QueryExpression.AllProperties;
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
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstBoolean;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstDate;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstDecimal;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTime;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimeWithTimezone;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestamp;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstTimestampWithTimezone;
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
import oracle.pgql.lang.ir.QueryExpression.SimpleCase;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.Star;
import oracle.pgql.lang.ir.QueryExpression.SubstringExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;

public abstract class AbstractQueryExpressionVisitor implements QueryExpressionVisitor {

  private void acc(QueryExpression e) {
    if (e != null) {
      e.accept(this);
    }
  }

  private void accAll(Collection<? extends QueryExpression> c) {
    new ArrayList<>(c).forEach(this::acc);
  }

  private void bin(BinaryExpression e) {
    acc(e.getExp1());
    acc(e.getExp2());
  }

  private void un(UnaryExpression e) {
    acc(e.getExp());
  }

  private void query(GraphQuery q) {
    new ArrayList<TableExpression>(q.getTableExpressions()).forEach(t -> t.accept(this));
    accAll(q.getConstraints());
    if (q.getGroupBy() != null) {
      q.getGroupBy().accept(this);
    }
    acc(q.getHaving());
    q.getOrderBy().accept(this);
    acc(q.getLimit());
    acc(q.getOffset());
  }

  private void insertion(AbstractInsertion i) {
    accAll(i.getLabels());
    new ArrayList<>(i.getProperties()).forEach(p -> p.accept(this));
  }

  public void visit(VarRef varRef) { }
  public void visit(BindVariable bindVariable) { }
  public void visit(PropertyAccess propAccess) { }
  public void visit(Star star) { }
  public void visit(AllProperties allProperties) { acc(allProperties.getVarRef()); }
  public void visit(ConstInteger constInteger) { }
  public void visit(ConstDecimal constDecimal) { }
  public void visit(ConstString constString) { }
  public void visit(ConstBoolean constBoolean) { }
  public void visit(ConstDate constDate) { }
  public void visit(ConstTime constTime) { }
  public void visit(ConstTimestamp constTimestamp) { }
  public void visit(ConstTimeWithTimezone constTimeWithTimezone) { }
  public void visit(ConstTimestampWithTimezone constTimestampWithTimezone) { }
  public void visit(Add add) { bin(add); }
  public void visit(Sub sub) { bin(sub); }
  public void visit(Mul mul) { bin(mul); }
  public void visit(Div div) { bin(div); }
  public void visit(Mod mod) { bin(mod); }
  public void visit(UMin uMin) { un(uMin); }
  public void visit(And and) { bin(and); }
  public void visit(Or or) { bin(or); }
  public void visit(Not not) { un(not); }
  public void visit(Equal equal) { bin(equal); }
  public void visit(NotEqual notEqual) { bin(notEqual); }
  public void visit(Greater greater) { bin(greater); }
  public void visit(GreaterEqual greaterEqual) { bin(greaterEqual); }
  public void visit(Less less) { bin(less); }
  public void visit(LessEqual lessEqual) { bin(lessEqual); }
  public void visit(ConcatExpression concat) { bin(concat); }
  public void visit(AggrCount aggrCount) { un(aggrCount); }
  public void visit(AggrMin aggrMin) { un(aggrMin); }
  public void visit(AggrMax aggrMax) { un(aggrMax); }
  public void visit(AggrSum aggrSum) { un(aggrSum); }
  public void visit(AggrAvg aggrAvg) { un(aggrAvg); }
  public void visit(AggrArrayAgg aggrArrayAgg) { un(aggrArrayAgg); }
  public void visit(AggrListagg aggrListagg) { un(aggrListagg); }

  public void visit(AggrJsonArrayagg aggrJsonArrayagg) {
    un(aggrJsonArrayagg);
    aggrJsonArrayagg.getOrderBy().accept(this);
  }

  public void visit(ScalarSubquery scalarSubquery) { scalarSubquery.getQuery().accept(this); }
  public void visit(Exists exists) { exists.getQuery().accept(this); }
  public void visit(DerivedTable derivedTable) { derivedTable.getQuery().accept(this); }
  public void visit(Cast cast) { acc(cast.getExp()); }
  public void visit(FunctionCall functionCall) { accAll(functionCall.getArgs()); }
  public void visit(ExtractExpression extractExpression) { acc(extractExpression.getExp()); }

  public void visit(InPredicate inPredicate) {
    acc(inPredicate.getExp());
    acc(inPredicate.getInValueList());
  }

  public void visit(InValueList inValueList) { accAll(inValueList.getValues()); }
  public void visit(IsNull isNull) { acc(isNull.getExp()); }

  public void visit(IfElse ifElse) {
    acc(ifElse.getExp1());
    acc(ifElse.getExp2());
    acc(ifElse.getExp3());
  }

  public void visit(SimpleCase simpleCase) {
    acc(simpleCase.getCaseOperand());
    for (WhenThenExpression wt : new ArrayList<>(simpleCase.getWhenThenExps())) {
      acc(wt.getWhen());
      acc(wt.getThen());
    }
    acc(simpleCase.getElseExp());
  }

  public void visit(SubstringExpression substringExpression) {
    acc(substringExpression.getExp());
    acc(substringExpression.getStartPosition());
    acc(substringExpression.getStringLength());
  }

  public void visit(SourceDestinationPredicate sourceDestinationPredicate) {
    acc(sourceDestinationPredicate.getVertexReference());
    acc(sourceDestinationPredicate.getEdgeReference());
  }

  public void visit(SelectQuery selectQuery) {
    selectQuery.getProjection().accept(this);
    query(selectQuery);
  }

  public void visit(ModifyQuery modifyQuery) {
    new ArrayList<Modification>(modifyQuery.getModifications()).forEach(m -> m.accept(this));
    query(modifyQuery);
  }

  public void visit(Projection projection) { new ArrayList<>(projection.getElements()).forEach(e -> e.accept(this)); }
  public void visit(ExpAsVar expAsVar) { acc(expAsVar.getExp()); }
  public void visit(GroupBy groupBy) { new ArrayList<>(groupBy.getElements()).forEach(e -> e.accept(this)); }
  public void visit(OrderBy orderBy) { new ArrayList<>(orderBy.getElements()).forEach(e -> e.accept(this)); }
  public void visit(OrderByElem orderByElem) { acc(orderByElem.getExp()); }

  public void visit(GraphPattern graphPattern) {
    new ArrayList<>(graphPattern.getVertices()).forEach(v -> v.accept(this));
    new ArrayList<>(graphPattern.getConnections()).forEach(c -> c.accept(this));
    accAll(graphPattern.getConstraints());
  }

  public void visit(QueryVertex vertex) { }
  public void visit(QueryEdge edge) { }

  public void visit(QueryPath path) {
    new ArrayList<>(path.getVertices()).forEach(v -> v.accept(this));
    new ArrayList<>(path.getConnections()).forEach(c -> c.accept(this));
    accAll(path.getConstraints());
  }

  public void visit(InsertClause insertClause) { new ArrayList<Insertion>(insertClause.getInsertions()).forEach(i -> i.accept(this)); }
  public void visit(UpdateClause updateClause) { new ArrayList<>(updateClause.getUpdates()).forEach(u -> u.accept(this)); }
  public void visit(DeleteClause deleteClause) { accAll(deleteClause.getDeletions()); }
  public void visit(VertexInsertion vertexInsertion) { insertion(vertexInsertion); }
  public void visit(EdgeInsertion edgeInsertion) { insertion(edgeInsertion); }

  public void visit(Update update) {
    acc(update.getElement());
    new ArrayList<>(update.getSetPropertyExpressions()).forEach(p -> p.accept(this));
  }

  public void visit(SetPropertyExpression setPropertyExpression) {
    acc(setPropertyExpression.getPropertyAccess());
    acc(setPropertyExpression.getValueExpression());
  }
}
