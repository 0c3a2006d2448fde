/*
 * Holds a CREATE PROPERTY GRAPH translation: the graph's schema and name, and the translation
 * array, which getCreateTranslation returns as the same array object.
 */
package oracle.pg.rdbms.pgql;

class PgqlSqlCreateTransImpl implements PgqlSqlCreateTrans {
  private final String schemaName;
  private final String graphName;
  private final Object[] translations;

  PgqlSqlCreateTransImpl(String schemaName, String graphName, Object[] translations) {
    this.schemaName = schemaName;
    this.graphName = graphName;
    this.translations = translations;
  }

  @Override
  public Object[] getCreateTranslation() {
    return translations;
  }

  @Override
  public TranslationType getTranslationType() {
    return TranslationType.CREATE;
  }
}
