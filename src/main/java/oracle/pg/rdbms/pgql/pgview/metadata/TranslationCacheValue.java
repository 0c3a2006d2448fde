/*
 * Holds one cached translation together with the schema and graph it targets; TranslationCache
 * finds it by query and removes it by those two names.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlSqlTrans;

/**
 * A cached translation: the graph it was made for, the translation and its bind value information.
 */
public class TranslationCacheValue {

  /**
   * Read by TranslationCache.deleteGraphTranslations through Objects.equals, so null is allowed
   * and matches only null.
   */
  private final String schemaName;
  private final String graphName;
  private final PgqlSqlTrans sqlTrans;
  private final BindValueInfo bvInfo;

  public TranslationCacheValue(String schemaName, String graphName, PgqlSqlTrans sqlTrans, BindValueInfo bvInfo) {
    this.schemaName = schemaName;
    this.graphName = graphName;
    this.sqlTrans = sqlTrans;
    this.bvInfo = bvInfo;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getGraphName() {
    return graphName;
  }

  public PgqlSqlTrans getSqlTrans() {
    return sqlTrans;
  }

  public BindValueInfo getBvInfo() {
    return bvInfo;
  }
}
