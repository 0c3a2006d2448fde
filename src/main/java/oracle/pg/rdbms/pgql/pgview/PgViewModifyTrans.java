package oracle.pg.rdbms.pgql.pgview;

import java.util.List;

import oracle.pg.rdbms.pgql.PgqlSqlTrans;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

/**
 * Translation of a PGQL INSERT / UPDATE / DELETE on a PG_PGQL graph, run by {@link PgViewDmlExecution}: the temporary
 * table of the matches (CREATE and INSERT, DROP; null without MATCH) and the PL/SQL blocks of the modifications.
 */
public class PgViewModifyTrans implements PgqlSqlTrans {
  private final List<Pair<String, List<Object>>> patternTranslation;
  private final List<List<Pair<String, List<Object>>>> modifications;
  private final Pair<String, List<Object>> dropTranslation;

  /**
   * patternTranslation and dropTranslation are both null for a modification without MATCH. The
   * lists are stored as given, not copied.
   */
  public PgViewModifyTrans(List<Pair<String, List<Object>>> patternTranslation,
      List<List<Pair<String, List<Object>>>> modifications, Pair<String, List<Object>> dropTranslation) {
    this.patternTranslation = patternTranslation;
    this.modifications = modifications;
    this.dropTranslation = dropTranslation;
  }

  public List<Pair<String, List<Object>>> getPatternTranslation() {
    return patternTranslation;
  }

  public List<List<Pair<String, List<Object>>>> getModifications() {
    return modifications;
  }

  public Pair<String, List<Object>> getDropTranslation() {
    return dropTranslation;
  }

  @Override
  public TranslationType getTranslationType() {
    return TranslationType.MODIFY;
  }
}
