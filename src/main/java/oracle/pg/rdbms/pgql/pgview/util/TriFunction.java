/*
 * Three-argument function returning a result, usable as a lambda target.
 */
package oracle.pg.rdbms.pgql.pgview.util;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {
  R apply(A a, B b, C c);
}
