package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.VarRef;

/**
 * A query returning no rows, with the columns the solution blocks of a graph pattern would have (used when the pattern
 * has no table instantiation).
 */
public class EmptyProjection extends TableExpression {

  /** Name of a composite key element that carries its number of key columns, {@code _ora_comp_key_<var>_<n>}. */
  private static final Pattern COMP_KEY_NAME = Pattern.compile("_ora_comp_key_.*_(\\d+)");

  private final List<ExpAsVar> subSelectElems;

  public EmptyProjection(List<ExpAsVar> subSelectElems) {
    this.subSelectElems = subSelectElems;
  }

  @Override
  public String prettyPrint() {
    List<String> columns = new ArrayList<>();
    for (ExpAsVar elem : subSelectElems) {
      QueryExpression exp = elem.getExp();
      String name = elem.getName();
      // A composite key becomes the table name plus its key columns.
      if (exp.getExpType() == ExpressionType.FUNCTION_CALL
          && ((FunctionCall) exp).getFunctionName().equals("_ora_comp_key_f_")) {
        // table name plus key columns: v_0 .. v_n; n is only known from a named element, else a single key column
        String var = ((VarRef) ((FunctionCall) exp).getArgs().get(0)).getVariable().getName();
        // E.g. the name "_ora_comp_key_v_2" gives two key columns, so the columns are v_0 (the
        // table), v_1 and v_2. A name without the count gives v_0 and v_1.
        Matcher matcher = COMP_KEY_NAME.matcher(name);
        int numKeyColumns = matcher.matches() ? Integer.parseInt(matcher.group(1)) : 1;
        for (int i = 0; i <= numKeyColumns; i++) {
          columns.add(var + "_" + i);
        }
      } else if (name.startsWith(PathTranslator.PATH_ELEM_PREFIX)) {
        String alias = name.substring(PathTranslator.PATH_ELEM_PREFIX.length());
        if (alias.endsWith(PathTranslator.TO_CHAR_SUFFIX)) {
          alias = alias.substring(0, alias.length() - PathTranslator.TO_CHAR_SUFFIX.length());
        }
        columns.add(alias + "_table");
        columns.add(alias + "_key");
      } else if (exp.getExpType() != ExpressionType.STAR) {
        columns.add(name);
      }
    }
    // With no columns, SELECT 1 keeps the statement valid. WHERE 1 <> 1 makes sure no row is ever
    // returned.
    return "SELECT " + (columns.isEmpty() ? "1" : columns.stream()
        .map(c -> "NULL AS " + PgqlUtils.escapeAndEnquoteIdentifier(c))
        .collect(Collectors.joining(", "))) + " FROM DUAL WHERE 1 <> 1";
  }

  @Override
  String fromItem() {
    return "(" + prettyPrint() + ")";
  }
}
