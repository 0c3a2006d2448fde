/*
 * Holds two public values and compares, hashes and prints them by value; two pairs are equal when
 * both components are equal under Objects.equals, nulls included.
 */
package oracle.pg.rdbms.pgql.pgview.util;

import java.util.Objects;

/**
 * A pair of values with value equality.
 */
public class Pair<A, B> {
  public A first;
  public B second;

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    // Only the components are compared, so pairs with different type arguments but equal values
    // are equal.
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    return Objects.equals(first, p.first) && Objects.equals(second, p.second);
  }

  @Override
  public int hashCode() {
    return Objects.hash(first, second);
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
