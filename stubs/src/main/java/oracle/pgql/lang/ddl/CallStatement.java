// Replaces part of Oracle's PGQL library: CALL [package.]routine(args). Written from how this project calls it.
package oracle.pgql.lang.ddl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import oracle.pgql.lang.ir.PgqlStatement;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.StatementType;

public class CallStatement implements PgqlStatement {

  private final String packageName;
  private final String routineName;
  private final List<QueryExpression> argumentList;

  /** packageName may be null. */
  public CallStatement(String packageName, String routineName, List<QueryExpression> argumentList) {
    this.packageName = packageName;
    this.routineName = routineName;
    this.argumentList = argumentList == null ? new ArrayList<>() : new ArrayList<>(argumentList);
  }

  public String getPackageName() { return packageName; }
  public String getRoutineName() { return routineName; }
  public List<QueryExpression> getArgumentList() { return argumentList; }

  @Override
  public StatementType getStatementType() { return StatementType.CALL; }

  @Override
  public String toString() {
    return "CALL " + (packageName == null ? "" : packageName + ".") + routineName + "("
        + argumentList.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")";
  }
}
