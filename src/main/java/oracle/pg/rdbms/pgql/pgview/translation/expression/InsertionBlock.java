package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlTranslator;

/**
 * The insertions of one INSERT clause, as one PL/SQL block: one INSERT per row to insert (vertices first), once per
 * match when there is a match table, and the number of rows inserted in the block's last bind.
 */
public class InsertionBlock extends TableExpression {
  public boolean hasMatchTable;

  private final List<ElementInsertion> insertions = new ArrayList<>();

  public InsertionBlock(boolean withMatchClause) {
    this.hasMatchTable = withMatchClause;
  }

  /**
   * Notes a match table column inserted into a table. The inserts read the match table columns named in their
   * values, so nothing more is kept.
   */
  public void addVariable(String pttColumn, String tableName, String column, boolean isMatchColumn) {
  }

  public void addInsert(ElementInsertion insertion) {
    insertions.add(insertion);
  }

  /**
   * @return the insertion of a vertex inserted in this clause, unless its row is already shared with an edge
   */
  public ElementInsertion checkDuplicate(String vertexVarName) {
    // A vertex whose row is already shared with an edge is skipped, so it is never combined into a
    // second edge.
    return insertions.stream().filter(i -> i.varName.equals(vertexVarName) && i.combinedInto == null)
        .findFirst().orElse(null);
  }

  @Override
  public String prettyPrint() {
    // Combined vertices are written inside their edge's INSERT. false sorts before true, so edges
    // without a vertex come last. The sort is stable, so clause order holds otherwise.
    List<String> inserts = insertions.stream()
        .filter(i -> i.combinedInto == null)
        .sorted(Comparator.comparing(i -> i.isEdge() && !i.hasVertex))
        .map(this::printInsert)
        .collect(Collectors.toList());
    // With one insert the row count goes to the bind directly. With several, or none, the counts
    // are summed in cnt (0 for none).
    if (inserts.size() == 1) {
      return "BEGIN " + inserts.get(0) + "; ? := SQL%ROWCOUNT; END;";
    }
    return "DECLARE cnt NUMBER := 0; BEGIN "
        + inserts.stream().map(i -> i + "; cnt := cnt + SQL%ROWCOUNT; ").collect(Collectors.joining())
        + "? := cnt; END;";
  }

  private String printInsert(ElementInsertion insertion) {
    // getValue turns references to the key of a vertex inserted in this clause into that key's
    // value.
    String values = insertion.values.keySet().stream().map(c -> insertion.getValue(c, insertions))
        .collect(Collectors.joining(", "));
    // With a match table every INSERT adds one row per match. Without one it adds a single row.
    return "INSERT /*+ */ INTO " + insertion.getTableName() + " (" + String.join(", ", insertion.values.keySet())
        + ") " + (hasMatchTable ? "SELECT " + values + " FROM " + PgqlTranslator.MATCH_TABLE_NAME : "VALUES (" + values + ")");
  }
}
