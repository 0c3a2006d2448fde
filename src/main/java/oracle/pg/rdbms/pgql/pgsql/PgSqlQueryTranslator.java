/*
 * Translates a parsed PGQL SELECT query into a SQL/PGQ query string built around GRAPH_TABLE.
 * translateQuery first stores the query context in a thread-local. It then turns the pattern
 * constraints into WHERE conditions through translateExpression, which also collects has_label
 * labels and EXISTS subqueries as side effects, and builds the MATCH patterns with getPaths. The
 * pieces go to buildSqlPgqQuery, or to buildSqlPgqExistsQuery when EXISTS subqueries were found.
 * For EXISTS, handleExistsTranslation picks join columns for vertices shared with the outer query,
 * each subquery is translated recursively as a join against the outer result, and the results are
 * combined with INTERSECT or MINUS. Property accesses outside the MATCH are exported through the
 * COLUMNS clause and then referenced by their alias.
 */
package oracle.pg.rdbms.pgql.pgsql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgsql.utils.ExistSubQuery;
import oracle.pg.rdbms.pgql.pgsql.utils.ExistsType;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static; the only per-translation state is the thread-local context, so
 * concurrent translations on different threads do not share it.
 */
public class PgSqlQueryTranslator
{
  private static final Logger ms_log = LoggerFactory.getLogger(PgSqlQueryTranslator.class);

  // used to build a literal string for a temporal constant
  private static final String JAVA_DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  /**
   * Same pattern plus an XXX offset field, used for values that carry a zone offset and for
   * IN-list dates pinned to UTC.
   */
  private static final String JAVA_DATETIME_TZ_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  /**
   * Held already wrapped in single quotes so it can be appended directly as the second argument of
   * TO_TIMESTAMP_TZ; the double-quoted T matches the literal T produced by the Java patterns
   * above.
   */
  private static final String DATETIME_TZ_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";

  /**
   * Set at the start of every translateQuery call and read by handleExistsTranslation and both
   * build methods for the JDBC connection, schema name and graph name, so those methods need
   * translateQuery to have run first on the same thread.
   */
  private static final ThreadLocal<QueryContext> ctx = new ThreadLocal<>();

  public static String translateQuery(GraphQuery gq, QueryContext queryContext,
      Set<Pair<String, String>> subQueryElements,
      Set<Pair<String, String>> queryElements)
  {
    // Recursive calls for EXISTS subqueries pass ctx.get() back in, so the context stays the same
    // for the whole translation tree.
    ctx.set(queryContext);
    // Only SELECT queries are handled; any other GraphQuery reaches the exception in the else
    // branch.
    if (gq instanceof SelectQuery)
    {
      SelectQuery selectQuery = (SelectQuery) gq;

      Set<VertexPairConnection> vertexPairConnections = selectQuery.getGraphPattern().getConnections();
      Set<QueryVertex> queryVertices = selectQuery.getGraphPattern().getVertices(); // isolated and paths

      Map<String, Set<String>> labelExpressions = new HashMap<>(); // labels per variable, collected from has_label constraints
      // Filled by translateExpression whenever it meets an EXISTS expression, each entry
      // remembering whether the subquery was reached under AND or AND NOT.
      ArrayList<ExistSubQuery> existsElements = new ArrayList<>();


      // Elements of the SQL Query to be built
      Set<Pair<String, String>> columnsElement = new HashSet<>();
      // Receives only conditions that produce SQL; constraints consumed as labels or EXISTS
      // subqueries are left out.
      ArrayList<String> whereElementsVisited = new ArrayList<>();

      // Must run before getPaths and handleExistsTranslation, because those read the labels that
      // the has_label calls add to labelExpressions here.
      for (QueryExpression qe : selectQuery.getGraphPattern().getConstraints())
      {
        // A null column set makes property accesses render as var.prop directly, which is what the
        // WHERE inside GRAPH_TABLE needs; ExistsType.AND is used because top-level constraints are
        // implicitly conjoined.
        Pair<String, Boolean> exp = translateExpression(qe, null, labelExpressions, existsElements, ExistsType.AND);
        if(!exp.second)
          whereElementsVisited.add(exp.first);
      }

      // Fill Paths
      ArrayList<String> paths = getPaths(vertexPairConnections, labelExpressions, queryVertices);

      // Runs before the projection and clauses are translated so that the join columns it adds to
      // columnsElement are present when the COLUMNS clause and the subqueries are built.
      if(!existsElements.isEmpty())
        handleExistsTranslation(selectQuery, labelExpressions, existsElements, columnsElement);

      // (string) of SELECT expressions
      ArrayList<String> selectElements;
      // A null subQueryElements marks the top-level query; otherwise this is an EXISTS subquery
      // and its own projection is ignored.
      if(subQueryElements == null)
        selectElements = getElements(selectQuery.getProjection().getElements(), columnsElement, true);
      else
      {
        // An EXISTS subquery instead selects every column of the outer tmp result through alias t,
        // so its rows have the same columns as tmp and can be combined with INTERSECT or MINUS.
        selectElements = new ArrayList<>();
        // For example, outer columns with aliases vpid_0 and spid_1 give select elements t.vpid_0
        // and t.spid_1.
        queryElements.forEach(e -> selectElements.add("t." + e.second));
      }


      // (string) of GROUP BY expressions
      GroupBy gp = selectQuery.getGroupBy();
      // No GROUP BY yields an empty list, so getElements returns an empty list and no GROUP BY
      // clause is emitted.
      List<ExpAsVar> gpElements = gp == null ? new ArrayList<>() : gp.getElements();
      // Passing false omits the AS aliases, which are not allowed in GROUP BY.
      ArrayList<String> groupByElements = getElements(gpElements, columnsElement, false);

      // Having expressions
      QueryExpression having = selectQuery.getHaving();
      // Label and EXISTS collections are null here; the column set is passed so property accesses
      // become COLUMNS entries referenced by alias.
      String sqlHaving = having == null ? null :
          translateExpression(having, columnsElement, null, null, ExistsType.AND).first;

      // (string) of ORDER BY expressions
      List<OrderByElem> orderByElems = selectQuery.getOrderBy().getElements();
      ArrayList<String> orderByElements = new ArrayList<>();
      // tryToDereference lets ORDER BY name a SELECT alias by replacing the reference with the
      // aliased expression itself.
      for (OrderByElem orderByElem : orderByElems)
      {
        orderByElements.add(translateExpression(tryToDereference(orderByElem.getExp()),
            columnsElement, null, null, ExistsType.AND).first
            + (orderByElem.isAscending() ? " ASC" : " DESC"));
      }

      // Subqueries are translated only now, after the outer columnsElement is complete, because
      // each subquery selects and joins on the outer columns passed in as its queryElements.
      existsElements.forEach(e -> e.setTranslatedQuery(translateQuery(e.getSelectQuery(), ctx.get(), e.getExistColumnElements(), columnsElement)));

      // With any EXISTS subquery, the outer GRAPH_TABLE becomes the tmp CTE of a WITH query;
      // otherwise a single GRAPH_TABLE query is built.
      if(!existsElements.isEmpty())
        return buildSqlPgqExistsQuery(selectQuery, selectElements, paths, whereElementsVisited, columnsElement, groupByElements, sqlHaving, orderByElements, existsElements);
      else
        return buildSqlPgqQuery(selectQuery, selectElements, paths, whereElementsVisited, columnsElement, groupByElements, sqlHaving, orderByElements, subQueryElements);
    }
    else
    {
      throw new PgqlToSqlException("DML queries are not supported");
    }
  }


  /**
   * For every EXISTS subquery, finds the vertices whose names also appear in the outer pattern and
   * decides which columns join the subquery to the outer result. A vertex with outer labels joins
   * on the property names that the data dictionary maps to key columns of elements with those
   * labels. It falls back to VERTEX_ID when there are no labels or the lookup returns no rows. The
   * chosen pairs become both the subquery's column set and extra COLUMNS of the outer query.
   */
  public static void handleExistsTranslation(SelectQuery selectQuery, Map<String, Set<String>> labelExpressions, ArrayList<ExistSubQuery> existsElements, Set<Pair<String, String>> columnsElement)
  {
    Set<Pair<String, String>> existsColumnElements = new HashSet<>();
    // A single counter shared across all subqueries, so every generated alias (spid_0, vpid_1,
    // ...) is unique within the outer COLUMNS clause.
    AtomicInteger id_index = new AtomicInteger();
    existsElements.forEach(e -> {
      existsColumnElements.clear();
      e.getSelectQuery().getGraphPattern().getVertices().forEach(v1 ->
          selectQuery.getGraphPattern().getVertices().forEach(v2 -> {
            // Compares every inner vertex with every outer vertex by name; only shared variable
            // names produce join columns.
            if (v1.getName().equals(v2.getName()))
            {
              // Labels come from the outer query's has_label constraints, so a vertex labeled only
              // inside the subquery still takes the VERTEX_ID path.
              Set<String> labels = labelExpressions.get(v1.getName());
              if (labels != null)
              {
                // The lookup joins the property definitions, key columns and element labels of the
                // graph to return the property names mapped to key columns of every element
                // carrying one of the labels.
                StringBuilder stringBuilder = new StringBuilder("SELECT t1.property_name FROM sys.user_pg_prop_definitions t1, sys.user_pg_keys t2, sys.user_pg_element_labels t3 WHERE t1.column_name = t2.column_name AND t1.element_name = t2.element_name AND t2.element_name = t3.element_name AND t1.graph_name = t3.graph_name AND t2.graph_name = t3.graph_name AND t3.graph_name = ? AND t3.label_name IN (");
                // One placeholder per label, e.g. labels Person and City give IN (?, ?).
                stringBuilder
                    .append(labels.stream().map(s -> "?").collect(Collectors.joining(", ")));
                stringBuilder.append(")");
                try (PreparedStatement ps = ctx.get().pgqlConn.getJdbcConnection().prepareStatement(stringBuilder.toString()))
                {
                  // Parameter 1 is the graph name; labels follow from index 2, e.g. Person at 2
                  // and City at 3.
                  ps.setString(1, ctx.get().graphName);
                  int i = 2;
                  for (String elt : labels)
                  {
                    ps.setString(i, elt);
                    i++;
                  }
                  ResultSet rs = ps.executeQuery();
                  // Each returned property name becomes one join column; an empty result falls
                  // through to the VERTEX_ID alternative.
                  if (rs.next())
                  {
                    do
                    {
                      // The expression is the vertex variable followed by the property name, and
                      // the alias is spid_ with the next counter value, e.g. spid_0 for the first
                      // row.
                      existsColumnElements.add(new Pair<>(PgqlUtils.printIdentifier(v1.getName()) + "." + PgqlUtils.printIdentifier(rs.getString(1)), "spid_" + (id_index.getAndIncrement())));
                    } while (rs.next());
                  }
                  else
                  {
                    existsColumnElements.add(new Pair<>("VERTEX_ID(" + PgqlUtils.printIdentifier(v1.getName()) + ")", "vpid_" + (id_index.getAndIncrement())));
                  }
                }
                catch (Exception ex)
                {
                  // Any JDBC failure, including a failed prepare, aborts the translation as a
                  // PgqlToSqlException.
                  throw new PgqlToSqlException(ex);
                }
              }
              else
              {
                // Aliases starting with v mark VERTEX_ID columns; buildSqlPgqQuery relies on that
                // first letter to compare them with JSON_EQUAL instead of =.
                existsColumnElements.add(new Pair<>("VERTEX_ID(" + PgqlUtils.printIdentifier(v1.getName()) + ")", "vpid_" + (id_index.getAndIncrement())));
              }
            }
          }));
      e.setExistColumnElements(existsColumnElements);
      // Adding the pairs to the outer set makes the tmp CTE export the same aliases the subquery
      // joins on.
      columnsElement.addAll(existsColumnElements);
    });
  }


  /**
   * Translates each expression against the shared column set, so property accesses become COLUMNS
   * entries; with as set, each result gets AS and the escaped, quoted variable name, as needed in
   * SELECT but not in GROUP BY.
   */
  public static ArrayList<String> getElements(List<ExpAsVar> elementsList,
      Set<Pair<String, String>> columnsElement, boolean as)
  {
    ArrayList<String> elements = new ArrayList<>();
    for (ExpAsVar expAsVar : elementsList)
    {
      // A SELECT element that refers to another alias is replaced by that alias's expression
      // before translation.
      elements.add(translateExpression(tryToDereference(expAsVar.getExp()), columnsElement, null, null, ExistsType.AND).first +
          (as ? (" AS " + oracle.pg.rdbms.pgql.PgqlUtils.escapeAndEnquoteIdentifier(expAsVar.getName())) : ""));
    }
    return elements;
  }


  /**
   * Builds WITH tmp AS (outer GRAPH_TABLE), then tmp1, tmp2, ... from the translated subqueries,
   * then a final SELECT over the set operation that combines them, with GROUP BY, HAVING, ORDER
   * BY, OFFSET and FETCH applied to that result.
   */
  private static String buildSqlPgqExistsQuery(SelectQuery selectQuery, ArrayList<String> selectElements,
                                             ArrayList<String> paths,
                                             ArrayList<String> whereElementsVisited, Set<Pair<String, String>> columnsElement,
                                             ArrayList<String> groupByElements, String sqlHaving, ArrayList<String> orderByElements, ArrayList<ExistSubQuery> existsElements)
  {
    /// building SQL/PGQ query string
    StringBuilder sqlQuery = new StringBuilder("WITH tmp AS (SELECT ");
    // The tmp CTE selects only the aliases, since the full expressions are valid only inside the
    // COLUMNS clause.
    sqlQuery.append(columnsElement.stream()
        .map(e -> e.second).collect(Collectors.joining(", ")));
    sqlQuery.append(" FROM GRAPH_TABLE( ").append(PgqlUtils.printIdentifier(ctx.get().schemaName) + "." + PgqlUtils.printIdentifier(ctx.get().graphName));
    sqlQuery.append(" MATCH ").append(String.join(", ", paths));
    if (whereElementsVisited.size() > 0)
    {
      sqlQuery.append(" WHERE ").append(String.join(" AND ", whereElementsVisited));
    }

    // Each pair renders as expression AS alias, e.g. VERTEX_ID(a) AS vpid_0.
    String columnsClause = columnsElement.stream()
        .map(e -> e.first + " AS " + e.second)
        .collect(Collectors.joining(", "));
    // The three closing parentheses end COLUMNS(, GRAPH_TABLE( and tmp AS ( in that order.
    sqlQuery.append(" COLUMNS(").append(columnsClause).append(")))");
    sqlQuery.append(",\n");
    // CTE numbering starts at 1 so tmpN matches the N-th subquery, the same numbering the
    // set-operation loop below uses through i+1.
    int i = 1;
    for (ExistSubQuery esq : existsElements
    )
    {
      String translatedQuery = esq.getTranslatedQuery();

      sqlQuery.append(" tmp").append(i).append(" AS (").append(translatedQuery).append(")");
      // A comma follows every CTE except the last, e.g. three subqueries give tmp1 and tmp2
      // followed by commas and tmp3 without one.
      if(i != existsElements.size())
        sqlQuery.append(", ");
      sqlQuery.append("\n");
      i++;
    }
    // The marker is emitted between the WITH list and the main SELECT.
    sqlQuery.append("/* end_tmp_with_clause */");

    sqlQuery.append(" SELECT ").append(selectQuery.getProjection().isDistinct() ? "DISTINCT " : "").append(String.join(", ", selectElements));
    sqlQuery.append(" FROM ( SELECT * FROM tmp");
    // Each subquery is applied in list order: AND gives INTERSECT, keeping outer rows that have a
    // match, and AND_NOT gives MINUS, removing them; e.g. tmp INTERSECT tmp1 MINUS tmp2.
    for (i = 0; i < existsElements.size(); i++)
    {
      if(existsElements.get(i).getType() == ExistsType.AND)
        sqlQuery.append(" INTERSECT ");
      else if(existsElements.get(i).getType() == ExistsType.AND_NOT)
        sqlQuery.append(" MINUS ");
      sqlQuery.append(" SELECT * FROM tmp").append(i+1);
    }
    sqlQuery.append(" )");
    if (groupByElements.size() > 0)
    {
      sqlQuery.append(" GROUP BY ").append(String.join(", ", groupByElements));
    }
    if (sqlHaving != null)
    {
      sqlQuery.append(" HAVING ").append(sqlHaving);
    }
    if (orderByElements.size() > 0)
    {
      sqlQuery.append(" ORDER BY ").append(String.join(", ", orderByElements));
    }
    // OFFSET is appended before FETCH FIRST because SQL requires that order.
    if (selectQuery.getOffset() != null)
    {
      sqlQuery.append(getLimitOrOffset(selectQuery.getOffset(), false));
    }
    if (selectQuery.getLimit() != null)
    {
      sqlQuery.append(getLimitOrOffset(selectQuery.getLimit(), true));
    }
    return sqlQuery.toString();
  }


  // Building SQL/PGQ query string
  public static String buildSqlPgqQuery(SelectQuery selectQuery, ArrayList<String> selectElements,
      ArrayList<String> paths,
      ArrayList<String> whereElementsVisited, Set<Pair<String, String>> columnsElement,
      ArrayList<String> groupByElements, String sqlHaving, ArrayList<String> orderByElements, Set<Pair<String, String>> subQueryElements)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("\nbuilding SQL/PGQ string...");

    // Top-level queries read only from GRAPH_TABLE; an EXISTS subquery also reads the outer tmp
    // result as t and names the GRAPH_TABLE gt so the two can be joined below.
    StringBuilder sqlQuery = new StringBuilder("SELECT " + (selectQuery.getProjection().isDistinct() ? "DISTINCT " : "") + String.join(", ", selectElements));
    sqlQuery.append(" FROM ").append(subQueryElements == null? "" : "tmp t, ");
    sqlQuery.append("GRAPH_TABLE( ").append(PgqlUtils.printIdentifier(ctx.get().schemaName) + "." + PgqlUtils.printIdentifier(ctx.get().graphName));
    sqlQuery.append(" MATCH ").append(String.join(", ", paths));
    if (whereElementsVisited.size() > 0)
      sqlQuery.append(" WHERE ").append(String.join(" and ", whereElementsVisited));
    // The subquery's join columns are appended after the regular columns, with a comma only when
    // both parts are non-empty.
    sqlQuery.append(" COLUMNS(")
        .append(columnsElement.isEmpty() && (subQueryElements == null || subQueryElements.isEmpty()) ? "1 AS \"ONE\"" : "") // Oracle needs a column
        .append(columnsElement.stream().map(e -> (e.first + " AS " + e.second)).collect(Collectors.joining(", ")))
        .append(subQueryElements == null || subQueryElements.isEmpty() ? "" : (columnsElement.isEmpty()? "" : ", ") + subQueryElements.stream().map(e -> (e.first + " AS " + e.second)).collect(Collectors.joining(", ")))
        .append("))")
        .append(subQueryElements == null ? "" : " gt");

    // Each join column ties an outer row to a subquery match, e.g. vpid_0 and spid_1 give WHERE
    // JSON_EQUAL(t.vpid_0, gt.vpid_0) AND t.spid_1 = gt.spid_1.
    if(subQueryElements != null && !subQueryElements.isEmpty()) {
      sqlQuery.append(" WHERE ");
      int i = 0;
      for (Pair<String, String> e : subQueryElements)
      {
        String alias = e.second;
        // Only the vpid_ aliases from handleExistsTranslation start with v; these hold VERTEX_ID
        // values and are compared with JSON_EQUAL, while spid_ property columns use plain
        // equality.
        if(alias.charAt(0) == 'v')
          sqlQuery.append("JSON_EQUAL(t.").append(alias).append(", gt.").append(alias).append(")");
        else
          sqlQuery.append("t.").append(alias).append(" = gt.").append(alias);
        i++;
        // The counter places AND between conditions but not after the last one.
        if(i != subQueryElements.size()) {
          sqlQuery.append(" AND ");
        }
      }
    }

    if (groupByElements.size() > 0)
      sqlQuery.append(" GROUP BY ").append(String.join(", ", groupByElements));
    if (sqlHaving != null)
      sqlQuery.append(" HAVING ").append(sqlHaving);
    if (orderByElements.size() > 0)
      sqlQuery.append(" ORDER BY ").append(String.join(", ", orderByElements));
    // OFFSET must precede FETCH FIRST in SQL, so the offset is appended first.
    if (selectQuery.getOffset() != null)
      sqlQuery.append(getLimitOrOffset(selectQuery.getOffset(), false));
    if (selectQuery.getLimit() != null)
      sqlQuery.append(getLimitOrOffset(selectQuery.getLimit(), true));

    if (ms_log.isDebugEnabled())
      ms_log.debug("\nbuilt query: " + sqlQuery);

    return sqlQuery.toString();
  }

  /// Fill Paths
  public static ArrayList<String> getPaths(Set<VertexPairConnection> vertexPairConnections,
      Map<String, Set<String>> labelExpressions, Set<QueryVertex> queryVertices)
  {

    // Each entry becomes one comma-separated MATCH pattern in the final query.
    ArrayList<String> paths = new ArrayList<>();
    // Tracks vertices already used by an edge pattern so they are not repeated as standalone
    // patterns.
    Set<QueryVertex> matchedVertices = new HashSet<>();

    for (VertexPairConnection vpc : vertexPairConnections)
    {
      // Only single-edge connections are translated; any variable-length path aborts the
      // translation.
      if (vpc instanceof QueryPath)
      {
        throw new UnsupportedOperationException("Variable length paths are not supported in PG_SQL");
      }

      String path = "";
      QueryVertex src = vpc.getSrc();
      QueryVertex dst = vpc.getDst();

      // The edge itself goes through getPathForVertex with isVertex false, giving brackets instead
      // of parentheses.
      path += getPathForVertex(src, labelExpressions, true);
      path += "-";
      path += getPathForVertex(vpc, labelExpressions, false);
      // ANY becomes an undirected -[e]- pattern; every other direction is written as an arrow from
      // getSrc to getDst, e.g. (a IS Person)-[e]->(b).
      path += vpc.getDirection() == Direction.ANY ? "-" : "->";
      path += getPathForVertex(dst, labelExpressions, true);

      paths.add(path);

      matchedVertices.add(src);
      matchedVertices.add(dst);
    }

    // unmatched vertices
    for (QueryVertex v : queryVertices)
    {
      // Vertices that take part in no connection are matched on their own, e.g. (c).
      if (!matchedVertices.contains(v))
      {
        paths.add(getPathForVertex(v, labelExpressions, true));
      }
    }
    return paths;
  }

  /**
   * Renders a LIMIT or OFFSET value, e.g. limit 10 becomes FETCH FIRST 10 ROWS ONLY and offset 5
   * becomes OFFSET 5 ROWS; a bind variable uses BindValueInfo's encoding in the same place, and
   * any other expression type throws.
   */
  public static String getLimitOrOffset(QueryExpression qe, boolean isLimit)
  {
    switch (qe.getExpType())
    {
      case INTEGER:
        return isLimit ? (" FETCH FIRST " + ((ConstInteger) qe).getValue() + " ROWS ONLY")
            : (" OFFSET " + ((ConstInteger) qe).getValue() + " ROWS");
      case BIND_VARIABLE:
        return isLimit ? " FETCH FIRST " + BindValueInfo.getBvEncoding((QueryExpression.BindVariable) qe) + " ROWS ONLY"
            : " OFFSET " + BindValueInfo.getBvEncoding((QueryExpression.BindVariable) qe) + " ROWS";
      default:
        throw new UnsupportedOperationException(qe.getExpType() + " is not supported in "
            + (isLimit ? "LIMIT" : "OFFSET") + " clause");
    }
  }


  /**
   * Produces one pattern element: parentheses for vertices, brackets for edges. The variable name
   * appears as is unless it is anonymous. The labels collected for that name are added, printed
   * through printIdentifier and joined with |, e.g. (p IS Person|Student), with the label order
   * following the set's iteration.
   */
  public static String getPathForVertex(QueryVariable v, Map<String, Set<String>> labelExpressions,
      boolean isVertex)
  {
    String path = isVertex ? "(" : "[";

    if (!v.isAnonymous())
      path += v.getName();

    // Labels are looked up by name even for anonymous variables, so has_label constraints still
    // apply to them.
    Set<String> labels = labelExpressions.get(v.getName());
    if (labels != null)
      path += " IS " + labels.stream().map(s -> PgqlUtils.printIdentifier(s))
          .collect(Collectors.joining("|"));

    path += isVertex ? ")" : "]";

    return path;
  }


  /**
   * Replaces a reference to a SELECT or GROUP BY alias with the expression it names, so ORDER BY
   * nm after n.name AS nm translates n.name again; any other expression is returned unchanged. A
   * reference to a vertex or edge variable cannot become a column and throws.
   */
  private static QueryExpression tryToDereference(QueryExpression exp)
  {
    if (exp.getExpType() == ExpressionType.VARREF)
    {
      QueryExpression.VarRef varRef = (QueryExpression.VarRef) exp;
      if (varRef.getVariable().getVariableType() == VariableType.EXP_AS_VAR)
      {
        ExpAsVar expAsVar = (ExpAsVar) varRef.getVariable();
        return expAsVar.getExp();
      }
      else
        throw new UnsupportedOperationException(varRef.getVariable().getVariableType() + " Cannot be projected in COLUMNS clause");
    }
    return exp;
  }



  // second == true means the expression was consumed (label or EXISTS) and yields no SQL condition
  public static Pair<String, Boolean> translateExpression(QueryExpression qe,
      Set<Pair<String, String>> columnElem, Map<String, Set<String>> labelExpressions,
      ArrayList<ExistSubQuery> existsElements, ExistsType existsType)
  {
    // Each case builds the SQL text recursively. When columnElem is non-null, property accesses
    // and ID calls are registered as COLUMNS entries and replaced by their alias; when it is null,
    // they are written as plain graph expressions for the WHERE inside GRAPH_TABLE.
    ExpressionType expType = qe.getExpType();
    switch (expType)
    {
      case STAR:
        return new Pair<>("*", false);
      case INTEGER:
        return new Pair<>(String.valueOf(((QueryExpression.Constant.ConstInteger) qe).getValue()), false);
      case DECIMAL:
        return new Pair<>(String.valueOf(((QueryExpression.Constant.ConstDecimal) qe).getValue()), false);
      case DATE:
        return new Pair<>("DATE '" + ((QueryExpression.Constant.ConstDate) qe).getValue().toString() + "'", false);
      case TIMESTAMP:
        // The local timestamp is converted using the system default zone's offset at that moment
        // before formatting and is emitted as a TO_TIMESTAMP_TZ call with the shared format mask.
        LocalDateTime ts = ((QueryExpression.Constant.ConstTimestamp) qe).getValue();
        ZoneId tsz = ZoneId.systemDefault();
        OffsetDateTime tsodt = ts.atOffset(tsz.getRules().getOffset(ts));
        String tsdate = tsodt.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT));
        return new Pair<>("TO_TIMESTAMP_TZ('" + tsdate + "', " + DATETIME_TZ_FMT + ")", false);
      case STRING:
        return new Pair<>(PgqlUtils.printLiteral(((QueryExpression.Constant.ConstString) qe).getValue()), false);
      case TIME:
        return new Pair<>("TIME '" + ((QueryExpression.Constant.ConstTime) qe).getValue().toString() + "'", false);
      case TIME_WITH_TIMEZONE:
        return new Pair<>("TIME '" + ((QueryExpression.Constant.ConstTimeWithTimezone) qe).getValue().toString() + "'", false);
      case TIMESTAMP_WITH_TIMEZONE:
        OffsetDateTime tsodt1 = (((QueryExpression.Constant.ConstTimestampWithTimezone) qe).getValue());
        // The XXX field writes the value's own offset into the literal, matching the TZH:TZM part
        // of the mask.
        String tsdate1 = tsodt1.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT));
        return new Pair<>("TO_TIMESTAMP_TZ('" + tsdate1 + "', " + DATETIME_TZ_FMT + ")", false);
      case PROP_ACCESS:
        QueryExpression.PropertyAccess pa = (QueryExpression.PropertyAccess) qe;
        // The alias is built from the raw variable and property names joined by a dot, then
        // printed as one identifier, so n.name becomes a single column alias rather than a
        // qualified name.
        if(columnElem != null)
        {
          String columnAlias = pa.getVariable().getName() + "." + pa.getPropertyName();
          // The same property accessed twice yields an equal pair, so the set keeps one COLUMNS
          // entry for it.
          columnElem.add(new Pair<>(pa.getVariable().getName() + "." + PgqlUtils.printIdentifier(pa.getPropertyName()),
              PgqlUtils.printIdentifier(columnAlias)));
          return new Pair<>(PgqlUtils.printIdentifier(columnAlias), false);
        }
        else
          return new Pair<>(PgqlUtils.printIdentifier(pa.getVariable().getName())
              + "." + PgqlUtils.printIdentifier(pa.getPropertyName()), false);
      // Binary operators wrap their result in parentheses, so nesting keeps its grouping without
      // any precedence handling, e.g. (a + (b * c)).
      case GREATER:
        QueryExpression.RelationalExpression.Greater gr = (QueryExpression.RelationalExpression.Greater) qe;
        return new Pair<>("(" + translateExpression(gr.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " > " + translateExpression(gr.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case GREATER_EQUAL:
        QueryExpression.RelationalExpression.GreaterEqual gre = (QueryExpression.RelationalExpression.GreaterEqual) qe;
        return new Pair<>("(" + translateExpression(gre.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " >= " + translateExpression(gre.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case LESS:
        QueryExpression.RelationalExpression.Less le = (QueryExpression.RelationalExpression.Less) qe;
        return new Pair<>("(" + translateExpression(le.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " < " + translateExpression(le.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case LESS_EQUAL:
        QueryExpression.RelationalExpression.LessEqual lee = (QueryExpression.RelationalExpression.LessEqual) qe;
        return new Pair<>("(" + translateExpression(lee.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " <= " + translateExpression(lee.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case SUB:
        QueryExpression.ArithmeticExpression.Sub sub = (QueryExpression.ArithmeticExpression.Sub) qe;
        return new Pair<>("(" + translateExpression(sub.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " - " + translateExpression(sub.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case ADD:
        QueryExpression.ArithmeticExpression.Add add = (QueryExpression.ArithmeticExpression.Add) qe;
        return new Pair<>("(" + translateExpression(add.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " + " + translateExpression(add.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case MUL:
        QueryExpression.ArithmeticExpression.Mul mul = (QueryExpression.ArithmeticExpression.Mul) qe;
        return new Pair<>("(" + translateExpression(mul.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " * " + translateExpression(mul.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case DIV:
        QueryExpression.ArithmeticExpression.Div div = (QueryExpression.ArithmeticExpression.Div) qe;
        return new Pair<>("(" + translateExpression(div.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " / " + translateExpression(div.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case MOD:
        QueryExpression.ArithmeticExpression.Mod mod = (QueryExpression.ArithmeticExpression.Mod) qe;
        // PGQL's modulo maps to the SQL MOD function rather than an operator.
        return new Pair<>("(MOD(" + translateExpression(mod.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + ", " + translateExpression(mod.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + "))", false);
      case UMIN:
        QueryExpression.ArithmeticExpression.UMin umin = (QueryExpression.ArithmeticExpression.UMin) qe;
        return new Pair<>("-(" + translateExpression(umin.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      // Children of AND are translated with ExistsType.AND whatever type came in. A side consumed
      // as a label or EXISTS is dropped, e.g. has_label(n, 'Person') AND n.age > 3 keeps only the
      // age comparison, and if both sides are consumed the whole AND is consumed.
      case AND:
        QueryExpression.LogicalExpression.And and = (QueryExpression.LogicalExpression.And) qe;
        Pair<String, Boolean> andExp1 = translateExpression(and.getExp1(), columnElem, labelExpressions, existsElements, ExistsType.AND),
            andExp2 = translateExpression(and.getExp2(), columnElem, labelExpressions, existsElements, ExistsType.AND);
        if(andExp1.second && andExp2.second)
          return new Pair<>("", true);
        if(andExp1.second)
          return new Pair<>("(" + andExp2.first + ")", false);
        if(andExp2.second)
          return new Pair<>("(" + andExp1.first + ")", false);
        return new Pair<>("(" + andExp1.first + " AND " + andExp2.first + ")", false);
      // Children get ExistsType.OR, which makes any EXISTS beneath them throw; consumed sides such
      // as has_label are dropped the same way as for AND.
      case OR:
        QueryExpression.LogicalExpression.Or or = (QueryExpression.LogicalExpression.Or) qe;
        Pair<String, Boolean> orExp1 = translateExpression(or.getExp1(), columnElem, labelExpressions, existsElements, ExistsType.OR),
        orExp2 = translateExpression(or.getExp2(), columnElem, labelExpressions, existsElements, ExistsType.OR);
        if(orExp1.second && orExp2.second)
          return new Pair<>("", true);
        if(orExp1.second)
          return new Pair<>("(" + orExp2.first + ")", false);
        if(orExp2.second)
          return new Pair<>("(" + orExp1.first + ")", false);
        return new Pair<>("(" + orExp1.first + " OR " + orExp2.first + ")", false);
      case NOT:
        // Negation turns AND into AND_NOT and OR into OR_NOT for the operand, so NOT EXISTS
        // becomes a MINUS; a consumed operand leaves the NOT consumed with no SQL.
        QueryExpression.LogicalExpression.Not not = (QueryExpression.LogicalExpression.Not) qe;
        Pair<String, Boolean> notExp = translateExpression(not.getExp(), columnElem, labelExpressions, existsElements,
            existsType == ExistsType.AND ? ExistsType.AND_NOT : (existsType == ExistsType.OR ? ExistsType.OR_NOT : existsType));
        return new Pair<>(notExp.second ? "" : "NOT (" + notExp.first + ")", notExp.second);
      case EQUAL:
        QueryExpression.RelationalExpression.Equal eq = (QueryExpression.RelationalExpression.Equal) qe;
        return new Pair<>("(" + translateExpression(eq.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " = " + translateExpression(eq.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case NOT_EQUAL:
        QueryExpression.RelationalExpression.NotEqual neq = (QueryExpression.RelationalExpression.NotEqual) qe;
        return new Pair<>("(" + translateExpression(neq.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " <> " + translateExpression(neq.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case CONCAT:
        QueryExpression.ConcatExpression concat = (QueryExpression.ConcatExpression) qe;
        return new Pair<>("(" + translateExpression(concat.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " || " + translateExpression(concat.getExp2(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_COUNT:
        QueryExpression.Aggregation.AggrCount aggrCount = (QueryExpression.Aggregation.AggrCount) qe;
        return new Pair<>("COUNT(" + (aggrCount.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrCount.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_MIN:
        QueryExpression.Aggregation.AggrMin aggrMin = (QueryExpression.Aggregation.AggrMin) qe;
        return new Pair<>("MIN(" + (aggrMin.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrMin.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_MAX:
        QueryExpression.Aggregation.AggrMax aggrMax = (QueryExpression.Aggregation.AggrMax) qe;
        return new Pair<>("MAX(" + (aggrMax.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrMax.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_SUM:
        QueryExpression.Aggregation.AggrSum aggrSum = (QueryExpression.Aggregation.AggrSum) qe;
        return new Pair<>("SUM(" + (aggrSum.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrSum.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_AVG:
        QueryExpression.Aggregation.AggrAvg aggrAvg = (QueryExpression.Aggregation.AggrAvg) qe;
        return new Pair<>("AVG(" + (aggrAvg.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrAvg.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case AGGR_LISTAGG:
        QueryExpression.Aggregation.AggrListagg aggrListagg = (QueryExpression.Aggregation.AggrListagg) qe;
        String rslt = "LISTAGG(" + (aggrListagg.isDistinct() ? "DISTINCT " : "")
            + translateExpression(aggrListagg.getExp(), columnElem, labelExpressions, existsElements, existsType).first;
        if (aggrListagg.getSeparator() != null)
          rslt += ", " + PgqlUtils.printLiteral(aggrListagg.getSeparator());
        rslt += ")";
        return new Pair<>(rslt, false);
      // A variable reference is resolved through tryToDereference, so only SELECT or GROUP BY
      // aliases can appear here.
      case VARREF:
        QueryExpression.VarRef varRef = (QueryExpression.VarRef) qe;
        return new Pair<>(translateExpression(tryToDereference(varRef), columnElem, labelExpressions, existsElements, existsType).first, false);
      case CAST:
        QueryExpression.Function.Cast cast = (QueryExpression.Function.Cast) qe;
        // Target type names spelled with TIMEZONE get the SQL spelling, e.g. TIMESTAMP WITH
        // TIMEZONE becomes TIMESTAMP WITH TIME ZONE.
        String normalizedType = cast.getTargetTypeName().replace("TIMEZONE", "TIME ZONE");
        return new Pair<>("CAST(" + translateExpression(cast.getExp(), columnElem, labelExpressions, existsElements, existsType).first
            + " AS " + normalizedType + ")", false);
      case FUNCTION_CALL:
        QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) qe;
        // has_label(v, 'L') is not emitted as SQL; its label is stored for v and later becomes
        // part of the MATCH pattern as IS L, and several has_label calls on one variable
        // accumulate into one set.
        if(functionCall.getPackageName() == null && functionCall.getFunctionName().equalsIgnoreCase("has_label"))
        {
          String var = ((QueryExpression.VarRef) functionCall.getArgs().get(0)).getVariable().getName();
          if (!labelExpressions.containsKey(var))
            labelExpressions.put(var, new HashSet<>());
          labelExpressions.get(var).add(((QueryExpression.Constant.ConstString) functionCall.getArgs().get(1)).getValue());
          return new Pair<>("", true);
        }
        String functionName = functionCall.getFunctionName();
        /* Translate VERTEX_ID(v) / EDGE_ID(v) / ID(v) to VERTEX_ID(v) or EDGE_ID(v) depending on the variable type */
        if(functionCall.getPackageName() == null && functionCall.getArgs().size() == 1 &&
            (functionName.equals("VERTEX_ID") || functionName.equals("EDGE_ID") || functionName.equals("ID")) &&
            functionCall.getArgs().get(0).getExpType() == ExpressionType.VARREF)
        {
          QueryVariable queryVariable = ((VarRef) functionCall.getArgs().get(0)).getVariable();
          VariableType type = queryVariable.getVariableType();
          // Asking for EDGE_ID of a vertex or VERTEX_ID of an edge is rejected rather than
          // translated.
          if ((type == VariableType.VERTEX && functionName.equals("EDGE_ID")) ||
              (type == VariableType.EDGE && functionName.equals("VERTEX_ID")))
          {
            throw new PgqlToSqlException("Variable " + queryVariable.getName() + " of type " + type.name() + " and function call " + functionName + " do not match");
          }
          // ID(v) is rewritten to the variable's own kind, e.g. ID(n) on a vertex becomes
          // VERTEX_ID(n); when columns are collected, it is exported under an alias such as
          // VERTEX_ID_n.
          if (type == VariableType.VERTEX || type == VariableType.EDGE)
          {
            if (type == VariableType.VERTEX)
              functionName = "VERTEX_ID";
            else
              functionName = "EDGE_ID";
            if(columnElem == null)
              return new Pair<>(functionName + "(" + PgqlUtils.printIdentifier(queryVariable.getName()) + ")", false);
            columnElem.add(new Pair<>(functionName + "(" + PgqlUtils.printIdentifier(queryVariable.getName()) + ")",
                PgqlUtils.printIdentifier(functionName + "_" + queryVariable.getName())));
            return new Pair<>(PgqlUtils.printIdentifier(functionName + "_" + queryVariable.getName()), false);
          }
        }
        // Any other function is emitted with the same name, an optional package prefix and its
        // translated arguments.
        String expressions = functionCall.getArgs().stream().map(e -> translateExpression(e, columnElem, labelExpressions, existsElements, existsType).first).collect(Collectors.joining(", "));
        String packageNamePart = functionCall.getPackageName() == null ? "" : functionCall.getPackageName()+".";
        return new Pair<>(packageNamePart + functionCall.getFunctionName() + "(" + expressions + ")", false);
      case EXTRACT_EXPRESSION:
        QueryExpression.ExtractExpression extractExpression = (QueryExpression.ExtractExpression) qe;
        return new Pair<>("EXTRACT(" + extractExpression.getField().name() + " FROM " + translateExpression(extractExpression.getExp(), columnElem, labelExpressions, existsElements, existsType).first + ")", false);
      case IN_EXPRESSION:
        QueryExpression.InPredicate ip = (QueryExpression.InPredicate) qe;
        // The right side is an IN_VALUE_LIST, which renders as a parenthesized list such as ( 1,
        // 2, 3 ).
        return new Pair<>(translateExpression(ip.getExp(), columnElem, labelExpressions, existsElements, existsType).first
            + " IN " + translateExpression(ip.getInValueList(), columnElem, labelExpressions, existsElements, existsType).first, false);
      case IN_VALUE_LIST:
        QueryExpression.InPredicate.InValueList ivl = (QueryExpression.InPredicate.InValueList) qe;
        QueryExpression.ExpressionType arrayType = ivl.getArrayElementType();
        String str_ivl = "";
        switch(arrayType)
        {
          case INTEGER:
            str_ivl = Arrays.stream(ivl.getIntegerValues()).mapToObj(String::valueOf).collect(Collectors.joining(", ", "( ", " )"));
            break;
          case DECIMAL:
            str_ivl = Arrays.stream(ivl.getDecimalValues()).mapToObj(String::valueOf).collect(Collectors.joining(", ", "( ", " )"));
            break;
          case DATE:
            // Each date is taken at midnight UTC and emitted as a TO_TIMESTAMP_TZ literal, so it
            // carries a zero offset.
            str_ivl = Arrays.stream(ivl.getDateValues()).map(
                    (ld) -> {
                      String datetimeStr = ld.atStartOfDay(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT));
                      return "TO_TIMESTAMP_TZ('" + datetimeStr + "', " + DATETIME_TZ_FMT + ")";
                    }
            ).collect(Collectors.joining(", ", "( ", " )"));
            break;
          case TIMESTAMP:
            str_ivl = Arrays.stream(ivl.getTimestampValues()).map(
                ldt -> {
                  // Each local timestamp uses the system default zone's offset at its own moment,
                  // as the TIMESTAMP constant case does.
                  ZoneId zone = ZoneId.systemDefault();
                  OffsetDateTime odt = ldt.atOffset(zone.getRules().getOffset(ldt));
                  String datetimeStr = odt.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT));
                  return "TO_TIMESTAMP_TZ('" + datetimeStr + "', " + DATETIME_TZ_FMT + ")";
                }
            ).collect(Collectors.joining(", ", "( ", " )"));
            break;
          case STRING:
            str_ivl = Arrays.stream(ivl.getStringValues()).map(PgqlUtils::printLiteral).collect(Collectors.joining(", ", "( ", " )"));
            break;
        }
        return new Pair<>(str_ivl, false);
      case IS_NULL:
        QueryExpression.IsNull isNull = (QueryExpression.IsNull) qe;
        return new Pair<>(translateExpression(isNull.getExp(), columnElem, labelExpressions, existsElements, existsType).first + " IS NULL", false);
      case IF_ELSE:
        // A PGQL if-else becomes a searched CASE, with ELSE only when a third expression exists.
        QueryExpression.IfElse ifElse = (QueryExpression.IfElse) qe;
        String elseClause = "";
        if(ifElse.getExp3() != null)
        {
          elseClause += " ELSE " + translateExpression(ifElse.getExp3(), columnElem, labelExpressions, existsElements, existsType).first;
        }
        return new Pair<>("CASE WHEN " + translateExpression(ifElse.getExp1(), columnElem, labelExpressions, existsElements, existsType).first
            + " THEN " + translateExpression(ifElse.getExp2(), columnElem, labelExpressions, existsElements, existsType).first
            + elseClause + " END", false);
      case SIMPLE_CASE:
        QueryExpression.SimpleCase simpleCase = (QueryExpression.SimpleCase) qe;
        String result = "CASE " + translateExpression(simpleCase.getCaseOperand(), columnElem, labelExpressions, existsElements, existsType).first + " ";
        result += simpleCase.getWhenThenExps().stream().map(x -> (
                "WHEN " + translateExpression(x.getWhen(), columnElem, labelExpressions, existsElements, existsType).first + " THEN " +
                    translateExpression(x.getThen(), columnElem, labelExpressions, existsElements, existsType).first))
            .collect(Collectors.joining(" "));
        if (simpleCase.getElseExp() != null)
          result += (" ELSE " + translateExpression(simpleCase.getElseExp(), columnElem, labelExpressions, existsElements, existsType).first);
        result += " END";
        return new Pair<>(result, false);
      case SUBSTRING:
        // Maps to SUBSTR with the start position and, only when given, the length.
        QueryExpression.SubstringExpression substring = (QueryExpression.SubstringExpression) qe;
        String res = "SUBSTR(" + translateExpression(substring.getExp(), columnElem, labelExpressions, existsElements, existsType).first;
        res += ", " + translateExpression(substring.getStartPosition(), columnElem, labelExpressions, existsElements, existsType).first;
        if (substring.getStringLength() != null)
        {
          res += ", " + translateExpression(substring.getStringLength(), columnElem, labelExpressions, existsElements, existsType).first;
        }
        res += ")";
        return new Pair<>(res, false);
      case EXISTS:
        // EXISTS reached anywhere below OR, including under NOT, cannot be expressed as INTERSECT
        // or MINUS and is rejected.
        if(existsType == ExistsType.OR || existsType == ExistsType.OR_NOT)
          throw new PgqlToSqlException("OR operators are not supported with EXISTS/NOT EXISTS when querying SQL property graphs");
        QueryExpression.Function.Exists exists = (QueryExpression.Function.Exists) qe;
        // The subquery is only recorded here with its AND or AND_NOT type; translateQuery
        // translates it later and combines it as a separate CTE.
        existsElements.add(new ExistSubQuery(exists.getQuery(), existsType));
        return new Pair<>("", true);
      default:
        throw new IllegalArgumentException("Unsupported expression " + qe.getExpType());
    }
  }

}
