package oracle.pg.rdbms.pgql.pgview.translation.expression;

/**
 * UNION ALL of two table expressions with the same columns (solution blocks, edge orientations).
 */
public class Union extends TableExpression {

  private final TableExpression left;
  private final TableExpression right;

  public Union(TableExpression left, TableExpression right) {
    this.left = left;
    this.right = right;
  }

  @Override
  public String prettyPrint() {
    // Both sides are printed bare, not as FROM items.
    return left.prettyPrint() + " UNION ALL " + right.prettyPrint();
  }

  @Override
  String fromItem() {
    return (isSubquery && isLateral() ? "LATERAL (" : "(") + prettyPrint() + ")";
  }

  @Override
  boolean isLateral() {
    // The union is lateral when either side is, so it is printed as one LATERAL item.
    return left.isLateral() || right.isLateral();
  }
}
