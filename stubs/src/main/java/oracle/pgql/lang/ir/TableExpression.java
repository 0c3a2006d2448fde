// Replaces part of Oracle's PGQL library: an element of a query's FROM clause (graph pattern or derived table). Written from how this project calls it.
package oracle.pgql.lang.ir;

public interface TableExpression {

  TableExpressionType getTableExpressionType();

  void accept(QueryExpressionVisitor v);
}
