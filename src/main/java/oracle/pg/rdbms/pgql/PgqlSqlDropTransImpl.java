/*
 * Holds a DROP PROPERTY GRAPH translation: its schema, name and translations are stored, but only
 * its type, DROP, is exposed.
 */
package oracle.pg.rdbms.pgql;

class PgqlSqlDropTransImpl implements PgqlSqlDropTrans {
  private final String schemaName;
  private final String graphName;
  private final Object[] translations;

  PgqlSqlDropTransImpl(String schemaName, String graphName, Object[] translations) {
    this.schemaName = schemaName;
    this.graphName = graphName;
    this.translations = translations;
  }

  @Override
  public TranslationType getTranslationType() {
    return TranslationType.DROP;
  }
}
