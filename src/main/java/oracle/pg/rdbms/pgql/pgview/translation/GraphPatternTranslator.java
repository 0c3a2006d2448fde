/*
 * Translates a PGQL graph pattern, together with the query's select, group-by, order-by, having
 * and where parts, into a SQL table expression. translateGraphPattern first registers the
 * pattern's variables in the shared SubqueryInfo. A visitor then collects every column the
 * sub-select must expose, and records unnested path expressions in the shared pathExpressions map
 * and vertices reused by nested subqueries. generateTranslation later emits one Projection per
 * assignment of tables to variables, and the projections are combined with Union. Callers see the
 * mutations to subqueryInfo, pathExpressions and the group-by list, and the collection step must
 * run before generateTranslation because translation reads what it recorded.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.QueryExpTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.SubSelectTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathExpressionInfo;
import oracle.pg.rdbms.pgql.pgview.translation.SubqueryInfo.Constraints;
import oracle.pg.rdbms.pgql.pgview.translation.TableTranslator.VariableTableBinding;
import oracle.pg.rdbms.pgql.pgview.translation.TranslationInfo.Position;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.translation.expression.XmlTable;
import oracle.pg.rdbms.pgql.pgview.translation.expression.XmlTable.Column;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AbstractAggregation;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrArrayAgg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrAvg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrCount;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrJsonArrayagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrListagg;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMax;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrMin;
import oracle.pgql.lang.ir.QueryExpression.Aggregation.AggrSum;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstBoolean;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstString;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.Function.Exists;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.Not;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.SourceDestinationPredicate;
import oracle.pgql.lang.ir.QueryExpression.Subquery;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * This class provides the translation logic to process graph patterns. Each instantiation of a
 * graph pattern (an assignment of tables to its variables) is translated into a projection over
 * the corresponding vertex, edge and path tables, and all these projections are combined with
 * unions. This class also provides mechanisms to deal with the elements that have to be projected
 * by the resulting 'sub-select', including those needed by subqueries and unnested paths.
 */
public class GraphPatternTranslator {

  /**
   * Sentinel returned by getCompatibleKeyColumns when the candidate tables of a vertex disagree on
   * key arity or key types, or when the vertex has no candidate tables. Real key counts are zero
   * or more, so -1 cannot clash with them.
   */
  static final int INCOMPATIBLE_COLS = -1;

  /**
   * Runs in four stages. It registers variables, collects sub-select elements from select, group
   * by, order by, having and where, and adds projections for vertices shared with nested
   * subqueries. It then translates each edge extension, unions the non-empty results and falls
   * back to an EmptyProjection that keeps the sub-select column list. groupByElements is modified
   * in place.
   */
  static TableExpression translateGraphPattern(List<ExpAsVar> selectElements,
      GraphPattern graphPattern, List<ExpAsVar> groupByElements, List<OrderByElem> orderByElems,
      QueryExpression havingExp,
      Map<QueryExpression, PathExpressionInfo> pathExpressions,
      MetadataConnector metadataConnector, QueryContext ctx, SubqueryInfo subqueryInfo) {

    // Maps each vertex and connection nested inside a path pattern to that path, so that
    // aggregations over those inner variables can be recognised as path aggregations by
    // isPathAggregation.
    Map<QueryVariable, QueryPath> pathVariables = collectPathVariables(graphPattern);

    // Ordered list of expressions the sub-select projects. subSelectVars below holds their escaped
    // texts so that addSubSelectExpression adds each expression only once.
    List<ExpAsVar> subSelectElems = new ArrayList<>();
    Set<String> subSelectVars = new HashSet<>();

    // Every top-level connection is registered under its name with flag true. The flag is later
    // set to false for shared vertices that must be projected as a whole rather than as key
    // columns.
    subqueryInfo.connections.addAll(graphPattern.getConnections());
    graphPattern.getConnections().forEach(e -> {
      subqueryInfo.variables.put(e.getName(), new Pair<>(true, e));
      // The vertex1, edge and vertex2 step variables of a one-row-per-step path are registered as
      // ordinary variables and also mapped to their path in unnestedVariables. References to them
      // are therefore translated as columns of the path's XmlTable instead of base tables.
      if (e.getVariableType() == VariableType.PATH
          && ((QueryPath) e).getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP) {
        QueryPath qp = (QueryPath) e;
        OneRowPerStep orps = (OneRowPerStep) qp.getRowsPerMatch();
        subqueryInfo.variables.put(orps.getVertex1().getName(), new Pair<>(true, orps.getVertex1()));
        subqueryInfo.unnestedVariables.put(orps.getVertex1().getName(), qp);

        subqueryInfo.variables.put(orps.getEdge().getName(), new Pair<>(true, orps.getEdge()));
        subqueryInfo.unnestedVariables.put(orps.getEdge().getName(), qp);

        subqueryInfo.variables.put(orps.getVertex2().getName(), new Pair<>(true, orps.getVertex2()));
        subqueryInfo.unnestedVariables.put(orps.getVertex2().getName(), qp);
      }
    });
    graphPattern.getVertices().forEach(
        v -> subqueryInfo.variables.put(v.getName(), new Pair<>(true, v)));

    // groupByVariables stays null when there is no GROUP BY, and addExtraGroupByElements checks
    // for that null before using it.
    if (groupByElements.size() > 0) {
      subqueryInfo.groupByVariables = new HashMap<>();
    }
    // Only group-by elements that are plain references to vertex or edge variables are recorded.
    // The variable name and the group-by alias both map to the element, so either spelling
    // resolves, and the alias is also made a known variable pointing at the vertex or edge.
    for (ExpAsVar groupByElem : groupByElements) {
      if (groupByElem.getExp().getExpType() != ExpressionType.VARREF)
        continue;
      QueryVariable var = ((VarRef) groupByElem.getExp()).getVariable();
      VariableType type = var.getVariableType();
      if (type != VariableType.VERTEX && type != VariableType.EDGE) {
        continue;
      }
      subqueryInfo.variables.put(groupByElem.getName(), new Pair<>(true, var));
      subqueryInfo.groupByVariables.put(var.getName(), new Pair<>(true, groupByElem));
      subqueryInfo.groupByVariables.put(groupByElem.getName(), new Pair<>(true, groupByElem));
    }

    // Both sets are filled by the visitor inside getSubSelectElements. commonVertices holds
    // vertices of nested subquery patterns whose names are known here. commonJoinVertices holds
    // the subset that appear as endpoints of a subquery connection.
    Set<QueryVertex> commonVertices = new HashSet<>();
    Set<QueryVertex> commonJoinVertices = new HashSet<>();
    // Select elements are resolved against pattern variables only. A select element that is a
    // vertex or edge reference is recorded as an alias after it is processed, so later clauses can
    // refer to it through varsAndAliases.
    for (ExpAsVar selectElement : selectElements) {
      addSubSelectElements(selectElement.getExp(), subSelectElems, subSelectVars,
          pathExpressions, pathVariables, subqueryInfo.unnestedVariables, true, subqueryInfo.variables, commonJoinVertices, commonVertices);
      if (isVertexOrEdgeReference(selectElement)) {
        subqueryInfo.selectAliases.put(selectElement.getName(), new Pair<>(true, selectElement));
      }
    }

    // A copy, so that select aliases are visible to group by, order by and having without being
    // added to subqueryInfo.variables, which WHERE and the rest of the translation use.
    Map<String, Pair<Boolean, QueryVariable>> varsAndAliases = new HashMap<>(subqueryInfo.variables);
    varsAndAliases.putAll(subqueryInfo.selectAliases);

    for (ExpAsVar groupByElem : groupByElements) {
      addSubSelectElements(groupByElem.getExp(),
          subSelectElems, subSelectVars, pathExpressions, pathVariables, subqueryInfo.unnestedVariables,
          true, varsAndAliases, commonJoinVertices, commonVertices);
    }

    for (OrderByElem orderByElem : orderByElems) {
      addSubSelectElements(orderByElem.getExp(),
          subSelectElems, subSelectVars, pathExpressions, pathVariables, subqueryInfo.unnestedVariables,
          true, varsAndAliases, commonJoinVertices, commonVertices);
    }

    if (havingExp != null) {
      addSubSelectElements(havingExp, subSelectElems, subSelectVars,
          pathExpressions, pathVariables, subqueryInfo.unnestedVariables, true, varsAndAliases, commonJoinVertices, commonVertices);
    }

    // WHERE constraints are visited with addProjection false, so nothing is projected for them.
    // The visitor's side effects still apply, including pathExpressions entries and common
    // vertices found in EXISTS or scalar subqueries. Select aliases are not in scope here.
    for (QueryExpression whereConstraint : graphPattern.getConstraints()) {
      addSubSelectElements(whereConstraint,
          subSelectElems, subSelectVars, pathExpressions, pathVariables, subqueryInfo.unnestedVariables,
          false, subqueryInfo.variables, commonJoinVertices, commonVertices);
    }

    // For a vertex joined by a nested subquery, compatible keys mean it is exposed as
    // _ora_comp_key_f_(v), which generateSpecificSelectElements expands into one column per key
    // part. If that vertex is grouped, the same call is also grouped under an alias that encodes
    // the key count, for example _ora_comp_key_p_2 for vertex p with two key columns.
    for (QueryVertex commonVertex : commonJoinVertices) {
      int numKeyColumns = getCompatibleKeyColumns(commonVertex, graphPattern, metadataConnector);
      if (numKeyColumns != INCOMPATIBLE_COLS) {
        addSubSelectExpression(
            new FunctionCall("_ora_comp_key_f_",
                PgqlUtils.buildList(new VarRef(commonVertex))),
            subSelectVars, subSelectElems);

        if (subqueryInfo.isGroupByVariable(commonVertex.getName())) {
          groupByElements.add(
              new ExpAsVar(
                  new FunctionCall("_ora_comp_key_f_",
                      PgqlUtils.buildList(new VarRef(commonVertex))),
                  "_ora_comp_key_" + commonVertex.getName() + "_" + numKeyColumns,
                  true));
        }

      } else {
        // With incompatible keys across its candidate tables, the whole vertex reference is
        // projected, and its flags in variables and groupByVariables are switched to false so
        // later steps treat it as not splittable into key columns.
        addSubSelectExpression(new VarRef(commonVertex), subSelectVars, subSelectElems);
        subqueryInfo.variables.put(commonVertex.getName(), new Pair<>(false, commonVertex));
        if (subqueryInfo.isGroupByVariable(commonVertex.getName())) {
          subqueryInfo.groupByVariables.put(commonVertex.getName(), new Pair<>(false, commonVertex));
        }
      }
    }

    // Runs after the common-vertex handling so that the _ora_comp_key_f_ projections added above
    // are among the sub-select elements that are scanned for grouped vertices.
    addExtraGroupByElements(commonVertices, groupByElements, subqueryInfo.groupByVariables, subSelectElems);

    // The extender exposes a number of pattern variants. Each index is applied with
    // replaceExtendedEdges before the binding and instantiations are computed, and
    // compressExtendedEdges is called only after reduce has consumed the whole stream.
    AnyDirectedEdgeExtender edgeExtender = new AnyDirectedEdgeExtender(graphPattern, subSelectElems);
    TableExpression tab = IntStream.range(0, edgeExtender.getExtendedConnectionsSize())
        .mapToObj(extension -> {
          edgeExtender.replaceExtendedEdges(extension);
          // The binding and the instantiations are recomputed for each extension because replacing
          // edges changes the pattern they are derived from.
          VariableTableBinding variableTableBinding = TableTranslator.generateVariableTableBinding(graphPattern, metadataConnector);
          List<Map<QueryVariable, String>> patternInstantiation = TableTranslator.generateAllPatternInstantiations(graphPattern, variableTableBinding, metadataConnector);

          // Inside a subquery, parentConf fixes the tables already chosen for parent variables. An
          // instantiation that binds a parent variable to a different table is dropped, and a
          // missing parent variable is filled in with the parent's table. For example, with parent
          // {v→PERSON}, an instantiation with v→CITY is removed.
          if (subqueryInfo.parentConf != null) {
            int size = patternInstantiation.size();
            // Iterates backwards so that removing index idx does not shift the entries still to be
            // visited.
            for (int idx = size - 1; idx >= 0; idx--) {
              Map<QueryVariable, String> conf = patternInstantiation.get(idx);
              boolean removed = false;
              for (QueryVariable v : subqueryInfo.parentConf.keySet()) {
                if (conf.containsKey(v)) {
                  // The removed flag ensures an index is removed at most once, even when several
                  // parent variables disagree with the same instantiation.
                  if (!removed && !conf.get(v).equals(subqueryInfo.parentConf.get(v))) {
                    patternInstantiation.remove(idx);
                    removed = true;
                  }
                } else {
                  conf.put(v, subqueryInfo.parentConf.get(v));
                }
              }
            }
          }

          return generateTranslation(patternInstantiation, graphPattern, subSelectElems, metadataConnector, pathExpressions, ctx, subqueryInfo);
        })
        .filter(tableExpression -> !tableExpression.getClass().equals(EmptyProjection.class))
        .reduce(Union::new)
        .orElse(new EmptyProjection(subSelectElems));

    // Must follow the terminal reduce above, because every extension has to be translated while
    // its edges are still replaced.
    edgeExtender.compressExtendedEdges();

    return tab;

  }


  /**
   * Convenience overload that takes vertices, connections and constraints from the graph pattern
   * itself.
   */
  static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations,
      GraphPattern graphPattern, List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<QueryExpression, PathExpressionInfo> pathExpressions, QueryContext ctx, SubqueryInfo subqueryInfo) {

    return generateTranslation(patternInstantiations, graphPattern.getVertices(), graphPattern.getConnections(), graphPattern.getConstraints(),
        subSelectElems, metadataConnector, pathExpressions, ctx, subqueryInfo);
  }


  /**
   * Builds one Projection per instantiation, each with its FROM tables, its WHERE clause (join
   * conditions plus constraints) and its select list, and unions them. subqueryInfo.parentConf and
   * extraConstraints are cleared during the loop and restored before returning, so the caller sees
   * them unchanged.
   */
  static TableExpression generateTranslation(List<Map<QueryVariable, String>> patternInstantiations,
      Set<QueryVertex> vertices, Set<VertexPairConnection> connections, Set<QueryExpression> constraints, List<ExpAsVar> subSelectElems,
      MetadataConnector metadataConnector, Map<QueryExpression, PathExpressionInfo> pathAggr, QueryContext ctx, SubqueryInfo subqueryInfo) {

    TranslationInfo translationInfo = new TranslationInfo(subSelectElems, connections, constraints, pathAggr, ctx, subqueryInfo);

    List<Projection> allProjections = new ArrayList<>();
    Map<QueryVariable, String> parentConf = subqueryInfo.parentConf;
    List<Constraints> extraConstraints = subqueryInfo.extraConstraints;

    // For each path with unnested expressions, gives every distinct pair of source and destination
    // tables a branch number in first-seen order. For example, instantiations (A,B), (A,C), (A,B)
    // give {(A,B):0, (A,C):1}. The numbers are used to keep match_number values distinct across
    // branches.
    Map<QueryPath, Map<Pair<String, String>, Integer>> pathMaps = new HashMap<>();
    for (QueryPath path: translationInfo.getPathExpressions().values().stream().filter(info -> info.isUnnestedExpression).map(info -> info.queryPath).collect(Collectors.toSet())) {
      Map<Pair<String, String>, Integer> pathMap = new HashMap<>();
      pathMaps.put(path, pathMap);
      for (Map<QueryVariable, String> instantiation : patternInstantiations) {
        if (instantiation.containsKey(path)) {
          Pair<String, String> key = new Pair<>(instantiation.get(path.getSrc()), instantiation.get(path.getDst()));
          if (!pathMap.containsKey(key)) {
            pathMap.put(key, pathMap.size());
          }
        }
      }
    }

    for (Map<QueryVariable, String> instantiation : patternInstantiations) {
      // Tables are generated before the two subqueryInfo fields are cleared. From then on the
      // WHERE, join and select translation of every instantiation runs with parentConf and
      // extraConstraints set to null.
      List<TableExpression> tables = getTables(vertices, connections, instantiation, translationInfo, metadataConnector, ctx);
      translationInfo.subqueryInfo.extraConstraints = null;
      translationInfo.subqueryInfo.parentConf = null;
      QueryExpression filterWhere = translateWhere(constraints, instantiation, metadataConnector, translationInfo);
      QueryExpression joinWhere = getJoinFilter(vertices, translationInfo, instantiation, metadataConnector, ctx);
      // The join filter and the constraint filter both start from TRUE. normalize strips those
      // TRUE operands, and a WHERE that reduces to TRUE becomes an empty string in getWhereString.
      QueryExpression where = normalize(new And(joinWhere, filterWhere));
      List<Pair<String, String>> solutionBlockSpecificSelectElements = generateSpecificSelectElements(
          subSelectElems, instantiation, pathMaps, metadataConnector, translationInfo);
      // XmlTable expressions for one-row-per-step paths are appended after the vertex, edge and
      // path tables of this instantiation.
      tables.addAll(getXmlTables(connections, translationInfo.getPathExpressions()));

      Projection projection =
          new Projection(false, true, "",
              solutionBlockSpecificSelectElements, tables, getWhereString(where,
              pathAggr, metadataConnector, ctx, subqueryInfo), Collections.emptyList(), null, Collections.emptyList(), "", "");

      allProjections.add(projection);
    }

    subqueryInfo.parentConf = parentConf;
    subqueryInfo.extraConstraints = extraConstraints;
    return allProjections.stream()
        .map(projection -> (TableExpression)projection)
        .reduce(Union::new).orElse(new EmptyProjection(subSelectElems));

  }

  /**
   * Turns each sub-select element into pairs of SQL text and column alias for one instantiation.
   * Composite keys and path variables expand into several columns, unnested expressions point at
   * XmlTable columns, and match_number is renumbered across table branches.
   */
  private static List<Pair<String, String>> generateSpecificSelectElements(
          List<ExpAsVar> selectElements, Map<QueryVariable, String> conf,
          Map<QueryPath, Map<Pair<String, String>, Integer>> branchesMap, MetadataConnector metadataConnector, TranslationInfo translationInfo) {


    List<Pair<String, String>> translatedExpressions = new ArrayList<>();

    for (ExpAsVar expAsVar : selectElements) {
      QueryExpression translatedExpression = ExpressionTranslator.translateForSubSelect(expAsVar.getExp(),
          new SubSelectTransOptions(conf, metadataConnector, false, translationInfo));

      QueryExpression exp = expAsVar.getExp();
      // The composite key translates to a function whose arguments are the key parts. Each part
      // becomes a column named <var>_<j>, so for vertex p with a table part and one key column the
      // columns are p_0 and p_1. Index 0 is the table name, matching buildKeyColumnReference.
      if (exp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) exp)
          .getFunctionName().equals("_ora_comp_key_f_")
          && translatedExpression.getExpType() == ExpressionType.FUNCTION_CALL
          && ((FunctionCall) translatedExpression).getFunctionName().equals("_ora_comp_key_f_")) {

        String varName = ((VarRef) ((FunctionCall) exp).getArgs().get(0)).getVariable().getName();

        FunctionCall function = (FunctionCall) translatedExpression;
        for (int j = 0; j < function.getArgs().size(); j++) {
          QueryExpression prop = function.getArgs().get(j);
          translatedExpressions.add(new Pair<>(prop.toString(), varName + "_" + j));
        }

      } else if (PathTranslator.isPathVar(expAsVar)) {

        // A translated path variable is a nested concatenation. The innermost first operand is
        // taken as the table expression and the second operand of the middle level as the key
        // expression.
        QueryExpression tableExp =
            ((ConcatExpression) (((ConcatExpression) ((ConcatExpression) translatedExpression)
                .getExp1()).getExp1())).getExp1();
        QueryExpression keyExp =
            ((ConcatExpression) ((ConcatExpression) translatedExpression).getExp1()).getExp2();

        // Removes the DECODE wrapper of a single key, or escapes commas inside the parts of a
        // multi-column key, without escaping the outer key itself.
        keyExp = escapeForPath(keyExp, false);

        // The alias drops PATH_ELEM_PREFIX. When TO_CHAR is needed, the key is wrapped in TO_CHAR
        // and TO_CHAR_SUFFIX is also removed, so both output columns share the same base name:
        // <base>_table and <base>_key.
        String alias = expAsVar.getName().substring(PathTranslator.PATH_ELEM_PREFIX.length());
        if (PathTranslator.needsToChar(expAsVar)) {
          List<QueryExpression> args = new ArrayList<>();
          args.add(keyExp);
          keyExp = new FunctionCall("TO_CHAR", args);
          alias = alias.substring(0, alias.length() - PathTranslator.TO_CHAR_SUFFIX.length());
        }

        // table and key columns: these are separate select elements
        translatedExpressions.add(new Pair<>(unescapeTableName(tableExp.toString()), alias + "_table"));
        translatedExpressions.add(new Pair<>(keyExp.toString(), alias + "_key"));

      } else if (exp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) exp).getFunctionName().equalsIgnoreCase("id")
          && translatedExpression.getExpType() == ExpressionType.VARREF) {
        // An id() call whose translation is just a variable reference is emitted as the quoted
        // text of the id(...) expression, that is, a reference to a column already exposed under
        // that name.
        translatedExpressions.add(new Pair<>(PgqlUtils.escapeAndEnquoteIdentifier(exp.toString()), expAsVar.getName()));
      } else if (translatedExpression.getExpType() == ExpressionType.FUNCTION_CALL &&
          ((FunctionCall) translatedExpression).getFunctionName().equals("_ora_unnested_function_")) {

        // When every variable in the unnested expression belongs to the parent query, the value is
        // read from the parent's column named by the inner expression's text instead of from this
        // query's XmlTable.
        boolean isParentExpression = oracle.pgql.lang.ir.PgqlUtils.getVariables(translatedExpression).stream().allMatch(var -> translationInfo.isParentVariable(var.getName()));

        if (isParentExpression) {
          translatedExpressions.add(new Pair<>(PgqlUtils.escapeAndEnquoteIdentifier(((FunctionCall) translatedExpression).getArgs().get(0).toString()), expAsVar.getName()));

        } else {
          FunctionCall fc = (FunctionCall) translatedExpression;
          QueryExpression unnestedExp = fc.getArgs().get(0);
          PathExpressionInfo info = translationInfo.getPathExpressions().get(unnestedExp);
          String tableAlias = info.queryPath.getName();
          String xmlTableAlias = PgqlUtils.escapeAndEnquoteIdentifier(XmlTable.getTableAlias(tableAlias));

          if (unnestedExp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) unnestedExp).getFunctionName().equals("_ora_comp_key_f_")) {

            // one select element per column of the composite key (table name plus key columns)
            FunctionCall fc2 = (FunctionCall) unnestedExp;
            String varName = ((VarRef) fc2.getArgs().get(0)).getVariable().getName();

            // Uses <= because the XmlTable declares numKeyColumns + 1 columns for a composite key:
            // index 0 for the table name and 1..n for the key columns, as built in getXmlTables.
            for (int i = 0; i <= info.numKeyColumns; i++) {
              String keyColumn = PgqlUtils.escapeAndEnquoteIdentifier(varName + "_" + i);
              translatedExpressions.add(new Pair<>(xmlTableAlias + "." + keyColumn, keyColumn));
            }

          } else {
            String expRef = getUnnestedExpressionReference((FunctionCall) translatedExpression, translationInfo.getPathExpressions());
            if (unnestedExp.getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) unnestedExp).getFunctionName().equalsIgnoreCase("match_number")) {

              QueryPath branchPath = info.queryPath;
              Map<Pair<String, String>, Integer> pathMap = branchesMap.get(branchPath);
              // With several table branches for one path, the row number r from branch b of n
              // becomes n*(r-1)+b+1, which interleaves the branches. For n=2, branch 0 gives 1,3,5
              // and branch 1 gives 2,4,6, so the numbers never collide.
              if (pathMap.size() > 1) {
                int branchNumber = pathMap.get(new Pair<>(conf.get(branchPath.getSrc()), conf.get(branchPath.getDst())));
                expRef = pathMap.size() + " * (" + expRef + " - 1) + " + branchNumber + " + 1";
              }
            }

            translatedExpressions.add(new Pair<>(expRef, expAsVar.getName()));
          }
        }
      } else {
        String alias = null;
        // A star expression gets a null alias because it expands to several columns and cannot be
        // named.
        if (!ExpressionType.STAR.equals(translatedExpression.getExpType())) {
          alias = expAsVar.getName();
        }
        translatedExpressions.add(new Pair<>(escapePropertyAccess(translatedExpression, translationInfo), alias));
      }
    }

    return translatedExpressions;

  }

  /**
   * By default an unnested expression is read from the XmlTable column named after the
   * expression's text. element_number reads the XmlTable row number and match_number reads the row
   * number of the path's own table alias.
   */
  static String getUnnestedExpressionReference(FunctionCall functionCall, Map<QueryExpression, PathExpressionInfo> pathExpressions) {
    QueryExpression unnestedExp = functionCall.getArgs().get(0);
    String tableAlias = pathExpressions.get(unnestedExp).queryPath.getName();
    String xmlTableAlias = XmlTable.getTableAlias(tableAlias);
    String expTranslation = PgqlUtils.escapeAndEnquoteIdentifier(xmlTableAlias) + "." + PgqlUtils.escapeAndEnquoteIdentifier(unnestedExp.toString());

    if (unnestedExp.getExpType() == ExpressionType.FUNCTION_CALL) {

      FunctionCall fc = (FunctionCall) unnestedExp;
      String functionName = fc.getFunctionName().toLowerCase();
      if (functionName.equals("element_number")) {
        expTranslation = PgqlUtils.escapeAndEnquoteIdentifier(xmlTableAlias) + "." + PgqlUtils.escapeAndEnquoteIdentifier("\"ROWN_$\"");

        // The scaling applies only when element_number's own call is registered as a path
        // expression, that is, when its argument is a step variable. Step r maps vertex1, edge and
        // vertex2 to 2r-1, 2r and 2r+1, so step 3 gives 5, 6 and 7, and a step's vertex2 shares
        // its number with the next step's vertex1.
        if (pathExpressions.containsKey(fc)) {
          String queryVariable = ((VarRef) fc.getArgs().get(0)).getVariable().getName();
          OneRowPerStep orps = (OneRowPerStep) pathExpressions.get(fc).queryPath.getRowsPerMatch();
          if (queryVariable.equals(orps.getVertex1().getName())) {
            expTranslation = "2 * " + expTranslation + " - 1";
          } else if (queryVariable.equals(orps.getEdge().getName())) {
            expTranslation = "2 * " + expTranslation;
          } else if (queryVariable.equals(orps.getVertex2().getName())) {
            expTranslation = "2 * " + expTranslation + " + 1";
          }

        }
      } else if (functionName.equals("match_number")) {
        expTranslation = PgqlUtils.escapeAndEnquoteIdentifier(tableAlias) + "." + PgqlUtils.escapeAndEnquoteIdentifier("\"ROWN_$\"");
      }
    }
    return expTranslation;
  }

  /**
   * In a subquery that is not translating the parent's WHERE, a property or vertex of a parent
   * variable is already a column projected by the parent and named by its text. So the whole text
   * is quoted as a single identifier instead of being translated as a table column.
   */
  static String escapePropertyAccess(QueryExpression exp, TranslationInfo info) {
    if (exp.getExpType() == ExpressionType.PROP_ACCESS) {
      PropertyAccess propertyAccess = (PropertyAccess) exp;

      // If subquery is projecting a vertex from parent, then it will use the parent's alias, e.g. Y."prop name"
      if (info.isParentVariable(propertyAccess.getVariable().getName()) && !info.isForParentWhere()) {
        return PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.toString());
      }

      return ExpressionTranslator.escapePropertyAccess(propertyAccess);
    }

    if (exp.getExpType() == ExpressionType.VARREF) {
      VarRef varRef = (VarRef) exp;

      // If subquery is projecting a vertex from parent, then it will use the parent's alias, e.g. "X.vertex 4"
      if (info.isParentVariable(varRef.getVariable().getName()) && !info.isForParentWhere()) {
        return PgqlUtils.escapeAndEnquoteIdentifier(varRef.toString());
      }
    }

    return exp.toString();
  }

  /**
   * Undoes identifier quoting inside a string literal. For example, '"MY""TAB"' becomes 'MY"TAB'.
   * Any other input is returned unchanged.
   */
  private static String unescapeTableName(String tableName) {
    if (tableName.startsWith("'\"") && tableName.endsWith("\"'")) {
      return "'" + tableName.substring(2, tableName.length() - 2).replaceAll("\"\"", "\"") + "'";
    }
    return tableName;
  }

  /**
   * A DECODE key is reduced to the first argument of its inner function call. A multi-column key
   * of the form (a || ',') || b is rewritten part by part, recursively, with comma escaping on, so
   * commas inside values cannot be confused with the separators. The method mutates the
   * ConcatExpression nodes in place.
   */
  static QueryExpression escapeForPath(QueryExpression keyExp, boolean escapeCommas) {
    if (keyExp.getExpType() == ExpressionType.FUNCTION_CALL
        && ((FunctionCall) keyExp).getFunctionName().equalsIgnoreCase("DECODE")) {

      FunctionCall fc1 = (FunctionCall) keyExp;
      FunctionCall fc2 = (FunctionCall) fc1.getArgs().get(0);

      keyExp = fc2.getArgs().get(0);
      if (escapeCommas) {
        keyExp = ExpressionTranslator.escapeCommas(keyExp);
      }

    } else if (keyExp.getExpType() == ExpressionType.CONCAT) {
      ConcatExpression ce = (ConcatExpression) keyExp;
      ConcatExpression exp1 = (ConcatExpression) ce.getExp1();
      exp1.setExp1(escapeForPath(exp1.getExp1(), true));
      ce.setExp2(escapeForPath(ce.getExp2(), true));
    }

    return keyExp;
  }


  /**
   * Simplifies And trees bottom-up by dropping operands that are the constant TRUE. For example,
   * And(And(TRUE, p), TRUE) becomes p and And(TRUE, TRUE) becomes TRUE. Other expression types,
   * including FALSE operands, are left as they are.
   */
  private static QueryExpression normalize(QueryExpression queryExpression) {
    if (queryExpression.getExpType() == ExpressionType.AND) {
      And andExpression = (And) queryExpression;
      QueryExpression expr1 = normalize(andExpression.getExp1());
      QueryExpression expr2 = normalize(andExpression.getExp2());

      if (expr1.getExpType() == ExpressionType.BOOLEAN) {
        ConstBoolean constantExpression = (ConstBoolean) expr1;
        if (constantExpression.getValue()) {
          // do ignore
          return expr2;
        }
      }

      if (expr2.getExpType() == ExpressionType.BOOLEAN) {
        ConstBoolean constantExpression = (ConstBoolean) expr2;
        if (constantExpression.getValue()) {
          // do ignore
          return expr1;
        }
      }

      return new And(expr1, expr2);
    }

    return queryExpression;
  }


  private static String getWhereString(QueryExpression whereExpression,
      Map<QueryExpression, PathExpressionInfo> pathExpressions, MetadataConnector metadataConnector, QueryContext ctx, SubqueryInfo subqueryInfo) {

    // A constant condition is never sent to the expression translator. TRUE yields an empty string
    // and FALSE yields a predicate that is never true.
    if (whereExpression.getExpType() == ExpressionType.BOOLEAN) {
      ConstBoolean boolExpr = (ConstBoolean) whereExpression;
      if (boolExpr.getValue()) {
        return "";
      } else {
        return "1 <> 1"; // convenient way to make query return no results
      }
    }

    return ExpressionTranslator.translateQueryExpression(whereExpression,
        new QueryExpTransOptions(false, false, true, false, pathExpressions, metadataConnector, ctx, subqueryInfo.extraConstraints, subqueryInfo.parentConf, subqueryInfo));
  }

  /**
   * Builds the conjunction of all join conditions for one instantiation: label checks for vertices
   * joined to the parent query, child-to-parent connection joins, pairwise joins between
   * connections meeting at the same vertex, and either a vertex-table join or non-null edge keys.
   */
  private static QueryExpression getJoinFilter(Set<QueryVertex> vertices, TranslationInfo translationInfo,
      Map<QueryVariable, String> conf, MetadataConnector metadataConnector, QueryContext ctx) {
    QueryExpression joinFilter = new ConstBoolean(true);

    for (QueryVertex v : vertices) {
      if (translationInfo.needParentLabelJoin(v)) {
        QueryExpression labelExp = new FunctionCall("label", PgqlUtils.buildList(new VarRef(translationInfo.getParentVariable(v.getName()))));
        joinFilter = new And(joinFilter, new Equal(new ConstString(metadataConnector.getLabelForVertexTable(conf.get(v))), labelExp));
      }
    }

    Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections = translationInfo.getVertexConnections();
    for (QueryVariable v : vertexConnections.keySet()) {
      List<Pair<VertexPairConnection, Position>> connections = vertexConnections.get(v);
      if (translationInfo.isParentVariable(v.getName())) {
        List<Pair<VertexPairConnection, Position>> parentConnections = translationInfo.getCommonVertexConnections(v);
        // When translating for the parent's WHERE, the parent's connections are appended to this
        // vertex's connection list so the chaining loop below joins them like local ones.
        // Otherwise only the first child connection is joined to the first parent connection.
        if (parentConnections.size() > 0) {
          if (translationInfo.isForParentWhere()) {
            if (parentConnections.get(0).first.getVariableType() == VariableType.PATH && connections.size() > 0 && connections.get(0).first.getVariableType() == VariableType.EDGE && !ctx.sbqJoinWorks()) {
              // PGQL statement: SBQ(v) -[e]-> v -/:x/->
              // Don't support for pre-21c versions
              throw new UnsupportedOperationException("Pattern not supported for 21c and older DB versions");
            }
            connections.addAll(parentConnections);
          } else {
            if (connections.size() > 0) {
              Pair<VertexPairConnection, Position> child = connections.get(0);
              Pair<VertexPairConnection, Position> parent = parentConnections.get(0);
              joinFilter = new And(joinFilter,
                  getChildParentConnectionsJoin(child, parent, conf, metadataConnector));
            }
          }
        }
      }

      // Connections meeting at one vertex are chained: c0=c1, c1=c2 and so on. n connections need
      // n-1 equalities, and transitivity makes every pair equal.
      if (connections.size() > 1) {
        Pair<VertexPairConnection, Position> pos1 = connections.get(0);
        for (int i = 1; i < connections.size(); i++) {
          Pair<VertexPairConnection, Position> pos2 = connections.get(i);
          joinFilter = new And(joinFilter,
              getConnectionsJoin(pos1, pos2, conf, metadataConnector));
          pos1 = pos2;
        }
      }
      // When the vertex needs its own table, it is joined through its first connection. Otherwise
      // no vertex table is in the FROM, and the edge's source or destination key columns are only
      // required to be non-null.
      if (translationInfo.needVertexConnectionJoin(v)) {
        joinFilter = new And(joinFilter, getVertexConnectionJoin(connections.get(0), (QueryVertex) v, conf, metadataConnector, translationInfo));
      } else {
        Pair<VertexPairConnection, Position> edge = translationInfo.getEdgeConnection(v);
        if (edge != null) {
          joinFilter = new And(joinFilter, getEdgeKeyNotNull(edge, conf, metadataConnector));
        }
      }
    }
    return joinFilter;
  }

  /**
   * Two edges are joined by equating their endpoint key columns position by position, so the two
   * keys are expected to have the same number of columns. Otherwise the (table, key) pairs of both
   * endpoints are compared. Note that this branch replaces the initial TRUE.
   */
  private static QueryExpression getConnectionsJoin(Pair<VertexPairConnection, Position> pos1, Pair<VertexPairConnection, Position> pos2, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression join = new ConstBoolean(true);

    VertexPairConnection conn1 = pos1.first;
    VertexPairConnection conn2 = pos2.first;

    if (conn1.getVariableType() == VariableType.EDGE && conn2.getVariableType() == VariableType.EDGE) {
      List<String> key1 = getEdgeSrcOrDstKey(pos1, conf, metadataConnector);
      List<String> key2 = getEdgeSrcOrDstKey(pos2, conf, metadataConnector);

      for (int i = 0; i < key1.size(); i++) {
        PropertyAccess key1Access = new PropertyAccess(conn1, key1.get(i));
        PropertyAccess key2Access = new PropertyAccess(conn2, key2.get(i));
        join = new And(join, new Equal(key1Access, key2Access));
      }
    } else {
      Pair<QueryExpression, QueryExpression> exp1 = getSrcOrDstTableAndKeyExp(pos1, conf, metadataConnector);
      Pair<QueryExpression, QueryExpression> exp2 = getSrcOrDstTableAndKeyExp(pos2, conf, metadataConnector);

      join = new And(new Equal(exp1.first, exp2.first), new Equal(exp1.second, exp2.second));
    }
    return join;
  }

  /**
   * Like getConnectionsJoin, except the parent side is read from the common vertex's projected key
   * columns: column 0 is the table name and columns 1..n are the key values.
   */
  private static QueryExpression getChildParentConnectionsJoin(Pair<VertexPairConnection, Position> child, Pair<VertexPairConnection, Position> parent, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression join = new ConstBoolean(true);

    VertexPairConnection conn1 = child.first;
    VertexPairConnection conn2 = parent.first;

    QueryVertex commonVertex = parent.second == Position.SRC ? conn2.getSrc() : conn2.getDst();
    if (conn1.getVariableType() == VariableType.EDGE && conn2.getVariableType() == VariableType.EDGE) {
      List<String> key1 = getEdgeSrcOrDstKey(child, conf, metadataConnector);

      for (int i = 0; i < key1.size(); i++) {
        PropertyAccess key1Access = new PropertyAccess(conn1, key1.get(i));
        QueryExpression key2Access = buildKeyColumnReference(commonVertex, i + 1);
        join = new And(join, new Equal(key1Access, key2Access));
      }
    } else {
      Pair<QueryExpression, QueryExpression> exp1 = getSrcOrDstTableAndKeyExp(child, conf, metadataConnector);
      QueryExpression parentTable = buildKeyColumnReference(commonVertex, 0);
      QueryExpression parentKey = getKeyExpForParentPath(commonVertex, conf, metadataConnector);

      join = new And(new Equal(exp1.first, parentTable), new Equal(exp1.second, parentKey));
    }
    return join;
  }

  private static List<String> getEdgeSrcOrDstKey(Pair<VertexPairConnection, Position> connection, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    return getEdgeSrcOrDstKeyPair(connection, conf, metadataConnector).stream().map(pair -> pair.first).collect(Collectors.toList());
  }

  /**
   * Looks up the edge's table from the instantiation and returns its source or destination key as
   * pairs of edge column and vertex column, which is how getVertexEdgeJoin uses them.
   */
  private static List<Pair<String, String>> getEdgeSrcOrDstKeyPair(Pair<VertexPairConnection, Position> connection, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    String edge = conf.get(connection.first);
    List<Pair<String, String>> key;
    if (connection.second == Position.SRC) {
      key = metadataConnector.getEdgeTableSrcKey(edge);
    } else {
      key = metadataConnector.getEdgeTableDstKey(edge);
    }
    return key;
  }

  /**
   * A path exposes its endpoint as the columns <position>_TABLE and <position>_KEY. An edge yields
   * the endpoint vertex's table name as a string constant and its key columns combined by
   * getKeyExpForPath.
   */
  private static Pair<QueryExpression, QueryExpression> getSrcOrDstTableAndKeyExp(Pair<VertexPairConnection, Position> connection, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression tableExp;
    QueryExpression keyExp;
    if (connection.first.getVariableType() == VariableType.PATH) {
      tableExp = new PropertyAccess(connection.first, connection.second + "_TABLE");
      keyExp = new PropertyAccess(connection.first, connection.second + "_KEY");
    } else {
      tableExp = getSrcOrDstTable(connection, conf);
      keyExp = getKeyExpForPath(getEdgeSrcOrDstKey(connection, conf, metadataConnector), connection.first, conf.get(connection.first), metadataConnector);
    }
    return new Pair<>(tableExp, keyExp);
  }

  private static QueryExpression getSrcOrDstTable(Pair<VertexPairConnection, Position> connection, Map<QueryVariable, String> conf) {
    QueryVertex vertex;
    if (connection.second == Position.SRC) {
      vertex = connection.first.getSrc();
    } else {
      vertex = connection.first.getDst();
    }
    return new ConstString(conf.get(vertex));
  }

  /**
   * A single key column is used as a plain property access. Several columns are each escaped and
   * joined with ',', giving escA || ',' || escB for key (A, B). An empty key list returns null.
   */
  private static QueryExpression getKeyExpForPath(List<String> keyColumns, QueryVariable variable, String tableName, MetadataConnector metadataConnector) {
    QueryExpression keyExp = null;
    boolean escapeKeyCol = keyColumns.size() > 1;
    for (String keyCol: keyColumns) {
      QueryExpression colAccess;
      if (escapeKeyCol) {
        colAccess = ExpressionTranslator.escapeKeyColumnForPath(variable, keyCol, tableName, metadataConnector);
      } else {
        colAccess = new PropertyAccess(variable, keyCol);
      }
      if (keyExp == null) {
        keyExp = colAccess;
      } else {
        keyExp = new ConcatExpression(new ConcatExpression(keyExp, new ConstString(",")), colAccess);
      }
    }
    return keyExp;
  }

  /**
   * Builds the same comma-joined key from the parent's projected columns <v>_1..<v>_n, where n is
   * the key length of the vertex table bound in this instantiation.
   */
  private static QueryExpression getKeyExpForParentPath(QueryVertex commonVertex, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression keyExp = null;
    int numKeyCols = metadataConnector.getVertexTableKey(conf.get(commonVertex)).size();
    for (int i = 1; i <= numKeyCols; i++) {
      QueryExpression colAccess = buildKeyColumnReference(commonVertex, i);
      if (keyExp == null) {
        keyExp = colAccess;
      } else {
        keyExp = new ConcatExpression(new ConcatExpression(keyExp, new ConstString(",")), colAccess);
      }
    }
    return keyExp;
  }

  /**
   * Chooses the edge or path join. Whether the vertex belongs to the parent and whether its id can
   * be split into key columns decide which join form is produced.
   */
  private static QueryExpression getVertexConnectionJoin(Pair<VertexPairConnection, Position> connection,
      QueryVertex vertex, Map<QueryVariable, String> conf, MetadataConnector metadataConnector, TranslationInfo translationInfo) {

    boolean isParentVariable = translationInfo.isParentVertex(vertex.getName());
    boolean canSplitKey = translationInfo.canSplitId(vertex.getName());
    String vertexTable = conf.get(vertex);
    if (connection.first.getVariableType() == VariableType.EDGE) {
      List<Pair<String, String>> edgeTableKey = getEdgeSrcOrDstKeyPair(connection, conf, metadataConnector);
      return getVertexEdgeJoin(edgeTableKey, (QueryEdge) connection.first, vertex, isParentVariable, canSplitKey, vertexTable, translationInfo.isForParentWhere());
    }
    else {
      return getVertexPathJoin((QueryPath) connection.first, vertex, connection.second, conf, metadataConnector, isParentVariable, canSplitKey, translationInfo.isForParentWhere());
    }
  }

  /**
   * Produces one of three join forms. A parent vertex with a splittable id is matched on
   * table-name column 0 and then key columns 1..n. A parent vertex without a splittable id is
   * compared to the string TABLE(k1,k2), for example 'PERSON(' || e.SRC || ')'. A local vertex has
   * each edge key column equated with the matching vertex key column.
   */
  private static QueryExpression getVertexEdgeJoin(List<Pair<String, String>> edgeTableKey,
      QueryEdge edge, QueryVertex vertex, boolean isParentVariable, boolean canSplitKey, String vertexTableName, boolean forParentWhere) {
    QueryExpression join = new ConstBoolean(true);

    if (isParentVariable && !forParentWhere) {

      if (canSplitKey) {
        QueryExpression tableName = buildKeyColumnReference(vertex, 0);
        QueryExpression tableFilter = new Equal(new ConstString(vertexTableName), tableName);
        join = new And(join, tableFilter);

        for (int i = 0; i < edgeTableKey.size(); i++) {
          Pair<String, String> keyColumn = edgeTableKey.get(i);
          PropertyAccess keyAccess = new PropertyAccess(edge, keyColumn.first);
          QueryExpression vertexKey = buildKeyColumnReference(vertex, i + 1);
          QueryExpression vertexFilter = new Equal(keyAccess, vertexKey);
          join = new And(join, vertexFilter);
        }
      } else {
        QueryExpression concat = new PropertyAccess(edge, edgeTableKey.get(0).first);
        for (int i = 1; i < edgeTableKey.size(); i++) {
          concat = new ConcatExpression(concat, new ConstString(","));
          concat = new ConcatExpression(concat, new PropertyAccess(edge, edgeTableKey.get(i).first));
        }

        QueryExpression edgeKey = new ConcatExpression(new ConcatExpression(new ConcatExpression(new ConstString(vertexTableName), new ConstString("(")), concat), new ConstString(")"));
        join = new Equal(new VarRef(vertex), edgeKey);
      }

    } else {
      for (Pair<String, String> keyColumn : edgeTableKey) {
        PropertyAccess keyAccess = new PropertyAccess(edge, keyColumn.first);
        QueryExpression vertexKey = new PropertyAccess(vertex, keyColumn.second);
        QueryExpression vertexFilter = new Equal(keyAccess, vertexKey);
        join = new And(join, vertexFilter);
      }
    }
    return join;
  }

  /**
   * References the projected column <var>_<idx> of a variable through _ora_varref_function_. Index
   * 0 holds the table name and 1..n hold key values, matching the composite-key columns.
   */
  private static QueryExpression buildKeyColumnReference(QueryVariable var, int idx) {
    return new FunctionCall("_ora_varref_function_", PgqlUtils.buildList(new VarRef(new ExpAsVar(new VarRef(var), var.getName() + "_" + idx, false))));
  }

  /**
   * Follows the same three forms as getVertexEdgeJoin, but the path side is its <position>_TABLE
   * and <position>_KEY columns. A local vertex is matched on both the table-name constant and the
   * comma-joined key.
   */
  private static QueryExpression getVertexPathJoin(QueryPath path, QueryVertex vertex, Position position, Map<QueryVariable, String> conf, MetadataConnector metadataConnector,
       boolean isParentVariable, boolean canSplitKey, boolean isForParentWhere) {
    PropertyAccess tableAccess = new PropertyAccess(path, position + "_TABLE");
    PropertyAccess keyAccess = new PropertyAccess(path, position + "_KEY");
    String tab = conf.get(vertex);
    if (isParentVariable && !isForParentWhere) {

      if (canSplitKey) {
        QueryExpression tableName = buildKeyColumnReference(vertex, 0);
        QueryExpression tableFilter = new Equal(new ConstString(tab), tableName);

        List<String> vertexTableKey = metadataConnector.getVertexTableKey(tab);
        QueryExpression vertexKey = buildKeyColumnReference(vertex, 1);
        for (int i = 1; i < vertexTableKey.size(); i++) {
          vertexKey = new ConcatExpression(new ConcatExpression(vertexKey, new ConstString(",")), buildKeyColumnReference(vertex, i + 1));
        }
        QueryExpression vertexFilter = new Equal(keyAccess, vertexKey);
        return new And(tableFilter, vertexFilter);

      } else {

        QueryExpression vertexKey = new VarRef(vertex);
        QueryExpression compositeKey = new ConcatExpression(tableAccess,
            new ConcatExpression(new ConstString("("), new ConcatExpression(keyAccess, new ConstString(")"))));
        return new Equal(compositeKey, vertexKey);
      }

    } else {

      List<String> keyColumns = metadataConnector.getVertexTableKey(tab);
      QueryExpression vertexKey = getKeyExpForPath(keyColumns, vertex, tab, metadataConnector);
      return new And(new Equal(tableAccess, new ConstString(tab)), new Equal(keyAccess, vertexKey));
    }
  }

  /**
   * Produces a conjunction of IS NOT NULL checks, one per source or destination key column of the
   * edge.
   */
  private static QueryExpression getEdgeKeyNotNull(Pair<VertexPairConnection, Position> connection, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression join = new ConstBoolean(true);
    List<String> edgeKey = getEdgeSrcOrDstKey(connection, conf, metadataConnector);

    for (String keyColumn : edgeKey) {
      PropertyAccess keyAccess = new PropertyAccess(connection.first, keyColumn);
      QueryExpression edgeFilter = new Not(new IsNull(keyAccess));
      join = new And(join, edgeFilter);
    }
    return join;
  }


  /**
   * Translates every constraint for this instantiation and combines them with And, starting from
   * TRUE. Label expressions are skipped unless they are registered path expressions, either
   * directly or, for has_label, through the matching label(x).
   */
  private static QueryExpression translateWhere(
      Set<QueryExpression> constraints, Map<QueryVariable, String> conf, MetadataConnector metadataConnector, TranslationInfo translationInfo) {

    return constraints.stream()
        .filter(queryExpression -> !LabelTranslator.isLabelExpression(queryExpression)
            || isPathExpression(queryExpression, translationInfo.getPathExpressions().keySet()))
        .map(queryExpression -> ExpressionTranslator.translateForSubSelect(queryExpression,
            new SubSelectTransOptions(conf, metadataConnector, true, translationInfo)))
        .reduce(new ConstBoolean(true), And::new);
  }


  /**
   * has_label(x, ...) counts as a path expression when label(x) was registered, which is what
   * getSubSelectElements does for unnested step variables.
   */
  private static boolean isPathExpression(QueryExpression queryExpression, Set<QueryExpression> pathExpressions) {
    if (pathExpressions.contains(queryExpression)) {
      return true;
    } else if (queryExpression.getExpType() == ExpressionType.FUNCTION_CALL) {
      FunctionCall functionCall = (FunctionCall) queryExpression;
      if (functionCall.getFunctionName().equals("has_label")) {
        return pathExpressions.contains(new FunctionCall("label", Collections.singletonList(functionCall.getArgs().get(0))));
      }
    }
    return false;
  }

  /**
   * Builds the FROM list in a fixed order: vertex tables first, then edge tables, then translated
   * paths. A vertex table is included only when a join needs it and the vertex is not common with
   * the parent query.
   */
  private static List<TableExpression> getTables(Set<QueryVertex> vertices, Set<VertexPairConnection> connections, Map<QueryVariable, String> variableTableMap, TranslationInfo translationInfo,
      MetadataConnector metadataConnector, QueryContext ctx) {

    // This method adds the tables to the FROM based on the pattern.

    List<TableExpression> allTables = vertices.stream()
        .filter(translationInfo::needVertexConnectionJoin)
        .filter(v -> translationInfo.isNotCommonVariableInSubquery(v.getName()))
        .map(queryVertex -> new TableReference(metadataConnector
            .getSchemaQualifiedVertexTableName(variableTableMap.get(queryVertex)),
            queryVertex))
        .collect(Collectors.toList());

    connections.stream().filter(conn -> conn.getVariableType() == VariableType.EDGE)
        .map(conn -> (QueryEdge) conn).forEach(queryEdge -> allTables
        .add(new TableReference(metadataConnector
            .getSchemaQualifiedEdgeTableName(variableTableMap.get(queryEdge)),
            queryEdge)));

    connections.stream().filter(conn -> conn.getVariableType() == VariableType.PATH)
        .map(conn -> (QueryPath) conn).forEach(queryPath -> allTables
        .add(PathTranslator.translatePath(queryPath, variableTableMap, metadataConnector, translationInfo, ctx)));

    return allTables;
  }

  /**
   * Declares one XmlTable per one-row-per-step path that has unnested columns or needs a row
   * number. Its columns map to /EXPRESSIONS/EXP<n> using each expression's number, and composite
   * keys add K0..Kn sub-paths. If any expression of the path is reversed, the whole table is
   * marked reversed.
   */
  private static List<TableExpression> getXmlTables(Set<VertexPairConnection> connections,
      Map<QueryExpression, PathExpressionInfo> pathExpressions) {
    List<TableExpression> xmlTables = new ArrayList<>();

    // for every one-row-per-step path create an XmlTable expression
    connections.stream().filter(conn -> conn.getVariableType() == VariableType.PATH)
        .map(conn -> (QueryPath) conn).filter(
            queryPath -> queryPath.getRowsPerMatch().getRowsPerMatchType()
                == RowsPerMatchType.ONE_ROW_PER_STEP)
        .forEach(queryPath -> {

          List<Column> columns = new ArrayList<>();
          boolean isReversed = false;
          boolean addRownum = false;
          // for each path, add all columns, i.e. columns that should be returned in the XmlTable expression
          for (Entry<QueryExpression, PathExpressionInfo> entry : pathExpressions
              .entrySet()) {
            PathExpressionInfo info = entry.getValue();
            if (info.isUnnestedExpression && info.queryPath.equals(queryPath)) {

              if (info.isReversed) {
                isReversed = true;
              }

              if (entry.getKey().getExpType() == ExpressionType.FUNCTION_CALL && ((FunctionCall) entry.getKey()).getFunctionName().equals("_ora_comp_key_f_")) {

                String varName = ((VarRef) ((FunctionCall) entry.getKey()).getArgs().get(0)).getVariable().getName();

                for (int i = 0; i <= entry.getValue().numKeyColumns; i++) {
                  columns.add(new Column(varName + "_" + i, "varchar2(4000)", "/EXPRESSIONS/EXP" + info.expNumber + "/" + "K" + i));
                }

              } else if (info.requiresElementNumber) {
                addRownum = true;
              } else {
                // Columns without a known data type default to varchar2(4000). The column name is
                // the expression text, which is what getUnnestedExpressionReference later looks
                // up.
                columns.add(new Column(entry.getKey().toString(),
                    entry.getValue().dataType == null ? "varchar2(4000)" : entry.getValue().dataType,
                    "/EXPRESSIONS/EXP" + info.expNumber));
              }
            }
          }
          if (columns.size() > 0 || addRownum) {
            xmlTables.add(new XmlTable(queryPath.getName(), columns, addRownum, isReversed));
          }
        });

    return xmlTables;
  }


  /**
   * Walks an expression and returns the pieces the sub-select must project. As side effects it
   * registers unnested expressions in pathExpressions, numbered size+1 so the numbers grow 1, 2, 3
   * in registration order, and it fills the common-vertex sets from nested subqueries.
   */
  static List<QueryExpression> getSubSelectElements(QueryExpression exp, Map<QueryExpression,
      PathExpressionInfo> pathExpressions, Map<QueryVariable, QueryPath> pathVariables, Map<String, QueryPath> unnestedVariables,
                                                    Map<String, Pair<Boolean, QueryVariable>> variables, Set<QueryVertex> commonJoinVertices, Set<QueryVertex> commonVertices) {
    List<QueryExpression> subSelectElements = new ArrayList<>();

    exp.accept(new SubqueryVisitor()
        {

          @Override
          public void visitVarRef(VarRef varRef)
          {
            QueryVariable variable = varRef.getVariable();
            // Anonymous variables are never projected, and of the known variables only vertex and
            // edge references are.
            if (!variable.isAnonymous() && variables.containsKey(variable.getName())) {
              switch (variable.getVariableType()) {
                case VERTEX: case EDGE:
                subSelectElements.add(varRef);
                default:
                  break;
              }
            }

            // This runs even for variables that are not in variables, so an unnested reference
            // gets its XmlTable column whenever it is missing from pathExpressions.
            if (unnestedVariables.containsKey(variable.getName()) && !pathExpressions.containsKey(varRef)) {
              pathExpressions.put(varRef, new PathExpressionInfo(unnestedVariables.get(variable.getName()), pathExpressions.size() + 1, null, true, false));
            }
          }

          @Override
          public void visitPropertyAccess(PropertyAccess prop)
          {
            if (variables.containsKey(prop.getVariable().getName())) {

              if (unnestedVariables.containsKey(prop.getVariable().getName()) && !pathExpressions.containsKey(prop)) {
                pathExpressions.put(prop, new PathExpressionInfo(unnestedVariables.get(prop.getVariable().getName()), pathExpressions.size() + 1, null, true, false));
              }

              // If the name resolves to another variable, such as a group-by alias registered for
              // a vertex, the property access is rebound in place to that variable so it
              // translates against the vertex's table.
              QueryVariable v = variables.get(prop.getVariable().getName()).second;
              if (!ExpressionTranslator.getQueryVariable(v).getName().equals(prop.getVariable().getName())) {
                prop.setVariable(v);
              }
              subSelectElements.add(prop);
            }
          }


          // The call is projected only if every argument is a known variable, and every argument
          // is cast to VarRef.
          private void addFunctionToSubselect(FunctionCall functionCall) {
            if (functionCall.getArgs().stream().allMatch(arg -> {
              QueryVariable v = ((VarRef) arg).getVariable();
              return variables.containsKey(v.getName());
            })) {
              subSelectElements.add(functionCall);
            }
          }

          private boolean isUnnestedVariable(QueryExpression exp) {
            QueryVariable v = ((VarRef) exp).getVariable();
            return unnestedVariables.containsKey(v.getName());
          }

          // Registered only when every argument is an unnested step variable. The path is taken
          // from the first argument.
          private void addFunctionToPathExpressions(FunctionCall functionCall) {
            if (functionCall.getArgs().stream().allMatch(this::isUnnestedVariable) && !pathExpressions.containsKey(functionCall)) {
              pathExpressions.put(functionCall, new PathExpressionInfo(
                  unnestedVariables.get(((VarRef) functionCall.getArgs().get(0)).getVariable().getName()),
                  pathExpressions.size() + 1,
                  null,
                  true,
                  false)
              );
            }
          }


          @Override
          public void visitIdOrLabelFunction(FunctionCall functionCall) {
            addFunctionToSubselect(functionCall);
            addFunctionToPathExpressions(functionCall);
          }

          @Override
          public void visitKeyColumnsFunction(FunctionCall functionCall) {
            addFunctionToSubselect(functionCall);
            addFunctionToPathExpressions(functionCall);
          }

          // These calls contribute nothing to the sub-select.
          @Override
          public void visitVarRefSubqueryFunction(FunctionCall functionCall) {
          }

          @Override
          public void visitIsSourceOrIsDestOfFunction(FunctionCall functionCall) {
            addFunctionToSubselect(functionCall);
            addFunctionToPathExpressions(functionCall);
          }

          @Override
          public void visitSrcDstPredicate(SourceDestinationPredicate sourceDestinationPredicate) {
            if (variables.containsKey(sourceDestinationPredicate.getEdgeReference().getVariable().getName())
                && variables.containsKey(sourceDestinationPredicate.getVertexReference().getVariable().getName())) {
              subSelectElements.add(sourceDestinationPredicate);
            }
          }


          // has_label(x, label) projects label(x) plus whatever its second argument needs. For an
          // unnested x, label(x) is also registered so it becomes an XmlTable column.
          @Override
          public void visitHasLabelFunction(FunctionCall functionCall) {
            if (variables.containsKey(((VarRef)functionCall.getArgs().get(0)).getVariable().getName())) {
              subSelectElements.add(new FunctionCall("label", PgqlUtils.buildList(
                  functionCall.getArgs().get(0))));
              subSelectElements.addAll(getSubSelectElements(functionCall.getArgs().get(1), pathExpressions, pathVariables, unnestedVariables, variables, commonJoinVertices, commonVertices));
            }

            if (isUnnestedVariable(functionCall.getArgs().get(0))) {
              FunctionCall labelFunctionCall = new FunctionCall("label", PgqlUtils.buildList(
                      functionCall.getArgs().get(0)));
              if (!pathExpressions.containsKey(labelFunctionCall)) {
                pathExpressions.put(labelFunctionCall,
                    new PathExpressionInfo(unnestedVariables.get(((VarRef)functionCall.getArgs().get(0)).getVariable().getName()), pathExpressions.size() + 1, null, true, false));
              }
            }
          }

          @Override
          public void visitMatchnumOrElementNumber(FunctionCall functionCall)
          {
            // The projection is added before the argument-count check, so a call with the wrong
            // arity still throws.
            addFunctionToSubselect(functionCall);
            if (functionCall.getArgs().size() != 1) {
              throw new PgqlToSqlException("Wrong number of elements in function call: " + functionCall.getFunctionName() + " should have 1 argument");
            }

            QueryVariable v = ((VarRef) functionCall.getArgs().get(0)).getVariable();

            // This is the only registration in this visitor that passes true as the last
            // PathExpressionInfo argument.
            if (unnestedVariables.containsKey(v.getName()) && !pathExpressions.containsKey(functionCall)) {
              pathExpressions.put(functionCall,
                  new PathExpressionInfo(unnestedVariables.get(v.getName()),
                      pathExpressions.size() + 1, null, true, true));
            }
          }

          @Override
          public void visitAggregation(AbstractAggregation agg) {

            // An aggregation over a path's inner variables without nested aggregates is registered
            // as a path expression and projected whole. Otherwise only its argument is searched
            // for elements.
            QueryPath queryPath = isPathAggregation(agg, pathVariables);
            if (queryPath != null) {
              pathExpressions.put(agg,
                  new PathExpressionInfo(queryPath, pathExpressions.size() + 1, null, false, false));
              subSelectElements.add(agg);
            } else {
              subSelectElements.addAll(getSubSelectElements(agg.getExp(), pathExpressions, pathVariables, unnestedVariables, variables, commonJoinVertices, commonVertices));
            }
          }


          public void visit(ScalarSubquery scalarSubquery) {
            visitSubquery(scalarSubquery);
          }

          public void visit(Exists exists) {
            visitSubquery(exists);
          }

          // The nested query's own expressions are visited, then each graph pattern and derived
          // table in its FROM, with derived tables handled recursively.
          public void visitSubquery(Subquery subquery) {
            visit(subquery.getQuery());

            for (oracle.pgql.lang.ir.TableExpression t : subquery.getQuery().getTableExpressions()) {
              switch (t.getTableExpressionType()) {
                case GRAPH_PATTERN: {
                  visitGraphPattern((GraphPattern) t);
                  break;
                }
                case DERIVED_TABLE: {
                  visitSubquery((DerivedTable) t);
                  break;
                }
              }
            }
          }

          // Subquery connection endpoints known in this scope become join vertices. Every known
          // subquery vertex becomes common, and its label is projected, and also registered when
          // the vertex is unnested.
          private void visitGraphPattern(GraphPattern gp) {
            gp.getConnections().forEach(e -> {
              if (variables.containsKey(e.getSrc().getName())) {
                commonJoinVertices.add(e.getSrc());
              }
              if (variables.containsKey(e.getDst().getName())) {
                commonJoinVertices.add(e.getDst());
              }
            });

            gp.getVertices().forEach(v -> {
              if (variables.containsKey(v.getName())) {
                commonVertices.add(v);
                FunctionCall labelFunctionCall = new FunctionCall("label", PgqlUtils.buildList(new VarRef(variables.get(v.getName()).second)));
                subSelectElements.add(labelFunctionCall);

                if (unnestedVariables.containsKey(v.getName()) && !pathExpressions.containsKey(labelFunctionCall)) {
                  pathExpressions.put(labelFunctionCall,
                      new PathExpressionInfo(unnestedVariables.get(v.getName()),
                          pathExpressions.size() + 1, null, true, false));
                }
              }
            });
          }
        }
    );
    return subSelectElements;
  }

  /**
   * Collects the aggregations of the eight visited kinds found anywhere in the expression.
   */
  private static List<QueryExpression> getAggregates(QueryExpression exp) {
    List<QueryExpression> aggregates = new ArrayList<>();

    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(AggrCount aggrCount) {
        aggregates.add(aggrCount);
      }

      @Override
      public void visit(AggrListagg aggrListagg) {
        aggregates.add(aggrListagg);
      }

      @Override
      public void visit(AggrJsonArrayagg aggrJsonArrayagg) {
        aggregates.add(aggrJsonArrayagg);
      }

      @Override
      public void visit(AggrMin aggrMin) {
        aggregates.add(aggrMin);
      }

      @Override
      public void visit(AggrMax aggrMax) {
        aggregates.add(aggrMax);
      }

      @Override
      public void visit(AggrSum aggrSum) {
        aggregates.add(aggrSum);
      }

      @Override
      public void visit(AggrAvg aggrAvg) {
        aggregates.add(aggrAvg);
      }

      @Override
      public void visit(AggrArrayAgg aggrArrayagg) {
        aggregates.add(aggrArrayagg);
      }
    });

    return aggregates;
  }

  /**
   * Returns the path owning the first of the aggregation's variables that is a path variable.
   * Returns null when none is, or when the argument itself contains aggregations.
   */
  private static QueryPath isPathAggregation(
      Aggregation aggregation, Map<QueryVariable, QueryPath> pathVariables) {

    boolean hasAggregates = getAggregates(((AbstractAggregation) aggregation).getExp()).size() > 0;

    for (QueryVariable variable : oracle.pgql.lang.ir.PgqlUtils
        .getVariables(aggregation)) {
      if (pathVariables.containsKey(variable) && !hasAggregates) {
        return pathVariables.get(variable);
      }
    }
    return null;
  }

  /**
   * With addProjection false, the visit is done only for its side effects on pathExpressions and
   * the common-vertex sets.
   */
  static void addSubSelectElements(QueryExpression queryExpression, List<ExpAsVar> subSelectProj,
                                   Set<String> subSelectVars, Map<QueryExpression, PathExpressionInfo> pathExpressions,
                                   Map<QueryVariable, QueryPath> pathVariables, Map<String, QueryPath> unnestedVariables,
                                   boolean addProjection, Map<String, Pair<Boolean, QueryVariable>> variables,
                                   Set<QueryVertex> commonJoinVertices, Set<QueryVertex> commonVertices) {
    List<QueryExpression> queryExpressions = getSubSelectElements(queryExpression,
        pathExpressions, pathVariables, unnestedVariables, variables, commonJoinVertices, commonVertices);

    for (QueryExpression exp : queryExpressions) {
      if (addProjection) {
        addSubSelectExpression(exp, subSelectVars, subSelectProj);
      }
    }
  }

  /**
   * Duplicates are detected by the escaped text of the expression, and the first occurrence wins.
   */
  static void addSubSelectExpression(ExpAsVar expAsVar, Set<String> subSelectVars,
      List<ExpAsVar> subSelectProj) {

    // escapes are needed so it doesn't conflict with similar existing columns (same name)
    String subSelectVar = expAsVar.toString();
    String escapedVar = PgqlUtils.escapeAndEnquoteIdentifier(subSelectVar);
    if (!subSelectVars.contains(escapedVar)) {
      subSelectProj.add(expAsVar);
      subSelectVars.add(escapedVar);
    }
  }

  /**
   * The alias is the expression's own text, so a column can later be referenced by quoting that
   * text, as escapePropertyAccess does for parent variables.
   */
  static void addSubSelectExpression(QueryExpression exp, Set<String> subSelectVars,
      List<ExpAsVar> subSelectProj) {

    String subSelectVar = exp.toString();
    // escapes are needed so it doesn't conflict with similar existing columns (same name)
    String escapedVar = PgqlUtils.escapeAndEnquoteIdentifier(subSelectVar);
    if (!subSelectVars.contains(escapedVar)) {
      subSelectProj.add(new ExpAsVar(exp, subSelectVar, false));
      subSelectVars.add(escapedVar);
    }
  }

  /**
   * Recomputes the variable table binding of the pattern before checking key compatibility.
   */
  static int getCompatibleKeyColumns(QueryVertex vertex, GraphPattern graphPattern, MetadataConnector metadataConnector) {
    VariableTableBinding variableTableBinding = TableTranslator.generateVariableTableBinding(graphPattern, metadataConnector);
    return getCompatibleKeyColumns(vertex, metadataConnector, variableTableBinding);
  }

  /**
   * Returns the key arity shared by all candidate tables, provided their key types match position
   * by position, and -1 otherwise. For example, NUMBER and INTEGER keys give 1, while NUMBER and
   * VARCHAR2 give -1. A vertex with no candidate tables also yields -1.
   */
  static int getCompatibleKeyColumns(QueryVertex vertex, MetadataConnector metadataConnector, VariableTableBinding variableTableBinding) {
    int numKeyColumns = INCOMPATIBLE_COLS;
    List<String> keyTypes = null;
    for (String table : variableTableBinding.vertexTableMap.get(vertex)) {
      List<String> currentKeyTypes = metadataConnector.getVertexTableKeyTypes(table);
      if (keyTypes == null) {
        keyTypes = currentKeyTypes;
        numKeyColumns = currentKeyTypes.size();
      } else {
        if (currentKeyTypes.size() != numKeyColumns) {
          return INCOMPATIBLE_COLS;
        }
        for (int i = 0; i < numKeyColumns; i++) {
          if (!areCompatibleTypes(currentKeyTypes.get(i), keyTypes.get(i))) {
            return INCOMPATIBLE_COLS;
          }
        }
      }
    }
    return numKeyColumns;
  }

  /**
   * A null type is never compatible. Otherwise types match when their names are equal or when they
   * fall in the same family.
   */
  public static boolean areCompatibleTypes(String type1, String type2) {
    if (type1 == null || type2 == null) {
      return false;
    } else if (type1.equals(type2)) {
      return true;
    } else {
      return getTypeFamily(type1).equals(getTypeFamily(type2));
    }
  }

  /**
   * Groups type names into families. TIMESTAMP shares a family with DATE, and any unlisted name
   * forms its own family, so it matches only an identical name.
   */
  private static String getTypeFamily(String type) {
    switch (type) {
    case "CHAR":
    case "VARCHAR2":
    case "CHARACTER":
    case "VARCHAR":
      return "CHAR";
    case "NCHAR":
    case "NVARCHAR2":
    case "NATIONAL CHARACTER":
    case "NATIONAL CHAR":
      return "NCHAR";
    case "NUMBER":
    case "FLOAT":
    case "BINARY_FLOAT":
    case "BINARY_DOUBLE":
    case "NUMERIC":
    case "DECIMAL":
    case "DEC":
    case "INTEGER":
    case "INT":
    case "DOUBLE PRECISION":
    case "REAL":
      return "NUMBER";
    case "DATE":
    case "TIMESTAMP": return "DATE";
    default: return type;
    }
  }

  /**
   * If a vertex or connection appears in more than one path, the path processed last wins.
   */
  static Map<QueryVariable, QueryPath> collectPathVariables(GraphPattern gp) {
    Map<QueryVariable, QueryPath> pathVariables = new HashMap<>();
    gp.getConnections().stream()
        .filter(conn -> conn.getVariableType() == VariableType.PATH)
        .forEach(conn -> {
          QueryPath path = (QueryPath) conn;
          path.getVertices().forEach(vertex -> {
            pathVariables.put(vertex, path);
          });

          path.getConnections().forEach(connection -> {
                    pathVariables.put(connection, path);
                  }
          );
        });
    return pathVariables;
  }

  static boolean isVertexOrEdgeReference(ExpAsVar expAsVar) {
    if (expAsVar.getExp().getExpType() == ExpressionType.VARREF) {
      return isVertexOrEdgeReference((VarRef) expAsVar.getExp());
    }

    return false;
  }

  /**
   * An alias is followed through EXP_AS_VAR until the underlying reference is reached, and only
   * vertices and edges count.
   */
  static boolean isVertexOrEdgeReference(VarRef varRef) {
    QueryVariable var = varRef.getVariable();
    VariableType type = var.getVariableType();
    if (type == VariableType.EXP_AS_VAR) {
      return isVertexOrEdgeReference((ExpAsVar) var);
    }
    return type == VariableType.VERTEX || type == VariableType.EDGE;
  }

  /**
   * For each common vertex that is grouped, scans the sub-select elements for references, property
   * accesses, id, label and has_label calls on that vertex or its alias. Each match is added to
   * GROUP BY under its own text, and a set is used so matches are collected only once before being
   * appended.
   */
  static void addExtraGroupByElements(Set<QueryVertex> commonVertices,
                                        List<ExpAsVar> groupByElements,
                                        Map<String, Pair<Boolean, QueryVariable>> groupByVariables,
                                        List<ExpAsVar> subSelectElems) {
    if (commonVertices.size() > 0 && groupByVariables != null && groupByVariables.size() > 0) {
      Set<ExpAsVar> extraGroupByElements = new HashSet<>();

      for (QueryVertex commonVertex : commonVertices) {
        String vertexName = commonVertex.getName();
        if (groupByVariables.containsKey(vertexName)) {
          QueryVariable gbVariable = groupByVariables.get(vertexName).second;

          // When the group-by entry is an alias wrapping a variable reference, the referenced
          // variable's name is also matched. Otherwise only the vertex name itself is matched.
          String alias = gbVariable.getVariableType() == VariableType.EXP_AS_VAR && ((ExpAsVar) gbVariable).getExp().getExpType() == ExpressionType.VARREF ?
              ((VarRef) (((ExpAsVar) gbVariable).getExp())).getVariable().getName() : vertexName;

          for (ExpAsVar select : subSelectElems) {
            select.accept(new SubqueryVisitor()
              {
                private boolean isSameVariable(String varName) {
                  return varName.equals(vertexName) || varName.equals(alias);
                }

                private void addGroupByElement(QueryExpression exp) {
                  extraGroupByElements.add(new ExpAsVar(exp, exp.toString(), true));
                }

                @Override
                public void visitVarRef(VarRef varRef) {

                  // visit the var references in the select exps
                  if (isSameVariable(varRef.getVariable().getName())) {
                    addGroupByElement(varRef);
                  }
                }

                @Override
                public void visitPropertyAccess(PropertyAccess propertyAccess) {
                  if (isSameVariable(propertyAccess.getVariable().getName())) {
                    extraGroupByElements.add(new ExpAsVar(propertyAccess, propertyAccess.toString(), true));
                  }
                }


                @Override
                public void visitIdOrLabelFunction(FunctionCall functionCall) {
                  QueryVariable var = ExpressionTranslator.getQueryVariable((VarRef) functionCall.getArgs().get(0));

                  if (isSameVariable(var.getName())) {
                    extraGroupByElements.add(new ExpAsVar(functionCall, functionCall.toString(), true));
                  }
                }

                @Override
                public void visitKeyColumnsFunction(FunctionCall functionCall) {
                }

                @Override
                public void visitVarRefSubqueryFunction(FunctionCall functionCall) {
                }

                @Override
                public void visitIsSourceOrIsDestOfFunction(FunctionCall functionCall) {
                }

                @Override
                public void visitSrcDstPredicate(SourceDestinationPredicate sourceDestinationPredicate) {

                }


                @Override
                public void visitHasLabelFunction(FunctionCall functionCall) {
                  QueryVariable var = ExpressionTranslator.getQueryVariable((VarRef) functionCall.getArgs().get(0));

                  if (isSameVariable(var.getName())) {
                    extraGroupByElements.add(new ExpAsVar(functionCall, functionCall.toString(), true));
                  }
                }

                @Override
                public void visitMatchnumOrElementNumber(FunctionCall functionCall)
                {
                }


                @Override
                public void visitAggregation(AbstractAggregation agg) {
                  // Aggregations are traversed into, so references inside an aggregate's argument
                  // also produce extra group-by elements.
                  agg.getExp().accept(this);
                }


              });
          }
        }
      }

      groupByElements.addAll(extraGroupByElements);
    }
  }
}
