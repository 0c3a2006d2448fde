// Replaces part of Oracle's PGQL library: a vertex or edge insertion. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.ir.QueryExpressionVisitor;

public interface Insertion {

  InsertionType getInsertionType();

  void accept(QueryExpressionVisitor v);
}
