// Replaces part of Oracle's PGQL library: a connection (edge or path) between two vertices. Written from how this project calls it.
package oracle.pgql.lang.ir;

public abstract class VertexPairConnection extends QueryVariable {

  private QueryVertex src;
  private QueryVertex dst;
  private Direction direction;

  protected VertexPairConnection(QueryVertex src, QueryVertex dst, String name, boolean anonymous, Direction direction) {
    super(name, anonymous);
    this.src = src;
    this.dst = dst;
    this.direction = direction;
  }

  public QueryVertex getSrc() { return src; }
  public void setSrc(QueryVertex src) { this.src = src; }
  public QueryVertex getDst() { return dst; }
  public void setDst(QueryVertex dst) { this.dst = dst; }
  public Direction getDirection() { return direction; }
}
