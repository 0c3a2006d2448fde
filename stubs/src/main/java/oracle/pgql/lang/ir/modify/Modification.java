// Replaces part of Oracle's PGQL library: an INSERT, UPDATE or DELETE clause. Written from how this project calls it.
package oracle.pgql.lang.ir.modify;

import oracle.pgql.lang.ir.QueryExpressionVisitor;

public interface Modification {

  ModificationType getModificationType();

  void accept(QueryExpressionVisitor v);
}
