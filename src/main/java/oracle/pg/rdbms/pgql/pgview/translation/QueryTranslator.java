/*
 * Translates a parsed PGQL query into a tree of SQL table expressions whose root is a Projection
 * carrying the SELECT, WHERE, GROUP BY, HAVING, ORDER BY, OFFSET and LIMIT text. translateQuery
 * makes two passes over the query's top-level table expressions. The first gathers each one's
 * vertex and edge variables, its outer expressions and which variables a later graph pattern binds
 * again. The second translates each in FROM order, recursing into derived tables and handing graph
 * patterns to GraphPatternTranslator, while parent-clause expressions and join keys are pushed
 * into subquery projections. SubqueryInfo and the path-expression map in LateralInfo are shared
 * and mutated across recursive calls, so entries a derived table introduces are pruned after it is
 * translated.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.QueryExpTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.DerivedTable;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.TableExpressionType;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.unnest.OneRowPerStep;
import oracle.pgql.lang.ir.unnest.RowsPerMatchType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;
import oracle.pgql.lang.util.ReplaceExpressions;

/**
 * All members are static; the only shared state is the two template strings read once when the
 * class is initialized.
 */
public class QueryTranslator {

  /**
   * Sentinel returned by getCompatibleKeyColumns when no searched graph pattern binds the vertex;
   * callers handle it like GraphPatternTranslator.INCOMPATIBLE_COLS and never emit a composite-key
   * expression for it.
   */
  private static final int NOT_FOUND = 1000000;

  /**
   * Both templates are loaded eagerly at class initialization, so a missing or empty resource file
   * makes the class fail to load rather than failing a single query.
   */
  private static final String WITH_CLAUSE = getWithClause(false);
  private static final String WITH_CLAUSE_12C = getWithClause(true);

  /**
   * Public entry point for a top-level query: starts with a fresh SubqueryInfo built from empty
   * collections, so no variables or unnested variables are visible from any enclosing query.
   */
  public static TableExpression translateQuery(GraphQuery graphQuery, MetadataConnector metadataConnector, QueryContext ctx) {
    return translateQuery(graphQuery, metadataConnector, ctx, new SubqueryInfo(new HashMap<>(), new HashMap<>(), null, new HashSet<>(), false, null, false));
  }

  /**
   * Carries whether the query being translated is the body of a lateral derived table, which is
   * passed on to the resulting Projection, together with the path-expression map that all nested
   * translations share.
   */
  public static class LateralInfo {
    public final boolean isLateral;
    /**
     * One map instance is handed down through every recursive translateQuery call and to the
     * expression translator; derived-table translation removes entries flagged as unnested
     * expressions after each derived table.
     */
    public final Map<QueryExpression, PathTranslator.PathExpressionInfo> pathExpressions;

    public LateralInfo(boolean isLateral, Map<QueryExpression, PathTranslator.PathExpressionInfo> pathExpressions) {
      this.isLateral = isLateral;
      this.pathExpressions = pathExpressions;
    }
  }

  /**
   * Translates a nested query with the caller's SubqueryInfo but a non-lateral LateralInfo and a
   * fresh, empty path-expression map.
   */
  static TableExpression translateQuery(GraphQuery graphQuery, MetadataConnector metadataConnector, QueryContext ctx,
                                        SubqueryInfo subqueryInfo) {
    return translateQuery(graphQuery, metadataConnector, ctx, subqueryInfo, new LateralInfo(false, new HashMap<>()));
  }

  /**
   * Both SubqueryInfo and lateralInfo.pathExpressions are mutated, and the query IR is rewritten
   * in place: outer expressions are handed to a replacer, join constraints are added to graph
   * patterns, and subquery projections and the parent GROUP BY may gain elements.
   */
  static TableExpression translateQuery(GraphQuery graphQuery, MetadataConnector metadataConnector, QueryContext ctx,
                                        SubqueryInfo subqueryInfo, LateralInfo lateralInfo) {
    // SELECT
    List<ExpAsVar> selectElements;
    boolean isDistinct;

    // Only SELECT and MODIFY queries are accepted; a MODIFY query is turned into the select list
    // it needs and is never DISTINCT.
    if (graphQuery.getQueryType() == QueryType.SELECT) {
      SelectQuery selectQuery = (SelectQuery) graphQuery;

      selectElements = selectQuery.getProjection().getElements();
      isDistinct = selectQuery.getProjection().isDistinct();
    } else if (graphQuery.getQueryType() == QueryType.MODIFY) {
      selectElements = ModifyTranslator.generateSelectElements((ModifyQuery) graphQuery, metadataConnector);
      isDistinct = false;
    } else {
      throw new UnsupportedOperationException("Query type not supported:" + graphQuery.getQueryType());
    }

    // WHERE
    Set<QueryExpression> constraints = graphQuery.getConstraints();

    // GROUP BY
    List<ExpAsVar> groupByElements = new ArrayList<>();
    // Without GROUP BY this stays an empty, mutable list, because pushSubSelectElements may append
    // composite-key group-by elements to it.
    if (graphQuery.getGroupBy() != null) {
      groupByElements = graphQuery.getGroupBy().getElements();
    }

    // ORDER BY
    List<OrderByElem> orderByElems = graphQuery.getOrderBy().getElements();

    // May be null when there is no HAVING clause; wrapForModifiers and pushSubSelectElements both
    // check for that.
    QueryExpression havingExp = graphQuery.getHaving();

    List<oracle.pgql.lang.ir.TableExpression> tableExpressions = graphQuery.getTableExpressions();
    // True as soon as any top-level table expression is a derived table, whether or not it is
    // marked lateral; it also flags each translation as a subquery and is the use-alias flag when
    // rendering the parent clauses.
    boolean containsLateral = tableExpressions.stream().anyMatch(t -> t.getTableExpressionType() == TableExpressionType.DERIVED_TABLE);

    // Make sure projected and grouped variables are not anonymous
    if (containsLateral) {
      // Only bare variable references are flagged; a projected property access or function call
      // leaves its variable's anonymous flag unchanged.
      for(ExpAsVar eav : selectElements) {
        // collect from select
        QueryExpression qe = eav.getExp();
        if (qe.getExpType() == QueryExpression.ExpressionType.VARREF) {
          ((QueryExpression.VarRef) qe).getVariable().setAnonymous(false);
        }
      }
      for(ExpAsVar eav : groupByElements) {
        QueryExpression qe = eav.getExp();
        if (qe.getExpType() == QueryExpression.ExpressionType.VARREF) {
          ((QueryExpression.VarRef) qe).getVariable().setAnonymous(false);
        }
      }
    }

    // collect variables
    Map<String, QueryVariable> matchVariables = new HashMap<>();
    // Names bound by every top-level graph pattern, including vertices and edges inside EXISTS or
    // scalar subqueries of their constraints; a name seen twice keeps the last variable put.
    tableExpressions.stream().filter(t -> t.getTableExpressionType() == TableExpressionType.GRAPH_PATTERN)
        .map(t -> (GraphPattern) t)
        .forEach(t -> matchVariables.putAll(getVerticesAndEdges(t)));

    // all projected variables from derived tables
    Set<String> dtProjectedVerticesAndEdges = new HashSet<>();
    // the same as above but also variables from MATCH
    // needed for pushing outer expressions via OuterExpressionsGetter
    Set<String> dtAndMatchProjectedVerticesAndEdges = new HashSet<>(matchVariables.keySet());
    // the outer expressions for all table expressions
    Map<String, Set<QueryExpression>> allOuterExpressions = new HashMap<>();
    // the outer expressions for derived tables only
    Map<String, Set<QueryExpression>> dtOuterExpressions = new HashMap<>();

    // Variables that a derived table binds and the top-level MATCH also binds; the graph-pattern
    // pass projects each of them, as a composite key when its key columns allow it.
    Map<String, QueryVariable> commonVariables = new HashMap<>();
    // maps from table expressions
    List<Map<String, QueryVariable>> verticesAndEdges = new ArrayList<>();

    // Maps every variable name registered by an already processed table expression to whether a
    // later graph pattern also binds it. A table expression first marks existing names it binds as
    // true, and only then adds its own names as false, so for MATCH (a)-(b) followed by a derived
    // table whose pattern binds b, entry b becomes true while a stays false.
    Map<String, Boolean> projectedVariables = new HashMap<>();
    // First pass: collects each table expression's variables and outer expressions and rewrites
    // those outer expressions in place, without translating anything yet.
    for (oracle.pgql.lang.ir.TableExpression t : tableExpressions) {
      Map<String, QueryVariable> variables;
      Map<String, Set<QueryExpression>> outerExpressions;
      switch(t.getTableExpressionType()) {
        case DERIVED_TABLE:
          DerivedTable dt = (DerivedTable) t;
          // For a derived table this includes variables bound anywhere in its nested derived
          // tables and graph patterns, not only the ones it projects.
          variables = getVerticesAndEdges(dt);

          // collect outer expressions
          outerExpressions = OuterExpressionsGetter.getOuterExpressions(dt, variables,
              dtAndMatchProjectedVerticesAndEdges);

          // Outer expressions are keyed by variable name; a later table expression with the same
          // key replaces the earlier set rather than merging into it.
          dtOuterExpressions.putAll(outerExpressions);
          allOuterExpressions.putAll(outerExpressions);

          // Possible Common Variables
          variables.keySet().forEach(v -> {
            if(matchVariables.containsKey(v)) {
              commonVariables.put(v, matchVariables.get(v));
            }
          });

          // collect vars projected by subquery SelectBuilder
          Set<ExpAsVar> projectedVerticesAndEdges = getProjectedVerticesAndEdges(dt.getQuery());
          // Only vertex and edge references in the subquery's SELECT count here; their output
          // names join the sets that later table expressions use to find outer expressions.
          Set<String> projectedVars = projectedVerticesAndEdges.stream()
            .map(QueryVariable::getName)
            .collect(Collectors.toSet());

          dtProjectedVerticesAndEdges.addAll(projectedVars);
          dtAndMatchProjectedVerticesAndEdges.addAll(projectedVars);

          // We only add a join from the MATCH to the derived table and not vice versa.
          dt.accept(new AbstractQueryExpressionVisitor() {
            @Override
            public void visit(GraphPattern graphPattern) {
              // Join marking happens before this derived table's own projections are registered
              // below, so it can only flip names contributed by earlier table expressions.
              findJoinVariables(graphPattern, projectedVariables);
            }
          });

          // Names already present keep their flag, so a true set just above is not reset to false.
          projectedVerticesAndEdges.forEach(var -> {
            if(!projectedVariables.containsKey(var.getName())) {
              projectedVariables.put(var.getName(), false);
            }
          });
          break;
        case GRAPH_PATTERN:
          GraphPattern gp = (GraphPattern) t;
          variables = getVerticesAndEdges(gp);
          // A graph pattern's outer expressions are computed only against names projected by
          // derived tables seen so far, since dtProjectedVerticesAndEdges grows in
          // table-expression order.
          outerExpressions = OuterExpressionsGetter.getOuterExpressions(gp, variables,
              dtProjectedVerticesAndEdges);
          allOuterExpressions.putAll(outerExpressions);
          // Same order as for derived tables: mark earlier names this pattern binds, then register
          // every variable of the pattern, projected or not.
          findJoinVariables(gp, projectedVariables);

          // Add join variables from here
          variables.values().forEach(var -> {
            if(!projectedVariables.containsKey(var.getName())) {
              projectedVariables.put(var.getName(), false);
            }
          });

          break;
        default:
          throw new UnsupportedOperationException("Table expression not supported: "
              + t.getTableExpressionType());
      }

      // Kept in the same order as tableExpressions so the second pass can look up a table
      // expression's variables by index.
      verticesAndEdges.add(variables);
      Set<QueryExpression> replacedExpressions = new HashSet<>();

      outerExpressions.forEach((var, exp) -> {
        replacedExpressions.addAll(exp);
      });

      // Every expression collected for this table expression is handed to
      // ExpressionToVarRefReplacer, which visits it before any translation happens in the second
      // pass.
      if(!replacedExpressions.isEmpty()) {
        t.accept(new ExpressionToVarRefReplacer(replacedExpressions));
      }
    }

    // Output names of derived tables already translated; later graph patterns, derived tables and
    // finally the parent clauses are rewritten through VarRefReplacer against this set.
    Set<String> previousProjected = new HashSet<>();
    List<TableExpression> translations = new ArrayList<>();
    // The names flagged true in the first pass, that is, variables a later graph pattern binds
    // again.
    Set<String> joinVariables = projectedVariables.keySet().stream().filter(projectedVariables::get).collect(
        Collectors.toSet());

    // Names bound or projected by table expressions already translated in this pass; a
    // _ora_join_key_to_var_ constraint is only added in a later table expression that rebinds one
    // of them.
    Set<String> observedJoinVariables = new HashSet<>();
    // Second pass, in FROM order: each table expression is translated knowing what earlier ones
    // projected.
    for (int i = 0; i < tableExpressions.size(); i++) {
      oracle.pgql.lang.ir.TableExpression t = tableExpressions.get(i);
      Map<String, QueryVariable> variables = verticesAndEdges.get(i);

      TableExpression translation;
      switch (t.getTableExpressionType()) {
        case DERIVED_TABLE: {
          DerivedTable dt = (DerivedTable) t;

          Set<ExpAsVar> projectedVerticesAndEdges = getProjectedVerticesAndEdges(dt.getQuery());
          // Pushes expressions of the parent SELECT, WHERE, GROUP BY, ORDER BY and HAVING into
          // this derived table's projection so the outer query can reference them; this may append
          // composite-key elements to the parent's GROUP BY.
          pushSubSelectElements(selectElements, constraints, groupByElements, orderByElems, havingExp,
              dt.getQuery(), projectedVerticesAndEdges, matchVariables.keySet(), metadataConnector, joinVariables);

          // Output names that alias a different variable, for example SELECT n AS m gives m mapped
          // to n.
          Map<String, QueryVariable> renamedVariables = getRenamedVariables(projectedVerticesAndEdges, groupByElements);

          // Escaped and quoted text of the projection's expressions, which addSubSelectExpression
          // receives alongside the projection list itself.
          Set<String> subSelectVars = dt.getQuery().getProjection().getElements().stream()
            .map(e -> PgqlUtils.escapeAndEnquoteIdentifier(e.getExp().toString()))
            .collect(Collectors.toSet());

          // Outer expressions over variables the derived table binds, or over names it renames,
          // are added to its projection so they become available to the parent query.
          for(String variable : allOuterExpressions.keySet()) {
            if(variables.containsKey(variable) || renamedVariables.containsKey(variable)) {
              for(QueryExpression q : allOuterExpressions.get(variable)) {
                GraphPatternTranslator.addSubSelectExpression(q, subSelectVars, dt.getQuery().getProjection().getElements());
              }
            }
          }

          // rename
          if(renamedVariables.size() > 0) {
            // Property accesses and id, label or key-column calls on a renamed output name are
            // rewritten to use the original variable; plain variable references are left as they
            // are.
            for (ExpAsVar expAsVar : dt.getQuery().getProjection().getElements()) {
              replaceRenamedVariables(expAsVar, renamedVariables);
            }
          }

          // Adds a _ora_join_key_to_var_ constraint to each graph pattern inside the derived table
          // for every variable an earlier table expression already bound.
          dt.accept(new AbstractQueryExpressionVisitor() {
            @Override
            public void visit(GraphPattern graphPattern) {
              addJoinConstraints(graphPattern, observedJoinVariables);
            }
          });

          // References to names projected by earlier derived tables are rewritten through
          // VarRefReplacer before the subquery is translated.
          if(previousProjected.size() > 0) {
            VarRefReplacer.replaceExpressions(dt, previousProjected);
          }

          // Piggy-bag on unnestedVariables.
          Set<String> previousVariables = new HashSet<>(subqueryInfo.variables.keySet());
          // Snapshots taken before the recursive call so the variables it introduces can be told
          // apart afterwards.
          Set<String> previousUnnested = new HashSet<>(subqueryInfo.unnestedVariables.keySet());

          // Recursion shares subqueryInfo and the path-expression map, passing on whether this
          // derived table is lateral.
          translation = translateQuery(dt.getQuery(), metadataConnector, ctx, subqueryInfo, new LateralInfo(dt.isLateral(), lateralInfo.pathExpressions));
          translation.needsAliasWrap();

          Set<String> newVariables = new HashSet<>(subqueryInfo.variables.keySet());
          newVariables.removeAll(previousVariables);

          // drop the variables introduced by the subquery that it does not project
          Set<String> projected = dt.getQuery().getProjection().getElements().stream()
            .map(QueryVariable::getName)
            .collect(Collectors.toSet());
          // A variable introduced by the subquery survives only if its name matches an output name
          // of the subquery's SELECT; one projected under an alias is removed.
          for(String key : newVariables) {
            if(!projected.contains(key)) {
              subqueryInfo.variables.remove(key);
            }
          }

          // Every unnested variable added during the recursive call is dropped, whether projected
          // or not, so only entries present before this derived table remain.
          Set<String> newUnnested = new HashSet<>(subqueryInfo.unnestedVariables.keySet());
          for(String key : newUnnested) {
            if(!previousUnnested.contains(key)) {
              subqueryInfo.unnestedVariables.remove(key);
            }
          }

          // remove all unnested path expressions
          Set<QueryExpression> newPathExpressions = new HashSet<>(lateralInfo.pathExpressions.keySet());
          // Unlike the two cleanups above, this removes every unnested entry in the shared map,
          // including ones that existed before this derived table was translated.
          for(QueryExpression key : newPathExpressions) {
            if(lateralInfo.pathExpressions.get(key).isUnnestedExpression) {
              lateralInfo.pathExpressions.remove(key);
            }
          }

          // This derived table's output names now feed the VarRefReplacer calls for later table
          // expressions and the parent clauses, and its vertex and edge outputs count as observed
          // join variables.
          previousProjected.addAll(projected);
          projectedVerticesAndEdges.forEach(var -> observedJoinVariables.add(var.getName()));
          break;
        }
        case GRAPH_PATTERN: {
          GraphPattern gp = (GraphPattern) t;

          List<ExpAsVar> subSelectElements = new ArrayList<>();

          // With a single table expression the pattern projects the whole parent select list as
          // is; with several, only the pieces each parent expression needs are pushed down.
          if (tableExpressions.size() == 1) {
            // there is only graphPattern, just add all select elements
            subSelectElements.addAll(selectElements);
          }
          else {
            // add the sub-select elements needed by the parent select clause
            Set<String> subSelectVars = addSubSelectElements(gp, variables, selectElements, subSelectElements);
            // Outer expressions of derived tables that range over this pattern's variables are
            // also projected from the pattern.
            for (String variable : dtOuterExpressions.keySet()) {
              if(variables.containsKey(variable)) {
                for (QueryExpression q : dtOuterExpressions.get(variable)) {
                  GraphPatternTranslator.addSubSelectExpression(q, subSelectVars, subSelectElements);
                }
              }
            }

            // Common variables not yet observed in an earlier table expression are projected from
            // this pattern: as a _ora_comp_key_ function whose name ends in the key-column count
            // when the key columns are compatible, otherwise as a plain reference.
            for(String variable : commonVariables.keySet()) {
              if(variables.containsKey(variable) && !observedJoinVariables.contains(variable)) {
                QueryVariable q = commonVariables.get(variable);

                // The vertex is searched in this pattern only; a vertex reached through a
                // one-row-per-step path uses the path's source or destination key columns.
                int numKeyColumns = getCompatibleKeyColumns((QueryVertex) q,
                    PgqlUtils.buildList(gp), metadataConnector);
                if (numKeyColumns != GraphPatternTranslator.INCOMPATIBLE_COLS && numKeyColumns != NOT_FOUND) {
                  GraphPatternTranslator.addSubSelectExpression(new ExpAsVar(new QueryExpression.FunctionCall("_ora_comp_key_f_", PgqlUtils.buildList(
                      new QueryExpression.VarRef(q))),"_ora_comp_key_" + q.getName() + "_" + numKeyColumns, false), subSelectVars,
                      subSelectElements);
                } else {
                  GraphPatternTranslator.addSubSelectExpression(new QueryExpression.VarRef(q), subSelectVars, subSelectElements);
                }
              }
            }

            // Join constraints are added after the projection is built and only when there are
            // several table expressions; a lone pattern has no earlier side to join to.
            addJoinConstraints(gp, observedJoinVariables);
          }

          if(previousProjected.size() > 0) {
            // Replace variables formatted as -> dt.vertexName.
            VarRefReplacer.replaceExpressions(gp, previousProjected);
          }

          // The graph pattern receives the parent GROUP BY, ORDER BY and HAVING as well as the
          // path-expression map and subqueryInfo, which it may extend.
          translation = GraphPatternTranslator.translateGraphPattern(subSelectElements, gp, groupByElements, orderByElems, havingExp,
                              lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo);

          // Remove the common variables from the unnested variables.
          for(String commonVariable : commonVariables.keySet()) {
            subqueryInfo.unnestedVariables.remove(commonVariable);
          }

          variables.values().forEach(var -> observedJoinVariables.add(var.getName()));

          break;
        }
        default:
          throw new UnsupportedOperationException(
              "Table expression type not supported:" + t.getTableExpressionType());
      }

      // When any derived table is present, every translated table expression is flagged as a
      // subquery, graph patterns included.
      translation.setIsSubquery(containsLateral);
      translations.add(translation);
    }

    // Runs once at the end, against the output names of all derived tables, before the parent
    // clauses are rendered.
    VarRefReplacer.replaceExpressions(selectElements, constraints, groupByElements, orderByElems, havingExp, previousProjected);

    // Offset and limit come straight from the query, and containsLateral is passed on as the
    // use-alias flag for rendering the parent expressions.
    return
        wrapForModifiers(translations, needsWithClause(graphQuery), selectElements, isDistinct, constraints, groupByElements,
                          orderByElems, havingExp, graphQuery.getOffset(), graphQuery.getLimit(), containsLateral, metadataConnector, ctx,
                            subqueryInfo, lateralInfo);
  }

  /**
   * True as soon as one visited path needs the WITH clause according to
   * PathTranslator.useWithClause.
   */
  private static boolean needsWithClause(GraphQuery graphQuery) {
    // One-element array because a local captured by the anonymous visitor must be effectively
    // final.
    final boolean[] needsWithClause = {false};
    graphQuery.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryPath path) {
        if (PathTranslator.useWithClause(path)) {
          needsWithClause[0] = true;
        }
      }
    });
    return needsWithClause[0];
  }

  /**
   * Renders the parent clauses into SQL text and wraps the already translated table expressions in
   * a Projection; most expressions get the first QueryExpTransOptions flag set from whether GROUP
   * BY elements exist.
   */
  private static TableExpression wrapForModifiers(List<TableExpression> tabs, boolean addWithClause,
      List<ExpAsVar> selectElements, boolean isDistinct, Set<QueryExpression> constraints, List<ExpAsVar> groupByElems,
      List<OrderByElem> orderByElems, QueryExpression havingExp, QueryExpression offsetExp, QueryExpression limitExp,
      boolean useAlias, MetadataConnector metadataConnector, QueryContext ctx, SubqueryInfo subqueryInfo,
      LateralInfo lateralInfo) {
    String withClause = addWithClause ? buildWithClause(ctx) : "";

    List<Pair<String, String>> newSelectElements = new ArrayList<>();

    boolean addAggregate = groupByElems.size() > 0;
    selectElements.forEach(x -> {
      // Function-call elements named with the _ora_comp_key_ prefix stand for several key columns
      // and expand into one select item per column; for example _ora_comp_key_v_1 yields two
      // items.
      if (x.getExp().getExpType() == ExpressionType.FUNCTION_CALL && x.getName().startsWith("_ora_comp_key_")) {
        List<Pair<String, String>> keyColumns = splitCompositeKey(x);
        for (Pair<String, String> keyColumn : keyColumns) {
          newSelectElements.add(new Pair<>(ExpressionTranslator.aggregateIfRequired(keyColumn.first, addAggregate), keyColumn.second));
        }
      } else {
        String select = ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(addAggregate, useAlias, false, true, lateralInfo.pathExpressions,
                metadataConnector, ctx, subqueryInfo));
        newSelectElements.add(new Pair<>(select, x.getName()));
      }
    });

    // A HashSet drops textually identical conditions, and the AND order follows hash order rather
    // than the order of the constraints; with no constraints the result is an empty string.
    Set<String> whereExpressions = new HashSet<>();
    constraints.forEach(x -> whereExpressions.add(
        ExpressionTranslator.translateQueryExpression(x, new QueryExpTransOptions(addAggregate, useAlias, false, false,
            lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo))));
    String whereExpression = String.join(" AND ", whereExpressions);

    // Composite-key group-by elements expand into their per-column names, matching the expansion
    // of the same key in the select list.
    List<String> groupBy = new ArrayList<>();
    groupByElems.forEach(x -> {
      if (x.getExp().getExpType() == ExpressionType.FUNCTION_CALL && x.getName().startsWith("_ora_comp_key_")) {
        groupBy.addAll(splitCompositeKey(x).stream().map(y -> y.first).collect(Collectors.toList()));
      } else {
        groupBy.add(ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(false, true, false, false, lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo)));
      }
    });

    // HAVING is always translated with the first option flag true, unlike WHERE, whose flag
    // follows whether GROUP BY exists.
    String having = havingExp == null ?
        null :
        ExpressionTranslator.translateQueryExpression(havingExp,
            new QueryExpTransOptions(true, false, false, false, lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo));

    // Descending elements get a DESC suffix; ascending ones rely on the SQL default.
    List<String> orderBy = orderByElems.stream().map(x ->
        ExpressionTranslator.translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(groupByElems.size() > 0, true, false, false, lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo)) + (x.isAscending() ? "" : " DESC"))
        .collect(Collectors.toList());

    String offset = "";
    if (offsetExp != null) {
      // Only a literal integer or a bind variable is accepted for OFFSET, and anything else fails
      // the whole translation; LIMIT below follows the same rule, and both stay empty strings when
      // absent.
      if (offsetExp.getExpType() != ExpressionType.INTEGER && offsetExp.getExpType() != ExpressionType.BIND_VARIABLE) {
        throw new IllegalArgumentException("Unexpected expression type for OFFSET");
      }
      offset = ExpressionTranslator.translateQueryExpression(offsetExp,
          new QueryExpTransOptions(false, false, false, false, lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo));
    }

    String limit = "";
    if (limitExp != null) {
      if (limitExp.getExpType() != ExpressionType.INTEGER && limitExp.getExpType() != ExpressionType.BIND_VARIABLE) {
        throw new IllegalArgumentException("Unexpected expression type for LIMIT");
      }
      limit = ExpressionTranslator.translateQueryExpression(limitExp,
          new QueryExpTransOptions(false, false, false, false, lateralInfo.pathExpressions, metadataConnector, ctx, subqueryInfo));
    }

    // The lateral flag comes from lateralInfo, which the public entry and the three-argument
    // overload set to false, so only a derived table reached through the recursive call can be
    // lateral.
    return new Projection(isDistinct, lateralInfo.isLateral, withClause, newSelectElements, tabs, whereExpression, groupBy, having,
        orderBy, offset, limit);
  }

  private static String buildWithClause(QueryContext ctx) {
    String withClause = ctx.isShortestPathCursorSupported() ? WITH_CLAUSE : WITH_CLAUSE_12C;

    if (ctx.spCreateView) {
      withClause = withClause.replaceAll("/\\*spCreateView", "").replaceAll("spCreateView\\*/", "");
    } else {
      withClause = withClause.replaceAll("/\\*spNoViews", "").replaceAll("spNoViews\\*/", "");
    }
    if (ctx.spCreateTable) {
      withClause = withClause.replaceAll("/\\*spCreateTable", "").replaceAll("spCreateTable\\*/", "");
    } else {
      withClause = withClause.replaceAll("/\\*spCreateXml", "").replaceAll("spCreateXml\\*/", "");
    }

    // The view, table and XML markers are removed wherever they occur, while the start, end and
    // path markers are removed only at their first occurrence.
    if (ctx.spStartVC) {
      withClause = withClause.replaceFirst("/\\*spStartVC", "").replaceFirst("spStartVC\\*/", "");
    } else {
      withClause = withClause.replaceFirst("/\\*spStartCL", "").replaceFirst("spStartCL\\*/", "");
    }

    if (ctx.spEndVC) {
      withClause = withClause.replaceFirst("/\\*spEndVC", "").replaceFirst("spEndVC\\*/", "");
    } else {
      withClause = withClause.replaceFirst("/\\*spEndCL", "").replaceFirst("spEndCL\\*/", "");
    }

    if (ctx.spPathVC) {
      withClause = withClause.replaceFirst("/\\*spPathVC", "").replaceFirst("spPathVC\\*/", "");
    } else {
      withClause = withClause.replaceFirst("/\\*spPathCL", "").replaceFirst("spPathCL\\*/", "");
    }
    return withClause;
  }

  /**
   * Expands a composite-key element into (source column, output column) pairs. For a name
   * _ora_comp_key_v_2 whose argument variable is x, the loop runs from 0 through 2 inclusive and
   * yields x_0/v_0, x_1/v_1 and x_2/v_2, each escaped and quoted.
   */
  private static List<Pair<String, String>> splitCompositeKey(ExpAsVar x) {
    List<Pair<String, String>> keyColumns = new ArrayList<>();

    // The count is whatever follows the last underscore, so the name still parses when the
    // variable name itself contains underscores.
    int numKeyColumns = Integer.parseInt(x.getName().substring(x.getName().lastIndexOf("_") + 1));

    String varName = x.getName().substring("_ora_comp_key_".length(), x.getName().lastIndexOf("_"));
    // The argument must be a variable reference; its name gives the source columns, while the
    // element's own name gives the output columns.
    String var = ((QueryExpression.VarRef) ((QueryExpression.FunctionCall) x.getExp()).getArgs().get(0)).getVariable().getName();

    for (int i = 0; i <= numKeyColumns; i++) {
      keyColumns.add(new Pair<>(PgqlUtils.escapeAndEnquoteIdentifier(var + "_" + i),
          PgqlUtils.escapeAndEnquoteIdentifier(varName + "_" + i)));
    }

    return keyColumns;
  }

  /**
   * Reads the whole resource as one token: the \A delimiter matches only at the start of input, so
   * next() returns the entire file.
   */
  private static String getWithClause(boolean for12c) {
    String fileName = for12c ? "with_clause_12c.sql" : "with_clause.sql";
    try (Scanner in = new Scanner(
        QueryTranslator.class.getClassLoader().getResourceAsStream(fileName)).useDelimiter("\\A")) {
      return in.next();
    }
  }

  /**
   * Keeps the subquery select elements that GraphPatternTranslator.isVertexOrEdgeReference
   * accepts, in a HashSet, so iteration order is not the SELECT order.
   */
  private static Set<ExpAsVar> getProjectedVerticesAndEdges(SelectQuery selectQuery) {
    Set<ExpAsVar> projectedVars = new HashSet<>();
    List<ExpAsVar> childSelectElements = selectQuery.getProjection().getElements();
    for (ExpAsVar childElement : childSelectElements) {
      if (GraphPatternTranslator.isVertexOrEdgeReference(childElement)) {
        projectedVars.add(childElement);
      }
    }
    return projectedVars;
  }

  /**
   * Pushes into a derived table's SELECT every piece of the parent query it must expose, and adds
   * composite-key elements for join and common vertices; side effects land on selectQuery's
   * projection and order-by and on parentGroupByElements.
   */
  private static void pushSubSelectElements(List<ExpAsVar> parentSelectElements, Set<QueryExpression> parentConstraints,
      List<ExpAsVar> parentGroupByElements, List<OrderByElem> parentOrderByElems, QueryExpression parentHaving,
      SelectQuery selectQuery, Set<ExpAsVar> projectedVerticesAndEdges, Set<String> matchVariables,
      MetadataConnector metadataConnector, Set<String> joinVariables) {
    // the vars projected by the subquery select builder
    Map<String, Pair<Boolean, QueryVariable>> projectedVariables = new HashMap<>();

    // projected variables that are in the parent group by expressions
    Map<String, Pair<Boolean, QueryVariable>> groupByVariables = new HashMap<>();

    // Only grab the projected vertices and edges that are not bound in MATCH
    for (ExpAsVar childElement : projectedVerticesAndEdges) {
      // Entries are (flag, variable) pairs keyed by output name; names the parent MATCH also binds
      // are left out.
      if (!matchVariables.contains(childElement.getName())) {
        projectedVariables.put(childElement.getName(), new Pair<>(true, childElement));
      }
    }

    // collect projected variables that are in the parent group by expressions
    for (ExpAsVar parentElement : parentGroupByElements) {
      // note that we cannot push any group by expression like "foo^bar", we can only push "foo"
      // because otherwise it is hard to generate a correct subquery group by expression
      if (parentElement.getExp().getExpType() == ExpressionType.VARREF) {
        // Only bare variable references in the parent GROUP BY are considered, and only those
        // whose alias is a vertex or edge output of the subquery are recorded as grouped.
        if(projectedVariables.containsKey(parentElement.getName())) {
          groupByVariables.put(parentElement.getName(), new Pair<>(true, parentElement));
        }

        // For a vertex or edge grouped under a different alias, such as GROUP BY n AS g, the alias
        // g is registered as another projected name pointing at n.
        QueryVariable var = ((QueryExpression.VarRef) parentElement.getExp()).getVariable();
        QueryVariable.VariableType type = ExpressionTranslator.getQueryVariable(var).getVariableType();
        if (type == QueryVariable.VariableType.VERTEX || type == QueryVariable.VariableType.EDGE) {
          // If the name of the variable doesn't equal what it is being renamed,
          // do not reference the original and only reference the new var name.
          if(!var.getName().equals(parentElement.getName())) {
            projectedVariables.put(parentElement.getName(), new Pair<>(true, var));
          }
        }
      }
    }

    // Filled by GraphPatternTranslator.addSubSelectElements while the parent clauses are scanned;
    // the join set later gets composite-key projections.
    Set<QueryVertex> commonVertices = new HashSet<>();
    Set<QueryVertex> commonJoinVertices = new HashSet<>();

    // add sub-select elements for expressions that reference vars in the subquery; otherwise the vars are not
    // accessible in the parent query anyway
    List<ExpAsVar> subSelectElems = new ArrayList<>();
    // Each parent clause is scanned with fresh helper collections, sharing only subSelectElems,
    // projectedVariables and the two vertex sets.
    for (ExpAsVar parentElement : parentSelectElements) {
      GraphPatternTranslator.addSubSelectElements(parentElement.getExp(), subSelectElems, new HashSet<>(), new HashMap<>(),
          new HashMap<>(), new HashMap<>(), true, projectedVariables, commonVertices, commonJoinVertices);
    }

    for (QueryExpression parentElement : parentConstraints) {
      GraphPatternTranslator.addSubSelectElements(parentElement, subSelectElems, new HashSet<>(), new HashMap<>(),
          new HashMap<>(), new HashMap<>(), true, projectedVariables, commonVertices, commonJoinVertices);
    }

    for (ExpAsVar parentElement : parentGroupByElements) {
      GraphPatternTranslator.addSubSelectElements(parentElement.getExp(), subSelectElems, new HashSet<>(), new HashMap<>(),
          new HashMap<>(), new HashMap<>(), true, projectedVariables, commonVertices, commonJoinVertices);
    }

    for (OrderByElem parentElement : parentOrderByElems) {
      GraphPatternTranslator.addSubSelectElements(parentElement.getExp(), subSelectElems, new HashSet<>(), new HashMap<>(),
          new HashMap<>(), new HashMap<>(), true, projectedVariables, commonVertices, commonJoinVertices);
    }

    if (parentHaving != null) {
      GraphPatternTranslator.addSubSelectElements(parentHaving, subSelectElems, new HashSet<>(), new HashMap<>(),
          new HashMap<>(), new HashMap<>(), true, projectedVariables, commonVertices, commonJoinVertices);
    }

    // Quoted text of the subquery's current select elements, passed with each pushed element to
    // addSubSelectExpression.
    Set<String> subSelectVars = selectQuery.getProjection().getElements().stream()
            .map(expAsVar -> PgqlUtils.escapeAndEnquoteIdentifier(expAsVar.toString()))
            .collect(Collectors.toSet());
    for (ExpAsVar expAsVar : subSelectElems) {
      GraphPatternTranslator.addSubSelectExpression(expAsVar, subSelectVars, selectQuery.getProjection().getElements());
    }

    // Add join variables to subquery if they exist inside their children derived tables.
    for(ExpAsVar childElement : projectedVerticesAndEdges) {
      if(childElement.getExp().getExpType() == ExpressionType.VARREF) {
        QueryVariable var = ExpressionTranslator.getQueryVariable((QueryExpression.VarRef) childElement.getExp());

        // A projected vertex that a later graph pattern rebinds gets a _ora_comp_key_ element
        // named after its output name and key-column count, provided compatible key columns are
        // found in the subquery's table expressions; otherwise nothing extra is projected.
        if(var.getVariableType() == QueryVariable.VariableType.VERTEX && joinVariables.contains(childElement.getName())) {

          QueryVertex vertex = (QueryVertex) var;

          int numKeyColumns = getCompatibleKeyColumns(vertex, selectQuery.getTableExpressions(), metadataConnector);

          if (numKeyColumns != GraphPatternTranslator.INCOMPATIBLE_COLS && numKeyColumns != NOT_FOUND) {
            GraphPatternTranslator.addSubSelectExpression(new ExpAsVar(new QueryExpression.FunctionCall("_ora_comp_key_f_", PgqlUtils.buildList(
                new QueryExpression.VarRef(childElement))),"_ora_comp_key_" + childElement.getName() + "_" + numKeyColumns, false), subSelectVars,
                selectQuery.getProjection().getElements());
          }
        }
      }
    }

    // add join key columns for common join vertices
    for (QueryVertex commonVertex : commonJoinVertices) {
      // Common join vertices collected from the parent clauses get the same composite-key
      // projection; when the vertex is also grouped in the parent, the same key is appended to the
      // parent GROUP BY, where wrapForModifiers later expands it into per-column groupings.
      int numKeyColumns = getCompatibleKeyColumns(commonVertex, selectQuery.getTableExpressions(), metadataConnector);

      if (numKeyColumns != GraphPatternTranslator.INCOMPATIBLE_COLS && numKeyColumns != NOT_FOUND) {
        GraphPatternTranslator.addSubSelectExpression(new ExpAsVar(new QueryExpression.FunctionCall("_ora_comp_key_f_", PgqlUtils.buildList(
            new QueryExpression.VarRef(commonVertex))),"_ora_comp_key_" + commonVertex.getName() + "_" + numKeyColumns, false), subSelectVars,
            selectQuery.getProjection().getElements());

        // Include to group by elements if our vars are going to be grouped

        if(groupByVariables.containsKey(commonVertex.getName())) {
          parentGroupByElements.add(new ExpAsVar(new QueryExpression.FunctionCall("_ora_comp_key_f_", PgqlUtils.buildList(
              new QueryExpression.VarRef(commonVertex))),"_ora_comp_key_" + commonVertex.getName() + "_" + numKeyColumns, true));
        }
      }
    }

    // add extra group by elements for the common vertices
    GraphPatternTranslator.addExtraGroupByElements(commonVertices, parentGroupByElements, groupByVariables, subSelectElems);

    // Subquery ORDER BY expressions equal to a pushed element's expression are replaced by a
    // reference to that element; this runs once for each pair of order element and pushed element.
    if (subSelectElems.size() > 0) {
      for (OrderByElem orderByElem : selectQuery.getOrderBy().getElements()) {
        for (ExpAsVar expAsVar : subSelectElems) {
          orderByElem.accept(new ReplaceExpressions() {
            @Override
            protected boolean matches(QueryExpression expression) {
              return expression.equals(expAsVar.getExp());
            }

            @Override
            public QueryExpression replace(QueryExpression expression) {
              return new QueryExpression.VarRef(expAsVar);
            }
          });
        }
      }
    }
  }

  /**
   * Like pushSubSelectElements except that only the select elements from the parent query, no group by / order by etc.,
   * are added to the sub-select.
   */
  private static Set<String> addSubSelectElements(GraphPattern gp,
      Map<String, QueryVariable> variables,
      List<ExpAsVar> selectElements,
      List<ExpAsVar> subSelectElements) {
    // Returned to translateQuery, which passes it on to addSubSelectExpression for the outer
    // expressions and common variables of this pattern.
    Set<String> subSelectVars = new HashSet<>();

    // used to determine on-the-fly path variables in the parent select clause
    Map<QueryVariable, QueryPath> pathVariables = GraphPatternTranslator.collectPathVariables(gp);

    // the vertices and edges of the graph pattern
    Map<String, Pair<Boolean, QueryVariable>> gpVariables = new HashMap<>();
    // Every pattern variable is stored with a true flag, the same shape pushSubSelectElements uses
    // for projected variables.
    variables.forEach((s, v) -> {
      gpVariables.put(s, new Pair<>(true, v));
    });

    // pathVariables lets parent references to path variables of this pattern be recognized; the
    // join and common vertex sets are throwaway here.
    for (ExpAsVar selectElement : selectElements) {
      GraphPatternTranslator.addSubSelectElements(selectElement.getExp(), subSelectElements, subSelectVars, new HashMap<>(),
          pathVariables, new HashMap<>(), true, gpVariables, new HashSet<>(), new HashSet<>());
    }

    return subSelectVars;
  }

  /**
   * Maps alias to original variable for bare variable references projected or grouped under
   * another name; a group-by entry with the same alias replaces the select entry.
   */
  private static Map<String, QueryVariable> getRenamedVariables(Set<ExpAsVar> selectElements, List<ExpAsVar> groupByElements) {
    Map<String, QueryVariable> renamedVariables = new HashMap<>();

    // collect variables if they have been renamed.
    for (ExpAsVar newVariable : selectElements) {
      addIfIsRenamed(renamedVariables, newVariable);
    }

    for(ExpAsVar newVariable : groupByElements) {
      addIfIsRenamed(renamedVariables, newVariable);
    }

    return renamedVariables;
  }

  /**
   * For SELECT n AS m this stores m mapped to variable n; SELECT n, whose alias equals its name,
   * and non-reference expressions are ignored.
   */
  private static void addIfIsRenamed(Map<String, QueryVariable> renamedVariables, ExpAsVar newVariable) {
    if (newVariable.getExp().getExpType() == QueryExpression.ExpressionType.VARREF) {
      QueryVariable originalVariable = ((QueryExpression.VarRef) newVariable.getExp()).getVariable();
      if (!originalVariable.getName().equals(newVariable.getName())) {
        renamedVariables.put(newVariable.getName(), originalVariable);
      }
    }
  }


  /**
   * Rewrites a single select element of a derived table so expressions over a renamed output name
   * use the original variable; a match replaces the element's whole expression.
   */
  private static void replaceRenamedVariables(ExpAsVar expAsVar, Map<String, QueryVariable> renamedVariables) {
    expAsVar.accept(new SubqueryVisitor() {
      @Override
      public void visitVarRef(QueryExpression.VarRef varRef) {
        // Var refs are not replaced.
      }

      @Override
      public void visitPropertyAccess(QueryExpression.PropertyAccess propertyAccess) {
        // Builds a new property access on the original variable with the same property name.
        String varName = propertyAccess.getVariable().getName();
        if(renamedVariables.containsKey(varName)) {
          expAsVar.setExp(new QueryExpression.PropertyAccess(renamedVariables.get(varName), propertyAccess.getPropertyName()));
        }
      }

      private void replaceFunctionVariable(QueryExpression.FunctionCall functionCall) {
        // The function's first argument must be a variable reference; the copy carries only that
        // one argument, pointing at the original variable.
        String varName = ((QueryExpression.VarRef) functionCall.getArgs().get(0)).getVariable().getName();
        if(renamedVariables.containsKey(varName)) {
          QueryExpression.FunctionCall fCopy = new QueryExpression.FunctionCall(functionCall.getFunctionName(), PgqlUtils.buildList(new QueryExpression.VarRef(renamedVariables.get(varName))));
          expAsVar.setExp(fCopy);
        }
      }

      @Override
      public void visitIdOrLabelFunction(QueryExpression.FunctionCall functionCall) {
        replaceFunctionVariable(functionCall);
      }

      @Override
      public void visitKeyColumnsFunction(QueryExpression.FunctionCall functionCall) {
        replaceFunctionVariable(functionCall);
      }

      // Don't need to act.

      @Override
      public void visitVarRefSubqueryFunction(QueryExpression.FunctionCall functionCall) {

      }

      @Override
      public void visitIsSourceOrIsDestOfFunction(QueryExpression.FunctionCall functionCall) {

      }

      @Override
      public void visitSrcDstPredicate(QueryExpression.SourceDestinationPredicate sourceDestinationPredicate) {

      }

      @Override
      public void visitHasLabelFunction(QueryExpression.FunctionCall functionCall) {

      }

      @Override
      public void visitMatchnumOrElementNumber(QueryExpression.FunctionCall functionCall) {

      }

      @Override
      public void visitAggregation(QueryExpression.Aggregation.AbstractAggregation agg) {

      }
    });
  }



  /**
   * Dispatches on table-expression type; any other type throws, which also applies to table
   * expressions inside EXISTS or scalar subqueries.
   */
  private static Map<String, QueryVariable> getVerticesAndEdges(oracle.pgql.lang.ir.TableExpression te) {
    switch(te.getTableExpressionType()) {
      case DERIVED_TABLE:
        return getVerticesAndEdges((DerivedTable) te);
      case GRAPH_PATTERN:
        return getVerticesAndEdges((GraphPattern) te);
      default:
        throw new UnsupportedOperationException("Unsupported table expression:" + te.getTableExpressionType());
    }
  }

  /**
   * Collects name to variable for vertices, edges and path-internal variables, then for variables
   * bound in EXISTS or scalar subqueries of the pattern's constraints; later entries with the same
   * name overwrite earlier ones.
   */
  private static Map<String, QueryVariable> getVerticesAndEdges(GraphPattern gp) {
    Map<String, QueryVariable> variables = new HashMap<>();

    gp.getVertices().forEach(v -> {
      variables.put(v.getName(), v);
    });

    gp.getConnections().forEach(c -> variables.putAll(getVerticesAndEdges(c)));
    gp.getConstraints().forEach(c -> variables.putAll(getVerticesAndEdges(c)));

    return variables;
  }

  /**
   * An edge maps to itself; a path contributes its internal vertices and connections recursively,
   * plus the three one-row-per-step variables when present; any other connection type yields an
   * empty map.
   */
  private static Map<String, QueryVariable> getVerticesAndEdges(VertexPairConnection vc) {
    Map<String, QueryVariable> variables = new HashMap<>();

    if(vc.getVariableType() == QueryVariable.VariableType.EDGE) {
      variables.put(vc.getName(), vc);
    } else if(vc.getVariableType() == QueryVariable.VariableType.PATH) {
      QueryPath p = (QueryPath) vc;

      p.getVertices().forEach(v -> {
        variables.put(v.getName(), v);
      });

      p.getConnections().forEach(d -> variables.putAll(getVerticesAndEdges(d)));

      if(p.getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP) {
        OneRowPerStep orps = (OneRowPerStep) p.getRowsPerMatch();
        variables.put(orps.getVertex1().getName(), orps.getVertex1());
        variables.put(orps.getEdge().getName(), orps.getEdge());
        variables.put(orps.getVertex2().getName(), orps.getVertex2());
      }
    }
    return variables;
  }

  /**
   * Recurses through nested derived tables; table expressions of any other type are skipped
   * silently here, unlike the dispatcher above.
   */
  private static Map<String, QueryVariable> getVerticesAndEdges(DerivedTable dt) {
    Map<String, QueryVariable> variables = new HashMap<>();

    dt.getQuery().getTableExpressions().forEach(t -> {
      switch (t.getTableExpressionType()) {
        case DERIVED_TABLE:
          variables.putAll(getVerticesAndEdges((DerivedTable) t));
          break;
        case GRAPH_PATTERN:
          variables.putAll(getVerticesAndEdges((GraphPattern) t));
          break;
      }
    });

    return variables;
  }

  private static Map<String, QueryVariable> getVerticesAndEdges(QueryExpression.Subquery subquery) {
    Map<String, QueryVariable> variables = new HashMap<>();
    subquery.getQuery().getTableExpressions().forEach(t -> variables.putAll(getVerticesAndEdges(t)));
    return variables;
  }

  /**
   * Only EXISTS and scalar subqueries contribute; the visitor's other hooks are left as the base
   * class defines them.
   */
  private static Map<String, QueryVariable> getVerticesAndEdges(QueryExpression exp) {
    Map<String, QueryVariable> variables = new HashMap<>();

    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.Function.Exists existsSubquery) {
        variables.putAll(getVerticesAndEdges((QueryExpression.Subquery) existsSubquery));
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery scalarSubquery) {
        variables.putAll(getVerticesAndEdges((QueryExpression.Subquery) scalarSubquery));
      }
    });

    return variables;
  }

  /**
   * Mutates the pattern: one _ora_join_key_to_var_ call per join variable the pattern binds,
   * appended to its constraints.
   */
  private static void addJoinConstraints(GraphPattern graphPattern, Set<String> joinVariables) {
    Map<String, QueryVariable> variables = getVerticesAndEdges(graphPattern);

    for(String joinVar : joinVariables) {
      if(variables.containsKey(joinVar)) {
        graphPattern.getConstraints().add(new QueryExpression.FunctionCall("_ora_join_key_to_var_", PgqlUtils.buildList(
            new QueryExpression.VarRef(variables.get(joinVar)))));
      }
    }
  }

  /**
   * Only flips existing keys to true; names the pattern binds that are not yet keys are not added,
   * and a true flag is never reset.
   */
  private static void findJoinVariables(GraphPattern graphPattern, Map<String, Boolean> joinVariables) {
    Map<String, QueryVariable> variables = getVerticesAndEdges(graphPattern);

    for(String joinVar : joinVariables.keySet()) {
      if(variables.containsKey(joinVar)) {
        joinVariables.put(joinVar, true);
      }
    }
  }

  /**
   * Searches table expressions in order, descending into derived tables, for the first graph
   * pattern that binds the vertex directly or as a one-row-per-step vertex, and returns
   * GraphPatternTranslator's key-column count for it; an INCOMPATIBLE_COLS result from a nested
   * derived table stops the search just as a count does.
   */
  private static int getCompatibleKeyColumns(QueryVertex vertex, List<oracle.pgql.lang.ir.TableExpression> tableExpressions,
      MetadataConnector metadataConnector) {
    int keyColumns;
    for(oracle.pgql.lang.ir.TableExpression t : tableExpressions) {
      switch(t.getTableExpressionType()) {
        case DERIVED_TABLE:
          DerivedTable dt = (DerivedTable) t;
          keyColumns = getCompatibleKeyColumns(vertex, dt.getQuery().getTableExpressions(), metadataConnector);
          if(keyColumns != NOT_FOUND) {
            return keyColumns;
          }
          break;
        case GRAPH_PATTERN:
          GraphPattern gp = (GraphPattern) t;
          // A direct match wins; a one-row-per-step vertex1 uses the path's source key columns and
          // vertex2 its destination's.
          if (gp.getVertices().contains(vertex)) {
          return GraphPatternTranslator.getCompatibleKeyColumns(vertex, gp, metadataConnector);
          }

          for(VertexPairConnection c : gp.getConnections()) {
            if(c.getVariableType() == QueryVariable.VariableType.PATH
                && ((QueryPath) c).getRowsPerMatch().getRowsPerMatchType() == RowsPerMatchType.ONE_ROW_PER_STEP) {
              QueryPath queryPath = (QueryPath) c;
              OneRowPerStep orps = (OneRowPerStep) queryPath.getRowsPerMatch();
              if (orps.getVertex1().equals(vertex)) {
                return GraphPatternTranslator.getCompatibleKeyColumns(queryPath.getSrc(), gp, metadataConnector);
              } else if (orps.getVertex2().equals(vertex)) {
                return GraphPatternTranslator.getCompatibleKeyColumns(queryPath.getDst(), gp, metadataConnector);
              }
            }
          }
      }
    }

    // Reached only when no searched graph pattern binds the vertex.
    return NOT_FOUND;
  }
}
