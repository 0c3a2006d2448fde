package oracle.pg.rdbms.pgql.pgview.translation.expression;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pgql.lang.ir.QueryPath;

/**
 * A path item matched by the PL/SQL function PGQL_SHORTEST_PATHS of the query's WITH clause (shortest, top-k and ANY
 * paths, and every goal with mode SIMPLE); its XML matches are unpacked into the columns of {@link RecursiveWith}.
 */
public class ShortestPath extends TableExpression {

  private final QueryPath path;
  private final String src;
  private final String dst;
  private final String pattern;
  private final int k;
  private final long minHops;
  private final long maxHops;
  private final String pathMode;

  /**
   * @param pathMode the mode as a SQL literal, e.g. 'WALK'
   */
  public ShortestPath(QueryPath path, String src, String dst, String pattern, int k, long minHops, long maxHops,
      String pathMode, boolean oneRowPerStep) {
    // oneRowPerStep is not kept.
    this.path = path;
    this.src = src;
    this.dst = dst;
    this.pattern = pattern;
    this.k = k;
    this.minHops = minHops;
    this.maxHops = maxHops;
    this.pathMode = pathMode;
  }

  @Override
  public String prettyPrint() {
    // Each /PATHS/P element of the function's XML result is one match. FOR ORDINALITY numbers them
    // from 1. The columns carry the names RecursiveWith uses, so both can be read alike.
    return "XMLTABLE('/PATHS/P' PASSING XMLTYPE(PGQL_SHORTEST_PATHS(" + src + ", " + dst + ", " + pattern + ", " + k
        + ", " + minHops + ", " + maxHops + ", " + pathMode + ")) COLUMNS SRC_TABLE VARCHAR2(4000) PATH 'ST', "
        + "SRC_KEY VARCHAR2(4000) PATH 'SK', DST_TABLE VARCHAR2(4000) PATH 'DT', DST_KEY VARCHAR2(4000) PATH 'DK', "
        + ROWNUM_COLUMN + " FOR ORDINALITY, " + XmlTable.PATH_XML_COLUMN + " CLOB PATH 'E') "
        + PgqlUtils.escapeAndEnquoteIdentifier(path.getName());
  }
}
