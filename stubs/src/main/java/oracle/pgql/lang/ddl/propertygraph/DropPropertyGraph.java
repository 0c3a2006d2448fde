// Replaces part of Oracle's PGQL library: DROP PROPERTY GRAPH. Written from how this project calls it.
package oracle.pgql.lang.ddl.propertygraph;

import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;

public class DropPropertyGraph implements PgqlStatement {

  private SchemaQualifiedName graphName;

  public DropPropertyGraph(SchemaQualifiedName graphName) { this.graphName = graphName; }

  public SchemaQualifiedName getGraphName() { return graphName; }

  @Override
  public StatementType getStatementType() { return StatementType.DROP_PROPERTY_GRAPH; }

  @Override
  public String toString() { return "DROP PROPERTY GRAPH " + graphName; }
}
