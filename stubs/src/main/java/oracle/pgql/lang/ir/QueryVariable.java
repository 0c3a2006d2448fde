// Replaces part of Oracle's PGQL library: a query variable (vertex, edge, path or expression alias).
// Written from how this project calls it. Identity equality: the parser shares one object per variable.
package oracle.pgql.lang.ir;

public abstract class QueryVariable {

  public enum VariableType {
    VERTEX, EDGE, PATH, EXP_AS_VAR
  }

  private String name;
  private boolean anonymous;

  protected QueryVariable(String name, boolean anonymous) {
    this.name = name;
    this.anonymous = anonymous;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public boolean isAnonymous() { return anonymous; }
  public void setAnonymous(boolean anonymous) { this.anonymous = anonymous; }

  public abstract VariableType getVariableType();

  public abstract void accept(QueryExpressionVisitor v);

  @Override
  public String toString() { return name; }
}
